package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptionDao;
import fr.fenberex.xper3API.dao.DescriptionElementStateDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.DescriptorNodeDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.QuantitativeMeasureDao;
import fr.fenberex.xper3API.dao.ResourceDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * Service de gestion des descripteurs.
 * 
 */
public class DescriptorManagementService {

	

	/**
	 * Permet de créer un descripteur dans la base
	 * de données courante. Si createNodeInDependencyTree est vrai un noeud est ajouté à
	 * l'arbre de dépendence des descripteurs. Si createNodeInGroupTree est vrai un noeud est ajouté à
	 * l'arbre de regroupement des descripteurs.
	 * 
	 * @param toSave le descripteur à créer
	 * @param createNodeInDependencyTree si vrai un noeud est ajouté à l'arbre de dépendence des
	 *		descripteurs
	 * @param createNodeInGroupTree si vrai un noeud est ajouté à l'arbre de regroupement des descripteurs.
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * @return the Identifiant du descripteur créé
	 * @throws Exception Xper3Exception de type "duplicate_entry" si l'enregistrement échoue
	 */
	public static long create(Descriptor toSave, boolean createNodeInDependencyTree, boolean createNodeInGroupTree, String dbName, String login, String password) throws Exception{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		long id = -1;
		Transaction transaction = null;
		Session session = sessionFactory.openSession();
		try{
			transaction = session.beginTransaction();
			// -1 for both parent ids means the new nodes are created without a parent in either
			// tree.
			id = create(session, toSave, createNodeInDependencyTree, -1, createNodeInGroupTree, -1);
			transaction.commit();
		} 
		catch(HibernateException e){
			transaction.rollback();
			e.printStackTrace();
			// The message is matched case-insensitively. Both "duplicate entry" and the more
			// general "could not execute statement" are reported as a duplicate_entry
			// Xper3Exception. Any other HibernateException is rethrown unchanged after the
			// rollback.
			if(e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0 || e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0){
				Xper3Exception duplicateEntryException = new Xper3Exception(e);
				duplicateEntryException.setExceptionType("duplicate_entry");
				throw duplicateEntryException;
			}
			else
				throw e;
		}
		finally{
			session.close();
		}
		return id;
	}
	
		
	/**
	 * Permet de créer un descripteur dans la base
	 * de données courante. Si createNodeInDependencyTree est vrai un noeud est ajouté à
	 * l'arbre de dépendence des descripteurs (sous le noeud parent dont on a fourni
	 * l'identifiant). Si createNodeInGroupTree est vrai un noeud est ajouté à
	 * l'arbre de regroupement des descripteurs (sous le noeud parent dont on a fourni l'identifiant).
	 * Une description vide pour ce descripteur est ajoutée à chaque item qui n'en a pas.
	 * 
	 * 
	 * @param session the session
	 * @param toSave le descripteur à créer
	 * @param createNodeInDependencyTree si vrai un noeud est ajouté à l'arbre de dépendence des
	 *		descripteurs
	 * @param parentNodeIdInDependencyTree noeud parent dans l'arbre de dépendance (-1 si aucun)
	 * @param createNodeInGroupTree si vrai un noeud est ajouté à l'arbre de regroupement des descripteurs.
	 * @param parentNodeIdInGroupTree noeud parent dans l'arbre de regroupement (-1 si aucun)
	 * @return l'identifiant du descripteur créé
	 * @throws HibernateException the hibernate exception
	 */
	static long create(Session session, Descriptor toSave, boolean createNodeInDependencyTree, long parentNodeIdInDependencyTree, boolean createNodeInGroupTree, long parentNodeIdInGroupTree)throws HibernateException {
		long id = DescriptorDao.create(session, toSave);
		
		if(createNodeInDependencyTree){
			List<DescriptorTree> dependencyDescriptorTree = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
			if(dependencyDescriptorTree.size() > 0){
				DescriptorNode descriptorNode = new DescriptorNode(toSave);
				// Only the first tree of type "dependency" is used. If no such tree exists, no
				// node is created and no error is raised.
				dependencyDescriptorTree.get(0).addNode(descriptorNode);
				DescriptorNodeDao.create(session, descriptorNode);
				
				// Only a non-negative id attaches a parent. -1, or any other negative value,
				// leaves the new node without a parent in the tree.
				if(parentNodeIdInDependencyTree != -1 && parentNodeIdInDependencyTree >= 0){
					DescriptorNode parentDescriptorNode = DescriptorNodeDao.read(session, parentNodeIdInDependencyTree);
					descriptorNode.setParentNode(parentDescriptorNode);
				}
			}
		}
		
		if(createNodeInGroupTree){
			List<DescriptorTree> groupDescriptorTree = DescriptorTreeDao.readOnlySpecificType(session, "group");
			if(groupDescriptorTree.size() > 0){
				DescriptorNode descriptorNode = new DescriptorNode(toSave);
				// Only the group-tree node is recorded on the descriptor itself. The
				// dependency-tree node is reachable only through its tree.
				toSave.setDescriptorNodeInGroupTree(descriptorNode);
				groupDescriptorTree.get(0).addNode(descriptorNode);
				DescriptorNodeDao.create(session, descriptorNode);
				
				if(parentNodeIdInGroupTree != -1 && parentNodeIdInGroupTree >= 0){
					DescriptorNode parentDescriptorNode = DescriptorNodeDao.read(session, parentNodeIdInGroupTree);
					descriptorNode.setParentNode(parentDescriptorNode);
				}
				
				
			}
		}
		
		List<Item> items = ItemDao.readAll(session);
		
		for(Item item : items){
			// Every item that has no element for this descriptor gets an empty one, so all items
			// stay aligned with the descriptor list. Items that already have an element are left
			// untouched.
			if(item.getDescriptionElement(toSave.getId())==null){
				DescriptionElementState descriptionElementState = new DescriptionElementState();
				
				// Quantitative descriptors get an empty QuantitativeMeasure attached to the
				// element. Categorical ones get no measure.
				if(toSave.isQuantitativeType())
					descriptionElementState.setQuantitativeMeasure(new QuantitativeMeasure());
				
				item.addDescriptionElement(toSave, descriptionElementState);	
			}
		}
		
		return id;
	}

	
	
