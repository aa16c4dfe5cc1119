package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.QuantitativeMeasure;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for QuantitativeMeasure (placeholder until the descriptors issue).
 */
public class QuantitativeMeasureDao {

	public static Long create(SessionFactory sessionFactory, QuantitativeMeasure quantitativeMeasure) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Long create(Session session, QuantitativeMeasure quantitativeMeasure) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static QuantitativeMeasure read(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static QuantitativeMeasure read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<QuantitativeMeasure> readAll(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static long count(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
