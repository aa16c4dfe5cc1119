package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.ResourceDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.dao.StateDao;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Manage states of categorical descriptors.
 * 
 * <p>
 * The state management methods allows to create, read, update, and delete State objects.
 * </p>
 * 
 */
public class StateManagementService
{

	/**
	 * Create a new state in a categorical descriptor of the dataset.
	 * 
	 * @param stateName a String, the name of the new state.
	 * @param descriptorId a long, id of the categorical descriptor.
	 * @return the id of the new state, or -1 when descriptorId names no categorical descriptor.
	 */
	public static long create( String stateName, long descriptorId, String dbName, String login, String password ) throws Exception
	{
		// The duplicate checks and the insert run inside one transaction. A refused name therefore
		// throws before anything is created.
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory( dbName, login, password );
		long id = -1;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			Descriptor descriptorForNewState = DescriptorDao.read( session, descriptorId );
			// Only categorical descriptors receive states. For any other descriptor nothing is
			// created.
			if ( descriptorForNewState instanceof CategoricalDescriptor ) {
				// A descriptor holds at most 36 states. Adding a 37th is refused with type
				// "out_of_number", and this check comes before the name check.
				if ( ( ( CategoricalDescriptor ) descriptorForNewState ).getStates().size() >= 36 ) {
					Xper3Exception ex = new Xper3Exception();
					ex.setExceptionType( "out_of_number" );
					throw ex;
				}
				// Names are compared with String.equals, so the match is exact and case-sensitive.
				// A name already used in the same descriptor is refused with type
				// "duplicate_element".
				for ( State putativeDuplicateState : ( ( CategoricalDescriptor ) descriptorForNewState ).getStates() ) {
					if ( putativeDuplicateState.getName().equals( stateName ) ) {
						Xper3Exception ex = new Xper3Exception();
						ex.setExceptionType( Xper3Exception.DUPLICATE_ELEMENT_TYPE );
						throw ex;
					}
				}
				State newState = new State( stateName );
				newState.setCategoricalDescriptor( ( CategoricalDescriptor ) descriptorForNewState );
				// create state in database
				id = StateDao.create( sessionFactory, newState );
			}
			transaction.commit();
		} catch ( Exception e ) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		// return the id of the new state
		return id;
	}

	/**
	 * Read a state in the dataset.
	 * 
	 * @param id the id of the state to read.
	 * @param withResources a boolean, indicates if the resource of the state should be returned.
	 * @return the state object associated to the id.
	 */
	public static State read( long id, boolean withResources, String dbName, String login, String password ) throws Exception
	{
		// No session is opened here; session handling is left to StateDao.
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory( dbName, login, password );
		return StateDao.read( sessionFactory, id, withResources );
	}

	/**
	 * Read all the states in the dataset.
	 * 
	 * @param withResources a boolean, indicates if resources of the state should be returned.
	 * @return a list of state objects contained in the dataset.
	 */
	public static List<State> readAll( String dbName, boolean withResources, String login, String password ) throws Exception
	{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory( dbName, login, password );
		return StateDao.readAll( sessionFactory, withResources );
	}

	/**
	 * Update all the basic type attributes (all attributes except the ones which are
	 * relation) of a state. The id attribute of the state parameter is not used. The State is
	 * identified with the id function parameter
	 * 
	 * @param id the id of the state to update.
	 * @param state a State object, the container of the basic type attributes.
	 */
	public static void updateBasicTypeAttributs( long id, State state, String dbName, String login, String password )
			throws Exception
	{
		// Only the name is copied from the given state, and the state is found by the id
		// parameter. A null state does nothing.
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory( dbName, login, password );
		if ( state != null ) {
			Session session = sessionFactory.openSession();
			Transaction transaction = null;
			try {
				transaction = session.beginTransaction();
				State stateFromDB = StateDao.read( session, id );
				// An unknown id changes nothing.
				if ( stateFromDB == null ) {
					transaction.commit();
					return;
				}
				Descriptor desc = DescriptorDao.read( session, stateFromDB.getCategoricalDescriptor().getId() );
				// The state's own entry is skipped, so renaming a state to its current name is
				// accepted. Any other state of the descriptor with the new name causes a refusal.
				for ( State putativeDuplicateState : ( ( CategoricalDescriptor ) desc ).getStates() ) {
					// we don't compare the state obtained from the front and the state of the db
					// ( named "state" variable in Db)
					if ( putativeDuplicateState.getId() == stateFromDB.getId() ) {
						continue;
					} else if ( putativeDuplicateState.getName().equals( state.getName() ) ) {
						// Appears if the new name of the state is already used by another
						// state of the same descriptor
						Xper3Exception ex = new Xper3Exception();
						ex.setExceptionType( Xper3Exception.DUPLICATE_ELEMENT_TYPE );
						throw ex;
					} else {
						continue;
					}
				}
				if ( stateFromDB != null ) {
					stateFromDB.setName( state.getName() );
				}
				transaction.commit();
			} catch ( Exception e ) {
				transaction.rollback();
				e.printStackTrace();
				throw e;
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Delete a state in the dataset.
	 * 
	 * @param id a long, the id of the state to delete.
	 */
	public static void delete( long id, String dbName, String login, String password ) throws Exception
	{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory( dbName, login, password );
		StateDao.delete( sessionFactory, id );
	}

	/**
	 * Delete all the resources of a state in the dataset.
	 * 
	 * @param id a long, the id of the state of which the resources will be deleted.
	 */
	public static void deleteAllResources( long id, String dbName, String login, String password )
			throws Exception
	{
		deleteAllResources( id, dbName, login, password, "all" );
	}

	/**
	 * Delete all the resources of a given type of a state in the dataset.
	 * 
	 * @param id a long, the id of the state of which the resources will be deleted.
	 * @param typeOfResourceToDelete the type of the resources to delete.
	 */
	public static void deleteAllResources( long id, String dbName, String login, String password,
			String typeOfResourceToDelete ) throws Exception
	{
		// "all" matches every resource; any other value is matched on type with String.equals.
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory( dbName, login, password );
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			State stateFromDB = StateDao.read( session, id );
			// An unknown id deletes nothing and the transaction still commits.
			if ( stateFromDB != null ) {
				// Matches are collected first and removed afterwards, so the state's resource
				// collection is never changed while it is being iterated.
				List<Resource> resources2delete = new ArrayList<Resource>();
				for ( Resource resource : stateFromDB.getResources() ) {
					if ( "all".equals( typeOfResourceToDelete ) || resource.getType().equals( typeOfResourceToDelete ) ) {
						resources2delete.add( resource );
					}
				}
				for ( Resource resource : resources2delete ) {
					// Each resource is deleted from the database and detached from the state in
					// the same transaction.
					ResourceDao.delete( session, resource.getId() );
					stateFromDB.removeResource( resource );
				}
			}
			transaction.commit();
		} catch ( HibernateException e ) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}

	}
}
