/*
 * Persists and queries State entities. The read methods can fill each state's resources collection
 * before the session closes. It can also fetch the states of several categorical descriptors at
 * once. Factory methods wrap one transaction each. On a HibernateException they roll back, print
 * the stack trace and rethrow. Deletion runs in order inside one transaction: it removes the join
 * rows that link description elements and descriptor nodes to the state, then the calculated
 * states built on it, then the state.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CategoricalCalculatedStateElement;
import fr.fenberex.xper3API.model.State;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for State. The SessionFactory overloads open and close their own session;
 * the Session overloads leave the transaction to the caller.
 */
public class StateDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, State state) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			id = create(session, state);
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

	public static Long create(Session session, State state) throws HibernateException {
		// save returns the generated key, the boxed form of the long id.
		Long id = (Long) session.save(state);
		return id;
	}

	// ## read
	public static State read(SessionFactory sessionFactory, long id, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		State state = null;
		try {
			transaction = session.beginTransaction();
			state = read(session, id);
			if (state != null && withResources) {
				// Calling size() makes Hibernate fetch the resources collection now, while the
				// session is open, so that a lazily loaded collection can still be read after
				// close.
				state.getResources().size();
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return state;
	}

	/**
	 * Returns null when no state has this id.
	 */
	public static State read(Session session, long id) throws HibernateException {
		State state = (State) session.get(State.class, id);
		return state;
	}

	// ## readAll
	public static List<State> readAll(SessionFactory sessionFactory, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<State> states = null;
		try {
			transaction = session.beginTransaction();
			states = (List<State>) session.createQuery("from " + State.class.getSimpleName()).list();
			// When withResources is false, the collections are left untouched.
			if (withResources) {
				for (State state : states) {
					state.getResources().size();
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
		return states;
	}

	/**
	 * The states of the categorical descriptors with these ids, in no set order.
	 */
	public static List<State> readFromDescriptorIds(Session session, List<Long> descriptorIds) throws HibernateException {
		// setParameterList expands :dids into one placeholder per id; for example, ids [3, 7] give
		// IN (?, ?).
		List<State> states = (List<State>) session.createQuery(
				"from " + State.class.getSimpleName() + " where categoricalDescriptor.id IN (:dids)")
				.setParameterList("dids", descriptorIds).list();
		return states;
	}

	// ## delete
	/**
	 * Removes the state's links from description elements and descriptor nodes, and the calculated
	 * states that test it, then the state with its resources. An unknown id does nothing.
	 */
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			State state = read(session, id);
			if (state != null) {
				// Native SQL runs immediately instead of waiting for the flush, so these join rows
				// are gone before the state and calculated-state deletes are flushed at commit.
				session.createSQLQuery("DELETE FROM descriptionelementstate_state WHERE state_id = :sid")
						.setLong("sid", id).executeUpdate();
				session.createSQLQuery("DELETE FROM descriptornode_inapplicablestate WHERE state_id = :sid")
						.setLong("sid", id).executeUpdate();
				// distinct means a calculated state is deleted once even when several of its
				// elements test this state. For example, elements e1 and e2 of calculated state C
				// both on state 5 yield [C].
				List<CalculatedState> calculatedStates = (List<CalculatedState>) session.createQuery(
						"select distinct e.calculatedState from " + CategoricalCalculatedStateElement.class.getSimpleName()
								+ " e where e.state.id = :sid").setLong("sid", id).list();
				for (CalculatedState calculatedState : calculatedStates) {
					// The calculated states are deleted in this transaction before the state
					// itself, so the state is deleted last at flush.
					session.delete(calculatedState);
				}
				session.delete(state);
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
