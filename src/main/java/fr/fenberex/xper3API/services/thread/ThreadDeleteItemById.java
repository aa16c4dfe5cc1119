package fr.fenberex.xper3API.services.thread;

import fr.fenberex.xper3API.dao.ItemDao;

import java.util.concurrent.Callable;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * Thread class to delete multiple items
 * 
 *
 */
public class ThreadDeleteItemById implements Callable<Object[]>
{
	private Session session;
	/**
	 * Must not be null: it is unboxed in call(), and a NullPointerException there reaches the
	 * caller as an ExecutionException.
	 */
	private Long itemIdToDelete;

	public ThreadDeleteItemById( SessionFactory sessionFactory, Long itemIdToDelete )
	{
		this.itemIdToDelete = itemIdToDelete;
		session = sessionFactory.openSession();
	}

	@Override
	public Object[] call() throws Exception
	{
		// Always returns null. A HibernateException is rolled back, logged and rethrown, so the
		// Future reports it.
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			ItemDao.delete( session, itemIdToDelete.longValue(), true );
			transaction.commit();
		} catch ( HibernateException e ) {
			if ( transaction != null ) {
				transaction.rollback();
			}
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return null;
	}
}
