package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for DescriptionElementState. The SessionFactory overloads open and close
 * their own session; the Session overloads leave the transaction to the caller. The reads load
 * the states of each element, so they can be read after the session closes.
 */
public class DescriptionElementStateDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, DescriptionElementState descriptionElementState) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// Shares the Session overload, so both paths save the same way.
			id = create(session, descriptionElementState);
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

	public static Long create(Session session, DescriptionElementState descriptionElementState) throws HibernateException {
		Long id = (Long) session.save(descriptionElementState);
		return id;
	}

	// ## read
	public static DescriptionElementState read(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		DescriptionElementState descriptionElementState = null;
		try {
			transaction = session.beginTransaction();
			descriptionElementState = read(session, id);
			if (descriptionElementState != null) {
				descriptionElementState.getStates().size();
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return descriptionElementState;
	}

	/**
	 * Unknown ids are simply absent from the result, which has no set order.
	 */
	public static List<DescriptionElementState> read(SessionFactory sessionFactory, List<Long> ids) throws HibernateException {
		// The query names :ids, so list must receive the id list for that parameter to be bound.
		return list(sessionFactory, "from " + DescriptionElementState.class.getSimpleName() + " where id IN (:ids)", ids);
	}

	/**
	 * Returns null when no element has this id.
	 */
	public static DescriptionElementState read(Session session, long id) throws HibernateException {
		DescriptionElementState descriptionElementState = (DescriptionElementState) session.get(DescriptionElementState.class, id);
		return descriptionElementState;
	}

	// ## readAll
	public static List<DescriptionElementState> readAll(SessionFactory sessionFactory) throws HibernateException {
		// null tells list to bind nothing; this query has no parameter.
		return list(sessionFactory, "from " + DescriptionElementState.class.getSimpleName(), null);
	}

	// Runs the query (binding ids when given) and loads the states of every element found
	private static List<DescriptionElementState> list(SessionFactory sessionFactory, String queryString, List<Long> ids) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<DescriptionElementState> descriptionElementStates = null;
		try {
			transaction = session.beginTransaction();
			org.hibernate.Query query = session.createQuery(queryString);
			if (ids != null) {
				// setParameterList expands the IN clause to one placeholder per id. For example,
				// three ids give three placeholders.
				query.setParameterList("ids", ids);
			}
			descriptionElementStates = (List<DescriptionElementState>) query.list();
			for (DescriptionElementState descriptionElementState : descriptionElementStates) {
				// Loads each element's lazy state collection while the session is still open.
				descriptionElementState.getStates().size();
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return descriptionElementStates;
	}

	// ## count
	public static long count(SessionFactory sessionFactory) throws HibernateException {
		Session session = sessionFactory.openSession();
		// -1 is never returned: a failure is rethrown. count(*) yields a Long in HQL, which is
		// unboxed here.
		long nb_descriptionElementStates = -1;
		try {
			nb_descriptionElementStates = (Long) session.createQuery(
					"select count(*) from " + DescriptionElementState.class.getSimpleName()).uniqueResult();
		} catch (HibernateException e) {
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return nb_descriptionElementStates;
	}

	// ## delete
	/**
	 * The element is taken out of the description holding it, then deleted with its measure and
	 * resources. An unknown id does nothing.
	 */
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			DescriptionElementState descriptionElementState = read(session, id);
			if (descriptionElementState != null) {
				List<Description> descriptions = (List<Description>) session.createQuery(
						"select d from " + Description.class.getSimpleName() + " d join d.descriptionElements e where e.id = :desid")
						.setLong("desid", id).list();
				for (Description description : descriptions) {
					// Removing through values() drops the map entry, key included, so the
					// description no longer cascades the element back.
					description.getDescriptionElements().values().remove(descriptionElementState);
				}
				// Deleted after the descriptions let go. Their map updates are flushed before this
				// delete.
				session.delete(descriptionElementState);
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
