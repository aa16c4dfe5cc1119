package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for DescriptorTree. The SessionFactory overloads open and close their own
 * session; the Session overloads leave the transaction to the caller.
 */
public class DescriptorTreeDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, DescriptorTree descriptorTree) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// Shares the Session overload. The cascaded nodes are inserted at commit.
			id = create(session, descriptorTree);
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

	/**
	 * The tree's nodes are saved with it by cascade.
	 */
	public static Long create(Session session, DescriptorTree descriptorTree) throws HibernateException {
		Long id = (Long) session.save(descriptorTree);
		return id;
	}

	// ## read
	public static DescriptorTree read(SessionFactory sessionFactory, long id, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		DescriptorTree descriptorTree = null;
		try {
			transaction = session.beginTransaction();
			descriptorTree = read(session, id);
			if (descriptorTree != null) {
				// Runs only for a found tree. An unknown id returns null.
				loadNodes(descriptorTree, withChildNodes);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return descriptorTree;
	}

	/**
	 * Returns null when no tree has this id.
	 */
	public static DescriptorTree read(Session session, long id) throws HibernateException {
		DescriptorTree descriptorTree = (DescriptorTree) session.get(DescriptorTree.class, id);
		return descriptorTree;
	}

	// ## readAll
	public static List<DescriptorTree> readAll(SessionFactory sessionFactory, boolean withChildNodes) throws HibernateException {
		// A null type means no where clause, so every tree is returned.
		return readOnlySpecificType(sessionFactory, null, withChildNodes);
	}

	/**
	 * The trees of this type (all trees for a null type), an empty list when there are none.
	 */
	public static List<DescriptorTree> readOnlySpecificType(Session session, String type) throws HibernateException {
		// The type is bound as a parameter, not written into the HQL.
		String queryString = "from " + DescriptorTree.class.getSimpleName() + (type == null ? "" : " where type = :type");
		org.hibernate.Query query = session.createQuery(queryString);
		if (type != null) {
			query.setString("type", type);
		}
		List<DescriptorTree> descriptorTrees = (List<DescriptorTree>) query.list();
		return descriptorTrees;
	}

	public static List<DescriptorTree> readOnlySpecificType(SessionFactory sessionFactory, String type, boolean withChildNodes) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<DescriptorTree> descriptorTrees = null;
		try {
			transaction = session.beginTransaction();
			descriptorTrees = readOnlySpecificType(session, type);
			// Loads each tree's nodes, and their details when asked, before the session closes.
			for (DescriptorTree descriptorTree : descriptorTrees) {
				loadNodes(descriptorTree, withChildNodes);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return descriptorTrees;
	}

	// The nodes are always loaded. With withChildNodes, so are each node's children, inapplicable
	// states and its descriptor's states, which the inapplicability checks read after close.
	private static void loadNodes(DescriptorTree descriptorTree, boolean withChildNodes) {
		// Iterating getNodes loads the node list even when withChildNodes is false.
		for (DescriptorNode descriptorNode : descriptorTree.getNodes()) {
			if (withChildNodes) {
				descriptorNode.getChildNodes().size();
				descriptorNode.getInapplicableStates().size();
				// Uses the package-level helper so the tree and the node reads load descriptor
				// states the same way.
				DescriptorNodeDao.loadStates(descriptorNode);
			}
		}
	}

	// ## update
	public static void update(Session session, DescriptorTree descriptorTree) throws HibernateException {
		// Reattaches a detached tree. Its changes are written at the caller's flush.
		session.update(descriptorTree);
	}

	// ## delete
	/**
	 * Deletes the tree with all its nodes; descriptors let go of their group node in it first. An
	 * unknown id does nothing.
	 */
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			DescriptorTree descriptorTree = read(session, id);
			if (descriptorTree != null) {
				// Iterating here loads the nodes. Descriptors release their group node before the
				// delete, so none keeps a reference to a deleted node.
				for (DescriptorNode descriptorNode : descriptorTree.getNodes()) {
					DescriptorNodeDao.releaseDescriptor(descriptorNode);
				}
				// The nodes go with the tree. The cleared descriptor links are flushed as updates
				// before these deletes.
				session.delete(descriptorTree);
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
