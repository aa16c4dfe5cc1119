package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.DescriptorNode;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for DescriptorNode (placeholder until the descriptors issue).
 */
public class DescriptorNodeDao {

	public static Long create(SessionFactory sessionFactory, DescriptorNode descriptorNode) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Long create(Session session, DescriptorNode descriptorNode) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static DescriptorNode read(SessionFactory sessionFactory, long id, boolean withChildNodes, boolean withParentNodeDetails, boolean withResources) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static DescriptorNode read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<DescriptorNode> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void update(Session session, DescriptorNode descriptorNode) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(Session session, long id, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
