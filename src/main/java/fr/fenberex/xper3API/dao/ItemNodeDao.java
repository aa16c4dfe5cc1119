package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.ItemNode;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for ItemNode. Each SessionFactory overload opens its own session and closes it
 * in finally. The Session overloads leave transactions and closing to the caller.
 */
public class ItemNodeDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, ItemNode itemNode) throws HibernateException {
		// Opens a session only for this call; the Session overload below is the one to use inside
		// a caller's transaction.
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// Children already in the node's childNodes list are saved along with it by the
			// cascade on that list.
			id = create(session, itemNode);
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

	public static Long create(Session session, ItemNode itemNode) throws HibernateException {
		// save returns the generated id; the cast to Long holds because the id field is a long.
		return (Long) session.save(itemNode);
	}

	// ## read
	public static ItemNode read(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		ItemNode itemNode = null;
		try {
			transaction = session.beginTransaction();
			itemNode = read(session, id);
			// The subtree is loaded while the session is still open, so the returned node can be
			// walked after close.
			if (itemNode != null && withChildNodes) {
				initializeChildNodes(itemNode);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return itemNode;
	}

	/**
	 * Returns null when no node has this id.
	 */
	public static ItemNode read(Session session, long id) throws HibernateException {
		return (ItemNode) session.get(ItemNode.class, id);
	}

	// Loads the whole subtree under the node.
	private static void initializeChildNodes(ItemNode itemNode) {
		// Iterating the lazy list loads it; the recursion goes as deep as the tree.
		for (ItemNode childNode : itemNode.getChildNodes()) {
			initializeChildNodes(childNode);
		}
	}

	// ## readAll
	@SuppressWarnings("unchecked")
	public static List<ItemNode> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<ItemNode> itemNodes = null;
		try {
			transaction = session.beginTransaction();
			itemNodes = (List<ItemNode>) session.createQuery("from " + ItemNode.class.getSimpleName()).list();
			for (ItemNode itemNode : itemNodes) {
				if (withChildNodes) {
					// size() forces only the direct children to load, one level, unlike read,
					// which loads the whole subtree.
					itemNode.getChildNodes().size();
				}
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return itemNodes;
	}

	// ## update
	public static void update(Session session, ItemNode itemNode) throws HibernateException {
		session.update(itemNode);
	}

	// ## delete
	public static void delete(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			delete(session, id, withChildNodes);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}

	/**
	 * With withChildNodes the whole subtree is deleted. Without it, the children still pointing at
	 * the node are hung under the node's parent (a root's children become roots); children already
	 * moved elsewhere by addChildNode are only dropped from the node's list. A node already gone is
	 * no error.
	 */
	public static void delete(Session session, long id, boolean withChildNodes) throws HibernateException {
		ItemNode itemNode = read(session, id);
		if (itemNode != null) {
			// Copy, because a recursive delete removes each child from this same list while the
			// loop runs.
			for (ItemNode childNode : new ArrayList<ItemNode>(itemNode.getChildNodes())) {
				// addChildNode never takes a child out of its old parent's list, so children now
				// under another parent are skipped here.
				if (childNode.getParentNode() == itemNode) {
					if (withChildNodes) {
						delete(session, childNode.getId(), true);
					} else {
						// setParentNode also appends the child to the grandparent's list; a null
						// grandparent leaves the child as a root.
						childNode.setParentNode(itemNode.getParentNode());
					}
				}
			}
			// Left in the list, a child would be deleted or re-saved by the cascade.
			itemNode.getChildNodes().clear();
			if (itemNode.getParentNode() != null) {
				// Left in the parent's or the tree's list, the node would be saved again by
				// cascade at flush.
				itemNode.getParentNode().getChildNodes().remove(itemNode);
			}
			if (itemNode.getItemTree() != null) {
				itemNode.getItemTree().getNodes().remove(itemNode);
			}
			// Deleted last, once no list still refers to it.
			session.delete(itemNode);
		}
	}
}
