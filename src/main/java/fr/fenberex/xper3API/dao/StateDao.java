package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.State;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for State (placeholder until the descriptors issue).
 */
public class StateDao {

	public static Long create(SessionFactory sessionFactory, State state) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static Long create(Session session, State state) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static State read(SessionFactory sessionFactory, long id, boolean withResources) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static State read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<State> readAll(SessionFactory sessionFactory, boolean withResources) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static List<State> readFromDescriptorIds(Session session, List<Long> descriptorIds) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("descriptors issue");
	}
}
