/*
 * Service methods for description element states, each bound to the database chosen by dbName,
 * login and password through the SessionFactory returned by SessionFactoryManager. Create, read,
 * count and delete pass that factory to DescriptionElementStateDao, which handles its own
 * sessions. The update and state-link methods instead open a session and a transaction themselves,
 * load the element through the DAO's session overload, change the loaded object, and commit. They
 * make no save call, so they rely on the session writing changes made to loaded entities at
 * commit.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptionElementStateDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.dao.StateDao;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.State;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class DescriptionElementStateManagementService {
	
	/**
	 * Returns the identifier that DescriptionElementStateDao.create produces for the new row.
	 */
	public static long create(DescriptionElementState descriptionElementState, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionElementStateDao.create(sessionFactory, descriptionElementState);
	}

	public static DescriptionElementState read(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionElementStateDao.read(sessionFactory, id);
	}

	/**
	 * Looks up several elements in one call by passing the whole id list to the DAO.
	 */
	public static List<DescriptionElementState> read(List<Long> ids, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionElementStateDao.read(sessionFactory, ids);
	}

	public static List<DescriptionElementState> readAll(String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionElementStateDao.readAll(sessionFactory);
	}

	public static long count(String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionElementStateDao.count(sessionFactory);
	}
	
	/**
	 * Met à jour les attributs de base d'un objet DescriptionElementState existant dans la base de données.
	 * 
	 * @param descriptionElementState L'objet DescriptionElementState avec les nouveaux attributs.
	 * @throws Exception 
	 */
	public static void updateBasicTypeAttributs(long id, DescriptionElementState descriptionElementState, String dbName, String login, String password) throws Exception {
	    SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		// A null argument makes the method return without opening a session or touching the
		// database.
		if (descriptionElementState != null) {
	        Session session = sessionFactory.openSession();
	        Transaction transaction = null;
	        
	        try {
	            // The read and the changes share this transaction, so the copied values are
	            // written by the single commit below.
	            transaction = session.beginTransaction();
	            
	            //On récupère l'élément dans la base de données pour le mettre à jour
	            DescriptionElementState descriptionElementStateFromDB = DescriptionElementStateDao.read(session, id);
	            // An id with no matching row still commits an empty transaction and throws
	            // nothing.
	            if(descriptionElementStateFromDB != null) {
		            // Only the contextual weight and the unknown flag are copied from the
		            // argument; its id and states are ignored, and the target row is chosen by the
		            // id parameter.
		            descriptionElementStateFromDB.setContextualWeight(descriptionElementState.getContextualWeight());
		            descriptionElementStateFromDB.setUnknown(descriptionElementState.isUnknown());
		            	            
	            }
	            
	            transaction.commit();
	        } catch (HibernateException e) {
	            // The transaction is still null if beginTransaction itself threw.
	            if (transaction != null)
	            	transaction.rollback();
	            e.printStackTrace();
	            // Rethrown after the rollback so the caller sees the failure; exceptions other
	            // than HibernateException skip the rollback but still reach the finally block.
	            throw e;
	        } finally {
	            // Runs on every path, including after the rethrow, so no session stays open.
	            session.close();
	        }
	    }
	}
	
	public static void addState(long id, long stateId, String dbName, String login, String password) throws Exception {
	    SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		try {
			transaction = session.beginTransaction();
			
			// instance of an object retrieved from database
			DescriptionElementState descriptionElementStateFromDB = DescriptionElementStateDao.read(session, id);
			// The state is loaded in the same session as the element, so both objects are managed
			// by it when the link is committed.
			State stateFromDB = StateDao.read(session, stateId);
			
			// We add the state if it is not already present; as in the update, an unknown id changes nothing
			if(descriptionElementStateFromDB != null && !descriptionElementStateFromDB.containsState(stateId)) {
				descriptionElementStateFromDB.addState(stateFromDB);
			}
			// Commit is what writes the new link, since no explicit save is made.
			transaction.commit();
		} catch (HibernateException e) {
	          transaction.rollback();
	          e.printStackTrace();
	          throw e;
	    } finally {
	          session.close();
	    }
	}
	
	public static void removeState(long id, long stateId, String dbName, String login, String password) throws Exception {
	    SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		try {
			transaction = session.beginTransaction();
			
			DescriptionElementState descriptionElementStateFromDB = DescriptionElementStateDao.read(session, id);
			// The state is read through the same session even though the removal is only attempted
			// when the element exists.
			State stateFromDB = StateDao.read(session, stateId);
		
			// Unlike addState, there is no presence check here; the outcome for a state that is
			// not linked depends on removeState in the model. An unknown id changes nothing.
			if(descriptionElementStateFromDB != null)
				descriptionElementStateFromDB.removeState(stateFromDB);
			
			transaction.commit();
		} catch (HibernateException e) {
	          transaction.rollback();
	          e.printStackTrace();
	          throw e;
	    } finally {
	          session.close();
	    }
	}

	/**
	 * Supprime un element description par son identifiant
	 * @param id identifiant de l'element description
	 * @throws Exception 
	 */
	public static void delete(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		// Deletion is done entirely by the DAO with the factory, outside any transaction opened
		// here.
		DescriptionElementStateDao.delete(sessionFactory, id);
	}

}
