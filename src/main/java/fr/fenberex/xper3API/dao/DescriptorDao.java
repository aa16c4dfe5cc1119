package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CalculatedStateElement;
import fr.fenberex.xper3API.model.CategoricalCalculatedStateElement;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeAndQuantitativeCalculatedStateElement;
import fr.fenberex.xper3API.model.QuantitativeAndValueCalculatedStateElement;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * {@link Descriptor} DAO
 */
public class DescriptorDao {

	/*-------- C R E A T E --------*/

	/**
	 * Save a {@link Descriptor} in database.
	 * 
	 * @param sessionFactory
	 * @param descriptor
	 * @return the ID of the {@link Descriptor} saved in database.
	 * @throws HibernateException
	 */
	public static Long create(SessionFactory sessionFactory, Descriptor descriptor) throws HibernateException {

		// Opens its own session and transaction. On a Hibernate error the transaction is rolled
		// back and the exception is rethrown, so a null id is never returned by a failed save.
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();

			id = create(session, descriptor);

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
	 * Save a {@link Descriptor} in database.
	 * 
	 * @param session
	 * @param descriptor
	 * @return the ID of the {@link Descriptor} saved in database.
	 * @throws HibernateException
	 */
	public static Long create(Session session, Descriptor descriptor) throws HibernateException {

		// The save is not committed here; the caller's transaction decides that.
		Long id = (Long) session.save(descriptor);

		return id;
	}


	/**
	 * Save a list of {@link Descriptor} in database.
	 * 
	 * @param sessionFactory
	 * @param descriptors
	 * @throws HibernateException
	 */
	public static void create(SessionFactory sessionFactory, List<Descriptor> descriptors) throws HibernateException {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();

			create(session, descriptors);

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
	 * Save a list of {@link Descriptor} in database.
	 * 
	 * @param session
	 * @param descriptors
	 * @throws HibernateException
	 */
	public static void create(Session session, List<Descriptor> descriptors) throws HibernateException {
		// Saves in chunks so the session cache does not grow with the whole list.
		int batchSize = Utils.getJdbcBatchSize();
		for (int i = 0; i < descriptors.size(); i++) {
			session.save(descriptors.get(i));
			// With a batch size of 20 the session flushes and clears after indexes 0, 20, 40 and
			// so on, so the first save is flushed alone. Clearing detaches the saved objects, so
			// they should not be used from this session afterwards. A batch size of 0 throws
			// ArithmeticException here.
			if (i % batchSize == 0) {
				session.flush();
				session.clear();
			}
		}
	}


	/* -------- E X I S T S ? ----------*/

	/**
	 * Is a {@link Descriptor} with this name exists in persistence?
	 * 
	 * @param sessionFactory
	 * @param name
	 * @return
	 * @throws HibernateException
	 */
	public static boolean exists(SessionFactory sessionFactory, String name) throws HibernateException {

		boolean exists = false;
		Session session = sessionFactory.openSession();
		try {
			exists = exists(session, name);
		} catch (HibernateException e) {
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return exists;
	}


	/**
	 * Is a {@link Descriptor} with this name exists in persistence?
	 * 
	 * @param session
	 * @param name
	 * @return
	 * @throws HibernateException
	 */
	public static boolean exists(Session session, String name) throws HibernateException {

		boolean exists = false;
		// True when one row or more has this name. Zero rows give false.
		exists = (((Long) session.createQuery(
				"select count(*) from " + Descriptor.class.getSimpleName() + " where name=:name").setString("name", name)
				.uniqueResult()).intValue() > 0);

		return exists;
	}


	/*-------- R E A D --------*/

	/**
	 * Return an {@link Descriptor} in databse knowing its id. Return
	 * null if {@link Descriptor} not found
	 * 
	 * @param sessionFactory
	 * @param id
	 * @param withResources
	 * @return
	 */
	public static Descriptor read(SessionFactory sessionFactory, long id, boolean withResources) throws HibernateException {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Descriptor descriptor = null;
		try {
			transaction = session.beginTransaction();

			// Returns null without loading anything when no descriptor has this id.
			descriptor = read(session, id);

			if (descriptor != null) {

				if (descriptor.isCategoricalType()) {
					((CategoricalDescriptor) descriptor).getStates().size(); // LAZY
																				// LOADING
				}

				if (descriptor.isCalculatedType()) {
					((CalculatedDescriptor) descriptor).getCalculatedStates().size(); // LAZY
																						// LOADING
					for (CalculatedState calculatedState : ((CalculatedDescriptor) descriptor).getCalculatedStates()) {
						calculatedState.getCalculatedStateElements().size(); // LAZY
																				// LOADING
					}
				}

				// Resources stay unloaded unless asked for, so callers must not touch them after
				// the session closes.
				if (withResources) {
					descriptor.getResources().size();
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
		return descriptor;
	}

	
	/**
	 * Return an {@link Descriptor} in database knowing its id. Return null if {@link Descriptor} not found
	 * 
	 * @param session
	 * @param id
	 * @return
	 * @throws HibernateException
	 */
	public static Descriptor read(Session session, long id) throws HibernateException {

		Descriptor descriptor = (Descriptor) session.get(Descriptor.class, id);

		return descriptor;
	}

	/**
	 * Return an {@link Descriptor} in databse knowing its name. Return null if {@link Descriptor} not found
	 * 
	 * @param sessionFactory
	 * @param descriptorName
	 * @param withResources
	 * @return
	 */
	public static Descriptor read(SessionFactory sessionFactory, String descriptorName, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Descriptor descriptor = null;
		
		try {
			transaction = session.beginTransaction();
			descriptor = read(session,descriptorName);
			
			if (descriptor != null) {
				if (descriptor.isCategoricalType()) {
					((CategoricalDescriptor) descriptor).getStates().size();
				}

				if (descriptor.isCalculatedType()) {
					((CalculatedDescriptor) descriptor).getCalculatedStates().size();
					for (CalculatedState calculatedState : ((CalculatedDescriptor) descriptor).getCalculatedStates()) {
						calculatedState.getCalculatedStateElements().size();
					}
				}
				
				if (withResources) {
					descriptor.getResources().size();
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
		return descriptor;
	}
	/**
	 * Return an {@link Descriptor} in databse knowing its name. Return null if {@link Descriptor} not found
	 * 
	 * @param sessionFactory
	 * @param descriptorName
	 * @return
	 */
	public static Descriptor read(SessionFactory sessionFactory, String descriptorName) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Descriptor descriptor = null;
		try {
			transaction = session.beginTransaction();

			descriptor = read(session, descriptorName);
			if (descriptor != null) {
				// Lazy Loading
				if (descriptor.isCategoricalType()) {
					((CategoricalDescriptor) descriptor).getStates().size();
				}

				if (descriptor.isCalculatedType()) {
					((CalculatedDescriptor) descriptor).getCalculatedStates().size();
					for (CalculatedState calculatedState : ((CalculatedDescriptor) descriptor).getCalculatedStates()) {
						calculatedState.getCalculatedStateElements().size();
					}
				}
				// This name-only variant always loads the resources.
				descriptor.getResources().size();
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return descriptor;
	}

	/**
	 * Return an {@link Descriptor} in databse knowing its name. Return null if {@link Descriptor} not found
	 * 
	 * @param session
	 * @param descriptorName
	 * @return
	 * @throws HibernateException
	 */
	public static Descriptor read(Session session, String descriptorName) throws HibernateException {
		Descriptor descriptor = null;
		String queryString = "from " + Descriptor.class.getSimpleName() + " where name =:name";
		Query query = session.createQuery(queryString);
		query.setString("name", descriptorName);
		List<Descriptor> result = query.list();
		
		// With several matches the first row in result order is returned, and no order is set. No
		// match gives null.
		if (result.size() >= 1) {
			descriptor = result.get(0);
		}
		return descriptor;
	}

	/**
	 * Return all the {@link Descriptor} in the database
	 * 
	 * @param sessionFactory
	 * @param withResources
	 * @return
	 */
	public static List<Descriptor> readAll(SessionFactory sessionFactory, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<Descriptor> descriptors = null;
		try {
			transaction = session.beginTransaction();

			descriptors = readAll(session);

			for (Descriptor descriptor : descriptors) {
				if (descriptor.isCategoricalType()) {
					// States are loaded by iterating over them, but a state's resources are loaded
					// only when withResources is set. Calculated state elements are always loaded.
					for (State state : ((CategoricalDescriptor) descriptor).getStates()) {
						if (withResources) {
							state.getResources().size();
						}
					}
				}
				if (descriptor.isCalculatedType()) {
					for (CalculatedState calculatedState : ((CalculatedDescriptor) descriptor).getCalculatedStates()) {
						if (withResources) {
							calculatedState.getResources().size();
						}
						calculatedState.getCalculatedStateElements().size();
					}
				}
				if (withResources) {
					descriptor.getResources().size();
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
		return descriptors;
	}

	/**
	 * Return all the {@link Descriptor} in the database
	 * 
	 * @param session
	 * @return
	 * @throws HibernateException
	 */
	public static List<Descriptor> readAll(Session session) throws HibernateException {

		List<Descriptor> descriptors = (List<Descriptor>) session.createQuery("from " + Descriptor.class.getSimpleName())
				.list();

		return descriptors;
	}

	/**
	 * Return the number of {@link Descriptor} in the database
	 * 
	 * @param sessionFactory
	 * @return
	 * @throws HibernateException
	 */
	public static long count(SessionFactory sessionFactory) {
		Session session = sessionFactory.openSession();
		// The initial value -1 is never returned, because a failure rethrows.
		long nb_descriptors = -1;
		try {
			nb_descriptors = count(session);
		} catch (HibernateException e) {
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return nb_descriptors;
	}

	/**
	 * Return the number of {@link Descriptor} in the database
	 * 
	 * @param session
	 * @return
	 * @throws HibernateException
	 */
	public static long count(Session session) {

		String queryString = "select count(*) from " + Descriptor.class.getSimpleName();
		Query query = session.createQuery(queryString);

		// HQL count(*) yields a Long, so an empty table gives 0.
		return (Long) query.uniqueResult();
	}

	/*-------- R E A D from LIST --------*/

	public static List<Descriptor> read(Session session, List<Long> ids) {
		// The ids are bound as a list parameter. Ids with no matching row are simply absent from
		// the result, and no order is applied.
		Query q = session.createQuery("FROM " + Descriptor.class.getSimpleName() + " WHERE id IN (:ids)");
		q.setParameterList("ids", ids);
		List<Descriptor> descriptors = q.list();
		return descriptors;
	}

	/*-------- U P D A T E --------*/

	/**
	 * Update a {@link Descriptor} in database.
	 * 
	 * @param sessionFactory
	 * @param descriptor
	 * @throws HibernateException
	 */
	public static void update(SessionFactory sessionFactory, Descriptor descriptor) throws HibernateException {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();

			update(session, descriptor);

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
	 * Update a {@link Descriptor} in database.
	 * 
	 * @param session
	 * @param descriptor
	 * @throws HibernateException
	 */
	public static void update(Session session, Descriptor descriptor) throws HibernateException {
		// Update Desriptor
		session.update(descriptor);
	}

	/*
	 * ------------------------ D E L E T E ------------------------------------------------
	 */
	/**
	 * Delete a {@link Descriptor} from the database
	 * 
	 * @param sessionFactory
	 * @param id
	 * @param withChildNodesInDescriptorTree
	 */
	public static void delete(SessionFactory sessionFactory, long id, boolean withChildNodesInDescriptorTree) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();

			// Deletion goes through the mixed SQL and entity path in deleteSQL, not through
			// delete(Session, ...).
			deleteSQL(session, id, withChildNodesInDescriptorTree);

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
	 * Delete a {@link Descriptor} from the database
	 * 
	 * @param sessionFactory
	 * @param id
	 */
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		// With MANUAL flush mode the session flushes only when told to, so the entity deletes are
		// flushed before the commit. The native SQL statements in deleteSQL run when they are called.
		session.setFlushMode(FlushMode.MANUAL);
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();

			deleteSQL(session, id, false);

			session.flush();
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
	 * Delete a {@link Descriptor} from the database
	 * 
	 * @param session
	 * @param id
	 * @param withChildNodesInDescriptorTree
	 * @throws HibernateException
	 */
	public static boolean delete(Session session, long id, boolean withChildNodesInDescriptorTree) throws HibernateException {

		// Works on entities in the caller's session and transaction. Nothing is committed here.
		Descriptor descriptor = DescriptorDao.read(session, id);

		/* Si il y a une description avec cette ID*/
		if (descriptor != null) {

			// (1) First remove what refers this Descriptor

			// 1.1 delete the DESCRIPTION corresponding to the DESCRIPTOR from ITEM
			// Every Descriptor is read first, so the descriptions' map keys are found in the session
			// and not read again after a concurrent delete has committed.
			session.createQuery("from " + Descriptor.class.getSimpleName()).list();
			List<Item> items = session.createQuery("from " + Item.class.getSimpleName()).list();
			// Every Item is loaded. A description is changed only when it holds an element for
			// this descriptor's id.
			for (Item item : items) {
				if (item.getDescription() != null
						&& item.getDescription().getDescriptionElement(descriptor.getId()) != null) {
					item.getDescription().getDescriptionElements().remove(descriptor);
				}
			}

			// All calculated states are read once and then scanned for each of the descriptor's
			// states.
			List<CalculatedState> calculatedStates = CalculatedStateDao.readAll(session);

			if (descriptor.isCategoricalType()) {
				for (State state : ((CategoricalDescriptor) descriptor).getStates()) {

					// 1.2 delete the INAPPLICABLESTATES
					session.createSQLQuery("delete from descriptornode_inapplicablestate where state_id="
							+ state.getId()).executeUpdate();

					// 1.3 delete the CALCULATEDSTATE
					for (CalculatedState calculatedState : calculatedStates) {
						for (CalculatedStateElement calculatedStateElement : calculatedState
								.getCalculatedStateElements()) {
							// A calculated state is deleted as soon as any of its elements refers
							// to one of this descriptor's states.
							if (calculatedStateElement.isCategoricalType()
									&& ((CategoricalCalculatedStateElement) calculatedStateElement).getState().getId() == state
											.getId()) {
								session.delete(calculatedState);
							}
						}
					}

				}
			} else if (descriptor.isQuantitativeType()) {

				for (CalculatedState calculatedState : calculatedStates) {

					for (CalculatedStateElement calculatedStateElement : calculatedState
							.getCalculatedStateElements()) {

						// For a quantitative descriptor, a calculated state is deleted when the
						// descriptor is either operand of a two-descriptor element, or the
						// descriptor of a descriptor-and-value element. Descriptors of other types
						// leave calculated states untouched.
						if (calculatedStateElement.isQuantitativeAndQuantitativeType()
								&& (((QuantitativeAndQuantitativeCalculatedStateElement) calculatedStateElement)
										.getQuantitativeDescriptor1().getId() == descriptor.getId() || ((QuantitativeAndQuantitativeCalculatedStateElement) calculatedStateElement)
										.getQuantitativeDescriptor2().getId() == descriptor.getId())) {
							session.delete(calculatedState);
						} else if (calculatedStateElement.isQuantitativeAndValueType()
								&& ((QuantitativeAndValueCalculatedStateElement) calculatedStateElement)
										.getQuantitativeDescriptor().getId() == descriptor.getId()) {
							session.delete(calculatedState);
						}
					}

				}
			}

			// (2) Then Remove DescriptorNode referring the descriptor
			List<DescriptorNode> descriptorNodes = session.createQuery(
					"from " + DescriptorNode.class.getSimpleName() + " where descriptor_id=" + descriptor.getId()).list();
			// Same rule as in deleteSQL: children of a non-root node are moved to its parent and
			// their inapplicable states cleared, unless withChildNodesInDescriptorTree is set.
			for (DescriptorNode descriptorNode : descriptorNodes) {
				if (descriptorNode.getParentNode() != null && !withChildNodesInDescriptorTree) {
					for (DescriptorNode childNode : descriptorNode.getChildNodes()) {
						childNode.getInapplicableStates().clear();
						descriptorNode.getParentNode().addChildNode(childNode);
					}
				}
				DescriptorNodeDao.delete(session, descriptorNode.getId(), withChildNodesInDescriptorTree);
			}
			// (3) Finally delete the Descriptor

			session.delete(descriptor);

			// True only when a descriptor with this id existed. An unknown id changes nothing and
			// gives false.
			return true;
		}
		return false;
	}


	public static void deleteSQL(Session session, Long id, boolean withChildNodesInDescriptorTree) {

		// Works in the caller's transaction. An unknown id does nothing.
		Descriptor descriptor = read(session, id);
		if (descriptor != null) {
			String queryString = "";
			Query query = null;

			// (1) First delete the DescriptorElementState, referring the Descriptor, that
			// are into Description

			queryString = "SELECT descriptionelementstate_id FROM description_descriptionelementstate WHERE descriptor_id = :did";
			query = session.createSQLQuery(queryString);
			query.setLong("did", id);
			List<Long> descriptionElementState2DeleteIds = query.list();

			List<Long> quantitativeMeasure2DeleteIds = null;

			// The measure ids must be read while the DescriptionElementState rows still exist. An
			// empty IN list is not accepted by most databases, so each IN query runs only when ids
			// were found.
			if (descriptionElementState2DeleteIds.size() > 0) {
				queryString = "SELECT quantitativeMeasure_id FROM " + DescriptionElementState.class.getSimpleName()
						+ " WHERE id IN (:desids) AND quantitativeMeasure_id IS NOT NULL";
				query = session.createSQLQuery(queryString);
				query.setParameterList("desids", descriptionElementState2DeleteIds);
				quantitativeMeasure2DeleteIds = query.list();
			}

			// The join-table rows and the QuantitativeMeasure ids are handled before the
			// DescriptionElementState rows because those rows hold the references; deleting them
			// first would lose the measure ids and leave link rows pointing at missing ids.
			if (descriptionElementState2DeleteIds.size() > 0) {

				// 1.1 Delete from descriptioElementState_State

				queryString = "DELETE FROM descriptionelementstate_state WHERE descriptionelementstate_id IN (:desids)";
				query = session.createSQLQuery(queryString);
				query.setParameterList("desids", descriptionElementState2DeleteIds);
				query.executeUpdate();

				queryString = "DELETE from description_descriptionelementstate WHERE descriptionelementstate_id IN (:desids)";
				query = session.createSQLQuery(queryString);
				query.setParameterList("desids", descriptionElementState2DeleteIds);
				query.executeUpdate();

				queryString = "DELETE from " + DescriptionElementState.class.getSimpleName() + " where id IN (:desids)";
				query = session.createSQLQuery(queryString);
				query.setParameterList("desids", descriptionElementState2DeleteIds);
				query.executeUpdate();

			}

			// Stays null when no element states were found, so this check covers both the skipped
			// query and an empty result.
			if (quantitativeMeasure2DeleteIds != null && quantitativeMeasure2DeleteIds.size() > 0) {

				queryString = "DELETE FROM QuantitativeMeasure WHERE id IN (:qmids) ";
				query = session.createSQLQuery(queryString);
				query.setParameterList("qmids", quantitativeMeasure2DeleteIds);
				query.executeUpdate();

			}

			// Read after the description rows are gone, and reused for every state of the
			// descriptor.
			List<CalculatedState> calculatedStates = CalculatedStateDao.readAll(session);

			if (descriptor.isCategoricalType()) {

				// The state ids are collected so that all inapplicable-state links can be removed
				// in one statement after the loop.
				List<Long> states2DeleteIds = new ArrayList<Long>();
				for (State state : ((CategoricalDescriptor) descriptor).getStates()) {

					states2DeleteIds.add(state.getId());

					// 1.2 delete the CALCULATEDSTATE
					for (CalculatedState calculatedState : calculatedStates) {
						for (CalculatedStateElement calculatedStateElement : calculatedState
								.getCalculatedStateElements()) {
							if (calculatedStateElement.isCategoricalType()
									&& ((CategoricalCalculatedStateElement) calculatedStateElement).getState().getId() == state
											.getId()) {
								session.delete(calculatedState);
							}
						}
					}

				}

				// Skipped for a categorical descriptor with no states, which would otherwise
				// produce an empty IN list.
				if (states2DeleteIds.size() > 0) {
					// 1.3 delete the INAPPLICABLESTATES
					queryString = "DELETE FROM descriptornode_inapplicablestate WHERE state_id IN (:stid)";
					query = session.createSQLQuery(queryString);
					query.setParameterList("stid", states2DeleteIds);
					query.executeUpdate();
				}
			} else if (descriptor.isQuantitativeType()) {

				for (CalculatedState calculatedState : calculatedStates) {

					for (CalculatedStateElement calculatedStateElement : calculatedState
							.getCalculatedStateElements()) {

						if (calculatedStateElement.isQuantitativeAndQuantitativeType()
								&& (((QuantitativeAndQuantitativeCalculatedStateElement) calculatedStateElement)
										.getQuantitativeDescriptor1().getId() == descriptor.getId() || ((QuantitativeAndQuantitativeCalculatedStateElement) calculatedStateElement)
										.getQuantitativeDescriptor2().getId() == descriptor.getId())) {
							session.delete(calculatedState);
						} else if (calculatedStateElement.isQuantitativeAndValueType()
								&& ((QuantitativeAndValueCalculatedStateElement) calculatedStateElement)
										.getQuantitativeDescriptor().getId() == descriptor.getId()) {
							session.delete(calculatedState);
						}
					}

				}
			}

			// The nodes are fetched before the descriptor is deleted, while the descriptor_id link
			// can still be matched.
			List<DescriptorNode> descriptorNodes = session.createQuery(
					"from " + DescriptorNode.class.getSimpleName() + " where descriptor_id=" + descriptor.getId()).list();
			// (2) Then Remove DescriptorNode referring the descriptor
			for (DescriptorNode descriptorNode : descriptorNodes) {
				// Unless whole subtrees are to go, the children of a non-root node move up to that
				// node's parent and lose their inapplicable states before the node itself is
				// deleted. Children of a root node are not moved.
				if (descriptorNode.getParentNode() != null && !withChildNodesInDescriptorTree) {
					for (DescriptorNode childNode : descriptorNode.getChildNodes()) {
						childNode.getInapplicableStates().clear();
						descriptorNode.getParentNode().addChildNode(childNode);
					}
				}
				DescriptorNodeDao.delete(session, descriptorNode.getId(), withChildNodesInDescriptorTree);
			}
			// (3) Then delete the Descriptor, whose group-tree node would otherwise go by cascade
			// with its children while still listed under its parent
			session.delete(descriptor);
		}
	}


	/**
	 * Delete a LIST of {@link Descriptor} from the database
	 * 
	 * @param sessionFactory
	 * @param ids
	 * @param withChildNodesInDescriptorTree
	 */
	public static void deleteList(SessionFactory sessionFactory, long[] ids, boolean withChildNodesInDescriptorTree) {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();

			// All ids are deleted in one transaction, so one failure rolls back every deletion in
			// the list.
			for (Long id : ids) {
				delete(session, id, withChildNodesInDescriptorTree);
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


	/**
	 * Delete a LIST of {@link Descriptor} from the database
	 * 
	 * @param session
	 * @param descriptorIds
	 * @param withChildNodesInDescriptorTree
	 */
	public static boolean deleteList(Session session, List<Long> descriptorIds, boolean withChildNodesInDescriptorTree) {

		// Descriptors are read from the database by id. An id with no row simply yields no
		// element, so the null check below skips nothing that was read.
		List<Descriptor> descriptors = DescriptorDao.read(session, descriptorIds);
		// 1 delete the DESCRIPTIONS
		List<Item> items = session.createQuery("FROM " + Item.class.getSimpleName()).list();
		// Each descriptor in the list is removed from every description, whether or not that
		// description refers to it.
		for (Item item : items) {
			if (item.getDescription() != null) {
				for (Descriptor descriptor : descriptors) {
					item.getDescription().getDescriptionElements().remove(descriptor);
				}
			}
		}

		// 2 delete the descriptornode_inapplicablestate
		List<State> inapplicableStates2delete = StateDao.readFromDescriptorIds(session, descriptorIds);
		Query deleteQuery = session
				.createSQLQuery("DELETE FROM descriptornode_inapplicablestate WHERE state_id IN (:sids)");
		// An empty IN list is not accepted by most databases: skipped when the descriptors have no states
		if (inapplicableStates2delete.size() > 0) {
			deleteQuery.setParameterList("sids", inapplicableStates2delete);
			deleteQuery.executeUpdate();
		}
		
		// the CALCULATEDSTATE query is prepared but never executed
		deleteQuery = session.createQuery("DELETE FROM " + CalculatedState.class.getSimpleName() + " WHERE descriptor_id IN (:dids)");
		deleteQuery.setParameterList("dids", descriptorIds);
		
		boolean deleted = false;
		for (Descriptor descriptor : descriptors) {
			if (descriptor != null) {

				// The calculated states are read again for each descriptor, so states deleted for
				// an earlier descriptor are not scanned again.
				List<CalculatedState> calculatedStates = CalculatedStateDao.readAll(session);

				if (descriptor.isCategoricalType()) {

					for (State state : ((CategoricalDescriptor) descriptor).getStates()) {
						// 2 delete the INAPPLICABLESTATES
						session.createSQLQuery("delete from descriptornode_inapplicablestate where state_id="
								+ state.getId()).executeUpdate();

						// 3 delete the CALCULATEDSTATE
						for (CalculatedState calculatedState : calculatedStates) {
							for (CalculatedStateElement calculatedStateElement : calculatedState
									.getCalculatedStateElements()) {
								if (calculatedStateElement.isCategoricalType()
										&& ((CategoricalCalculatedStateElement) calculatedStateElement).getState()
												.getId() == state.getId()) {
									session.delete(calculatedState);
								}
							}
						}

					}
				} else if (descriptor.isQuantitativeType()) {

					for (CalculatedState calculatedState : calculatedStates) {

						for (CalculatedStateElement calculatedStateElement : calculatedState
								.getCalculatedStateElements()) {

							if (calculatedStateElement.isQuantitativeAndQuantitativeType()
									&& (((QuantitativeAndQuantitativeCalculatedStateElement) calculatedStateElement)
											.getQuantitativeDescriptor1().getId() == descriptor.getId() || ((QuantitativeAndQuantitativeCalculatedStateElement) calculatedStateElement)
											.getQuantitativeDescriptor2().getId() == descriptor.getId())) {
								session.delete(calculatedState);
							} else if (calculatedStateElement.isQuantitativeAndValueType()
									&& ((QuantitativeAndValueCalculatedStateElement) calculatedStateElement)
											.getQuantitativeDescriptor().getId() == descriptor.getId()) {
								session.delete(calculatedState);
							}
						}

					}
				}

				// remove refs to this descriptor from all its nodes
				List<DescriptorNode> descriptorNodes = session.createQuery(
						"from " + DescriptorNode.class.getSimpleName() + " where descriptor_id=" + descriptor.getId()).list();

				// Nodes are removed before the descriptor itself here.
				for (DescriptorNode descriptorNode : descriptorNodes) {
					if (descriptorNode.getParentNode() != null && !withChildNodesInDescriptorTree) {
						for (DescriptorNode childNode : descriptorNode.getChildNodes()) {
							childNode.getInapplicableStates().clear();
							descriptorNode.getParentNode().addChildNode(childNode);
						}
					}
					DescriptorNodeDao.delete(session, descriptorNode.getId(), withChildNodesInDescriptorTree);
				}
				// remove the descriptor itself
				session.delete(descriptor);
				deleted = true;
			}
		}
		// True when at least one descriptor in the list was found and deleted.
		return deleted;
	}

}