	/**
	 * Créé le descripteur fourni en paramètre dans la base de données courante. Un noeud est ajouté à l'arbre
	 * de dépendance des descripteurs, sous le noeud parent dont on a fourni l'identifiant.
	 * Si createNodeInGroupTree est vrai, un noeud est ajouté à l'arbre de regroupement des descripteurs.
	 * 
	 * @param toSave le descripteur à créer
	 * @param createNodeInGroupTree si vrai un noeud est ajouté à l'arbre de regroupement des descripteurs
	 * @param parentDescriptorNodeInDependencyTreeId the parent descriptor node in dependency tree id
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @return l'identifiant du descripteur créé
	 * @throws Exception Xper3Exception de type "duplicate_entry" si l'enregistrement échoue
	 */
	public static long createAndMoveInDependencyDescriptorTree(Descriptor toSave, boolean createNodeInGroupTree, long parentDescriptorNodeInDependencyTreeId, String dbName, String login, String password) throws Exception{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		long descriptorId = -1;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try{
			transaction = session.beginTransaction();
			// The dependency-tree node is always created here. Only the group-tree node depends on
			// the caller's flag, and it is always created without a parent.
			descriptorId = create(session, toSave, true, parentDescriptorNodeInDependencyTreeId, createNodeInGroupTree, -1);
			transaction.commit();
		}
		catch(HibernateException e){
			transaction.rollback();
			e.printStackTrace();
			if(e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0 || e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0){
				Xper3Exception duplicateEntryException = new Xper3Exception(e);
				duplicateEntryException.setExceptionType("duplicate_entry");
				throw duplicateEntryException;
			}
			else
				throw e;
		}
		finally{
			session.close();
		}
		return descriptorId;
	}
	
	

