package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.DescriptionElementState;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for DescriptionElementState (placeholder until the descriptors issue).
 */
public class DescriptionElementStateDao {

	public static Long create(SessionFactory sessionFactory, DescriptionElementState descriptionElementState) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Long create(Session session, DescriptionElementState descriptionElementState) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static DescriptionElementState read(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<DescriptionElementState> read(SessionFactory sessionFactory, List<Long> ids) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static DescriptionElementState read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<DescriptionElementState> readAll(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static long count(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
