package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.Description;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for Description (placeholder until the descriptors issue).
 */
public class DescriptionDao {

	public static Long create(SessionFactory sessionFactory, Description description) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Description read(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Description read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<Description> readAll(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void update(Session session, Description description) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
