package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.CalculatedDescriptorDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Item;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * Service for the calculatedDescriptor
 * 
 *
 */
public class CalculatedDescriptorManagementService {

	/**
	 * Create calculatedDescriptor from object
	 * @param calculatedDescriptor new calculatedDescriptor
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the id of the created calculatedDescriptor
	 * @throws Exception
	 */
	public static long create(CalculatedDescriptor calculatedDescriptor, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedDescriptorDao.create(sessionFactory, calculatedDescriptor);
	}

	/**
	 * Get calculatedDescriptor from id
	 * @param id the id of the calculatedDescriptor
	 * @param withResources load lazy objects
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the calculatedDescriptor
	 */
	public static CalculatedDescriptor read(long id, boolean withResources, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedDescriptorDao.read(sessionFactory, id, withResources);
	}

	/**
	 * Get all calculatedDescriptors
	 * @param withResources load lazy objects
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the calculatedDescriptors
	 */
	public static List<CalculatedDescriptor> readAll(String dbName, boolean withResources, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedDescriptorDao.readAll(sessionFactory, withResources);
	}
	
	/**
	 * Update calculatedDescriptor attributs
	 * @param id the id of the calculatedDescriptor
	 * @param calculatedDescriptor the calculatedDescriptor with new attributs
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception
	 */
	public static void updateBasicTypeAttributs(long id, CalculatedDescriptor calculatedDescriptor, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		// A null descriptor makes the update a no-op. The session factory is still obtained first,
		// so a failure to connect is raised even in that case.
		if(calculatedDescriptor != null){
			Session session = sessionFactory.openSession();
			Transaction transaction = null;
			try {
				transaction = session.beginTransaction();
				// The entity is read through this session, so the setters below are persisted by
				// the commit as a managed change, with no explicit save.
				CalculatedDescriptor calculatedDescriptorFromDB = CalculatedDescriptorDao.read(session,id);
				// An unknown id commits an empty transaction and returns normally.
				if(calculatedDescriptorFromDB != null) {
					calculatedDescriptorFromDB.setName(calculatedDescriptor.getName());
					calculatedDescriptorFromDB.setGlobalWeight(calculatedDescriptor.getGlobalWeight());
				}
			    transaction.commit();
			} catch (HibernateException e) {
				// If beginTransaction itself throws, transaction is still null here.
				if (transaction != null)
					transaction.rollback();
				e.printStackTrace();
				throw e;
			} finally {
			     session.close();
			}
		}
	}
	

	/**
	 * Delete calculatedDescriptor from id
	 * @param id the id of the calculatedDescriptor
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception 
	 */
	public static void delete(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		CalculatedDescriptorDao.delete(sessionFactory, id);
	}

	
	
	/**
	 * Compute the description element of a calculated descriptor
	 * @param item contains the description elements of the source descriptors to compute the calculatedStates
	 * @param calculatedDescriptor contains the calculatedStates to evaluate
	 * @return the description element with the result of the evaluation of each calculatedState
	 */
	public static DescriptionElementState generateDescriptionElementState(Item item, CalculatedDescriptor calculatedDescriptor) {
		// Builds a fresh element that holds one evaluation per calculated state, plus an unknown
		// flag that is set when any evaluation is null.
		DescriptionElementState des = new DescriptionElementState();
		// order the calculatedStates by id
		Collections.sort(calculatedDescriptor.getCalculatedStates() ,new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				CalculatedState c1=(CalculatedState)o1;
			    CalculatedState c2=(CalculatedState)o2;
			    // Ids are compared directly instead of subtracted, so large ids cannot overflow
			    // the int result. Equal ids keep their relative order, because Collections.sort is
			    // stable.
			    if (c1.getId() > c2.getId()) {
			    	return 1;
			    }
			    else if (c1.getId() < c2.getId()) {
			    	return -1;
			    }
			    else {
			    	return 0;
			    }
			}
		});
		for (CalculatedState calculatedState : calculatedDescriptor.getCalculatedStates()) {
			// A null evaluation means the item lacks the data needed to decide. It is still
			// stored, so every state gets an entry in the map.
			Boolean evaluation = calculatedState.evaluate(item);
			des.getCalculatedStatesEvaluations().put(calculatedState, evaluation);
			// Once unknown is set it stays set; a later non-null evaluation never clears it. With
			// evaluations true, null, false the result is unknown.
			if(!des.isUnknown() && (evaluation == null)) {
				des.setUnknown(true);
			}
		}
		return des;
	}
	
	
}
