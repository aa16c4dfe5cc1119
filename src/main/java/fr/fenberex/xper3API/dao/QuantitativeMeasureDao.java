/*
 * Stores, fetches, lists, counts and deletes quantitative measures through Hibernate. Every
 * SessionFactory method except count runs its work in one transaction. On a HibernateException it
 * rolls back, prints the stack trace and rethrows, so callers never get a partial result. The
 * create and read factory methods delegate to their Session twins. Deletion works in a fixed
 * order: it first clears the measure reference in every description element state that points at
 * it, then deletes the measure, all before the single commit.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.QuantitativeMeasure;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for QuantitativeMeasure. The SessionFactory overloads open and close their
 * own session; the Session overloads leave the transaction to the caller.
 */
public class QuantitativeMeasureDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, QuantitativeMeasure quantitativeMeasure) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// The delegate's save runs inside this transaction, so the new row is written at the
			// latest by the commit below.
			id = create(session, quantitativeMeasure);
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

	public static Long create(Session session, QuantitativeMeasure quantitativeMeasure) throws HibernateException {
		// save hands back the generated identifier, which is the boxed form of the long id
		// declared in AbstractDatasetObject; hence the cast to Long.
		Long id = (Long) session.save(quantitativeMeasure);
		return id;
	}

	// ## read
	public static QuantitativeMeasure read(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		QuantitativeMeasure quantitativeMeasure = null;
		try {
			transaction = session.beginTransaction();
			// The measure comes back detached once the finally block closes the session.
			quantitativeMeasure = read(session, id);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return quantitativeMeasure;
	}

	/**
	 * Returns null when no measure has this id.
	 */
	public static QuantitativeMeasure read(Session session, long id) throws HibernateException {
		QuantitativeMeasure quantitativeMeasure = (QuantitativeMeasure) session.get(QuantitativeMeasure.class, id);
		return quantitativeMeasure;
	}

	// ## readAll
	public static List<QuantitativeMeasure> readAll(SessionFactory sessionFactory) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<QuantitativeMeasure> quantitativeMeasures = null;
		try {
			transaction = session.beginTransaction();
			// The HQL entity name is taken from the class's simple name; with no rows the query
			// yields an empty list, not null.
			quantitativeMeasures = (List<QuantitativeMeasure>) session.createQuery(
					"from " + QuantitativeMeasure.class.getSimpleName()).list();
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return quantitativeMeasures;
	}

	// ## count
	public static long count(SessionFactory sessionFactory) throws HibernateException {
		Session session = sessionFactory.openSession();
		// The -1 is never returned: a successful query overwrites it and a failure rethrows.
		long nb_quantitativeMeasures = -1;
		try {
			// count(*) comes back from uniqueResult as a Long, unboxed here; this query runs
			// without an explicit transaction.
			nb_quantitativeMeasures = (Long) session.createQuery(
					"select count(*) from " + QuantitativeMeasure.class.getSimpleName()).uniqueResult();
		} catch (HibernateException e) {
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return nb_quantitativeMeasures;
	}

	// ## delete
	/**
	 * The element holding the measure is unlinked from it first. An unknown id does nothing.
	 */
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			QuantitativeMeasure quantitativeMeasure = read(session, id);
			if (quantitativeMeasure != null) {
				// Elements are found through the measure's id path rather than the loaded object,
				// so all referencing elements are loaded into this session.
				List<DescriptionElementState> descriptionElementStates = (List<DescriptionElementState>) session.createQuery(
						"from " + DescriptionElementState.class.getSimpleName() + " where quantitativeMeasure.id = :qmid")
						.setLong("qmid", id).list();
				for (DescriptionElementState descriptionElementState : descriptionElementStates) {
					// These changes to loaded entities are written by Hibernate's dirty checking
					// when the commit flushes, in the same transaction as the delete.
					descriptionElementState.setQuantitativeMeasure(null);
				}
				session.delete(quantitativeMeasure);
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
