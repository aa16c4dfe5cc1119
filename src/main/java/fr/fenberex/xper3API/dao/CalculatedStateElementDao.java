package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedStateElement;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for CalculatedStateElement (placeholder until the items issue).
 */
public class CalculatedStateElementDao {

	public static Long create(SessionFactory sessionFactory, CalculatedStateElement calculatedStateElement) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static CalculatedStateElement read(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static CalculatedStateElement read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static List<CalculatedStateElement> readAll(SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static List<CalculatedStateElement> readAll(long calculatedStateId, SessionFactory sessionFactory) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static void deleteAllForCalculatedState(SessionFactory sessionFactory, long calculatedStateId) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}
}