	/**
	 * Permet de créer des descripteurs dans la base
	 * de données courante. Si createNodeInDependencyTree est vrai un noeud est ajouté à
	 * l'arbre de dépendence des descripteurs. Si createNodeInGroupTree est vrai un noeud est ajouté à
	 * l'arbre de regroupement des descripteurs.
	 * 
	 * 
	 * @param session the session
	 * @param toSave les descripteurs à créer
	 * @param createNodeInDependencyTree si vrai un noeud est ajouté à l'arbre de dépendence des
	 *		descripteurs 
	 * @param createNodeInGroupTree si vrai un noeud est ajouté à l'arbre de regroupement des descripteurs.
	 * 
	 * @throws HibernateException the hibernate exception
	 */
	static void create(Session session, List<Descriptor> toSave, boolean createNodeInDependencyTree, boolean createNodeInGroupTree)throws HibernateException {
		// Each descriptor goes through the full single-descriptor creation with no parent nodes,
		// in list order. All of them share the caller's session and transaction. An empty list
		// creates nothing.
		for(Descriptor descriptor : toSave){
			create(session, descriptor, createNodeInDependencyTree, -1, createNodeInGroupTree, -1);	
		}
	}
	
	
	/**
	 * Extrait le descripteur contenu dans la base de données courante et associé à l'identifiant fourni.
	 * 
	 * @param descriptorId identifiant du descripteur
	 * @param withResource est-ce que les resources doivent être chargées
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @return descripteur contenu dans la base de données
	 * @throws HibernateException the hibernate exception
	 */
	public static Descriptor read(long descriptorId, boolean withResource, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorDao.read(sessionFactory, descriptorId, withResource);
	}
	
	/**
	 * Extrait le descripteur contenu dans la base de données courante et dont le nom est celui fourni.
	 * 
	 * @param descriptorName nom du descripteur
	 * @param withResource est-ce que les resources doivent être chargées
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @return descripteur contenu dans la base de données
	 * @throws HibernateException the hibernate exception
	 */
	public static Descriptor read(String descriptorName, boolean withResource, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorDao.read(sessionFactory, descriptorName, withResource);
	}
	
	/**
	 * Extrait l'ensemble des descripteurs contenus dans la base de données courante.
	 * 
	 * @param withResource est-ce que les resources doivent être chargées
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @return l'ensemble des descripteurs de la base de données
	 * @throws HibernateException the hibernate exception
	 */
	public static List<Descriptor> readAll(boolean withResource, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorDao.readAll(sessionFactory, withResource);
	}
	
	
	/**
	 * Retourne le nombre de descripteurs dans la base de données courante.
	 * 
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * @return nombre de descripteurs dans la base de données
	 * @throws HibernateException the hibernate exception
	 */
	public static long count(String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorDao.count(sessionFactory);
	}
	
	

	
	/**
	 * Met à jour les attributs de base (nom, détail, poids global et, pour les descripteurs quantitatifs, unité de mesure)
	 * du descripteur contenu dans la base de données qui a l'identifiant fourni et ce, en
	 * utilisant les valeurs des attributs du descripteur fourni en paramètres.
	 *  
	 * @param id identifiant du descripteur contenu dans la base de données que l'on veut modifier
	 * @param modifiedDescriptor descripteur contenant les nouvelles valeurs
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @throws HibernateException the hibernate exception
	 */
	public static void updateBasicTypeAttributs(long id, Descriptor modifiedDescriptor, String dbName, String login, String password) throws Exception{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		// A null modifiedDescriptor returns without opening a session and without error.
		if(modifiedDescriptor != null){
			Session session = sessionFactory.openSession();
			Transaction transaction = null;
			try{
				transaction = session.beginTransaction();
				
				Descriptor descriptorFromDB = DescriptorDao.read(session, id);
				// An unknown id changes nothing. The transaction is still committed and no error
				// is raised.
				if(descriptorFromDB != null){
					descriptorFromDB.setName(modifiedDescriptor.getName());
					descriptorFromDB.setDetail(modifiedDescriptor.getDetail());
					descriptorFromDB.setGlobalWeight(modifiedDescriptor.getGlobalWeight());
					
					// The measurement unit is copied only when both descriptors are quantitative.
					// Name, detail and global weight are copied whatever the types are.
					if(descriptorFromDB.isQuantitativeType() && modifiedDescriptor.isQuantitativeType())
						((QuantitativeDescriptor)descriptorFromDB).setMeasurementUnit(((QuantitativeDescriptor)modifiedDescriptor).getMeasurementUnit());
				}
				
				transaction.commit();
			} 
			catch(HibernateException e){
				transaction.rollback();
				e.printStackTrace();
				throw e;
			}
			finally{
				session.close();
			}
		}
	}
	
