package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.Dataset;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Static data access for Dataset (placeholder until the SDD import issue).
 */
public class DatasetDao {

	public static Dataset read(Session session) throws HibernateException {
		throw new UnsupportedOperationException("SDD import issue");
	}

	public static void update(Session session, Dataset dataset) throws HibernateException {
		throw new UnsupportedOperationException("SDD import issue");
	}
}
