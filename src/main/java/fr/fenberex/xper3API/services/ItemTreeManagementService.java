/*
 * Sends item tree create, read, update and delete calls to ItemTreeDao, using the session factory
 * that SessionFactoryManager returns for the given database name, login and password. Every method
 * resolves that factory first, so the credentials are looked up even when the call then does
 * nothing. Only the name update opens its own session and transaction here; the other operations
 * leave session handling to the DAO.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.ItemTreeDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.ItemTree;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class ItemTreeManagementService {
	
	public static long create (ItemTree itemTree, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		return ItemTreeDao.create(sessionFactory, itemTree);
	}
	
	public static ItemTree read (long id, boolean withChildNodes, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		return ItemTreeDao.read(sessionFactory, id, withChildNodes);
	}
	
	/**
	 * Looks trees up by type and returns only the first match, or null when the DAO finds none;
	 * with several matches the DAO's list order decides which one comes back.
	 */
	public static ItemTree read (String itemTreeType, boolean withChildNodes, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		List<ItemTree> rankItemTrees = ItemTreeDao.readOnlySpecificType(sessionFactory, itemTreeType, withChildNodes);
		
		if (rankItemTrees.size() > 0)
			return rankItemTrees.get(0);
		else
			return null;
	}

	public static List<ItemTree> readAll (boolean withChildNodes, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		return ItemTreeDao.readAll(sessionFactory, withChildNodes);
	}
	
	/**
	 * Only the name is copied onto the stored tree; the argument's other fields are ignored, and a
	 * null argument or an unknown id changes nothing.
	 */
	public static void updateBasicTypeAttributs (long id, ItemTree itemTree, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		if (itemTree == null)
			return;
		
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			ItemTree itemTreeFromDB = ItemTreeDao.read (session, id);
			
			if (itemTreeFromDB != null) {
				// The loaded object is changed in place and no save call follows, so the write
				// depends on the session flushing what the DAO loaded at commit.
				itemTreeFromDB.setName(itemTree.getName());
			}
			
			transaction.commit();
		}
		catch (HibernateException e) {
			// Rolling back before rethrowing keeps a half-applied change from being committed when
			// the session closes in finally.
			if (transaction != null) transaction.rollback(); 
			e.printStackTrace();
			throw e;
		}
		finally {
			session.close();
		}
	}
	
	public static void delete (long id, String dbName, String login, String password) throws Exception {
		
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		ItemTreeDao.delete(sessionFactory, id);
	}

}
