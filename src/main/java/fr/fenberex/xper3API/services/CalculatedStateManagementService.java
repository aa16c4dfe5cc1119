package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.CalculatedStateDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * Service for the calculatedState
 * 
 *
 */
public class CalculatedStateManagementService {

	/**
	 * Create calculatedState <name, descriptorId>
	 * @param calculatedStateName the name of the new calculatedState
	 * @param descriptorId id of the calculatedDescriptor containing this new calculatedState 
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the id of the created calculatedState, or -1 when descriptorId names no calculatedDescriptor
	 * @throws Exception
	 */
	public static long create(String calculatedStateName, long descriptorId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		long id = -1;
		CalculatedState newCalculatedState = null;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			Descriptor descriptorForNewCalculatedState = DescriptorDao.read(session,descriptorId);
			// When the descriptor is not a CalculatedDescriptor, nothing is created and -1 is
			// returned, as StateManagementService.create does.
			if(descriptorForNewCalculatedState instanceof CalculatedDescriptor) {
				for(CalculatedState putativeDuplicateCalculatedState : ((CalculatedDescriptor)descriptorForNewCalculatedState).getCalculatedStates()) {
					// Names must be unique within one calculated descriptor, and the match is
					// exact and case-sensitive. A duplicate is reported with the
					// "duplicate_element" type.
					if(putativeDuplicateCalculatedState.getName().equals(calculatedStateName)) {
						Xper3Exception ex = new Xper3Exception();
						ex.setExceptionType(Xper3Exception.DUPLICATE_ELEMENT_TYPE);
						throw ex;
					}
				}
				newCalculatedState = new CalculatedState(calculatedStateName);
				newCalculatedState.setCalculatedDescriptor((CalculatedDescriptor)descriptorForNewCalculatedState);
				// The state is created through the factory, so it is not part of this session's
				// transaction.
				id = CalculatedStateDao.create(sessionFactory, newCalculatedState);
			}
		    transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
		     session.close();
		}
		return id;
	}

	/**
	 * Get calculatedState from id
	 * @param id the id of the calculation state
	 * @param withResources load lazy objects
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the calculatedState
	 */
	public static CalculatedState read(long id, boolean withResources, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedStateDao.read(sessionFactory, id, withResources);
	}

	/**
	 * Get all calculatedStates for every descriptors
	 * @param withResources load lazy objects
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the calculatedStates
	 */
	public static List<CalculatedState> readAll(String dbName, boolean withResources, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedStateDao.readAll(sessionFactory, withResources);
	}
	
	/**
	 * Update calculatedState attributs
	 * @param id the id of the calculatedState
	 * @param calculatedState the calculatedState with new attributs
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception
	 */
	public static void updateBasicTypeAttributs(long id, CalculatedState calculatedState, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		if(calculatedState != null){
			Session session = sessionFactory.openSession();
			Transaction transaction = null;
			try {
				transaction = session.beginTransaction();
				CalculatedState calculatedStateFromDB = CalculatedStateDao.read(session,id);
				// An unknown id commits no change.
				if(calculatedStateFromDB != null) {
					// The descriptor is read again in this session to walk its sibling states.
					Descriptor desc = DescriptorDao.read(session, calculatedStateFromDB.getCalculatedDescriptor().getId());
					for(CalculatedState putativeDuplicateCalculatedState : ((CalculatedDescriptor)desc).getCalculatedStates()) {
						// The state being renamed is skipped, so keeping the same name is allowed. Any
						// other sibling with the new name rejects the update.
						if((putativeDuplicateCalculatedState.getId()!=calculatedStateFromDB.getId()) && (putativeDuplicateCalculatedState.getName().equals(calculatedState.getName()))) {
							Xper3Exception ex = new Xper3Exception();
							ex.setExceptionType(Xper3Exception.DUPLICATE_ELEMENT_TYPE);
							throw ex;
						}
					}
					calculatedStateFromDB.setName(calculatedState.getName());
				}
			    transaction.commit();
			} catch (Exception e) {
				transaction.rollback();
				e.printStackTrace();
				throw e;
			} finally {
			     session.close();
			}
		}
	}


	/**
	 * Delete calculatedState from id
	 * @param id the id of the calculatedState
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception 
	 */
	public static void delete(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		CalculatedStateDao.delete(sessionFactory, id);
	}

}
