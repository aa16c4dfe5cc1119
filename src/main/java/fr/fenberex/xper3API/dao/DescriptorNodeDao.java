package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptorNode;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for DescriptorNode. The SessionFactory overloads open and close their own
 * session; the Session overloads leave the transaction to the caller.
 */
public class DescriptorNodeDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, DescriptorNode descriptorNode) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			id = create(session, descriptorNode);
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

	public static Long create(Session session, DescriptorNode descriptorNode) throws HibernateException {
		// The generated identifier is cast to Long. The insert reaches the database at the
		// caller's flush.
		Long id = (Long) session.save(descriptorNode);
		return id;
	}

	// ## read
	/**
	 * withParentNodeDetails loads the node's inapplicable states and the states of its parent's
	 * descriptor, which its applicable states are drawn from. Null for an unknown id.
	 */
	public static DescriptorNode read(SessionFactory sessionFactory, long id, boolean withChildNodes, boolean withParentNodeDetails, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		DescriptorNode descriptorNode = null;
		try {
			transaction = session.beginTransaction();
			descriptorNode = read(session, id);
			if (descriptorNode != null) {
				if (withChildNodes) {
					// Forces the lazy child list to load before the session closes.
					descriptorNode.getChildNodes().size();
				}
				if (withParentNodeDetails) {
					descriptorNode.getInapplicableStates().size();
					if (descriptorNode.getParentNode() != null) {
						loadStates(descriptorNode.getParentNode());
					}
				}
				if (withResources) {
					descriptorNode.getResources().size();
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
		return descriptorNode;
	}

	/**
	 * Returns null when no node has this id.
	 */
	public static DescriptorNode read(Session session, long id) throws HibernateException {
		DescriptorNode descriptorNode = (DescriptorNode) session.get(DescriptorNode.class, id);
		return descriptorNode;
	}

	// Loads the states of the node's descriptor when it is categorical
	static void loadStates(DescriptorNode descriptorNode) {
		// The cast relies on isCategoricalType agreeing with the descriptor's runtime class. For
		// any other type nothing is loaded.
		if (descriptorNode.getDescriptor() != null && descriptorNode.getDescriptor().isCategoricalType()) {
			((CategoricalDescriptor) descriptorNode.getDescriptor()).getStates().size();
		}
	}

	// ## readAll
	public static List<DescriptorNode> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<DescriptorNode> descriptorNodes = null;
		try {
			transaction = session.beginTransaction();
			// All nodes of all trees, with no filter and no order.
			descriptorNodes = (List<DescriptorNode>) session.createQuery("from " + DescriptorNode.class.getSimpleName()).list();
			if (withChildNodes) {
				for (DescriptorNode descriptorNode : descriptorNodes) {
					descriptorNode.getChildNodes().size();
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
		return descriptorNodes;
	}

	// ## update
	public static void update(Session session, DescriptorNode descriptorNode) throws HibernateException {
		session.update(descriptorNode);
	}

	// ## delete
	public static void delete(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// Shares the Session overload, which holds the deletion rules.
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
	 * With withChildNodes the node goes with its whole subtree. Without, the children still under
	 * the node (callers may have moved some with addChildNode, which leaves them listed here too)
	 * are hung under the node's parent, or become roots, and lose their inapplicable states. A node
	 * already gone is no error.
	 */
	public static void delete(Session session, long id, boolean withChildNodes) throws HibernateException {
		DescriptorNode descriptorNode = read(session, id);
		if (descriptorNode != null) {
			// The parent is read before the children are moved, so they end up under the
			// grandparent, or with null when the node was a root.
			DescriptorNode parentNode = descriptorNode.getParentNode();
			if (!withChildNodes) {
				// Iterates over a copy, so the loop is unaffected if setParentNode changes this
				// node's child list.
				for (DescriptorNode childNode : new ArrayList<DescriptorNode>(descriptorNode.getChildNodes())) {
					if (descriptorNode.equals(childNode.getParentNode())) {
						// The inapplicable states were chosen against this node's descriptor.
						// Under a new parent they no longer apply.
						childNode.getInapplicableStates().clear();
						childNode.setParentNode(parentNode);
					}
				}
				// Otherwise the children would be deleted by cascade with the node
				descriptorNode.getChildNodes().clear();
			}
			if (parentNode != null) {
				// Without this, the parent's child list would still hold the node and cascade it
				// back on save.
				parentNode.getChildNodes().remove(descriptorNode);
			}
			// Detaching must come before the delete. With withChildNodes the whole subtree is
			// still listed and is detached too. Without it, the child list was cleared above, so
			// only this node is.
			detach(descriptorNode);
			session.delete(descriptorNode);
		}
	}

	// Takes the node and its remaining subtree out of their tree's node list and out of the
	// descriptors' group-tree links, so that no cascade saves them again
	private static void detach(DescriptorNode descriptorNode) {
		if (descriptorNode.getDescriptorTree() != null) {
			// The tree's node list would otherwise cascade the node back.
			descriptorNode.getDescriptorTree().removeNode(descriptorNode);
		}
		releaseDescriptor(descriptorNode);
		// Recurses once per level, so the depth follows the depth of the subtree.
		for (DescriptorNode childNode : descriptorNode.getChildNodes()) {
			detach(childNode);
		}
	}

	// A descriptor whose group-tree node is this node lets go of it
	static void releaseDescriptor(DescriptorNode descriptorNode) {
		if (descriptorNode.getDescriptor() != null
				&& descriptorNode.equals(descriptorNode.getDescriptor().getDescriptorNodeInGroupTree())) {
			descriptorNode.getDescriptor().setDescriptorNodeInGroupTree(null);
		}
	}
}
