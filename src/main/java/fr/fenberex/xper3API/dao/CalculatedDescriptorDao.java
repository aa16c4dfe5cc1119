package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedDescriptor;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for CalculatedDescriptor (placeholder until the items issue).
 */
public class CalculatedDescriptorDao {

	public static Long create(SessionFactory sessionFactory, CalculatedDescriptor calculatedDescriptor) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static CalculatedDescriptor read(SessionFactory sessionFactory, long id, boolean withResources) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static CalculatedDescriptor read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static List<CalculatedDescriptor> readAll(SessionFactory sessionFactory, boolean withResources) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}
}
