/*
 * Sends quantitative measure create, read, list, count, update and delete calls to
 * QuantitativeMeasureDao. It uses the session factory that SessionFactoryManager returns for the
 * given database name, login and password, and each method resolves that factory first. Only the
 * update opens its own session and transaction here, loading the stored measure and overwriting
 * its numeric bounds and statistics; the other operations leave session handling to the DAO.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.QuantitativeMeasureDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.QuantitativeMeasure;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class QuantitativeMeasureManagementService {
	
	public static long create (QuantitativeMeasure quantitativeMeasure, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		return QuantitativeMeasureDao.create(sessionFactory, quantitativeMeasure);
	}
	
	public static QuantitativeMeasure read (long id, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		return QuantitativeMeasureDao.read(sessionFactory, id);
	}
	
	public static List<QuantitativeMeasure> readAll (String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		return QuantitativeMeasureDao.readAll(sessionFactory);
	}
	
	public static long count (String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		return QuantitativeMeasureDao.count(sessionFactory);
	}
	
	public static void updateBasicTypeAttributs (long id, QuantitativeMeasure quantitativeMeasure, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		// A null measure returns before any session is opened; an unknown id opens a transaction
		// and commits without changes.
		if (quantitativeMeasure == null)
			return;
		
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			QuantitativeMeasure quantitativeMeasureFromDB = QuantitativeMeasureDao.read (session, id);
			
			if (quantitativeMeasureFromDB != null) {
				// All eight fields are overwritten from the argument, so a caller who wants to
				// keep a value must pass the current one. No save call follows, so the write
				// depends on the session flushing the loaded object at commit.
				quantitativeMeasureFromDB.setMin(quantitativeMeasure.getMin());
				quantitativeMeasureFromDB.setMinInclude(quantitativeMeasure.isMinInclude());
				quantitativeMeasureFromDB.setMean(quantitativeMeasure.getMean());
				quantitativeMeasureFromDB.setMax(quantitativeMeasure.getMax());
				quantitativeMeasureFromDB.setMaxInclude(quantitativeMeasure.isMaxInclude());
				quantitativeMeasureFromDB.setSD(quantitativeMeasure.getSD());
				quantitativeMeasureFromDB.setUMethLower(quantitativeMeasure.getUMethLower());
				quantitativeMeasureFromDB.setUMethUpper(quantitativeMeasure.getUMethUpper());
			}
			
			transaction.commit();
		}
		catch (HibernateException e) {
			// Only HibernateException triggers this rollback; other exceptions skip it and
			// propagate, and in every case the finally block closes the session.
			transaction.rollback(); 
			e.printStackTrace();
			throw e;
		}
		finally {
			session.close();
		}
	}
	
	public static void delete (long id, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		QuantitativeMeasureDao.delete(sessionFactory, id);
	}

}
