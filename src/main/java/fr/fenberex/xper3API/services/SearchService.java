package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.SearchDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * This class has 2 functions in order perform a search to reach in the DB every Desc ans Items responding to a Query
 *
 */
public class SearchService
{

	/**
	 * 
	 * Initialize the session factory to give it to the DAO function
	 * 
	 * @param String query to perform.
	 * @param String dbName.
	 * @param String login.
	 * @param String password.
	 * 
	 */
	public static Map<String, Object> search( String query, String dbName, String login, String password ) throws Exception
	{

		// One session per call, always closed in finally. A HibernateException rolls the
		// transaction back and is rethrown, so the caller gets either the DAO's full result or an
		// exception.
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory( dbName, login, password );
		Map<String, Object> data = new HashMap<String, Object>();
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			data = search( session, query );
			transaction.commit();
		} catch ( HibernateException e ) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return data;
	}

	/**
	 * 
	 * Fetch every Desc and Item responding to the Query
	 *
	 * @param Session 
	 * @param String query to perform.
	 * 
	 */
	private static Map<String, Object> search( Session session, String query ) throws Exception
	{
		// Runs inside the caller's transaction. Opening and closing the session is left to the
		// public overload.
		return SearchDao.search( session, query );
	}

}
