package fr.fenberex.xper3API.services.thread;

import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.model.Descriptor;

import java.util.concurrent.Callable;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * Thread class to delete multiples descriptors
 * 
 *
 */
public class ThreadDeleteDescriptor implements Callable<Object[]>
{
	/**
	 * Each task opens its own Session at construction and closes it when call() ends.
	 */
	private Descriptor toDelete;

	private Session session;

	public ThreadDeleteDescriptor( SessionFactory sessionFactory, Descriptor toDelete )
	{
		this.toDelete = toDelete;
		session = sessionFactory.openSession();
	}

	@Override
	public Object[] call() throws Exception
	{
		// Always returns null. A HibernateException is rolled back, logged and rethrown, so the
		// caller's Future reports it.
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			DescriptorDao.delete( session, toDelete.getId(), true );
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
