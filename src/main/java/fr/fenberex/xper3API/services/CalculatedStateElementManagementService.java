package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.CalculatedStateDao;
import fr.fenberex.xper3API.dao.CalculatedStateElementDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.dao.StateDao;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CalculatedStateElement;
import fr.fenberex.xper3API.model.CategoricalCalculatedStateElement;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.QuantitativeAndQuantitativeCalculatedStateElement;
import fr.fenberex.xper3API.model.QuantitativeAndValueCalculatedStateElement;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * Service for the calculatedStateElement
 * 
 *
 */
public class CalculatedStateElementManagementService {

	/**
	 * Create calculatedStateElement for categorical source info
	 * @param calculatedStateId the id of the calculation state
	 * @param logicalOperator the logicalOperator
	 * @param stateId the id of the state
	 * @param present if the state should be present or absent
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the id of the created calculatedStateElement
	 * @throws Exception
	 */
	public static long createCategoricalCalculatedStateElement(long calculatedStateId, String logicalOperator, int stateId, boolean present, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Long id = null;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// Both lookups come before operator validation, so a lookup failure is reported ahead
			// of an invalid operator.
			CalculatedState calculatedState = CalculatedStateDao.read(session,calculatedStateId);
			State state = StateDao.read(session,stateId);
			// An invalid operator throws before anything is created, and the catch rolls back the
			// open transaction.
			if(!CalculatedStateElement.isValidLogicalOperator(logicalOperator)) {
				Xper3Exception ex = new Xper3Exception();
				ex.setExceptionType("logical_operator_invalid");
				throw ex;
			}
			CategoricalCalculatedStateElement categoricalCalculatedStateElement = new CategoricalCalculatedStateElement();
			categoricalCalculatedStateElement.setLogicalOperator(logicalOperator);
			categoricalCalculatedStateElement.setState(state);
			categoricalCalculatedStateElement.setPresent(present);
			categoricalCalculatedStateElement.setCalculatedState(calculatedState);
			// Creation goes through the session factory, not the session opened above. The new
			// element is therefore not covered by this transaction's rollback.
			id = CalculatedStateElementDao.create(sessionFactory, categoricalCalculatedStateElement);
		    transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
		     session.close();
		}
		// If creation returned null, unboxing into the long return type throws
		// NullPointerException.
		return id;
	}
	
	/**
	 * Create calculatedStateElement for quantitative and quantitative source info
	 * @param calculatedStateId the id of the calculation state
	 * @param logicalOperator the logicalOperator
	 * @param quantitativeDescriptor1Id the id of the first quantitative descriptor
	 * @param quantitativeDescriptor2Id the id of the second quantitative descriptor
	 * @param numericalOperator a string representing the numerical operator
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the id of the created calculatedStateElement
	 * @throws Exception
	 */
	public static long createQuantitativeAndQuantitativeCalculatedStateElement(long calculatedStateId, String logicalOperator, int quantitativeDescriptor1Id, int quantitativeDescriptor2Id, String numericalOperator, String dbName, String login, String password) throws Exception {
		// This overload uses a factor of 1.0.
		return createQuantitativeAndQuantitativeCalculatedStateElement(calculatedStateId, logicalOperator, quantitativeDescriptor1Id, quantitativeDescriptor2Id, numericalOperator, 1.0, dbName, login, password);
	}
		
	/**
	 * Create calculatedStateElement for quantitative and quantitative source info
	 * @param calculatedStateId the id of the calculation state
	 * @param logicalOperator the logicalOperator
	 * @param quantitativeDescriptor1Id the id of the first quantitative descriptor
	 * @param quantitativeDescriptor2Id the id of the second quantitative descriptor
	 * @param numericalOperator a string representing the numerical operator
	 * @param factor the factor
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the id of the created calculatedStateElement
	 * @throws Exception
	 */
	public static long createQuantitativeAndQuantitativeCalculatedStateElement(long calculatedStateId, String logicalOperator, int quantitativeDescriptor1Id, int quantitativeDescriptor2Id, String numericalOperator, double factor, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Long id = null;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			CalculatedState calculatedState = CalculatedStateDao.read(session,calculatedStateId);
			// Either descriptor must be a QuantitativeDescriptor. Otherwise the casts below throw
			// ClassCastException, and the rollback runs.
			Descriptor quantitativeDescriptor1 = DescriptorDao.read(session, quantitativeDescriptor1Id);
			Descriptor quantitativeDescriptor2 = DescriptorDao.read(session, quantitativeDescriptor2Id);
			if(!CalculatedStateElement.isValidLogicalOperator(logicalOperator)) {
				Xper3Exception ex = new Xper3Exception();
				ex.setExceptionType("logical_operator_invalid");
				throw ex;
			}
			// The logical operator is checked first, so when both operators are invalid the
			// reported type is "logical_operator_invalid".
			if(!CalculatedStateElement.isValidNumericalOperator(numericalOperator)) {
				Xper3Exception ex = new Xper3Exception();
				ex.setExceptionType("numerical_operator_invalid");
				throw ex;
			}
			QuantitativeAndQuantitativeCalculatedStateElement quantitativeAndQuantitativeCalculatedStateElement = new QuantitativeAndQuantitativeCalculatedStateElement();
			quantitativeAndQuantitativeCalculatedStateElement.setLogicalOperator(logicalOperator);
			quantitativeAndQuantitativeCalculatedStateElement.setQuantitativeDescriptor1((QuantitativeDescriptor)quantitativeDescriptor1);
			quantitativeAndQuantitativeCalculatedStateElement.setQuantitativeDescriptor2((QuantitativeDescriptor)quantitativeDescriptor2);
			quantitativeAndQuantitativeCalculatedStateElement.setNumericalOperator(numericalOperator);
			quantitativeAndQuantitativeCalculatedStateElement.setFactor(factor);
			quantitativeAndQuantitativeCalculatedStateElement.setCalculatedState(calculatedState);
			// As in the categorical case, the DAO is given the factory, not this session.
			id = CalculatedStateElementDao.create(sessionFactory, quantitativeAndQuantitativeCalculatedStateElement);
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
	 * Create calculatedStateElement for quantitative and value source info
	 * @param calculatedStateId the id of the calculation state
	 * @param logicalOperator the logicalOperator
	 * @param quantitativeDescriptorId the id of the quantitative descriptor
	 * @param numericalOperator a string representing the numerical operator
	 * @param value the value
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the id of the created calculatedStateElement
	 * @throws Exception
	 */
	public static long createQuantitativeAndValueCalculatedStateElement(long calculatedStateId, String logicalOperator, int quantitativeDescriptorId, String numericalOperator, double value, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Long id = null;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			CalculatedState calculatedState = CalculatedStateDao.read(session,calculatedStateId);
			// This descriptor must be a QuantitativeDescriptor, or the cast below throws
			// ClassCastException.
			Descriptor quantitativeDescriptor = DescriptorDao.read(session, quantitativeDescriptorId);
			if(!CalculatedStateElement.isValidLogicalOperator(logicalOperator)) {
				Xper3Exception ex = new Xper3Exception();
				ex.setExceptionType("logical_operator_invalid");
				throw ex;
			}
			if(!CalculatedStateElement.isValidNumericalOperator(numericalOperator)) {
				Xper3Exception ex = new Xper3Exception();
				ex.setExceptionType("numerical_operator_invalid");
				throw ex;
			}
			QuantitativeAndValueCalculatedStateElement quantitativeAndValueCalculatedStateElement = new QuantitativeAndValueCalculatedStateElement();
			quantitativeAndValueCalculatedStateElement.setLogicalOperator(logicalOperator);
			quantitativeAndValueCalculatedStateElement.setQuantitativeDescriptor((QuantitativeDescriptor)quantitativeDescriptor);
			quantitativeAndValueCalculatedStateElement.setValue(value);
			quantitativeAndValueCalculatedStateElement.setNumericalOperator(numericalOperator);
			quantitativeAndValueCalculatedStateElement.setCalculatedState(calculatedState);
			id = CalculatedStateElementDao.create(sessionFactory, quantitativeAndValueCalculatedStateElement);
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
	 * Get calculatedStateElement from id
	 * @param id the id of the calculatedStateElement
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the calculatedStateElement
	 */
	public static CalculatedStateElement read(long id,  String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedStateElementDao.read(sessionFactory, id);
	}
	
	/**
	 * Get all calculatedStateElements
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the calculatedStateElements
	 */
	public static List<CalculatedStateElement> readAll(String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedStateElementDao.readAll(sessionFactory);
	}
	
	/**
	 * Get all calculatedStateElements from calculatedState id
	 * @param calculatedStateId the id of the calculatedState
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @return the calculatedStateElements
	 */
	public static List<CalculatedStateElement> readAll(long calculatedStateId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return CalculatedStateElementDao.readAll(calculatedStateId, sessionFactory);
	}
	
	/**
	 * Update attributs for categorical calculatedStateElement
	 * @param id the id of the calculatedStateElement
	 * @param logicalOperator the logicalOperator
	 * @param stateId the id of the state
	 * @param present if the state should be present or absent
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception
	 */
	public static void updateAttributsForCategoricalCalculatedStateElement(long id, String logicalOperator, int stateId, boolean present, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// Unlike creation, this update never validates the operator. A null element from the
			// read makes the setter throw NullPointerException.
			CalculatedStateElement calculatedStateElementFromDB = CalculatedStateElementDao.read(session,id);
			State state = StateDao.read(session,stateId);
			// The element must really be categorical, or the casts below throw ClassCastException.
			// By then the operator has already been changed on the managed entity, but the
			// rollback discards it.
			calculatedStateElementFromDB.setLogicalOperator(logicalOperator);
			((CategoricalCalculatedStateElement)calculatedStateElementFromDB).setState(state);
			((CategoricalCalculatedStateElement)calculatedStateElementFromDB).setPresent(present);
		    transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
		     session.close();
		}
	}
	
	/**
	 * Update attributs for quantitative and quantitative calculatedStateElement
	 * @param id the id of the calculatedStateElement
	 * @param logicalOperator the logicalOperator 
	 * @param quantitativeDescriptor1Id the id of the first quantitative descriptor
	 * @param quantitativeDescriptor2Id the id of the second quantitative descriptor
	 * @param numericalOperator a string representing the numerical operator
	 * @param factor the factor
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception
	 */
	public static void updateAttributsForQuantitativeAndQuantitativeCalculatedStateElement(long id, String logicalOperator, int quantitativeDescriptor1Id, int quantitativeDescriptor2Id, String numericalOperator, double factor, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// The element and both descriptors must have the matching quantitative subtypes, or a
			// cast fails and the transaction rolls back.
			CalculatedStateElement calculatedStateElementFromDB = CalculatedStateElementDao.read(session,id);
			QuantitativeDescriptor quantitativeDescriptor1 = (QuantitativeDescriptor)DescriptorDao.read(session,quantitativeDescriptor1Id);
			QuantitativeDescriptor quantitativeDescriptor2 = (QuantitativeDescriptor)DescriptorDao.read(session,quantitativeDescriptor2Id);
			// The logical and numerical operators are stored without the validity checks used at
			// creation.
			calculatedStateElementFromDB.setLogicalOperator(logicalOperator);
			((QuantitativeAndQuantitativeCalculatedStateElement)calculatedStateElementFromDB).setQuantitativeDescriptor1(quantitativeDescriptor1);
			((QuantitativeAndQuantitativeCalculatedStateElement)calculatedStateElementFromDB).setQuantitativeDescriptor2(quantitativeDescriptor2);
			((QuantitativeAndQuantitativeCalculatedStateElement)calculatedStateElementFromDB).setNumericalOperator(numericalOperator);
			((QuantitativeAndQuantitativeCalculatedStateElement)calculatedStateElementFromDB).setFactor(factor);
		    transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
		     session.close();
		}
	}
	
	/**
	 * Update attributs for quantitative and value calculatedStateElement
	 * @param id the id of the calculatedStateElement
	 * @param logicalOperator the logicalOperator 
	 * @param quantitativeDescriptorId the id of the quantitative descriptor
	 * @param value the value
	 * @param numericalOperator a string representing the numerical operator
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception
	 */
	public static void updateAttributsForQuantitativeAndValueCalculatedStateElement(long id, String logicalOperator, int quantitativeDescriptorId, double value, String numericalOperator, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// The element must be a QuantitativeAndValueCalculatedStateElement and the descriptor
			// a QuantitativeDescriptor. A mismatch throws inside the try and triggers the
			// rollback.
			CalculatedStateElement calculatedStateElementFromDB = CalculatedStateElementDao.read(session,id);
			QuantitativeDescriptor quantitativeDescriptor = (QuantitativeDescriptor)DescriptorDao.read(session,quantitativeDescriptorId);
			calculatedStateElementFromDB.setLogicalOperator(logicalOperator);
			((QuantitativeAndValueCalculatedStateElement)calculatedStateElementFromDB).setQuantitativeDescriptor(quantitativeDescriptor);
			((QuantitativeAndValueCalculatedStateElement)calculatedStateElementFromDB).setValue(value);
			((QuantitativeAndValueCalculatedStateElement)calculatedStateElementFromDB).setNumericalOperator(numericalOperator);
		    transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
		     session.close();
		}
	}
	
	/**
	 * Set the calculatedState of a calculatedStateElement
	 * @param id the id of the calculatedStateElement
	 * @param calculatedStateId the id of the calculatedState
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception
	 */
	public static void updateCalculatedStateAttribut(long id, long calculatedStateId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// Both entities are loaded in this session, so the new association is flushed on
			// commit. An unknown calculated state id sets it to whatever the DAO returned for that
			// id.
			CalculatedStateElement calculatedStateElementFromDB = CalculatedStateElementDao.read(session,id);
			CalculatedState calculatedStateFromDB = CalculatedStateDao.read(session,calculatedStateId);
			calculatedStateElementFromDB.setCalculatedState(calculatedStateFromDB);
		    transaction.commit();
		} catch (Exception e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
		     session.close();
		}
	}

	/**
	 * Delete calculatedStateElement from id
	 * @param id the id of the calculatedStateElement
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception 
	 */
	public static void delete(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		CalculatedStateElementDao.delete(sessionFactory, id);
	}

	/**
	 * Delete calculatedStateElements from calculatedState id
	 * @param calculatedStateId the id of the calculatedState
	 * @param dbName the name of the database
	 * @param login the login of the user in the database
	 * @param password the password of the user in the database
	 * @throws Exception 
	 */
	public static void deleteAllForCalculatedState(long calculatedStateId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		CalculatedStateElementDao.deleteAllForCalculatedState(sessionFactory, calculatedStateId);
	}
}
