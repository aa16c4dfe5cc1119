/*
 * Creates, reads and deletes CalculatedState entities through Hibernate. Each SessionFactory
 * method runs in one transaction that it commits, or rolls back after printing the
 * HibernateException, which it then rethrows. Reads force the lazy element collection, and the
 * resource collection when withResources is set, to load while the session is open, so callers can
 * use them on the detached states. The Session lookups are shared by these methods.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedState;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for CalculatedState. The SessionFactory overloads open and close their own
 * session; the Session overloads leave the transaction to the caller.
 */
public class CalculatedStateDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, CalculatedState calculatedState) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// session.save assigns the generated identifier and returns it as Serializable; the
			// row is written at commit.
			id = (Long) session.save(calculatedState);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			// close runs on every path, also after a rethrow.
			session.close();
		}
		return id;
	}

	// ## read
	/**
	 * The elements are always loaded, the resources only when asked for. Null for an unknown id.
	 */
	public static CalculatedState read(SessionFactory sessionFactory, long id, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		CalculatedState calculatedState = null;
		try {
			transaction = session.beginTransaction();
			calculatedState = read(session, id);
			if (calculatedState != null) {
				// size() makes Hibernate fetch the lazy collection now; touching it after close
				// would throw a LazyInitializationException.
				calculatedState.getCalculatedStateElements().size();
				if (withResources) {
					calculatedState.getResources().size();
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
		return calculatedState;
	}

	public static CalculatedState read(Session session, long id) throws HibernateException {
		CalculatedState calculatedState = (CalculatedState) session.get(CalculatedState.class, id);
		return calculatedState;
	}

	// ## readAll
	public static List<CalculatedState> readAll(SessionFactory sessionFactory, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<CalculatedState> calculatedStates = null;
		try {
			transaction = session.beginTransaction();
			// An empty table gives an empty list, so the loop is skipped and an empty list is
			// returned.
			calculatedStates = readAll(session);
			for (CalculatedState calculatedState : calculatedStates) {
				calculatedState.getCalculatedStateElements().size();
				if (withResources) {
					calculatedState.getResources().size();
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
		return calculatedStates;
	}

	public static List<CalculatedState> readAll(Session session) throws HibernateException {
		// The HQL entity name comes from the class's simple name; the list cast is unchecked.
		List<CalculatedState> calculatedStates = (List<CalculatedState>) session.createQuery(
				"from " + CalculatedState.class.getSimpleName()).list();
		return calculatedStates;
	}

	// ## delete
	/**
	 * Deletes the calculated state with its elements and resources. An unknown id does nothing.
	 */
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// Looking it up in the same session gives a managed instance to delete, and null for
			// an unknown id, which skips the delete.
			CalculatedState calculatedState = read(session, id);
			if (calculatedState != null) {
				session.delete(calculatedState);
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
