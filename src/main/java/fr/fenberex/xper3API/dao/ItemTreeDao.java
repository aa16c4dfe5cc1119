package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.ItemTree;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Static data access for ItemTree (placeholder until the items issue).
 */
public class ItemTreeDao {

	public static Long create(SessionFactory sessionFactory, ItemTree itemTree) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static Long create(Session session, ItemTree itemTree) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static ItemTree read(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static ItemTree read(Session session, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static List<ItemTree> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static List<ItemTree> readOnlySpecificType(Session session, String type) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static List<ItemTree> readOnlySpecificType(SessionFactory sessionFactory, String type, boolean withChildNodes) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}

	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		throw new UnsupportedOperationException("items issue");
	}
}
