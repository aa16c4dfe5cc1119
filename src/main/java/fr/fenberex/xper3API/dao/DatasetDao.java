package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.Dataset;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Static data access for Dataset. A knowledge base holds a single Dataset row. The Session
 * methods leave transactions and closing to the caller.
 */
public class DatasetDao {

	// ## create
	public static Long create (Session session, Dataset dataset) throws HibernateException {
		// The generated identifier is cast to Long. The row is written when the caller's
		// transaction flushes.
		Long id = (Long) session.save(dataset);
		return id;
	}

	// ## read
	public static Dataset read (Session session) throws HibernateException {
		// The single row, or null when the knowledge base holds none yet
		Dataset dataset = (Dataset) session.createQuery("from " + Dataset.class.getSimpleName())
				.setMaxResults(1)
				.uniqueResult();
		// setMaxResults(1) keeps uniqueResult from throwing when several rows exist. Which row
		// comes back is then not ordered.
		return dataset;
	}

	// ## update
	public static void update (Session session, Dataset dataset) throws HibernateException {
		// update reattaches a detached dataset to this session. Its state is written at the
		// caller's flush.
		session.update(dataset);
	}
}
