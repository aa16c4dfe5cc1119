package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedState;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for CalculatedState (placeholder until the descriptors issue).
 */
public class CalculatedStateDao {

	public static Long create(SessionFactory sessionFactory, CalculatedState calculatedState) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static CalculatedState read(SessionFactory sessionFactory, long id, boolean withResources) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static CalculatedState read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<CalculatedState> readAll(SessionFactory sessionFactory, boolean withResources) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<CalculatedState> readAll(Session session) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
