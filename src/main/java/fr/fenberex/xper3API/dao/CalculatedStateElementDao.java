/*
 * Creates, reads and deletes CalculatedStateElement entities, singly or for one calculated state,
 * through Hibernate. SessionFactory methods each run in a transaction they commit, or roll back
 * and rethrow after printing the HibernateException, and close the session in finally. The list
 * and bulk-delete paths share one private query where -1 stands for every calculated state. Both
 * delete paths share a private helper that unhooks the element from its state before deleting it.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedStateElement;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for CalculatedStateElement. Each SessionFactory overload opens its own session
 * and closes it in finally. The Session overloads leave transactions and closing to the caller.
 */
public class CalculatedStateElementDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, CalculatedStateElement calculatedStateElement) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			id = (Long) session.save(calculatedStateElement);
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

	// ## read
	public static CalculatedStateElement read(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		CalculatedStateElement calculatedStateElement = null;
		try {
			transaction = session.beginTransaction();
			// The element is returned as loaded; no association is initialized before close.
			calculatedStateElement = read(session, id);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return calculatedStateElement;
	}

	/**
	 * Returns null when no element has this id.
	 */
	public static CalculatedStateElement read(Session session, long id) throws HibernateException {
		return (CalculatedStateElement) session.get(CalculatedStateElement.class, id);
	}

	// ## readAll
	public static List<CalculatedStateElement> readAll(SessionFactory sessionFactory) throws HibernateException {
		// -1 makes the shared query match every element.
		return readAll(-1, sessionFactory);
	}

	/**
	 * The elements of one calculated state; all the elements when calculatedStateId is -1.
	 */
	public static List<CalculatedStateElement> readAll(long calculatedStateId, SessionFactory sessionFactory) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<CalculatedStateElement> calculatedStateElements = null;
		try {
			transaction = session.beginTransaction();
			calculatedStateElements = readAll(session, calculatedStateId);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return calculatedStateElements;
	}

	@SuppressWarnings("unchecked")
	private static List<CalculatedStateElement> readAll(Session session, long calculatedStateId) throws HibernateException {
		// For calculatedStateId 7 the first test (7 = -1) is false, so only elements whose
		// calculated state has id 7 are returned; for -1 the first test is true for every row, so
		// all elements are returned.
		return (List<CalculatedStateElement>) session.createQuery("from " + CalculatedStateElement.class.getSimpleName()
				+ " where :id = -1 or calculatedState.id = :id").setLong("id", calculatedStateId).list();
	}

	// ## delete
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// read returns null for an unknown id, and the helper then does nothing, so the commit
			// writes no change.
			delete(session, read(session, id));
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}

	public static void deleteAllForCalculatedState(SessionFactory sessionFactory, long calculatedStateId) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			// Every element is deleted in this one transaction, so a failure on any of them rolls
			// all back; -1 matches every element and would delete them all.
			transaction = session.beginTransaction();
			// The query returns its own list, so the helper removing elements from the state's
			// collection does not alter the list being iterated.
			for (CalculatedStateElement calculatedStateElement : readAll(session, calculatedStateId)) {
				delete(session, calculatedStateElement);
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

	// Removes the element from its calculated state's list first, so that the cascade does not save
	// it again. A null element (unknown id) does nothing.
	private static void delete(Session session, CalculatedStateElement calculatedStateElement) throws HibernateException {
		if (calculatedStateElement != null) {
			if (calculatedStateElement.getCalculatedState() != null) {
				calculatedStateElement.getCalculatedState().getCalculatedStateElements().remove(calculatedStateElement);
			}
			// The SQL delete runs when the transaction flushes at commit.
			session.delete(calculatedStateElement);
		}
	}
}