	/**
	 * Supprime le descripteur contenu dans la base de données qui a l'identifiant fourni.
	 * 
	 * @param descriptorId identifiant du descripteur que l'on veut supprimer
	 * @param removeNode indique si les noeuds enfants dans l'arbre des descripteurs sont également traités
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @throws HibernateException the hibernate exception
	 */
	public static void delete(long descriptorId, boolean removeNode, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		DescriptorDao.delete(sessionFactory, descriptorId, removeNode);
	}
	
	
	/**
	 * Supprime les descripteurs contenus dans la base de données dont les identifiants ont été fournis.
	 * 
	 * @param descriptors identifiants des descripteurs à supprimer
	 * @param removeNode indique si les noeuds enfants dans l'arbre des descripteurs sont également traités
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @throws HibernateException the hibernate exception
	 */
	public static void deleteList(long[] descriptors, boolean removeNode, String dbName, String login, String password) throws Exception{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		DescriptorDao.deleteList(sessionFactory, descriptors, removeNode);
	}
	
	
	/**
	 * Supprime toutes les resources associées à un descripteur donné.
	 * 
	 * @param descriptorId identifiant du descripteur
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @throws HibernateException the hibernate exception
	 */
	public static void deleteAllResources(long descriptorId, String dbName, String login, String password) throws Exception{
		// Delegates with "all", so every resource of the descriptor is removed whatever its type.
		deleteAllResources(descriptorId, dbName, login, password, "all");
	}
	
