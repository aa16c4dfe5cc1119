package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.DescriptorTree;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for DescriptorTree (placeholder until the descriptors issue).
 */
public class DescriptorTreeDao {

	public static Long create(SessionFactory sessionFactory, DescriptorTree descriptorTree) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Long create(Session session, DescriptorTree descriptorTree) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static DescriptorTree read(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static DescriptorTree read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<DescriptorTree> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<DescriptorTree> readOnlySpecificType(Session session, String type) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<DescriptorTree> readOnlySpecificType(SessionFactory sessionFactory, String type, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void update(Session session, DescriptorTree descriptorTree) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
