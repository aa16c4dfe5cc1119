package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for CalculatedDescriptor. Each SessionFactory overload opens its own session
 * and closes it in finally. The Session overloads leave transactions and closing to the caller.
 */
public class CalculatedDescriptorDao {

	// ## create
	// The calculated states and their elements are saved with the descriptor by cascade.
	public static Long create(SessionFactory sessionFactory, CalculatedDescriptor calculatedDescriptor) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// session.save returns the generated identifier, cast here to Long. The insert,
			// together with the cascaded states and elements, is flushed by the commit.
			id = (Long) session.save(calculatedDescriptor);
			transaction.commit();
		} catch (HibernateException e) {
			// Nothing of the save survives the rollback. The same exception is rethrown, so
			// callers see the Hibernate failure rather than a null id.
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return id;
	}

	// ## read
	public static CalculatedDescriptor read(SessionFactory sessionFactory, long id, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		CalculatedDescriptor calculatedDescriptor = null;
		try {
			transaction = session.beginTransaction();
			// An unknown id gives null. The initialization is skipped and the method returns null.
			calculatedDescriptor = read(session, id);
			if (calculatedDescriptor != null) {
				initialize(calculatedDescriptor, withResources);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return calculatedDescriptor;
	}

	/**
	 * Returns null when no calculated descriptor has this id.
	 */
	public static CalculatedDescriptor read(Session session, long id) throws HibernateException {
		return (CalculatedDescriptor) session.get(CalculatedDescriptor.class, id);
	}

	// ## readAll
	@SuppressWarnings("unchecked")
	public static List<CalculatedDescriptor> readAll(SessionFactory sessionFactory, boolean withResources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<CalculatedDescriptor> calculatedDescriptors = null;
		try {
			transaction = session.beginTransaction();
			// The entity is named in HQL by its simple class name, so renaming the class changes
			// the query. There is no order by, so the list comes in database order.
			calculatedDescriptors = (List<CalculatedDescriptor>) session.createQuery(
					"from " + CalculatedDescriptor.class.getSimpleName()).list();
			for (CalculatedDescriptor calculatedDescriptor : calculatedDescriptors) {
				initialize(calculatedDescriptor, withResources);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return calculatedDescriptors;
	}

	// Loads the calculated states with their elements, and the resources when asked, before the
	// session closes.
	private static void initialize(CalculatedDescriptor calculatedDescriptor, boolean withResources) {
		for (CalculatedState calculatedState : calculatedDescriptor.getCalculatedStates()) {
			// size() forces the lazy collection to load. Once the session is closed, an unloaded
			// collection can no longer be read.
			calculatedState.getCalculatedStateElements().size();
			if (withResources) {
				calculatedState.getResources().size();
			}
		}
		if (withResources) {
			calculatedDescriptor.getResources().size();
		}
	}

	// ## delete
	// Goes through DescriptorDao, which also cleans the descriptions and the tree nodes.
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		DescriptorDao.delete(sessionFactory, id, false);
	}
}