	/**
	 * Supprime les resources associées à un descripteur donné.
	 * 
	 * @param descriptorId identifiant du descripteur
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * @param typeOfResourceToDelete "all" pour toutes les resources, sinon seules les resources dont le type correspond sont supprimées.
	 * 
	 * @throws HibernateException the hibernate exception
	 */
	public static void deleteAllResources(long descriptorId, String dbName, String login, String password, String typeOfResourceToDelete) throws Exception{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try{
			transaction = session.beginTransaction();
			
			Descriptor descriptorFromDB = DescriptorDao.read(session, descriptorId);
			
			if(descriptorFromDB != null){
				
				// Matching resources are collected first and removed in a second loop. This way
				// the descriptor's resource collection is not modified while it is being iterated.
				List<Resource> resources2delete = new ArrayList<Resource>();

				// "all" selects every resource. Any other value selects resources whose type
				// equals it exactly; the comparison is case-sensitive.
				for(Resource resource : descriptorFromDB.getResources())
					if("all".equals(typeOfResourceToDelete) || resource.getType().equals(typeOfResourceToDelete))
						resources2delete.add(resource);
				
				for(Resource resource : resources2delete){
					// Each resource is deleted from the database and also detached from the
					// descriptor within the same transaction.
					ResourceDao.delete(session, resource.getId());
					descriptorFromDB.removeResource(resource);
				}				
			}
			
			transaction.commit();
		} 
		catch(HibernateException e){
			transaction.rollback();
			e.printStackTrace();
			throw e;
		}
		finally{
			session.close();
		}
	}
	
	
	/**
	 * Evalue les états calculés des descripteurs calculés pour un item donné
	 * 
	 * @param item l'item
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @return pour chaque descripteur calculé, le résultat de l'évaluation de chacun de ses états
	 * @throws HibernateException the hibernate exception
	 */
	public static HashMap<CalculatedDescriptor, HashMap<CalculatedState, Boolean>> evaluateCalculatedStatesForItem(Item item, String dbName, String login, String password) throws Exception{
		HashMap<CalculatedDescriptor, HashMap<CalculatedState, Boolean>> result = new HashMap<CalculatedDescriptor, HashMap<CalculatedState, Boolean>>();
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try{
			transaction = session.beginTransaction();
			
			List<Descriptor> descriptors = DescriptorDao.readAll(session);
			for(Descriptor desc : descriptors){
				if(desc.isCalculatedType()){
					HashMap<CalculatedState, Boolean> calculatedDescriptorEntry = new HashMap<CalculatedState, Boolean>();
					for(CalculatedState cState : ((CalculatedDescriptor)desc).getCalculatedStates()){
						// Each state is evaluated against the item object passed in, not against a
						// copy loaded in this session.
						calculatedDescriptorEntry.put(cState, cState.evaluate(item));
					}
					
					// Only calculated descriptors appear in the result. A database without any
					// yields an empty map, and a calculated descriptor with no states maps to an
					// empty inner map.
					result.put((CalculatedDescriptor)desc, calculatedDescriptorEntry);
				}
			}			
			
			transaction.commit();
		} 
		catch(HibernateException e){
			transaction.rollback();
			e.printStackTrace();
			throw e;
		}
		finally{
			session.close();
		}
		
		return result;
	}
	
	
	/**
	 * Cette méthode copie le descripteur porté par l'identifiant fourni.
	 * Toutes les descriptions sont modifiées afin d'intégrer le descripteur résultat de la
	 * copie. Dans l'arbre de dépendance, la copie a le même parent que le descripteur original.
	 * Les descripteurs calculés ne peuvent pas être copiés.
	 * 
	 * @param id identifiant du descripteur
	 * @param newName nom du descripteur-copie
	 * @param createNodeInDependencyTree si true un noeud est ajouté à l'arbre de dépendance
	 * @param createNodeInGroupTree si true un noeud est ajouté à l'arbre de regroupement
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * @return identifiant du descripteur qui a été créé
	 * @throws HibernateException the hibernate exception
	 */
	public static long copyDescriptor(long id, String newName, boolean createNodeInDependencyTree, boolean createNodeInGroupTree, String dbName, String login, String password) throws Exception{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		long idNewDescriptor = -1;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try{
			transaction = session.beginTransaction();
			
			Descriptor originalDescriptor = DescriptorDao.read(session, id);
			if(originalDescriptor == null)
				throw new Xper3Exception("No descriptor with id " + id);
			
			// Calculated descriptors are rejected before anything is written. The exception
			// carries the type calculated_descriptor_copy.
			if(originalDescriptor instanceof CalculatedDescriptor){
				Xper3Exception canNotCopyCalculatedDescriptorException = new Xper3Exception();
				canNotCopyCalculatedDescriptorException.setExceptionType("calculated_descriptor_copy");
				throw canNotCopyCalculatedDescriptorException;
			}
			
			idNewDescriptor = DescriptorDao.create(session, originalDescriptor.copy(newName));
						
			// The copy is re-read from the session after creation. That persisted instance is the
			// one used for the tree nodes and the description elements.
			Descriptor copyDescriptor = DescriptorDao.read(session, idNewDescriptor);
			
			if(createNodeInDependencyTree){
				List<DescriptorTree> dependencyDescriptorTree = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
				if(dependencyDescriptorTree.size() > 0){
					DescriptorNode descriptorNode = new DescriptorNode(copyDescriptor);
					dependencyDescriptorTree.get(0).addNode(descriptorNode);
					long idCopyNode = DescriptorNodeDao.create(session, descriptorNode);
					// The copy's parent is found by scanning the dependency tree for the original
					// descriptor's node and taking that node's parent. If the original has no node
					// in the tree, the copy keeps no parent. The scan stops at the first match.
					for(DescriptorNode in : dependencyDescriptorTree.get(0).getNodes())
						if(in.getDescriptor().getId() == id){
							DescriptorNode copyNodeInDB = DescriptorNodeDao.read(session, idCopyNode);
							copyNodeInDB.setParentNode(in.getParentNode());
							DescriptorNodeDao.update(session, copyNodeInDB);
							break;
						}
				}
			}
			
			if(createNodeInGroupTree){
				List<DescriptorTree> groupDescriptorTree = DescriptorTreeDao.readOnlySpecificType(session, "group");
				if(groupDescriptorTree.size() > 0){
					// In the group tree the copy is always added without a parent, whatever the
					// original's position.
					DescriptorNode descriptorNode = new DescriptorNode(copyDescriptor);
					copyDescriptor.setDescriptorNodeInGroupTree(descriptorNode);
					groupDescriptorTree.get(0).addNode(descriptorNode);
					DescriptorNodeDao.create(session, descriptorNode);
				}
			}
			
			List<Item> items = ItemDao.readAll(session);
			
			// As in create, every item lacking an element for the copy gets an empty one. No
			// values are copied from the original's descriptions.
			for(Item item : items){
				if(item.getDescriptionElement(copyDescriptor.getId())==null){
					DescriptionElementState descriptionElementState = new DescriptionElementState();
					
					if(copyDescriptor.isQuantitativeType())
						descriptionElementState.setQuantitativeMeasure(new QuantitativeMeasure());
					
					item.addDescriptionElement(copyDescriptor, descriptionElementState);	
				}
			}			
			
			transaction.commit();
		} 
		catch(HibernateException e){
			transaction.rollback();
			e.printStackTrace();
			if(e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0 || e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0){
				Xper3Exception duplicateEntryException = new Xper3Exception(e);
				duplicateEntryException.setExceptionType("duplicate_entry");
				throw duplicateEntryException;
			}
			else
				throw e;
		}
		finally{
			session.close();
		}
		
		return idNewDescriptor;
	}
	
	

	
	/**
	 * Cette méthode permet de fusionner (i.e, avec les bornes les plus larges pour les descripteurs quantitatifs et l'union des états et des inconnues pour les descripteurs qualitatifs) les descripteurs dont les identifiants ont été fournis.
	 * Toutes les descriptions sont modifiées afin d'intégrer le descripteur résultat de la fusion. La fusion se fait à partir de tous les
	 * descripteurs qui doivent être du même type (qualitatif ou quantitatif). Il est donc impossible de fusionner des descripteurs qui ne sont pas du même type
	 * ou des descripteurs calculés.
	 * 
	 * @param descriptorIds identifiants des descripteurs à fusionner
	 * @param newName nom du descripteur résultat de la fusion
	 * @param createNodeInDependencyTree si true un noeud est ajouté à l'arbre de dépendance
	 * @param createNodeInGroupTree si true un noeud est ajouté à l'arbre de regroupement
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @return identifiant du descripteur résultant de la fusion
	 * @throws HibernateException the hibernate exception
	 */
   public static long mergeDescriptor(long[] descriptorIds, String newName, boolean createNodeInDependencyTree, boolean createNodeInGroupTree, String dbName, String login, String password) throws Exception{
		// Defaults mergeDescriptions to true, so every item receives a merged description element.
		return mergeDescriptor(descriptorIds, newName, createNodeInDependencyTree, createNodeInGroupTree, true, dbName, login, password);
	}
	

