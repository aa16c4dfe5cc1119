package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.IO.parser.CSVParser;
import fr.fenberex.xper3API.IO.parser.SDDSaxParser;
import fr.fenberex.xper3API.IO.parser.SDDValidator;
import fr.fenberex.xper3API.dao.DatasetDao;
import fr.fenberex.xper3API.dao.DescriptionDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.DescriptorNodeDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.ItemTreeDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemTree;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.services.thread.ThreadFactory;
import fr.fenberex.xper3API.utils.Utils;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * This class manages all the API for data import into a knowledge base.
 *
 */
public class ImportService {
    
	final static public int APPEND_TYPE_BASIC = 0;
	final static public int APPEND_TYPE_ITEMS_ONLY = 1;
	final static public int APPEND_TYPE_DESCRIPTORS_ONLY = 2;
	/**
	 * Verbosity levels are ordered SILENT 0 < SHORT 1 < VERBOSE 2. The report code compares them
	 * with >, >= and a sum, so the values must keep this order and SILENT must stay 0.
	 */
	final static public int REPORT_VERBOSITY_ERROR_SILENT = 0;
	final static public int REPORT_VERBOSITY_ERROR_SHORT = 1;
	final static public int REPORT_VERBOSITY_ERROR_VERBOSE = 2;
	final static public int REPORT_VERBOSITY_WARNING_SILENT = 0;
	final static public int REPORT_VERBOSITY_WARNING_SHORT = 1;
	final static public int REPORT_VERBOSITY_WARNING_VERBOSE = 2;
	final static public int REPORT_VERBOSITY_INFO_SILENT = 0;
	final static public int REPORT_VERBOSITY_INFO_SHORT = 1;
	final static public int REPORT_VERBOSITY_INFO_VERBOSE = 2;
	final static public double DEFAULT_CPU_LOAD_THRESHOLD = 0.6;
	/**
	 * This is the result map key, not a value. The value stored under it is a Boolean.
	 */
	final static public String IMPORT_SUCCESSFUL = "success";

	/**
	 * This method runs a batch automatic import of a SDD dataset into the
	 * knowledge base.
	 *
	 * @param sddPath The full path the SDD file that contains the dataset to be
	 * imported.
	 * @param importType an integer value indicating what type of import (batch,
	 * append items only, append descriptors only) we want to perform
	 * @param validation indicates if the SDD file is validated before
	 * committing its content to the database
	 * @param withAutoTerminationProcess a boolean value that enable early
	 * termination of the import process if checked to true
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param clientSessionId the session id of the current client
	 * @param dbName the name of the database where to import the new dataset
	 * @param login the name of the user who can read in the database
	 * @param password the password of the user who can read in the database
	 * @param fastImport indicates whether the multi-threaded import is used
	 * instead of the safe mode import (batch import only)
	 * @return the operation result i.e. if the operation was successful and the
	 * names of all items that did not fit in a batch processing group.
	 * @throws Exception if something goes bad
	 */
	static public Map<String, Object> importSDD(String sddPath, int importType, boolean validation, boolean withAutoTerminationProcess, boolean withUniqueNames, String clientSessionId, String dbName, String login, String password, boolean fastImport) throws Exception {

		// 3% marks the start. The validation failure and wrong-parameter paths remove the entry,
		// as does the normal end below.
		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 3);

		if (validation) {
			SDDValidator sddValidator = new SDDValidator();
			boolean result = sddValidator.validateSDD(sddPath);
			if (!result) {
				ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
				// The progress entry is removed before throwing, so the client does not keep
				// polling a process that has stopped.
				throw sddValidator.getSDDValidationException();
			}
		}

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Dataset dataset = parseSDD(sddPath);

		Map<String, Object> result = new HashMap<String, Object>();
		// fastImport only matters for APPEND_TYPE_BASIC. Any importType outside the three
		// constants removes the progress entry and throws "sdd_import_wrong_parameter".
		if (importType == APPEND_TYPE_BASIC) {
			if (!fastImport) {
				result = addDatasetToDatabase_safeMode(sessionFactory, dataset, withUniqueNames, withAutoTerminationProcess, clientSessionId);
			} else {
				result = addDatasetToDatabase(sessionFactory, dataset, withUniqueNames, withAutoTerminationProcess, clientSessionId);
			}
		} else if (importType == APPEND_TYPE_ITEMS_ONLY || importType == APPEND_TYPE_DESCRIPTORS_ONLY) {
                    result.put(IMPORT_SUCCESSFUL,appendDatasetToDatabase(sessionFactory, dataset, importType, withUniqueNames, withAutoTerminationProcess, clientSessionId));
		} else {
			ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
			Xper3Exception importException = new Xper3Exception(new Exception());
			importException.setExceptionType("sdd_import_wrong_parameter");
			throw importException;
		}

