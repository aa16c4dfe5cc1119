package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.ItemNode;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for ItemNode (placeholder until the items issue).
 */
public class ItemNodeDao {

	public static Long create(SessionFactory sessionFactory, ItemNode itemNode) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static Long create(Session session, ItemNode itemNode) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static ItemNode read(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static ItemNode read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static List<ItemNode> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static void update(Session session, ItemNode itemNode) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static void delete(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static void delete(Session session, long id, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}
}
