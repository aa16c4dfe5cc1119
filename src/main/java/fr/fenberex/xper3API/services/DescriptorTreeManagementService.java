/*
 * Static entry points for descriptor trees in the database named by dbName, each resolving a
 * SessionFactory for dbName, login and password through the SessionFactoryManager singleton.
 * Create, both reads, readAll and delete pass that factory straight to DescriptorTreeDao, while
 * updateBasicTypeAttributs runs its own session and transaction.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.DescriptorTree;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class DescriptorTreeManagementService {
	
	public static long create(DescriptorTree descriptorTree, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorTreeDao.create(sessionFactory, descriptorTree);
	}

	/**
	 * withChildNodes is forwarded to the DAO read and chooses whether the tree's nodes are
	 * requested too.
	 */
	public static DescriptorTree read(long id, boolean withChildNodes, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorTreeDao.read(sessionFactory, id, withChildNodes);
	}
	
	public static DescriptorTree read(String descriptorTreeType, boolean withChildNodes, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		List<DescriptorTree> descriptorTrees = DescriptorTreeDao.readOnlySpecificType(sessionFactory, descriptorTreeType, withChildNodes);
		// Returns the first tree of the requested type in the list the DAO gives back, or null
		// when there is none; any further trees of that type are ignored.
		if (descriptorTrees.size() > 0) {
			return descriptorTrees.get(0);
		}
		
		return null;
	}
	
	public static List<DescriptorTree> readAll(boolean withChildNodes, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorTreeDao.readAll(sessionFactory, withChildNodes);
	}
	
	public static void updateBasicTypeAttributs(long id, DescriptorTree descriptorTree, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		// Only the name is copied; a null descriptorTree, or an id with no stored tree, leaves the
		// database unchanged.
		if (descriptorTree != null) {
			Session session = sessionFactory.openSession();
			Transaction transaction = null;
			
			try {
				transaction = session.beginTransaction();

				DescriptorTree descriptorTreeFromDB = DescriptorTreeDao.read(session, id);
				if (descriptorTreeFromDB != null) {
					descriptorTreeFromDB.setName(descriptorTree.getName());
				}
				
				transaction.commit();
			} catch (HibernateException e) {
				// transaction is still null if beginTransaction itself threw, so rollback is
				// attempted only on a started transaction.
				if (transaction != null)
					transaction.rollback();
				e.printStackTrace();
				throw e;
			} finally {
				session.close();
			}
		}
	}
	
	public static void delete(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		// The DAO delete gets only the id; unlike the node service, no child-node flag is offered
		// here.
		DescriptorTreeDao.delete(sessionFactory, id);
	}
}
