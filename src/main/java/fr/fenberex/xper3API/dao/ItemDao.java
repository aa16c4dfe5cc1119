/*
 * Saves, checks, loads, counts, updates and deletes Item entities through Hibernate, each
 * operation in two forms. The Session form only issues the save, query, update or delete, leaving
 * transaction handling to the caller so that several calls can share one transaction. Most
 * SessionFactory forms open their own session, begin a transaction, delegate to the Session form
 * and commit; on a HibernateException they roll back, print the trace and rethrow. exists and
 * count skip the transaction, and every wrapper closes its session in a finally block. The reading
 * wrappers also touch lazy collections while the session is still open, as asked by
 * withDescription and withResources, so callers can use them after it closes.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemNode;
import fr.fenberex.xper3API.utils.Utils;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class ItemDao {

	// ########## C.R.U.D. Methods ##########
	// ## create
	public static Long create (SessionFactory sessionFactory, Item item) throws HibernateException {
		// A dedicated session and transaction cover only this one save, and the identifier
		// assigned by the save is returned once the commit succeeds.
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			id = create(session, item);
			transaction.commit();
		} catch (HibernateException e) {
			// Undoes any partial work before the exception is printed and rethrown; the finally
			// block then closes the session whether or not the commit happened.
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close(); 
		}
		return id;
	}

	public static Long create (Session session, Item item) throws HibernateException {
		// Runs inside the caller's session and transaction, so nothing is committed here; the
		// identifier comes back from save at once.
		Long id = (Long) session.save(item);
		return id;
	}

	public static void create (SessionFactory sessionFactory, List<Item> items) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// The whole list goes through one transaction, so a failure on any item rolls back
			// every item in it.
			create(session, items);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}

	// Saves the items, flushing and clearing the session every batchSize items
	public static void create (Session session, List<Item> items) throws HibernateException {
		int batchSize = Utils.getJdbcBatchSize();
		for (int i = 0; i < items.size(); i++) {
			session.save(items.get(i));
			// Flushing writes the pending inserts and clearing detaches the saved items, which
			// keeps the session cache from growing with the list. The test fires at i = 0 and
			// every batchSize items after it, so with batchSize 50 the flushes follow indices 0,
			// 50 and 100; items after the last flush are written when the caller flushes or
			// commits.
			if (i % batchSize == 0) {
				session.flush();
				session.clear();
			}
		}
	}

	// ## exists
	public static boolean exists (SessionFactory sessionFactory, String name) throws HibernateException {
		boolean exists = false;
		Session session = sessionFactory.openSession();
		try {
			// Read only, so no transaction is opened around the count query.
			exists = exists(session, name);
		} catch (HibernateException e) {
			e.printStackTrace();
			throw e;
		} finally {
			session.close(); 
		}
		return exists;
	}

	public static boolean exists (Session session, String name) throws HibernateException {
		boolean exists = false;

		// True when one item or more has this name; zero matches give false.
		// count(*) comes back as a Long, hence the cast.
		exists = (((Long) 
				session.createQuery(
						"select count(*) from " + Item.class.getSimpleName() + " where name =:name")
				.setString("name", name)
				.uniqueResult())
				.intValue()) > 0;

		return exists;
	}

	// ## read
	public static List<Item> read (SessionFactory sessionFactory, List<Long> ids, boolean withResources, boolean withDescription) throws HibernateException {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<Item> items = null;
		try {
			transaction = session.beginTransaction();
			// Items come back in the order the query returns them, not the order of ids, and an id
			// matching no item simply has no entry in the list.
			items = read(session, ids);

			for (int i=0; i <items.size(); i++) {
				Item item = items.get(i);
				if (item != null) {
					if (withDescription) {
						// Because the descriptionElements are not charged while closing the session.
						for (Descriptor descriptor : item.getDescription().getDescriptionElements().keySet() ) {
							// A descriptor with no element on this item, or an element with no
							// state collection, is skipped; for the others size() makes Hibernate
							// load the states now, while the session is open.
							if (item.getDescriptionElement(descriptor.getId()) != null
									&& item.getDescriptionElement(descriptor.getId()).getStates() != null) {
								item.getDescriptionElement(descriptor.getId()).getStates().size();
							}
						}
					}
					if (withResources) {
						// The resources collection is loaded the same way, but only when
						// withResources is set.
						item.getResources().size();
					}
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

		return items; 
	}

	public static List<Item> read (Session session, List<Long> ids) throws HibernateException {
		String queryString = "from " + Item.class.getSimpleName() + " where id IN (:ids)";
		Query query = session.createQuery(queryString);
		query.setParameterList("ids", ids);

		@SuppressWarnings("unchecked")
		List<Item> result = (List<Item>) query.list(); 

		return result;
	}

	public static Item read (SessionFactory sessionFactory, long id, boolean withResources, boolean withDescription) throws HibernateException {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Item item = null;
		try {
			transaction = session.beginTransaction();
			// get returns null for an unknown id, and then nothing is initialised and null is
			// returned.
			item = read(session, id);

			if (item != null) {
				if (withDescription) {
					// Because the states are not charged while closing the session.
					for (Descriptor descriptor : item.getDescription().getDescriptionElements().keySet() ) {
						if (item.getDescriptionElement(descriptor.getId()) != null
								&& item.getDescriptionElement(descriptor.getId()).getStates() != null) {
							item.getDescriptionElement(descriptor.getId()).getStates().size();
						}
					}
				}
				if (withResources) {
					item.getResources().size();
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

		return item; 
	}

	public static Item read (Session session, long id) throws HibernateException {
		Item item = (Item) session.get(Item.class, id);
		return item;
	}

	public static Item read (SessionFactory sessionFactory, String itemName, boolean withResources, boolean withDescription) throws HibernateException {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Item item = null;
		try {
			transaction = session.beginTransaction();
			item = read(session, itemName);

			if (item != null) {
				if (withDescription) {
					// Because the descriptionElements are not charged while closing the session.
					for (Descriptor descriptor : item.getDescription().getDescriptionElements().keySet() ) {
						// Unlike the id-based reads, only categorical descriptors have their
						// states loaded here.
						if (item.getDescriptionElement(descriptor.getId()) != null
								&& descriptor.isCategoricalType()
								&& item.getDescriptionElement(descriptor.getId()).getStates() != null) {
							item.getDescriptionElement(descriptor.getId()).getStates().size();
						}
					}
				}
				if (withResources) {
					item.getResources().size();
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

		return item; 
	}

	public static Item read (Session session, String itemName) throws HibernateException {

		Item item = null;
		String queryString = "from " + Item.class.getSimpleName() + " where name =:name";
		Query query = session.createQuery(queryString);
		query.setString("name", itemName);
		@SuppressWarnings("unchecked")
		List<Item> result = (List<Item>) query.list(); 

		// When several items share the name, the first row returned is kept; no match leaves the
		// result null.
		if (result.size() >= 1) {
			item = result.get(0);
		}

		return item;
	}

	// ## readAll
	public static List<Item> readAll (SessionFactory sessionFactory, boolean withResources, boolean withDescription) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<Item> items = null;

		try {
			transaction = session.beginTransaction();
			items = readAll(session);

			for (Item item : items) {
				if (withDescription) {
					// Because the descriptionElements are not charged while closing the session.
					for (Descriptor descriptor : item.getDescription().getDescriptionElements().keySet() ) {
						if (item.getDescriptionElement(descriptor.getId()) != null) {
							// Categorical descriptors load the item's states, while calculated
							// descriptors load the descriptor's own calculated states and each
							// state's elements, which belong to the descriptor rather than to the
							// item.
							if (descriptor.isCategoricalType()
									&& item.getDescriptionElement(descriptor.getId()).getStates() != null) {
								item.getDescriptionElement(descriptor.getId()).getStates().size();
							} else 
								if (descriptor.isCalculatedType()
										&& ((CalculatedDescriptor)descriptor).getCalculatedStates() != null) {
									((CalculatedDescriptor)descriptor).getCalculatedStates().size();
									for (CalculatedState cs : ((CalculatedDescriptor)descriptor).getCalculatedStates()) {
										if (cs.getCalculatedStateElements() != null) {
											cs.getCalculatedStateElements().size();
										}
									}
								}
					}
				}
				}
				if (withResources) {
					item.getResources().size();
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

		return items;
	}

	public static List<Item> readAll (Session session) throws HibernateException {

		// Loads every item in one query, with no paging or ordering.
		List<Item> items = (List<Item>) session.createQuery("from " + Item.class.getSimpleName()).list();
		return items;
	}

	// ## count 
	public static long count (SessionFactory sessionFactory) {
		Session session = sessionFactory.openSession();
		// Only a starting value: a failing count is rethrown, so any value returned comes from the
		// query.
		long nb_item = -1;
		try {
			nb_item = count(session);
		} catch (HibernateException e) {
			e.printStackTrace();
			throw e;
		} finally {
			session.close(); 
		}
		return nb_item;
	}

	public static long count (Session session) {

		String queryString = "select count(*) from " + Item.class.getSimpleName();
		Query query = session.createQuery(queryString);
		// count(*) yields a Long, unboxed here to the primitive result.
		return (long) query.uniqueResult();
	}

	// ## update 
	public static void update (SessionFactory sessionFactory, Item item) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			update(session, item);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close(); 
		}
	}

	public static void update (Session session, Item item) throws HibernateException {
		// update reattaches a detached item so its state is written at the next flush; the item
		// must already carry an identifier.
		session.update(item);
	}

	// ## Delete 
	public static void delete (SessionFactory sessionFactory, long id, boolean withChildNodeInItemTree) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			delete(session, id, withChildNodeInItemTree);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close(); 
		}
	}

	// ## Delete, child nodes in the item tree included
	public static void delete (SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// Passing true means the nodes below each linked node are deleted too.
			delete(session, id, true);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close(); 
		}
	}

	// Remove the item and the item nodes linked to it.
	public static void delete (Session session, long id, boolean withChildNodeInItemTree) throws HibernateException {

		// Reading through the same session gives the very instance that session holds, which the
		// identity test below relies on.
		Item item = read(session, id);

		if (item != null) {

			// Delete the item nodes linked to the item
			List<ItemNode> itemNodes = session.createQuery("from " + ItemNode.class.getSimpleName()).list();
			// The node query has no filter, so every item node is loaded and scanned.
			for (ItemNode itemNode : itemNodes) {
				// Reference equality is enough because a session hands back one instance per
				// persistent row.
				if (itemNode.getItem() == item) {
					// The item node with a link to the item to delete have its parent item linked to its child nodes. 
					if (itemNode.getParentNode() != null && ! withChildNodeInItemTree) {
						// When child nodes are to be kept, each child of the node is added to that
						// node's parent before the node is deleted, so the children move up one
						// level; a node without a parent skips this step.
						for (ItemNode childNode : itemNode.getChildNodes()) {
							itemNode.getParentNode().addChildNode(childNode);
						}
					}

					// Delete the Item node, with its child nodes when withChildNodeInItemTree is set
					ItemNodeDao.delete(session, itemNode.getId(), withChildNodeInItemTree);
				}
			}

			// The item itself is deleted last, after every node that pointed to it.
			session.delete(item);

		}
	}

}