		// Every branch above puts a Boolean under IMPORT_SUCCESSFUL or throws, so the cast is safe
		// to unbox. Resource ids are read from the dataset objects after persisting, once they
		// carry database ids. Thumbnails are only generated for a successful import.
		if ((dataset != null) && (Boolean) result.get(IMPORT_SUCCESSFUL)) {
			List<Long> newResourceIds = new ArrayList<Long>();
			for (Resource resource : dataset.getResources()) {
				newResourceIds.add(resource.getId());
			}
			for (Item item : dataset.getItems()) {
				for (Resource resource : item.getResources()) {
					newResourceIds.add(resource.getId());
				}
			}
			for (Descriptor descriptor : dataset.getDescriptors()) {
				for (Resource resource : descriptor.getResources()) {
					newResourceIds.add(resource.getId());
				}
				if (descriptor.isCategoricalType()) {
					for (State state : ((CategoricalDescriptor) descriptor).getStates()) {
						for (Resource resource : state.getResources()) {
							newResourceIds.add(resource.getId());
						}
					}
				}
			}
			// Only node resources of the second descriptor tree are collected; nodes of the first
			// tree are not scanned.
			if ((dataset.getDescriptorTrees().size() > 1) && (dataset.getDescriptorTrees().get(1) != null)) {
				for (DescriptorNode descriptorNode : dataset.getDescriptorTrees().get(1).getNodes()) {
					for (Resource resource : descriptorNode.getResources()) {
						newResourceIds.add(resource.getId());
					}
				}
			}
			ResourceManagementService.generateResourceThumbnails(dbName, login, password, newResourceIds);
		}
		ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
		return result;
	}

	/**
	 * Generates a report on data import from a SDD file into the knowledge
	 * base.
	 *
	 * @param sddPath The full path the SDD file that contains the dataset to be
	 * imported.
	 * @param importType an integer value indicating what type of import (batch,
	 * append items only, append descriptors only) we want to perform
	 * @param validation indicates if the SDD file is validated before
	 * committing its content to the database
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param verbosity parameter to customize the verbosity of the report
	 * @param dbName the name of the database where to import the new dataset
	 * @param login the name of the user who can read in the database
	 * @param password the password of the user who can read in the database
	 * @param reportStream the stream in wihch to write the report
	 * @throws Exception if anything goes bad
	 */
	static public void addImportSDDReportToOutputStream(String sddPath, int importType, boolean validation, boolean withUniqueNames, String verbosity, String dbName, String login, String password, OutputStream reportStream) throws Exception {

		// Unlike importSDD, an invalid SDD file does not stop the report. The validation message
		// is written first and the report carries on with the parsed dataset.
		if (validation) {
			SDDValidator sddValidator = new SDDValidator();
			boolean result = sddValidator.validateSDD(sddPath);
			if (!result) {
				reportStream.write("WARNING : The SDD file submitted is not valid : ".concat(System.getProperty("line.separator")).getBytes(Charset.forName("UTF-8")));
				reportStream.write(sddValidator.getSDDValidationException().getLocalizedMessage().getBytes(Charset.forName("UTF-8")));
			}
		}

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Dataset dataset = parseSDD(sddPath);
		appendReportToOutputStream(sessionFactory, dataset, importType, withUniqueNames, reportStream, verbosity);
	}

	/**
	 * Used to parse the dataset contained in a SDD file.
	 *
	 * @param sddPath The full path the SDD file that contains the dataset to be
	 * imported.
	 * @return A Dataset object containing the dataset described in the SDD file.
	 * @throws Exception if anything goes bad
	 */
	public static Dataset parseSDD(String sddPath) throws Exception {
		// The SDD file is parsed by the constructor. A null dataset is tolerated by the add and
		// append methods, which skip it, and by the report, which says so.
		SDDSaxParser sddSaxParser = new SDDSaxParser(sddPath);
		return sddSaxParser.getDataset();
	}

	/**
	 * Add the given dataset to the database through a <code>Session</code>
	 * opened from the given factory. Items are created by worker threads.
	 *
	 * @param sessionFactory session factory of the current transaction
	 * @param dataset the dataset to add into the database
	 * @param withAutoTerminationProcess a boolean value that enable early
	 * termination of the import process if checked to true
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param clientSessionId the session id of the current client
	 * @return the operation result i.e. if the operation was successful and the
	 * names of all items that did not fit in a batch processing group.
	 * @throws Exception if something goes bad
	 */
	private static Map<String, Object> addDatasetToDatabase(SessionFactory sessionFactory, Dataset dataset, boolean withUniqueName, boolean withAutoTerminationProcess, String clientSessionId) throws Exception {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Map<String, Object> result = new HashMap<String, Object>();
		List<Item> errorItems = new ArrayList<Item>();
		// Passed to every worker pass, so item tree handling is always requested in the threaded
		// import.
		boolean withItemTree = true;

		try {
			transaction = session.beginTransaction();

			if (dataset != null) {

				// When a dataset row already exists, it is kept. Only its website, detail and
				// authors fields are filled from the file, and only when they are null. The commit
				// makes that row durable before descriptors are added.
				if (DatasetDao.read(session) == null) {
					DatasetManagementService.create(dataset, session);
					transaction.commit();
					transaction = session.beginTransaction();
				} else {
					Dataset dsFromDB = DatasetDao.read(session);
					if (dsFromDB.getAssociatedWebsite() == null) {
						dsFromDB.setAssociatedWebsite(dataset.getAssociatedWebsite());
					}
					if (dsFromDB.getDetail() == null) {
						dsFromDB.setDetail(dataset.getDetail());
					}
					if (dsFromDB.getAuthors() == null) {
						dsFromDB.setAuthors(dataset.getAuthors());
					}
					DatasetDao.update(session, dsFromDB);
					transaction.commit();
					transaction = session.beginTransaction();
				}

				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 15);
				// An early return leaves the open transaction uncommitted, and the finally block
				// closes the session. Only the dataset row committed just above persists. The same
				// holds for every later check in this method.
				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}

				boolean createNodeInDependencyTree = true;
				boolean createNodeInGroupTree = true;
				DescriptorTree putativeDependencyTree = null;
				DescriptorTree putativeGroupTree = null;
				if (dataset.getDescriptorTrees().size() > 0) {
					createNodeInDependencyTree = false;
					putativeDependencyTree = dataset.getDescriptorTrees().get(0);
				}
				if (dataset.getDescriptorTrees().size() > 1) {
					createNodeInGroupTree = false;
					putativeGroupTree = dataset.getDescriptorTrees().get(1);
				}

				// The trees' roles are guessed from their names. If the first tree does not read
				// as "dependency" and the second is absent or does not read as "group", the first
				// is taken as the group tree. The second is then taken as the dependency tree only
				// if its name reads as "dependency", ignoring case. Otherwise a dependency node is
				// created per descriptor. Example: a single tree whose name does not read as
				// "dependency" ends with createNodeInGroupTree false and
				// createNodeInDependencyTree true. Only these two flags carry the outcome; the
				// merge below still treats index 0 as dependency and index 1 as group.
				if ((putativeDependencyTree != null) && (!putativeDependencyTree.inferTreeTypeFromName().equals("dependency")) && ((putativeGroupTree == null) || (!putativeGroupTree.inferTreeTypeFromName().equals("group")))) {
					putativeGroupTree = dataset.getDescriptorTrees().get(0);
					createNodeInGroupTree = false;
					if ((dataset.getDescriptorTrees().size() > 1) && (dataset.getDescriptorTrees().get(1) != null) && (dataset.getDescriptorTrees().get(1).inferTreeTypeFromName().equalsIgnoreCase("dependency"))) {
						putativeDependencyTree = dataset.getDescriptorTrees().get(1);
						createNodeInDependencyTree = false;
					} else {
						createNodeInDependencyTree = true;
					}
				}

				if (withUniqueName) {
					for (Descriptor descriptorToAdd : dataset.getDescriptors()) {
						addDescriptorWithUniqueName(session, descriptorToAdd, createNodeInDependencyTree, createNodeInGroupTree);
					}
				} else {
					addDescriptorsBatch(session, dataset.getDescriptors(), createNodeInDependencyTree, createNodeInGroupTree);
				}
				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 40);
				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}
				// A node in the first tree that has inapplicable states but no parent is hung
				// under the node that holds its first inapplicable state. This runs before the
				// nodes are merged into the stored dependency tree, so they are merged with their
				// parents set.
				if (!createNodeInDependencyTree) {
					if (dataset.getDescriptorTrees().get(0) != null) {
						for (DescriptorNode currentNode : dataset.getDescriptorTrees().get(0).getNodes()) {
							if ((currentNode.getInapplicableStates().size() > 0) && (currentNode.getParentNode() == null)) {
								currentNode.setParentNode(Dataset.getDescriptorNodeByState(dataset.getDescriptorTrees().get(0), currentNode.getInapplicableStates().get(0)));
							}
						}
					}
				}
				// Index 0 is always merged into the stored "dependency" tree and index 1 into the
				// stored "group" tree, whatever roles the name inference gave them. When a stored
				// tree of that type exists, the dataset's nodes are added to it. Otherwise the
				// dataset tree itself is persisted.
				if (dataset.getDescriptorTrees().size() > 0) {
					List<DescriptorTree> dependencyDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
					if (dependencyDescriptorTrees.get(0) != null) {
						DescriptorTree dependencyDescriptorTree = dependencyDescriptorTrees.get(0);
						dependencyDescriptorTree.addNodes(dataset.getDescriptorTrees().get(0).getNodes());
					} else {
						DescriptorTreeDao.create(session, dataset.getDescriptorTrees().get(0));
					}
				}
				if (dataset.getDescriptorTrees().size() > 1) {
					List<DescriptorTree> groupDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "group");
					if (groupDescriptorTrees.get(0) != null) {
						DescriptorTree groupDescriptorTree = groupDescriptorTrees.get(0);
						groupDescriptorTree.addNodes(dataset.getDescriptorTrees().get(1).getNodes());
					} else {
						DescriptorTreeDao.create(session, dataset.getDescriptorTrees().get(1));
					}
				}
				// Runs over every descriptor in the database, not only the imported ones. Any
				// descriptor without a node in the dependency or group tree gets a new root node
				// there. This relies on both tree types being readable, since element 0 of each
				// list is used.
				if ((!createNodeInDependencyTree) || (!createNodeInGroupTree)) {
					List<DescriptorTree> dependencyDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
					List<DescriptorTree> groupDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "group");
					List<Descriptor> descriptors = DescriptorDao.readAll(session);
					for (Descriptor descriptor : descriptors) {
						if (dependencyDescriptorTrees.get(0).getNodeContainingDescriptor(descriptor.getId()) == null) {
							DescriptorNode descriptorNode = new DescriptorNode(descriptor);
							descriptorNode.setDescriptorTree(dependencyDescriptorTrees.get(0));
							DescriptorNodeDao.create(session, descriptorNode);
						}
						if (groupDescriptorTrees.get(0).getNodeContainingDescriptor(descriptor.getId()) == null) {
							DescriptorNode descriptorNode = new DescriptorNode(descriptor);
							descriptorNode.setDescriptorTree(groupDescriptorTrees.get(0));
							DescriptorNodeDao.create(session, descriptorNode);
						}
					}
				}

				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 55);
				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}
				// Worker threads get the factory, not this session, so they work through sessions
				// of their own. Committing here makes the dataset row, descriptors and tree nodes
				// written so far visible to those sessions before any item is created.
				transaction.commit();

				List<Item> items = dataset.getItems();
				// Items that fail on the first threaded pass are retried once. Whatever still
				// fails after the second pass is reported under "errorItemsNames" as the list's
				// toString, and the import still counts as successful.
				errorItems = ThreadFactory.threadCreateItem(sessionFactory, items, withItemTree);
				if (errorItems.size() > 0) {
					errorItems = ThreadFactory.threadCreateItem(sessionFactory, errorItems, withItemTree);
				}

				result.put("errorItemsNames", errorItems.toString());
				// A fresh transaction is begun because the one above was committed, and the commit
				// at the end of the try block commits again.
				transaction = session.beginTransaction();

				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 80);

				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}

				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 90);

				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
			Xper3Exception importException = new Xper3Exception(e);
			importException.setExceptionType("sdd_import");
			throw importException;
		} finally {
			session.close();
		}

		// Everything is committed by this point, so a false result from the check below does not
		// undo the import.
		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 100);

		if (withAutoTerminationProcess) {
			if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
				result.put(IMPORT_SUCCESSFUL, false);
				return result;
			}
		}
		result.put("errorItemsNames", errorItems.toString());
		result.put(IMPORT_SUCCESSFUL, true);
		return result;
	}

	/**
	 * Add the given dataset to the database through a <code>Session</code>
	 * opened from the given factory, creating Descriptors and Items in the
	 * calling thread. Using this method can be time consuming on large dataset
	 * imports.
	 *
	 * @param sessionFactory session factory of the current transaction
	 * @param dataset the dataset to add into the database
	 * @param withAutoTerminationProcess a boolean value that enable early
	 * termination of the import process if checked to true
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @return the operation result i.e. if the operation was successful
	 * @param clientSessionId the session id of the current client
	 * @throws Exception if something goes bad
	 */
	private static Map<String, Object> addDatasetToDatabase_safeMode(SessionFactory sessionFactory, Dataset dataset, boolean withUniqueName, boolean withAutoTerminationProcess, String clientSessionId) throws Exception {

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Map<String, Object> result = new HashMap<String, Object>();

		try {
			transaction = session.beginTransaction();

			if (dataset != null) {

				if (DatasetDao.read(session) == null) {
					DatasetManagementService.create(dataset, session);
					transaction.commit();
					transaction = session.beginTransaction();
				} else {
					Dataset dsFromDB = DatasetDao.read(session);
					if (dsFromDB.getAssociatedWebsite() == null) {
						dsFromDB.setAssociatedWebsite(dataset.getAssociatedWebsite());
					}
					if (dsFromDB.getDetail() == null) {
						dsFromDB.setDetail(dataset.getDetail());
					}
					if (dsFromDB.getAuthors() == null) {
						dsFromDB.setAuthors(dataset.getAuthors());
					}
					DatasetDao.update(session, dsFromDB);
					transaction.commit();
					transaction = session.beginTransaction();
				}

				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 15);

				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}

				boolean createNodeInDependencyTree = true;
				boolean createNodeInGroupTree = true;
				DescriptorTree putativeDependencyTree = null;
				DescriptorTree putativeGroupTree = null;
				if (dataset.getDescriptorTrees().size() > 0) {
					createNodeInDependencyTree = false;
					putativeDependencyTree = dataset.getDescriptorTrees().get(0);
				}
				if (dataset.getDescriptorTrees().size() > 1) {
					createNodeInGroupTree = false;
					putativeGroupTree = dataset.getDescriptorTrees().get(1);
				}

				if ((putativeDependencyTree != null) && (!putativeDependencyTree.inferTreeTypeFromName().equals("dependency")) && ((putativeGroupTree == null) || (!putativeGroupTree.inferTreeTypeFromName().equals("group")))) {
					putativeGroupTree = dataset.getDescriptorTrees().get(0);
					createNodeInGroupTree = false;
					if ((dataset.getDescriptorTrees().size() > 1) && (dataset.getDescriptorTrees().get(1) != null) && (dataset.getDescriptorTrees().get(1).inferTreeTypeFromName().equalsIgnoreCase("dependency"))) {
						putativeDependencyTree = dataset.getDescriptorTrees().get(1);
						createNodeInDependencyTree = false;
					} else {
						createNodeInDependencyTree = true;
					}
				}

				if (withUniqueName) {
					for (Descriptor descriptorToAdd : dataset.getDescriptors()) {
						addDescriptorWithUniqueName(session, descriptorToAdd, createNodeInDependencyTree, createNodeInGroupTree);
					}
				} else {
					addDescriptorsBatch(session, dataset.getDescriptors(), createNodeInDependencyTree, createNodeInGroupTree);
				}
				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 40);
				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}
				if (dataset.getDescriptorTrees().size() > 0) {
					List<DescriptorTree> dependencyDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
					if (dependencyDescriptorTrees.get(0) != null) {
						DescriptorTree dependencyDescriptorTree = dependencyDescriptorTrees.get(0);
						dependencyDescriptorTree.addNodes(dataset.getDescriptorTrees().get(0).getNodes());
					} else {
						DescriptorTreeDao.create(session, dataset.getDescriptorTrees().get(0));
					}
				}
				if (dataset.getDescriptorTrees().size() > 1) {
					List<DescriptorTree> groupDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "group");
					if (groupDescriptorTrees.get(0) != null) {
						DescriptorTree groupDescriptorTree = groupDescriptorTrees.get(0);
						groupDescriptorTree.addNodes(dataset.getDescriptorTrees().get(1).getNodes());
					} else {
						DescriptorTreeDao.create(session, dataset.getDescriptorTrees().get(1));
					}
				}
				if ((!createNodeInDependencyTree) || (!createNodeInGroupTree)) {
					List<DescriptorTree> dependencyDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
					List<DescriptorTree> groupDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "group");
					List<Descriptor> descriptors = DescriptorDao.readAll(session);
					for (Descriptor descriptor : descriptors) {
						if (dependencyDescriptorTrees.get(0).getNodeContainingDescriptor(descriptor.getId()) == null) {
							DescriptorNode descriptorNode = new DescriptorNode(descriptor);
							descriptorNode.setDescriptorTree(dependencyDescriptorTrees.get(0));
							DescriptorNodeDao.create(session, descriptorNode);
						}
						if (groupDescriptorTrees.get(0).getNodeContainingDescriptor(descriptor.getId()) == null) {
							DescriptorNode descriptorNode = new DescriptorNode(descriptor);
							descriptorNode.setDescriptorTree(groupDescriptorTrees.get(0));
							DescriptorNodeDao.create(session, descriptorNode);
						}
					}
				}

				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 55);
				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}
				// In safe mode, items are created in this session. A rank-tree node is created per
				// item only when the file has no item tree.
				if (withUniqueName) {
					for (Item itemToAdd : dataset.getItems()) {
						addItemWithUniqueName(session, itemToAdd, dataset.getItemTrees().size() <= 0);
					}
				} else {
					addItemsBatch(session, dataset.getItems(), !(dataset.getItemTrees().size() > 0));
				}
				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 80);
				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}
				// The file's first item tree is merged into the stored "rank" tree when one
				// exists. Otherwise it is persisted as a new tree.
				if (dataset.getItemTrees().size() > 0) {
					List<ItemTree> rankItemTrees = ItemTreeDao.readOnlySpecificType(session, "rank");
					if (rankItemTrees.get(0) != null) {
						ItemTree rankItemTree = rankItemTrees.get(0);
						rankItemTree.addNodes(dataset.getItemTrees().get(0).getNodes());
					} else {
						ItemTreeDao.create(session, dataset.getItemTrees().get(0));
					}
				}
				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 90);
				if (withAutoTerminationProcess) {
					if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
						result.put(IMPORT_SUCCESSFUL, false);
						return result;
					}
				}
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
			Xper3Exception importException = new Xper3Exception(e);
			importException.setExceptionType("sdd_import");
			throw importException;
		} finally {
			session.close();
		}

		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 100);

		if (withAutoTerminationProcess) {
			if (ProcessProgressManager.isLastReadOutOfDate(clientSessionId)) {
				result.put(IMPORT_SUCCESSFUL, false);
				return result;
			}
		}
		result.put(IMPORT_SUCCESSFUL, true);
		return result;
	}

	/**
	 * checkDescriptorWithUniqueName.
	 * <p>
	 * Check (and generate if necessary) a Descriptor name that is unique in the
	 * dataset to be inserted.
	 * </p>
	 *
	 * @param session the current <code>Session</code> object
	 * @param descriptorToAdd the descriptor to check
	 * @return the unique Descriptor name
	 * @throws HibernateException if a Hibernate-specific exception happens
	 */
	private static String checkDescriptorWithUniqueName(Session session, Descriptor descriptorToAdd) throws HibernateException {
		// The name of descriptorToAdd is changed in memory as a side effect, even when this is
		// called only to build a report. Each pass appends the configured disambiguating character
		// and queries the database again until no match remains. Example, writing c for that
		// character: with "Leaf" and "Leafc" stored, the result is "Leafcc" after three lookups.
		if (!DescriptorDao.exists(session, descriptorToAdd.getName())) {
			return descriptorToAdd.getName();
		}
		descriptorToAdd.setName(descriptorToAdd.getName() + Utils.getBundleConfElement("disambiguatingCharacter"));
		return checkDescriptorWithUniqueName(session, descriptorToAdd);
	}

	/**
	 * checkItemWithUniqueName.
	 * <p>
	 * Check (and generate if necessary) a Item name that is unique in the
	 * dataset to be inserted.
	 * </p>
	 *
	 * @param session the current <code>Session</code> object
	 * @param itemToAdd the item to check
	 * @return the unique Item name
	 * @throws HibernateException if a Hibernate-specific exception happens
	 */
	private static String checkItemWithUniqueName(Session session, Item itemToAdd) throws HibernateException {
		if (!ItemDao.exists(session, itemToAdd.getName())) {
			return itemToAdd.getName();
		}
		itemToAdd.setName(itemToAdd.getName() + Utils.getBundleConfElement("disambiguatingCharacter"));
		return checkItemWithUniqueName(session, itemToAdd);
	}

	/**
	 * addDescriptorWithUniqueName.
	 * <p>
	 * Add a Descriptor, appending the disambiguating character to its name until
	 * the name does not exist in the database yet.
	 * </p>
	 *
	 * @param session the current <code>Session</code> object
	 * @param descriptorToAdd the descriptor to add
	 * @param createNodeInDependencyTree indicate whether a node in the Dependency
	 * Tree should be created in case of none is provided
	 * @param createNodeInGroupTree indicate whether a node in the Group Tree
	 * should be created in case of none is provided
	 * @throws HibernateException if a Hibernate-specific exception happens
	 */
	private static void addDescriptorWithUniqueName(Session session, Descriptor descriptorToAdd, boolean createNodeInDependencyTree, boolean createNodeInGroupTree) throws HibernateException {

		if (!DescriptorDao.exists(session, descriptorToAdd.getName())) {
			DescriptorManagementService.create(session, descriptorToAdd, createNodeInDependencyTree, -1L, createNodeInGroupTree, -1L);
		} else {
			descriptorToAdd.setName(descriptorToAdd.getName() + Utils.getBundleConfElement("disambiguatingCharacter"));
			addDescriptorWithUniqueName(session, descriptorToAdd, createNodeInDependencyTree, createNodeInGroupTree);
		}
	}

	/**
	 * addDescriptorsBatch.
	 * <p>
	 * Add a list of Descriptor in the current session. Duplicate entry errors
	 * are reported as a <code>Xper3Exception</code> of type "duplicate_entry".
	 * </p>
	 *
	 * @param session the current <code>Session</code> object
	 * @param descriptorsToAdd the list of <code>Descriptors</code> object to add
	 * @param createNodeInDependencyTree indicate whether a node in the Dependency
	 * Tree should be created in case of none is provided
	 * @param createNodeInGroupTree indicate whether a node in the Group Tree
	 * should be created in case of none is provided
	 * @throws Exception if a Hibernate-specific exception happens
	 */
	private static void addDescriptorsBatch(Session session, List<Descriptor> descriptorsToAdd, boolean createNodeInDependencyTree, boolean createNodeInGroupTree) throws Exception {

		try {
			DescriptorManagementService.create(session, descriptorsToAdd, createNodeInDependencyTree, createNodeInGroupTree);
		} catch (HibernateException e) {
			// Matching is on message text. Any HibernateException whose message contains "could
			// not execute statement" is therefore also typed "duplicate_entry", whatever the
			// statement failed on. Other exceptions are rethrown unchanged.
			if ((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
				Xper3Exception duplicateEntryException = new Xper3Exception(e);
				duplicateEntryException.setExceptionType("duplicate_entry");
				throw duplicateEntryException;
			}
			throw e;
		}
	}

	/**
	 * addItemWithUniqueName.
	 * <p>
	 * Add an <code>Item</code> object, appending the disambiguating character to
	 * its name until the name does not exist in the database yet.
	 * </p>
	 *
	 * @param session the current <code>Session</code> object
	 * @param itemToAdd the <code>Item</code> object to add
	 * @param createNodeInRankTree indicate whether a node in the Rank Tree should
	 * be created in case of none is provided
	 * @throws HibernateException if anything goes bad
	 */
	public static void addItemWithUniqueName(Session session, Item itemToAdd, boolean createNodeInRankTree) throws HibernateException {

		if (!ItemDao.exists(session, itemToAdd.getName())) {
			ItemManagementService.create(session, itemToAdd, createNodeInRankTree, -1L);
		} else {
			itemToAdd.setName(itemToAdd.getName() + Utils.getBundleConfElement("disambiguatingCharacter"));
			addItemWithUniqueName(session, itemToAdd, createNodeInRankTree);
		}
	}

	/**
	 * addItemsBatch.
	 * <p>
	 * Add a <code>List</code> of <code>Item</code> object in the current
	 * session. Duplicate entry errors are reported as a
	 * <code>Xper3Exception</code> of type "duplicate_entry".
	 * </p>
	 *
	 * @param session the current <code>Session</code> object
	 * @param itemsToAdd the <code>List</code> of <code>Item</code> object to add
	 * @param createNodeInRankTree indicate whether a node in the Rank Tree should
	 * be created in case of none is provided
	 * @throws Exception if anything goes bad
	 */
	private static void addItemsBatch(Session session, List<Item> itemsToAdd, boolean createNodeInRankTree) throws Exception {

		try {
			ItemManagementService.create(session, itemsToAdd, createNodeInRankTree);
		} catch (HibernateException e) {
			e.printStackTrace();
			if ((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
				Xper3Exception duplicateEntryException = new Xper3Exception(e);
				duplicateEntryException.setExceptionType("duplicate_entry");
				throw duplicateEntryException;
			}
			throw e;
		}
	}

	/**
	 * appendDatasetToDatabase.
	 * <p>
	 * Append the Items or the Descriptors of a <code>Dataset</code> to the
	 * database. It first checks that the two datasets can be merged. If the
	 * merge seems doable then the merge operation is performed, else false is
	 * returned.
	 * </p>
	 *
	 * @param sessionFactory session factory of the current transaction
	 * @param dataset the dataset to add into the database
	 * @param importType an integer value indicating what type of import (batch,
	 * append items only, append descriptors only) we want to perform
	 * @param withUniqueName a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param withAutoTerminationProcess a boolean value that enable early
	 * termination of the import process if checked to true
	 * @param clientSessionId the session id of the current client
	 * @return the operation result
	 * @throws Exception if something goes bad
	 */
	private static boolean appendDatasetToDatabase(SessionFactory sessionFactory, Dataset dataset, int importType, boolean withUniqueName, boolean withAutoTerminationProcess, String clientSessionId) throws Exception {

		boolean success = true;

		// A null dataset counts as a successful append with nothing written.
		if (dataset == null) {
			return success;
		}

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();

			if (importType == APPEND_TYPE_DESCRIPTORS_ONLY) {
				List<Item> itemsInDataset = dataset.getItems();
				List<Item> itemsInKnowledgeBase = ItemDao.readAll(session);

				int nEquals = 0;
				HashMap<Item, Item> itemsInKBtoItemsInDSmapping = new HashMap<Item, Item>();
				// Descriptors can only be appended when the file holds the same items as the
				// knowledge base. That means the same count, no duplicate names in the file, and
				// every stored item equal to a file item. Each early return leaves the transaction
				// uncommitted and skips the 100% progress update.
				if ((itemsInDataset.size() != itemsInKnowledgeBase.size()) || (!hasUniqueItemName(itemsInDataset))) {
					return success = false;
				}
				for (Item datasetItem : itemsInDataset) {
					for (Item kbItem : itemsInKnowledgeBase) {
						// This maps each stored item to its counterpart in the file, so the new
						// descriptor's value for that item can be copied from the file further
						// down. The nEquals check below ensures every stored item has an entry.
						if (datasetItem.equals(kbItem)) {
							nEquals++;
							itemsInKBtoItemsInDSmapping.put(kbItem, datasetItem);
						}
					}
				}
				if (nEquals != itemsInKnowledgeBase.size()) {
					return success = false;
				}
				List<Descriptor> descriptorsInDataset = dataset.getDescriptors();
				List<Descriptor> descriptorsInKB = DescriptorDao.readAll(session);
				int counter = 0;
				for (Descriptor datasetDescriptor : descriptorsInDataset) {
					counter++;
					if (withUniqueName) {
						// A dependency node is created when the file has no descriptor tree, and a
						// group node when it has fewer than two.
						addDescriptorWithUniqueName(session, datasetDescriptor, dataset.getDescriptorTrees().size() <= 0, dataset.getDescriptorTrees().size() <= 1);
					} else if (!descriptorsInKB.contains(datasetDescriptor)) {
						DescriptorManagementService.create(session, datasetDescriptor, dataset.getDescriptorTrees().size() <= 0, -1, dataset.getDescriptorTrees().size() <= 1, -1);
					}

					// Without unique names, a descriptor that already exists in the knowledge base
					// is neither created nor given description elements.
					if ((withUniqueName) || (!descriptorsInKB.contains(datasetDescriptor))) {
						for (Item kbItem : itemsInKnowledgeBase) {
							Description kbDescription = kbItem.getDescription();
							DescriptionElementState dsDescriptionElementState = itemsInKBtoItemsInDSmapping.get(kbItem).getDescription().getDescriptionElement(datasetDescriptor.getId());
							kbDescription.addDescriptionElement(datasetDescriptor, dsDescriptionElementState);
							DescriptionDao.update(session, kbDescription);
						}
					}

					ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, (int) ((float) counter / descriptorsInDataset.size() * 80.0F));
					if ((withAutoTerminationProcess) && (ProcessProgressManager.isLastReadOutOfDate(clientSessionId))) {
						return success = false;
					}
				}
				if (dataset.getDescriptorTrees().size() > 0) {
					List<DescriptorTree> dependencyDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
					if (dependencyDescriptorTrees.get(0) != null) {
						DescriptorTree dependencyDescriptorTree = dependencyDescriptorTrees.get(0);
						dependencyDescriptorTree.addNodes(nodesOfNewDescriptors(dependencyDescriptorTree, dataset.getDescriptorTrees().get(0), descriptorsInKB));
					} else {
						DescriptorTreeDao.create(session, dataset.getDescriptorTrees().get(0));
					}
				}
				if (dataset.getDescriptorTrees().size() > 1) {
					List<DescriptorTree> groupDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "group");
					if (groupDescriptorTrees.get(0) != null) {
						DescriptorTree groupDescriptorTree = groupDescriptorTrees.get(0);
						groupDescriptorTree.addNodes(nodesOfNewDescriptors(groupDescriptorTree, dataset.getDescriptorTrees().get(1), descriptorsInKB));
					} else {
						DescriptorTreeDao.create(session, dataset.getDescriptorTrees().get(1));
					}
				}
				// After the trees are merged, every stored descriptor still missing from the
				// dependency or group tree gets a root node there. This reads both tree types,
				// even when the file brought only the first tree.
				if (dataset.getDescriptorTrees().size() > 0) {
					List<DescriptorTree> dependencyDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
					List<DescriptorTree> groupDescriptorTrees = DescriptorTreeDao.readOnlySpecificType(session, "group");
					List<Descriptor> descriptors = DescriptorDao.readAll(session);
					for (Descriptor descriptor : descriptors) {
						if (dependencyDescriptorTrees.get(0).getNodeContainingDescriptor(descriptor.getId()) == null) {
							DescriptorNode descriptorNode = new DescriptorNode(descriptor);
							descriptorNode.setDescriptorTree(dependencyDescriptorTrees.get(0));
							DescriptorNodeDao.create(session, descriptorNode);
						}
						if (groupDescriptorTrees.get(0).getNodeContainingDescriptor(descriptor.getId()) == null) {
							DescriptorNode descriptorNode = new DescriptorNode(descriptor);
							descriptorNode.setDescriptorTree(groupDescriptorTrees.get(0));
							DescriptorNodeDao.create(session, descriptorNode);
						}
					}
				}
			} else if (importType == APPEND_TYPE_ITEMS_ONLY) {
				List<Descriptor> descriptorsInDataset = dataset.getDescriptors();
				List<Descriptor> descriptorsInKnowledgeBase = DescriptorDao.readAll(session);

				int nEquals = 0;
				// Items can only be appended when the file holds the same descriptors as the
				// knowledge base. That means the same count, unique names in the file, and every
				// stored descriptor equal to a file descriptor.
				if ((descriptorsInDataset.size() != descriptorsInKnowledgeBase.size()) || (!hasUniqueDescriptorName(descriptorsInDataset))) {
					return success = false;
				}
				for (Descriptor datasetDescriptor : descriptorsInDataset) {
					for (Descriptor kbDescriptor : descriptorsInKnowledgeBase) {
						if (datasetDescriptor.equals(kbDescriptor)) {
							nEquals++;
						}
					}
				}
				if (nEquals != descriptorsInKnowledgeBase.size()) {
					return success = false;
				}
				List<Item> itemsInDataset = dataset.getItems();
				List<Item> itemsInKB = ItemDao.readAll(session);
				int counter = 0;
				for (Item datasetItem : itemsInDataset) {
					counter++;
					// The item's description is rebuilt against the stored descriptors, so the
					// persisted item refers to stored descriptors and states, not the file's
					// copies. Categorical states are matched by name and descriptor. A missing
					// element gives an empty state set. Quantitative measures are copied as they
					// are. Any other descriptor type gets an empty element.
					if ((withUniqueName) || (!itemsInKB.contains(datasetItem))) {
						Description newDescription = new Description();
						for (Descriptor kbDescriptor : descriptorsInKnowledgeBase) {
							Descriptor datasetDescriptor = dataset.getDescriptorByName(kbDescriptor.getName());
							Description datasetItemDescription = datasetItem.getDescription();
							DescriptionElementState datasetDescriptionElementState = datasetItemDescription.getDescriptionElements().get(datasetDescriptor);
							DescriptionElementState newDescriptionElementState = new DescriptionElementState();
							if ((kbDescriptor instanceof CategoricalDescriptor)) {
								if (datasetDescriptionElementState != null) {
									for (State datasetState : datasetDescriptionElementState.getStates()) {
										for (State kbDescriptorState : ((CategoricalDescriptor) kbDescriptor).getStates()) {
											if (datasetState.hasSameNameAndDescriptorAsState(kbDescriptorState)) {
												newDescriptionElementState.addState(kbDescriptorState);
											}
										}
									}
								}
							} else if ((kbDescriptor instanceof QuantitativeDescriptor) && (datasetDescriptionElementState != null)) {
								newDescriptionElementState.setQuantitativeMeasure(datasetDescriptionElementState.getQuantitativeMeasure());
							}
							newDescriptionElementState.setUnknown(datasetDescriptionElementState != null && datasetDescriptionElementState.isUnknown());
							newDescription.addDescriptionElement(kbDescriptor, newDescriptionElementState);
						}
						datasetItem.setDescription(newDescription);
					}

					if (withUniqueName) {
						addItemWithUniqueName(session, datasetItem, dataset.getItemTrees().size() <= 0);
					} else if (!itemsInKB.contains(datasetItem)) {
						ItemDao.create(session, datasetItem);
					}
					// Progress runs up to 80% across the loop, with 100% set after the commit.
					// Example: item 5 of 20 gives (int)(5 / 20 * 80) = 20.
					ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, (int) ((float) counter / itemsInDataset.size() * 80.0F));
					if ((withAutoTerminationProcess) && (ProcessProgressManager.isLastReadOutOfDate(clientSessionId))) {
						return success = false;
					}
				}
			}
			// A rollback happens on HibernateException only. The message text decides between
			// "duplicate_entry" and "sdd_import", as in addDescriptorsBatch.
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			if ((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
				Xper3Exception duplicateEntryException = new Xper3Exception(e);
				duplicateEntryException.setExceptionType("duplicate_entry");
				throw duplicateEntryException;
			}
			Xper3Exception importException = new Xper3Exception(e);
			importException.setExceptionType("sdd_import");
			throw importException;
		} finally {
			session.close();
		}
		// The transaction is already committed here. A false result from this late check only
		// means the client stopped polling; the appended rows stay in the database.
		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 100);
		if ((withAutoTerminationProcess) && (ProcessProgressManager.isLastReadOutOfDate(clientSessionId))) {
			success = false;
		}
		return success;
	}

	/**
	 * The nodes of a file's tree, less those of the descriptors already stored, which the append
	 * skips: they leave their parent, and their child nodes move under the stored descriptor's node
	 * in the stored tree, with the stored states of the same names as inapplicable states.
	 */
	private static List<DescriptorNode> nodesOfNewDescriptors(DescriptorTree kbTree, DescriptorTree datasetTree, List<Descriptor> descriptorsInKB) {
		List<DescriptorNode> nodes = new ArrayList<DescriptorNode>();
		for (DescriptorNode datasetNode : datasetTree.getNodes()) {
			if (datasetNode.getParentNode() != null && descriptorsInKB.contains(datasetNode.getParentNode().getDescriptor())) {
				Descriptor kbDescriptor = descriptorsInKB.get(descriptorsInKB.indexOf(datasetNode.getParentNode().getDescriptor()));
				List<State> inapplicableStates = new ArrayList<State>();
				for (State datasetState : datasetNode.getInapplicableStates()) {
					for (State kbDescriptorState : ((CategoricalDescriptor) kbDescriptor).getStates()) {
						if (datasetState.hasSameNameAndDescriptorAsState(kbDescriptorState)) {
							inapplicableStates.add(kbDescriptorState);
						}
					}
				}
				datasetNode.setInapplicableStates(inapplicableStates);
				datasetNode.setParentNode(kbTree.getNodeContainingDescriptor(kbDescriptor.getId()));
			}
			if (!descriptorsInKB.contains(datasetNode.getDescriptor())) {
				nodes.add(datasetNode);
			} else if (datasetNode.getParentNode() != null) {
				datasetNode.getParentNode().getChildNodes().remove(datasetNode);
			}
		}
		return nodes;
	}

	/**
	 * hasUniqueItemName.
	 * <p>
	 * Check if the dataset contains only Items with unique names.
	 * </p>
	 *
	 * @param itemsInDataset the list of <code>Item</code> contained in the
	 * dataset imported
	 * @return whether it contains only <code>Item</code> with unique names
	 * @throws Exception if anything goes bad
	 */
	private static boolean hasUniqueItemName(List<Item> itemsInDataset) throws Exception {
		// Pairwise exact comparison of names, quadratic in the list size. An empty or single-item
		// list yields true.
		for (int i = 0; i < itemsInDataset.size() - 1; i++) {
			for (int j = i + 1; j < itemsInDataset.size(); j++) {
				if (itemsInDataset.get(i).getName().equals(itemsInDataset.get(j).getName())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * hasUniqueDescriptorName.
	 * <p>
	 * Check if the dataset contains only Descriptors with unique names.
	 * </p>
	 *
	 * @param descriptorsInDataset the list of <code>Descriptor</code> contained
	 * in the dataset imported
	 * @return whether it contains only <code>Descriptor</code> with unique
	 * names
	 * @throws Exception if anything goes bad
	 */
	private static boolean hasUniqueDescriptorName(List<Descriptor> descriptorsInDataset) throws Exception {
		for (int i = 0; i < descriptorsInDataset.size() - 1; i++) {
			for (int j = i + 1; j < descriptorsInDataset.size(); j++) {
				if (descriptorsInDataset.get(i).getName().equals(descriptorsInDataset.get(j).getName())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * appendReportToOutputStream.
	 * <p>
	 * Write a report on what an import would do, before doing it.
	 * </p>
	 *
	 * @param sessionFactory The factory for <code>Session</code> objects.
	 * @param dataset the dataset to import
	 * @param importType an integer value indicating what type of import (batch,
	 * append items only, append descriptors only) we want to perform
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param reportStream the <code>OutputStream</code> to return the report
	 * into
	 * @param verbosity parameter to customize the verbosity of the report
	 * @throws IOException if anything fails on I/O operations
	 * @throws HibernateException if anything fails on database exchanges
	 */
	private static void appendReportToOutputStream(SessionFactory sessionFactory, Dataset dataset, int importType, boolean withUniqueNames, OutputStream reportStream, String verbosity) throws IOException, HibernateException {
		if ((verbosity != null) && (verbosity.trim().length() > 0)) {
			int errorVerbosity;
			if (verbosity.indexOf("E") > -1) {
				errorVerbosity = REPORT_VERBOSITY_ERROR_VERBOSE;
			} else {
				if (verbosity.indexOf("e") > -1) {
					errorVerbosity = REPORT_VERBOSITY_ERROR_SHORT;
				} else {
					errorVerbosity = REPORT_VERBOSITY_ERROR_SILENT;
				}
			}
			int warningVerbosity;
			if (verbosity.indexOf("W") > -1) {
				warningVerbosity = REPORT_VERBOSITY_WARNING_VERBOSE;
			} else {
				if (verbosity.indexOf("w") > -1) {
					warningVerbosity = REPORT_VERBOSITY_WARNING_SHORT;
				} else {
					warningVerbosity = REPORT_VERBOSITY_WARNING_SILENT;
				}
			}
			int infoVerbosity;
			if (verbosity.indexOf("I") > -1) {
				infoVerbosity = REPORT_VERBOSITY_INFO_VERBOSE;
			} else {
				if (verbosity.indexOf("i") > -1) {
					infoVerbosity = REPORT_VERBOSITY_INFO_SHORT;
				} else {
					infoVerbosity = REPORT_VERBOSITY_INFO_SILENT;
				}
			}
			// SILENT is 0 for all three channels, so this sum is zero exactly when nothing would
			// be written.
			if (errorVerbosity + warningVerbosity + infoVerbosity > 0) {
				StringBuffer reportBuffer = new StringBuffer();
				String lineSeparator = System.getProperty("line.separator");
				if (dataset != null) {
					// The session is only used for reads, and no transaction is begun. Still, the
					// unique-name checks rename dataset objects in memory, and the verbose item
					// branch replaces item descriptions in memory.
					Session session = sessionFactory.openSession();
					try {
						if (importType == APPEND_TYPE_DESCRIPTORS_ONLY) {
							reportBuffer.append("Appending Descriptors from input file dataset to existing knowledge base" + lineSeparator);

							List<Item> itemsInDataset = dataset.getItems();
							List<Item> itemsInKnowledgeBase = ItemDao.readAll(session);

							int nEquals = 0;
							HashMap<Item, Item> itemsInKBtoItemsInDSmapping = new HashMap<Item, Item>();
							reportBuffer.append("Checking that the input file dataset has the same Items contained in the existing knowledge base" + lineSeparator);
							// The buffer is written and cleared after each chunk, so the report
							// reaches the stream bit by bit rather than at the end.
							reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
							reportBuffer.setLength(0);

							List<Item> unexpectedItemsInDataset = Utils.exclusion(itemsInDataset, itemsInKnowledgeBase);
							List<Item> unexpectedItemsInKnowledgeBase = Utils.exclusion(itemsInKnowledgeBase, itemsInDataset);
							Set<Item> duplicateItemsInDataset = Utils.duplicates(itemsInDataset);

							// Mismatched items, computed by Utils.exclusion in both directions,
							// are reported first. Duplicates in the file are only reported when
							// both sides hold the same items.
							if ((unexpectedItemsInDataset.size() > 0) || (unexpectedItemsInKnowledgeBase.size() > 0)) {
								if (unexpectedItemsInDataset.size() > 0) {
									if (errorVerbosity == REPORT_VERBOSITY_ERROR_SHORT) {
										reportBuffer.append("ERROR : The dataset contains ".concat(String.valueOf(unexpectedItemsInDataset.size())).concat(" Items ").concat(" that are not in the knowledge base !").concat(lineSeparator));
									} else if (errorVerbosity >= REPORT_VERBOSITY_ERROR_VERBOSE) {
										reportBuffer.append("ERROR : The dataset contains Items  that are not in the knowledge base :" + lineSeparator);
										for (Item item : unexpectedItemsInDataset) {
											reportBuffer.append("\t" + item.getName() + lineSeparator);
										}
									}
								}
								if (unexpectedItemsInKnowledgeBase.size() > 0) {
									if (errorVerbosity == REPORT_VERBOSITY_ERROR_SHORT) {
										reportBuffer.append("ERROR : The knowledge base contains ".concat(String.valueOf(unexpectedItemsInKnowledgeBase.size())).concat("Items ").concat(" that are not in the dataset !").concat(lineSeparator));
									} else if (errorVerbosity >= REPORT_VERBOSITY_ERROR_VERBOSE) {
										reportBuffer.append("ERROR : The knowledge base contains Items  that are not in the dataset :" + lineSeparator);
										for (Item item : unexpectedItemsInKnowledgeBase) {
											reportBuffer.append("\t" + item.getName() + lineSeparator);
										}
									}
								}
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);
							} else if (duplicateItemsInDataset.size() > 0) {
								if (errorVerbosity == REPORT_VERBOSITY_ERROR_SHORT) {
									reportBuffer.append("ERROR : There are ".concat(String.valueOf(duplicateItemsInDataset.size())).concat(" duplicate Items are duplicated in the dataset !").concat(lineSeparator));
								} else if (errorVerbosity == REPORT_VERBOSITY_ERROR_VERBOSE) {
									reportBuffer.append("ERROR : The following Items are duplicated in the dataset :" + lineSeparator);
									for (Item item : Utils.duplicates(itemsInDataset)) {
										reportBuffer.append("\t" + item.getName() + lineSeparator);
									}
								}
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);
							} else {
								for (Item datasetItem : itemsInDataset) {
									for (Item kbItem : itemsInKnowledgeBase) {
										if (datasetItem.equals(kbItem)) {
											nEquals++;
											itemsInKBtoItemsInDSmapping.put(kbItem, datasetItem);
										}
									}
								}
								int nIgnoredDescriptor = 0;
								int nAddedDescriptor = 0;
								// "OK" and the per-descriptor details are only written when every
								// stored item found a match in the file. The summary lines below
								// are skipped when their counts are zero.
								if (nEquals == itemsInKnowledgeBase.size()) {

									reportStream.write("OK".concat(lineSeparator).getBytes(Charset.forName("UTF-8")));

									List<Descriptor> descriptorsInDataset = dataset.getDescriptors();
									List<Descriptor> descriptorsInKB = DescriptorDao.readAll(session);
									for (Descriptor datasetDescriptor : descriptorsInDataset) {

										if (!descriptorsInKB.contains(datasetDescriptor)) {
											nAddedDescriptor++;
											if (infoVerbosity == REPORT_VERBOSITY_INFO_VERBOSE) {
												if (withUniqueNames) {
													reportBuffer.append("INFO : The following Descriptor will be added to the knowledge base :" + checkDescriptorWithUniqueName(session, datasetDescriptor) + lineSeparator);
												} else {
													reportBuffer.append("INFO : The following Descriptor will be added to the knowledge base :" + datasetDescriptor.getName() + lineSeparator);
												}

												if (infoVerbosity == REPORT_VERBOSITY_INFO_VERBOSE) {
													reportBuffer.append("INFO : The following Item descriptions, for Descriptor ('".concat(String.valueOf(datasetDescriptor)).concat("') will be added to the knowledge base :").concat(lineSeparator));
													for (Item kbItem : itemsInKnowledgeBase) {
														DescriptionElementState dsDescriptionElementState = itemsInKBtoItemsInDSmapping.get(kbItem).getDescription().getDescriptionElements().get(datasetDescriptor);
														reportBuffer.append("\t Item : '" + kbItem + "'" + " --> " + "Description : " + dsDescriptionElementState + lineSeparator);
														reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
														reportBuffer.setLength(0);
													}
												}
											}
										} else {
											nIgnoredDescriptor++;
											if (warningVerbosity == REPORT_VERBOSITY_WARNING_VERBOSE) {
												reportBuffer.append("IGNORE : The Descriptor " + "'" + datasetDescriptor + "'" + " already exists in the knowledge base and will not be imported." + lineSeparator);
											}
										}
										reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
										reportBuffer.setLength(0);
									}
								}
								if ((warningVerbosity == REPORT_VERBOSITY_WARNING_SHORT) && (nIgnoredDescriptor > 0)) {
									reportBuffer.append("IGNORE :".concat(String.valueOf(nIgnoredDescriptor)).concat(" Descriptors already exists in the knowledge base and will not be imported.").concat(lineSeparator));
								}
								if ((infoVerbosity == REPORT_VERBOSITY_INFO_SHORT) && (nAddedDescriptor > 0)) {
									reportBuffer.append("INFO :".concat(String.valueOf(nAddedDescriptor)).concat(" Descriptors will be added to the knowledge base.").concat(lineSeparator));
								}
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);
							}
						} else if (importType == APPEND_TYPE_ITEMS_ONLY) {
							reportBuffer.append("Appending Items from input file dataset to existing knowledge base" + lineSeparator);
							List<Descriptor> descriptorsInDataset = dataset.getDescriptors();
							List<Descriptor> descriptorsInKnowledgeBase = DescriptorDao.readAll(session);

							int nEquals = 0;
							reportBuffer.append("Checking that the input file dataset has the same Descriptors contained in the existing knowledge base" + lineSeparator);
							reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
							reportBuffer.setLength(0);

							List<Descriptor> unexpectedDescriptorsInDataset = Utils.exclusion(descriptorsInDataset, descriptorsInKnowledgeBase);
							List<Descriptor> unexpectedDescriptorsInKnowledgeBase = Utils.exclusion(descriptorsInKnowledgeBase, descriptorsInDataset);

							Set<Descriptor> duplicateDescriptorsInDataset = Utils.duplicates(descriptorsInDataset);
							if ((unexpectedDescriptorsInDataset.size() > 0) || (unexpectedDescriptorsInKnowledgeBase.size() > 0)) {
								if (unexpectedDescriptorsInDataset.size() > 0) {
									if (errorVerbosity == REPORT_VERBOSITY_ERROR_SHORT) {
										reportBuffer.append("ERROR : The dataset contains ".concat(String.valueOf(unexpectedDescriptorsInDataset.size())).concat(" Descriptors ").concat(" that are not in the knowledge base !").concat(lineSeparator));
									} else if (errorVerbosity == REPORT_VERBOSITY_ERROR_VERBOSE) {
										reportBuffer.append("ERROR : The dataset contains Descriptors  that are not in the knowledge base :" + lineSeparator);
										for (Descriptor descriptor : unexpectedDescriptorsInDataset) {
											reportBuffer.append("\t" + descriptor.getName() + lineSeparator);
										}
									}
								}
								if (unexpectedDescriptorsInKnowledgeBase.size() > 0) {
									if (errorVerbosity == REPORT_VERBOSITY_ERROR_SHORT) {
										reportBuffer.append("ERROR : The knowledge base contains ".concat(String.valueOf(unexpectedDescriptorsInKnowledgeBase.size())).concat("Descriptors ").concat(" that are not in the dataset !").concat(lineSeparator));
									} else if (errorVerbosity == REPORT_VERBOSITY_ERROR_VERBOSE) {
										reportBuffer.append("ERROR : The knowledge base contains Descriptors  that are not in the dataset :" + lineSeparator);
										for (Descriptor descriptor : unexpectedDescriptorsInKnowledgeBase) {
											reportBuffer.append("\t" + descriptor.getName() + lineSeparator);
										}
									}
								}
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);
							} else if (duplicateDescriptorsInDataset.size() > 0) {
								if (errorVerbosity == REPORT_VERBOSITY_ERROR_SHORT) {
									reportBuffer.append("ERROR : There are ".concat(String.valueOf(duplicateDescriptorsInDataset.size())).concat(" duplicate Descriptors are duplicated in the dataset !").concat(lineSeparator));
								} else if (errorVerbosity == REPORT_VERBOSITY_ERROR_VERBOSE) {
									reportBuffer.append("ERROR : The following Items are duplicated in the dataset :" + lineSeparator);
									for (Descriptor descriptor : Utils.duplicates(descriptorsInDataset)) {
										reportBuffer.append("\t" + descriptor.getName() + lineSeparator);
									}
								}
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);
							} else {
								for (Descriptor datasetDescriptor : descriptorsInDataset) {
									for (Descriptor kbDescriptor : descriptorsInKnowledgeBase) {
										if (datasetDescriptor.equals(kbDescriptor)) {
											nEquals++;
										}
									}
								}
								if (nEquals == descriptorsInKnowledgeBase.size()) {

									reportStream.write("OK".concat(lineSeparator).getBytes(Charset.forName("UTF-8")));

									List<Item> itemsInDataset = dataset.getItems();
									List<Item> itemsInKB = ItemDao.readAll(session);
									int nAddedItem = 0;
									int nIgnoredItem = 0;
									for (Item datasetItem : itemsInDataset) {
										if (!itemsInKB.contains(datasetItem)) {
											// In this branch, nAddedItem is only counted when info
											// output is enabled, and the short summary relies on
											// that.
											if (infoVerbosity > REPORT_VERBOSITY_INFO_SILENT) {
												StringBuffer descriptionReport = new StringBuffer();

												// This mirrors the description rebuild in
												// appendDatasetToDatabase, so the report shows the
												// states that would actually be stored.
												if (infoVerbosity == REPORT_VERBOSITY_INFO_VERBOSE) {
													Description newDescription = new Description();
													descriptionReport.append("INFO : the following Descriptions (for Item '" + datasetItem + "') will be added to the knowledge base :" + lineSeparator);
													for (Descriptor kbDescriptor : descriptorsInKnowledgeBase) {
														Descriptor datasetDescriptor = dataset.getDescriptorByName(kbDescriptor.getName());
														Description datasetItemDescription = datasetItem.getDescription();
														DescriptionElementState datasetDescriptionElementState = datasetItemDescription.getDescriptionElements().get(datasetDescriptor);
														DescriptionElementState newDescriptionElementState = new DescriptionElementState();
														if ((kbDescriptor instanceof CategoricalDescriptor)) {
															if (datasetDescriptionElementState != null) {
																for (State datasetState : datasetDescriptionElementState.getStates()) {
																	for (State kbDescriptorState : ((CategoricalDescriptor) kbDescriptor).getStates()) {
																		if (datasetState.hasSameNameAndDescriptorAsState(kbDescriptorState)) {
																			newDescriptionElementState.addState(kbDescriptorState);
																		}
																	}
																}
															}
														} else if ((kbDescriptor instanceof QuantitativeDescriptor) && (datasetDescriptionElementState != null)) {
															newDescriptionElementState.setQuantitativeMeasure(datasetDescriptionElementState.getQuantitativeMeasure());
														}
														newDescription.addDescriptionElement(kbDescriptor, newDescriptionElementState);
														descriptionReport.append("\t Descriptor : " + kbDescriptor + " --> " + "Description : " + newDescriptionElementState + lineSeparator);
													}
													datasetItem.setDescription(newDescription);
												}
												if (withUniqueNames) {
													reportBuffer.append("INFO : The following Item will be added to the knowledge base :" + checkItemWithUniqueName(session, datasetItem) + lineSeparator);
												} else {
													reportBuffer.append("INFO : The following Descriptor will be added to the knowledge base :" + datasetItem.getName() + lineSeparator);
												}
												reportBuffer.append(descriptionReport);
												nAddedItem++;

												reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
												reportBuffer.setLength(0);
											}
										} else {
											nIgnoredItem++;
											if (warningVerbosity == REPORT_VERBOSITY_WARNING_VERBOSE) {
												reportBuffer.append("IGNORE : The Item " + "'" + datasetItem + "'" + " already exists in the knowledge base and will not be imported." + lineSeparator);
											}
										}
										reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
										reportBuffer.setLength(0);
									}
									if ((warningVerbosity == REPORT_VERBOSITY_WARNING_SHORT) && (nIgnoredItem > 0)) {
										reportBuffer.append("IGNORE : ".concat(String.valueOf(nIgnoredItem)).concat(" Items already exists in the knowledge base and will not be imported.").concat(lineSeparator));
									}
									if ((infoVerbosity == REPORT_VERBOSITY_INFO_SHORT) && (nAddedItem > 0)) {
										reportBuffer.append("INFO : ".concat(String.valueOf(nAddedItem)).concat(" Items will be added to the knowledge base.").concat(lineSeparator));
									}
									reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
									reportBuffer.setLength(0);
								}
							}
						} else if (importType == APPEND_TYPE_BASIC) {
							reportBuffer.append("Importing entire dataset" + lineSeparator);
							reportBuffer.append("Importing Descriptors..." + lineSeparator);
							reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
							reportBuffer.setLength(0);
							int descriptorsAddedCount = 0;

							// In a full import, every descriptor and item in the file is counted
							// as added. Names are only checked when unique names are requested.
							for (Descriptor descriptorToAdd : dataset.getDescriptors()) {
								String descriptorName = null;
								if (withUniqueNames) {
									String fileDescriptorName = descriptorToAdd.getName();
									descriptorName = checkDescriptorWithUniqueName(session, descriptorToAdd);
									// The renaming warning is only written when the chosen name
									// contains "*" somewhere after its first character.
									if ((warningVerbosity > REPORT_VERBOSITY_WARNING_SILENT) && (descriptorName.indexOf("*") > 0)) {
										reportBuffer.append("WARNING : The following Descriptor will be renamed prior to insertion in the knowledge base : " + fileDescriptorName + " -> " + descriptorName + lineSeparator);
									}
								} else {
									descriptorName = descriptorToAdd.getName();
								}
								if (infoVerbosity >= REPORT_VERBOSITY_INFO_VERBOSE) {
									reportBuffer.append("IMPORT : importing new Descriptor : '" + descriptorName + "'" + lineSeparator);
								}
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);

								descriptorsAddedCount++;
							}
							reportBuffer.append(descriptorsAddedCount + " Descriptors will be added." + lineSeparator);
							reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
							reportBuffer.setLength(0);
							// Only the first descriptor tree and the first item tree are
							// described, though the import also merges a second descriptor tree.
							if (dataset.getDescriptorTrees().size() > 0) {
								reportBuffer.append("Importing First Descriptor Trees of the dataset..." + lineSeparator);
								DescriptorTree dTree = dataset.getDescriptorTrees().get(0);
								if (infoVerbosity > REPORT_VERBOSITY_INFO_SILENT) {
									reportBuffer.append("IMPORT : Descriptor Tree" + dTree.toString() + lineSeparator);
								}

								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);
							} else {
								reportBuffer.append("The dataset doesn't contain any Descriptor Tree..." + lineSeparator);
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
							}
							reportBuffer.setLength(0);

							reportBuffer.append("Importing Items and  their Descriptions..." + lineSeparator);
							int itemsAddedCount = 0;
							for (Item itemToAdd : dataset.getItems()) {
								String itemName = null;
								if (withUniqueNames) {
									String fileItemName = itemToAdd.getName();
									itemName = checkItemWithUniqueName(session, itemToAdd);
									if ((warningVerbosity > REPORT_VERBOSITY_WARNING_SILENT) && (itemName.indexOf("*") > 0)) {
										reportBuffer.append("WARNING : The following Item will be renamed prior to insertion in the knowledge base : " + fileItemName + " -> " + itemName + lineSeparator);
									}
								} else {
									itemName = itemToAdd.getName();
								}
								if (infoVerbosity >= REPORT_VERBOSITY_INFO_VERBOSE) {
									reportBuffer.append("IMPORT : importing new Item : '" + itemName + "'" + lineSeparator);

									reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
									reportBuffer.setLength(0);
									reportBuffer.append("IMPORT : importing Description of Item '" + itemName + "'" + lineSeparator);
									Description itemDescription = itemToAdd.getDescription();
									reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
									reportBuffer.setLength(0);
									for (Descriptor descriptionDescriptor : itemDescription.getDescriptionElements().keySet()) {
										reportBuffer.append("\tDescriptor : '" + descriptionDescriptor + "'" + " --> " + "Description : " + itemDescription.getDescriptionElements().get(descriptionDescriptor) + lineSeparator);

										reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
										reportBuffer.setLength(0);
									}
									reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
									reportBuffer.setLength(0);
								}
								reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
								reportBuffer.setLength(0);
								itemsAddedCount++;
							}

							reportBuffer.append(itemsAddedCount + " Items will be added." + lineSeparator);
							reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
							reportBuffer.setLength(0);
							if (dataset.getItemTrees().size() > 0) {
								reportBuffer.append("Importing First Item Tree of the dataset..." + lineSeparator);
								ItemTree iTree = dataset.getItemTrees().get(0);
								if (infoVerbosity > REPORT_VERBOSITY_INFO_SILENT) {
									reportBuffer.append("IMPORT : Item Tree : " + iTree.toString() + lineSeparator);
								}
							} else {
								reportBuffer.append("The dataset doesn't contain any Item Tree..." + lineSeparator);
							}
							reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
							reportBuffer.setLength(0);
						}
					} finally {
						session.close();
					}
				} else {
					reportBuffer.append("The input file does not contain any valid Dataset !");
					reportBuffer.append(lineSeparator);
					reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
					reportBuffer.setLength(0);
				}
				reportStream.write(reportBuffer.toString().getBytes(Charset.forName("UTF-8")));
				reportBuffer.setLength(0);
			}
		}
	}

	/*
	 * ----------------------------------------------------------------------------- ---------------------------- CSV parts
	 * -----------------------------------------------------------------------------
	 */

	/**
	 * Import CSV file data into the knowledge base using the automatic way.
	 *
	 * @param csvPath full path to the CSV file to import
	 * @param importType an integer value indicating what type of import (batch,
	 * append items only, append descriptors only) we want to perform
	 * @param dataRows the number of rows of the CSV dataset
	 * @param dataColumns the number of columns of the CSV dataset
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param clientSessionId the session id of the current client
	 * @param dbName the name of the database where to import the new dataset
	 * @param login the name of the user who can read in the database
	 * @param password the password of the user who can read in the database
	 * @param withAutoTerminationProcess a boolean value that enable early
	 * termination of the import process if checked to true
	 * @return whether the import was successful or not
	 * @throws Exception if anything goes bad
	 */
	static public boolean importCSV(String csvPath, int importType, int dataRows, int dataColumns, boolean withAutoTerminationProcess, boolean withUniqueNames, String clientSessionId, String dbName, String login, String password) throws Exception {

		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 3);
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		boolean success = false;

		// Every exception here is caught and turned into false, including the wrong-parameter
		// Xper3Exception thrown in this block. A full CSV import always takes the threaded path,
		// and its list of failed items is dropped.
		try {
			Dataset dataset = openCSV(csvPath, dataRows, dataColumns);

			if (importType == APPEND_TYPE_BASIC) {
				success = (Boolean) addDatasetToDatabase(sessionFactory, dataset, withUniqueNames, withAutoTerminationProcess, clientSessionId).get(IMPORT_SUCCESSFUL);
			} else if ((importType == APPEND_TYPE_ITEMS_ONLY) || (importType == APPEND_TYPE_DESCRIPTORS_ONLY)) {
				success = appendDatasetToDatabase(sessionFactory, dataset, importType, withUniqueNames, withAutoTerminationProcess, clientSessionId);
			} else {
				ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
				Xper3Exception importException = new Xper3Exception(new Exception());
				importException.setExceptionType("sdd_import_wrong_parameter");
				throw importException;
			}
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		// The progress entry is removed on every path, including failures.
		ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
		return success;
	}

	/**
	 * Generates a report on data import from a CSV file into the knowledge
	 * base.
	 *
	 * @param csvPath full path to the CSV file to import
	 * @param importType an integer value indicating what type of import (batch,
	 * append items only, append descriptors only) we want to perform
	 * @param dataRows the number of rows of the CSV dataset
	 * @param dataColumns the number of columns of the CSV dataset
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param verbosity parameter to customize the verbosity of the report
	 * @param dbName the name of the database where to import the new dataset
	 * @param login the name of the user who can read in the database
	 * @param password the password of the user who can read in the database
	 * @param reportStream the stream in wihch to write the report
	 * @throws Exception if anything goes bad
	 */
	static public void addImportCSVReportToOutputStream(String csvPath, int importType, int dataRows, int dataColumns, boolean withUniqueNames, String verbosity, String dbName, String login, String password, OutputStream reportStream) throws Exception {

		try {
			SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
			Dataset dataset = openCSV(csvPath, dataRows, dataColumns);
			appendReportToOutputStream(sessionFactory, dataset, importType, withUniqueNames, reportStream, verbosity);
		} catch (Exception e) {
			e.printStackTrace();
			// Only the message is passed on; the original exception is printed above but not
			// attached.
			throw new Xper3Exception(e.getMessage());
		}
	}

	/**
	 * Used to open and parse a CSV file from the given full path.
	 *
	 * @param csvPath full path to the CSV file to import
	 * @param dataRows the number of rows of the CSV dataset
	 * @param dataColumns the number of columns of the CSV dataset
	 * @return the Dataset object which will represent the parsed CSV file
	 * @throws Exception if anything goes bad
	 */
	public static Dataset openCSV(String csvPath, int dataRows, int dataColumns) throws Exception {

		CSVParser csvParser = new CSVParser();
		// UtilsCSV is an inner class, so it needs a parser instance to be created. Only the row
		// and column counts are set; every other preference keeps its default.
		CSVParser.UtilsCSV pref = csvParser.new UtilsCSV();
		pref.matrixRowData = dataRows;
		pref.matrixColData = dataColumns;

		csvParser.openAndParseCSVFile(null, csvPath, pref);
		return csvParser.getDataset();

	}

	/**
	 * Import CSV file data into the knowledge base using the automatic way.
	 *
	 * @param csvPath full path to the CSV file to import
	 * @param importType an integer value indicating what type of import (batch,
	 * append items only, append descriptors only) we want to perform
	 * @param dataRows the number of rows of the CSV dataset
	 * @param dataColumns the number of columns of the CSV dataset
	 * @param dataCellDelimiter method for delimitation of each spreadsheet's
	 * cell value
	 * @param dataTextDelimiter character delimiter for input text string values
	 * @param dataIndexDelimiter character delimiter for input letter index values
	 * @param indexOfItems flag that enable the import of index values for items
	 * @param nameOfItems flag that enable the import of names for items
	 * @param separatorOfItems concatenated names separator(s) for items
	 * @param indexOfDescriptors flag that enable the import of index values for
	 * descriptors
	 * @param nameOfDescriptors flag that enable the import of names for
	 * descriptors
	 * @param separatorOfDescriptors concatenated names separator(s) for
	 * descriptors
	 * @param indexOfStates flag that enable the import of index values for states
	 * @param nameOfStates flag that enable the import of names for states
	 * @param charSeptBetweenStates character delimiter between several states
	 * names
	 * @param separatorOfStates concatenated names separator(s) for states
	 * @param inapplicableState string representation of the Inapplicable state
	 * @param unknownState string representation of the Unknown state
	 * @param notDescribelState string representation of the Not described state
	 * @param presentState string representation of the Present state
	 * @param absentState string representation of the Absent state
	 * @param unknownQuantitiative string representation of Unknown state for
	 * quantitative descriptors
	 * @param separatorOfQuantitiativeMesures list of measure separator for
	 * quantitative descriptors
	 * @param withUniqueNames a boolean value that indicates if new Item and
	 * Descriptor names should be disambiguated when conflicting with existing
	 * names
	 * @param clientSessionId the session id of the current client
	 * @param dbName the name of the database where to import the new dataset
	 * @param login the name of the user who can read in the database
	 * @param password the password of the user who can read in the database
	 * @param withAutoTerminationProcess a boolean value that enable early
	 * termination of the import process if checked to true
	 * @return whether the import was successful or not
	 * @throws Exception if anything goes bad
	 */
	static public boolean importCSV(String csvPath, int importType, int dataRows, int dataColumns, String dataCellDelimiter, String dataTextDelimiter, String dataIndexDelimiter, boolean indexOfItems, boolean nameOfItems, String separatorOfItems[], boolean indexOfDescriptors, boolean nameOfDescriptors, String separatorOfDescriptors[], boolean indexOfStates, boolean nameOfStates, String charSeptBetweenStates, String separatorOfStates[], String inapplicableState, String unknownState, String notDescribelState, String presentState, String absentState, String unknownQuantitiative, String separatorOfQuantitiativeMesures[],
			boolean withAutoTerminationProcess, boolean withUniqueNames, String clientSessionId, String dbName, String login, String password) throws Exception {

		// Same flow as the short importCSV. Only the parsing preferences differ.
		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 3);
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		boolean success = false;

		try {
			Dataset dataset = openCSV(csvPath, dataRows, dataColumns, dataCellDelimiter, dataTextDelimiter, dataIndexDelimiter, indexOfItems, nameOfItems, separatorOfItems, indexOfDescriptors, nameOfDescriptors, separatorOfDescriptors, indexOfStates, nameOfStates, charSeptBetweenStates, separatorOfStates, inapplicableState, unknownState, notDescribelState, presentState, absentState, unknownQuantitiative, separatorOfQuantitiativeMesures);
			if (importType == APPEND_TYPE_BASIC) {
				success = (Boolean) addDatasetToDatabase(sessionFactory, dataset, withUniqueNames, withAutoTerminationProcess, clientSessionId).get(IMPORT_SUCCESSFUL);
			} else if ((importType == APPEND_TYPE_ITEMS_ONLY) || (importType == APPEND_TYPE_DESCRIPTORS_ONLY)) {
				success = appendDatasetToDatabase(sessionFactory, dataset, importType, withUniqueNames, withAutoTerminationProcess, clientSessionId);
			} else {
				ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
				Xper3Exception importException = new Xper3Exception(new Exception());
				importException.setExceptionType("sdd_import_wrong_parameter");
				throw importException;
			}
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		ProcessProgressManager.getInstance().removeProcessProgress(clientSessionId);
		return success;
	}

	public static Dataset openCSV(String csvPath, int dataRows, int dataColumns, String dataCellDelimiter, String dataTextDelimiter, String dataIndexDelimiter, boolean indexOfItems, boolean nameOfItems, String separatorOfItems[], boolean indexOfDescriptors, boolean nameOfDescriptors, String separatorOfDescriptors[], boolean indexOfStates, boolean nameOfStates, String charSeptBetweenStates, String separatorOfStates[], String inapplicableState, String unknownState, String notDescribelState, String presentState, String absentState, String unknownQuantitiative, String separatorOfQuantitiativeMesures[]) throws Exception {

		CSVParser csvParser = new CSVParser();
		CSVParser.UtilsCSV pref = csvParser.new UtilsCSV();
		pref.matrixRowData = dataRows;
		pref.matrixColData = dataColumns;
		pref.cellDelimiter = dataCellDelimiter;
		pref.textDelimiter = dataTextDelimiter;
		pref.indexDelimiter = dataIndexDelimiter;
		pref.indexOfItems = indexOfItems;
		pref.nameOfItems = nameOfItems;
		pref.separatorOfItems = separatorOfItems;
		pref.indexOfDescriptors = indexOfDescriptors;
		pref.nameOfDescriptors = nameOfDescriptors;
		pref.separatorOfDescriptors = separatorOfDescriptors;
		pref.indexOfStates = indexOfStates;
		pref.nameOfStates = nameOfStates;
		pref.charSeptBetweenStates = charSeptBetweenStates;
		pref.separatorOfStates = separatorOfStates;
		pref.inapplicableState = inapplicableState;
		pref.unknownState = unknownState;
		pref.notDescribelState = notDescribelState;
		pref.presentState = presentState;
		pref.absentState = absentState;
		pref.unknownQuantitiative = unknownQuantitiative;
		pref.separatorOfQuantitiativeMesures = separatorOfQuantitiativeMesures;

		csvParser.openAndParseCSVFile(null, csvPath, pref);
		return csvParser.getDataset();
	}

}
