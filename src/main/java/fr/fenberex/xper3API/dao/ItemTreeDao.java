package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.ItemNode;
import fr.fenberex.xper3API.model.ItemTree;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for ItemTree. Each SessionFactory overload opens its own session and closes it
 * in finally. The Session overloads leave transactions and closing to the caller.
 */
public class ItemTreeDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, ItemTree itemTree) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// The tree's nodes are saved in the same transaction, so a failure rolls all of them
			// back.
			id = create(session, itemTree);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return id;
	}

	// The nodes already in the tree are saved with it by cascade.
	public static Long create(Session session, ItemTree itemTree) throws HibernateException {
		return (Long) session.save(itemTree);
	}

	// ## read
	public static ItemTree read(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		ItemTree itemTree = null;
		try {
			transaction = session.beginTransaction();
			itemTree = read(session, id);
			// An unknown id returns null with nothing loaded.
			if (itemTree != null) {
				initialize(itemTree, withChildNodes);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return itemTree;
	}

	/**
	 * Returns null when no tree has this id.
	 */
	public static ItemTree read(Session session, long id) throws HibernateException {
		return (ItemTree) session.get(ItemTree.class, id);
	}

	// ## readAll
	public static List<ItemTree> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		// A null type drops the where clause, so this returns every tree.
		return readOnlySpecificType(sessionFactory, null, withChildNodes);
	}

	/**
	 * The trees of this type (all trees for a null type), an empty list when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static List<ItemTree> readOnlySpecificType(Session session, String type) throws HibernateException {
		// Only the entity name is concatenated; the type value is bound as a parameter.
		org.hibernate.Query query = session.createQuery("from " + ItemTree.class.getSimpleName() + (type == null ? "" : " where type = :type"));
		if (type != null) {
			query.setString("type", type);
		}
		return (List<ItemTree>) query.list();
	}

	public static List<ItemTree> readOnlySpecificType(SessionFactory sessionFactory, String type, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<ItemTree> itemTrees = null;
		try {
			transaction = session.beginTransaction();
			itemTrees = readOnlySpecificType(session, type);
			for (ItemTree itemTree : itemTrees) {
				// Runs even when withChildNodes is false, so each tree's node list is always
				// loaded.
				initialize(itemTree, withChildNodes);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return itemTrees;
	}

	// Loads the nodes, and each node's child nodes when asked, before the session closes.
	private static void initialize(ItemTree itemTree, boolean withChildNodes) {
		// Iterating loads the node list itself; the flag only adds one level of child nodes, not
		// the whole subtree.
		for (ItemNode itemNode : itemTree.getNodes()) {
			if (withChildNodes) {
				itemNode.getChildNodes().size();
			}
		}
	}

	// ## delete
	// The tree's nodes go with it by cascade. An unknown id does nothing.
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			ItemTree itemTree = read(session, id);
			if (itemTree != null) {
				// Cascade and orphanRemoval on nodes delete every node of the tree along with it.
				session.delete(itemTree);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}
}