	/**
	 * Cette méthode permet de fusionner (i.e, avec les bornes les plus larges pour les descripteurs quantitatifs et l'union des états et des inconnues pour les descripteurs qualitatifs) les descripteurs dont les identifiants ont été fournis.
	 * La fusion se fait à partir de tous les
	 * descripteurs qui doivent être du même type (qualitatif ou quantitatif). Il est donc impossible de fusionner des descripteurs qui ne sont pas du même type
	 * ou des descripteurs calculés.
	 * 
	 * @param descriptorIds identifiants des descripteurs à fusionner
	 * @param newName nom du descripteur résultat de la fusion
	 * @param createNodeInDependencyTree si true un noeud est ajouté à l'arbre de dépendance
	 * @param createNodeInGroupTree si true un noeud est ajouté à l'arbre de regroupement
	 * @param mergeDescriptions si true, la description de chaque item est complétée par la fusion
	 * 			des descriptions des descripteurs fusionnés
	 * @param dbName the db name
	 * @param login the login
	 * @param password the password
	 * 
	 * @return identifiant du descripteur résultant de la fusion
	 * @throws HibernateException the hibernate exception
	 */
	public static long mergeDescriptor(long[] descriptorIds, String newName, boolean createNodeInDependencyTree, boolean createNodeInGroupTree, boolean mergeDescriptions, String dbName, String login, String password) throws Exception{
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		long idNewDescriptor = -1;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try{
			transaction = session.beginTransaction();
			
			// Both flags start true and each source descriptor clears one of them. With an empty
			// id array both stay true, so a categorical descriptor is created from an empty list.
			boolean allCategorical = true;
			boolean allQuantitative = true;
			Descriptor tDescr;
			List<Descriptor> listOfDescriptors2merge = new ArrayList<Descriptor>(); 
			for(long idDescriptor2merge : descriptorIds){
				tDescr = DescriptorDao.read(session, idDescriptor2merge);
				listOfDescriptors2merge.add(tDescr);
				// A mix of categorical and quantitative descriptors clears both flags and ends in
				// the merge_categorical_and_quantitative_descriptor error. Any calculated
				// descriptor stops the loop at once.
				if(tDescr instanceof CategoricalDescriptor)
					allQuantitative = false;
				else if(tDescr instanceof QuantitativeDescriptor)
					allCategorical = false;
				else if(tDescr instanceof CalculatedDescriptor){
					transaction.rollback();
					Xper3Exception mergeException = new Xper3Exception();
					mergeException.setExceptionType("merge_calculated_descriptor");
					throw mergeException;
				}
			}
			
			if(allCategorical){
				CategoricalDescriptor mergeDescriptor = new CategoricalDescriptor(newName);
				mergeDescriptor.merge(listOfDescriptors2merge);
				idNewDescriptor = DescriptorDao.create(session, mergeDescriptor);
			}
			else if(allQuantitative){
				QuantitativeDescriptor mergeDescriptor = new QuantitativeDescriptor(newName);
				mergeDescriptor.merge(listOfDescriptors2merge);
				idNewDescriptor = DescriptorDao.create(session, mergeDescriptor);
			}
			else{
				transaction.rollback();
				Xper3Exception mergeException = new Xper3Exception();
				mergeException.setExceptionType("merge_categorical_and_quantitative_descriptor");
				throw mergeException;
			}
			
			// The merged descriptor is re-read so that nodes and description elements refer to the
			// persisted instance.
			Descriptor mergeDescriptor = DescriptorDao.read(session, idNewDescriptor);
			
			if(createNodeInDependencyTree){
				List<DescriptorTree> dependencyDescriptorTree = DescriptorTreeDao.readOnlySpecificType(session, "dependency");
				if(dependencyDescriptorTree.size() > 0){
					// The merged node is added to the dependency tree without a parent. The source
					// descriptors and their nodes are left in place.
					DescriptorNode descriptorNode = new DescriptorNode(mergeDescriptor);
					dependencyDescriptorTree.get(0).addNode(descriptorNode);
					DescriptorNodeDao.create(session, descriptorNode);
				}
			}
			
			if(createNodeInGroupTree){
				List<DescriptorTree> groupDescriptorTree = DescriptorTreeDao.readOnlySpecificType(session, "group");
				if(groupDescriptorTree.size() > 0){
					DescriptorNode descriptorNode = new DescriptorNode(mergeDescriptor);
					mergeDescriptor.setDescriptorNodeInGroupTree(descriptorNode);
					groupDescriptorTree.get(0).addNode(descriptorNode);
					DescriptorNodeDao.create(session, descriptorNode);
				}
			}
		
			if(mergeDescriptions){
				DescriptionElementState descriptionElementState;
				List<Item> items = ItemDao.readAll(session);
			
				for(Item item : items){
					// Only items without an element for the merged descriptor are filled. Existing
					// elements are never overwritten.
					if(item.getDescriptionElement(mergeDescriptor.getId())==null){
						descriptionElementState = new DescriptionElementState();
					
						if(mergeDescriptor.isCategoricalType()){
							CategoricalDescriptor mergeDescriptorCat;
							for(Descriptor d: listOfDescriptors2merge){
								mergeDescriptorCat = (CategoricalDescriptor)mergeDescriptor;
								DescriptionElementState desRef = item.getDescriptionElement(d.getId());
							
								// Item states are mapped onto the merged descriptor's states by
								// name. A merged state is added only once even when several
								// sources share that state name, so the result is the union of the
								// item's states across all sources.
								for(State s : desRef.getStates())
									for(State stateOfMerge : mergeDescriptorCat.getStates())
										if (s.hasSameNameAsState(stateOfMerge) && !descriptionElementState.containsState(stateOfMerge.getId())) 
											descriptionElementState.addState(stateOfMerge); 
							
								// The merged element is unknown as soon as any source element is
								// unknown for this item.
								if(desRef.isUnknown())
									descriptionElementState.setUnknown(true);
							}
						}
						else if(mergeDescriptor.isQuantitativeType()){
							QuantitativeMeasure mergeQM = new QuantitativeMeasure();
							QuantitativeMeasure qmRef;
							for(Descriptor d: listOfDescriptors2merge){
								DescriptionElementState desRef = item.getDescriptionElement(d.getId());
								qmRef = desRef.getQuantitativeMeasure();
								// Bounds are widened across all sources, and null bounds are
								// skipped. For example, sources [2, 8] and [5, 12] give [2, 12]. A
								// source with only a max of 20 would raise the max to 20 and leave
								// the min at 2. If every source bound is null, the merged bound
								// stays null.
								if(qmRef.getMax() != null)
									if(mergeQM.getMax() != null) {
										if(mergeQM.getMax() < qmRef.getMax())
											mergeQM.setMax(qmRef.getMax());
									}
									else
										mergeQM.setMax(qmRef.getMax());
							
								if(qmRef.getMin() != null)
									if(mergeQM.getMin() != null) {
										if(mergeQM.getMin() > qmRef.getMin())
											mergeQM.setMin(qmRef.getMin());
									}
									else
										mergeQM.setMin(qmRef.getMin());
								
								if(desRef.isUnknown())
									descriptionElementState.setUnknown(true);
							}
							
							// The measure is persisted and re-read before being attached. The
							// element is likewise persisted and re-read before being added to the
							// item's description.
							long idNewQM = QuantitativeMeasureDao.create(session, mergeQM);
							mergeQM = QuantitativeMeasureDao.read(session, idNewQM);
							
							descriptionElementState.setQuantitativeMeasure(mergeQM);
						}
						
						long idNewDES = DescriptionElementStateDao.create(session, descriptionElementState);	
					    descriptionElementState = DescriptionElementStateDao.read(session, idNewDES);
					    
					    // The description is loaded by id in this session rather than taken from
					    // the item, then updated with the new element.
					    Description description = DescriptionDao.read(session, item.getDescription().getId());
					    
					    description.addDescriptionElement(mergeDescriptor, descriptionElementState);
					    
					    DescriptionDao.update(session, description);
					}
				}
			}			
			
			transaction.commit();
		} 
		catch(HibernateException e){
			transaction.rollback();
			e.printStackTrace();
			if(e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0 || e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0){
				Xper3Exception duplicateEntryException = new Xper3Exception(e);
				duplicateEntryException.setExceptionType("duplicate_entry");
				throw duplicateEntryException;
			}
			else
				throw e;
		}
		finally{
			session.close();
		}
		
		return idNewDescriptor;
	}
	

	
}
