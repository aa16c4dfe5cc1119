package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.model.Dataset;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Creates the Dataset row and the default trees of a knowledge base (placeholder until the SDD import issue).
 */
public class DatasetManagementService {

	public static void create(Dataset dataset, Session session) throws HibernateException {
		throw new UnsupportedOperationException("SDD import issue");
	}
}
