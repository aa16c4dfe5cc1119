/*
 * Manages Resource entities through Hibernate: saving one or many, reading by id or by url,
 * listing, counting and deleting. Each factory method is one unit of work. It opens a transaction,
 * does its work (mostly by calling the Session overload), and commits. On a HibernateException it
 * rolls back, prints the stack trace and rethrows. createList reuses the single-resource create
 * inside one shared transaction. count skips the explicit transaction. Deletion loads the resource
 * first, so an id with no row is simply skipped.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.Resource;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static data access for Resource. The SessionFactory overloads open and close their own session;
 * the Session overloads leave the transaction to the caller.
 */
public class ResourceDao {

	// ## create
	public static Long create(SessionFactory sessionFactory, Resource resource) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		try {
			transaction = session.beginTransaction();
			id = create(session, resource);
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

	public static Long create(Session session, Resource resource) throws HibernateException {
		// save returns the generated key, the boxed form of the entity's long id.
		Long id = (Long) session.save(resource);
		return id;
	}

	/**
	 * All resources are saved in one transaction, committed before returning; the ids come in the
	 * order of the list.
	 */
	public static List<Long> createList(SessionFactory sessionFactory, List<Resource> resources) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<Long> ids = new ArrayList<Long>();
		try {
			transaction = session.beginTransaction();
			for (Resource resource : resources) {
				// Example: if the second of three saves throws a HibernateException, the first
				// save is rolled back too, and the caller receives the exception instead of a
				// partial id list.
				ids.add(create(session, resource));
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return ids;
	}

	// ## read
	public static Resource read(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Resource resource = null;
		try {
			transaction = session.beginTransaction();
			resource = read(session, id);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return resource;
	}

	/**
	 * The first resource with this url, or null when none has it.
	 */
	public static Resource read(SessionFactory sessionFactory, String url) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Resource resource = null;
		try {
			transaction = session.beginTransaction();
			// The url is bound as a named parameter, not concatenated into the HQL string.
			List<Resource> result = (List<Resource>) session.createQuery(
					"from " + Resource.class.getSimpleName() + " where url = :url").setString("url", url).list();
			// With several matching rows, which one comes first depends on the database, because
			// the query has no order by clause.
			if (result.size() >= 1) {
				resource = result.get(0);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return resource;
	}

	/**
	 * Returns null when no resource has this id.
	 */
	public static Resource read(Session session, long id) throws HibernateException {
		Resource resource = (Resource) session.get(Resource.class, id);
		return resource;
	}

	// ## readAll
	public static List<Resource> readAll(SessionFactory sessionFactory) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		List<Resource> resources = null;
		try {
			transaction = session.beginTransaction();
			// Delegating lets callers that already hold a session run the same query inside their
			// own transaction.
			resources = readAll(session);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return resources;
	}

	public static List<Resource> readAll(Session session) throws HibernateException {
		// Selects the whole table; with no rows it returns an empty list.
		List<Resource> resources = (List<Resource>) session.createQuery("from " + Resource.class.getSimpleName()).list();
		return resources;
	}

	// ## count
	public static long count(SessionFactory sessionFactory) throws HibernateException {
		Session session = sessionFactory.openSession();
		// The -1 is never returned: the query either overwrites it or throws.
		long nb_resources = -1;
		try {
			nb_resources = (Long) session.createQuery("select count(*) from " + Resource.class.getSimpleName()).uniqueResult();
		} catch (HibernateException e) {
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return nb_resources;
	}

	// ## delete
	public static void delete(SessionFactory sessionFactory, long id) throws HibernateException {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// The Session overload loads the resource and deletes it; this method only adds the
			// transaction and the session lifecycle.
			delete(session, id);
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
	 * An unknown id does nothing. A caller holding the owner's loaded resource list also removes
	 * the resource from it.
	 */
	public static void delete(Session session, long id) throws HibernateException {
		// Loading first gives session.delete a persistent instance and turns an unknown id into a
		// no-op instead of an error.
		Resource resource = read(session, id);
		if (resource != null) {
			session.delete(resource);
		}
	}
}
