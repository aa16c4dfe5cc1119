package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Item;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for Description. The SessionFactory overloads open and close their own
 * session; the Session overloads leave the transaction to the caller. The reads load the elements
 * of each description and their states, so they can be read after the session closes.
 */
public class DescriptionDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, Description description) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			// The generated identifier is cast to Long. The insert is flushed by the commit.
			id = (Long) session.save(description);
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
	public static Description read(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Description description = null;
		try {
			transaction = session.beginTransaction();
			description = read(session, id);
			if (description != null) {
				// Only a found description is loaded. An unknown id returns null.
				loadElements(description);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return description;
	}

	/**
	 * Returns null when no description has this id.
	 */
	public static Description read(Session session, long id) throws HibernateException {
		Description description = (Description) session.get(Description.class, id);
		return description;
	}

	// ## readAll
	public static List<Description> readAll(SessionFactory sessionFactory) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<Description> descriptions = null;
		try {
			transaction = session.beginTransaction();
			// Every description is returned in database order. Each one's map and its states are
			// loaded before close.
			descriptions = (List<Description>) session.createQuery("from " + Description.class.getSimpleName()).list();
			for (Description description : descriptions) {
				loadElements(description);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return descriptions;
	}

	// Because the elements and their states are not charged while closing the session.
	private static void loadElements(Description description) {
		for (DescriptionElementState descriptionElementState : description.getDescriptionElements().values()) {
			descriptionElementState.getStates().size();
		}
	}

	// ## update
	public static void update(Session session, Description description) throws HibernateException {
		// The changes of the reattached description are written when the surrounding transaction
		// flushes or commits.
		session.update(description);
	}

	// ## delete
	/**
	 * The item owning the description lets go of it first; the description goes with its elements.
	 * An unknown id does nothing.
	 */
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			Description description = read(session, id);
			if (description != null) {
				// Every item pointing at this description is found, so none keeps a reference to
				// the deleted row.
				List<Item> items = (List<Item>) session.createQuery(
						"from " + Item.class.getSimpleName() + " where description.id = :did").setLong("did", id).list();
				for (Item item : items) {
					// The items are managed by this session, so the cleared reference is written
					// at commit without an explicit update. Hibernate flushes updates before
					// deletes.
					item.setDescription(null);
				}
				session.delete(description);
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
