package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptionDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemDao;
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
import fr.fenberex.xper3API.model.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Classe contenant les méthodes d'accès à la base de données pour les données associés une description. Elle fait appel à la gestion de connection pour obtenir une connexion
 * 
 */
public class DescriptionManagementService {
	
	public static long create(Description description, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionDao.create(sessionFactory, description);
	}

	public static Description read(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionDao.read(sessionFactory, id);
	}

	public static List<Description> readAll(String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptionDao.readAll(sessionFactory);
	}

	public static void delete(long id, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		DescriptionDao.delete(sessionFactory, id);
	}
	
	public static List<Object> readListOfDescriptions(List<Long> itemIds, Long descriptorId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		Session session = null;

        // Counts the items for which the descriptor is inapplicable according to the dependency
        // tree, summed over all requested items.
        int nbInapplicable = 0;
		List<Object> dataList = new ArrayList<>();
        List<DescriptionElementState> desList = null;
        Descriptor descriptor = null;
        List<CalculatedState> calculatedStates = null;

		try {
			session = sessionFactory.openSession();
			
			List<Item> items = ItemDao.read(session, itemIds);
            descriptor = DescriptorDao.read(session, descriptorId);
            // On supprime certaines informations avant de renvoyer le descripteur
            descriptor.setResources(new ArrayList<>());
            descriptor.setDescriptorNodeInGroupTree(null);
            if(descriptor.isCategoricalType()) {
            	for(State state : ((CategoricalDescriptor)descriptor).getStates()) {
            		state.setResources(new ArrayList<>());
            		state.setCategoricalDescriptor(null);
            	}
            } else if(descriptor.isCalculatedType()) {
            	calculatedStates = ((CalculatedDescriptor)descriptor).getCalculatedStates();
            	((CalculatedDescriptor)descriptor).setCalculatedStates(new ArrayList<CalculatedState>());
            }

        	// Only the first tree of type "dependency" is used; if none exists, get(0) throws and
        	// the exception is rethrown after logging.
        	DescriptorTree dependencyTree = DescriptorTreeDao.readOnlySpecificType(session, "dependency").get(0);

            desList = new ArrayList<DescriptionElementState>();
            HashMap<String, Integer> calculatedStateCounts = new HashMap<String, Integer>(); 
            for (Item item : items) {
            	// on vérifie si le descripteur est inapplicable pour cet item dans l'arbre de dépendance
            	DescriptorNode descriptorNode = dependencyTree.getNodeContainingDescriptor(descriptor.getId());
            	if(descriptorNode != null && DescriptorTree.isInapplicableRecursive(descriptorNode, item)) {
            		nbInapplicable += 1;
            	}
            	for(Descriptor tmpDescriptor : item.getDescription().getDescriptionElements().keySet()) {
            		if(tmpDescriptor.getId() == descriptorId) {
            			DescriptionElementState des = item.getDescriptionElement(tmpDescriptor.getId());
            			// The states are initialised while the session is still open, so they
            			// remain readable after it is closed.
            			Hibernate.initialize(des.getStates());
            			// On supprime certaines informations avant de renvoyer l'élément de description
            			des.setResources(new ArrayList<>());
            			for(State state : des.getStates()) {
            				state.setResources(new ArrayList<>());
            				state.setCategoricalDescriptor(null);
            			}
            			desList.add(des);
            		}
            	}
            	// For a calculated descriptor the map counts, per state name, the items for which
            	// the state evaluates true.
            	if(descriptor instanceof CalculatedDescriptor) {
            		for(CalculatedState calculatedState : calculatedStates) {
            			int nb = 0;
            			// States that share a name share one counter: two states named "A" that
            			// both evaluate true for the same item give A = 2.
            			if(calculatedStateCounts.containsKey(calculatedState.getName())) {
            				nb = calculatedStateCounts.get(calculatedState.getName());
            			}
            			if(calculatedState.evaluate(item)) {
            				nb++;
            			}
            			calculatedStateCounts.put(calculatedState.getName(), nb);
            		}
            	}
            }
            
            // The returned list always starts with the descriptor; for categorical and
            // quantitative descriptors it is followed by the element states and the inapplicable
            // count, otherwise by the calculated counts map, which is empty when no item was given.
            dataList.add(descriptor);
            if (descriptor instanceof CategoricalDescriptor || descriptor instanceof QuantitativeDescriptor) {
            	dataList.add(desList);
            	dataList.add(nbInapplicable);
    		} else {
    			dataList.add(calculatedStateCounts);
    		}
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
		} finally {
			// If openSession fails, session is still null here.
			if (session != null)
				session.close();
		}
		
		return dataList;
    }
	
}
