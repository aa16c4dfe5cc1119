package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.Resource;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for Resource (placeholder until the descriptors issue).
 */
public class ResourceDao {

	public static Long create(SessionFactory sessionFactory, Resource resource) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Long create(Session session, Resource resource) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<Long> createList(SessionFactory sessionFactory, List<Resource> resources) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Resource read(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Resource read(SessionFactory sessionFactory, String url) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Resource read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<Resource> readAll(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<Resource> readAll(Session session) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static long count(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
