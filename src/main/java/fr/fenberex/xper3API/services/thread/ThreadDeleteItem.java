package fr.fenberex.xper3API.services.thread;

import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.model.Item;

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
public class ThreadDeleteItem implements Callable<Object[]>
{
	/**
	 * One Session per task, opened at construction and closed when call() ends.
	 */
	private Item toDelete;

	private Session session;

	public ThreadDeleteItem( SessionFactory sessionFactory, Item toDelete )
	{
		this.toDelete = toDelete;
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
			ItemDao.delete( session, toDelete.getId(), true );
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
