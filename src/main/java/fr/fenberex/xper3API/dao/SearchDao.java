/*
 * Searches items, descriptors, states and resources for names containing a given text and returns
 * them in one map under the keys "items", "descriptors", "states" and "resources", each holding a
 * list. The SessionFactory form runs the Session form inside its own transaction. Every hit goes
 * through prune, which builds a new object holding little more than its id and name, so the
 * results can be used after the session closes without reaching lazy collections.
 */
package fr.fenberex.xper3API.dao;

import fr.fenberex.xper3API.model.AbstractDatasetObject;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class SearchDao {

	public static Map<String, Object> search (SessionFactory sessionFactory, String containedString) throws Exception {
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Map<String, Object> ret = null;

		try {
			transaction = session.beginTransaction();
			ret = search(session, containedString);
			transaction.commit();
		} catch (HibernateException e) {
			// Only a HibernateException causes the rollback; other exceptions pass straight
			// through, and the session is closed in both cases.
			if (transaction != null) {
				transaction.rollback();
			}
			e.printStackTrace();
			throw e;
		} finally {
			session.close(); 
		}

		return ret;
	}
	public static Map<String, Object> search (Session session, String containedString) throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();

		// ## Items
		List<Item> listOfItems = new ArrayList<Item>();
		// Items match on either name or alternativeName. The text is wrapped in % on both sides,
		// so "ros" matches any name containing it, and a % or _ inside the text acts as a LIKE
		// wildcard.
		String queryStringItem = "from " + Item.class.getSimpleName() + " where name like :containedString or alternativeName like :containedString";
		Query queryItem = session.createQuery(queryStringItem).
				setParameter("containedString", "%"+containedString+"%");
		for (Item item : (List<Item>) queryItem.list() ) {
			// The static type Item selects the Item overload of prune, which also copies
			// alternativeName.
			listOfItems.add(prune(item));
		}
		ret.put("items", listOfItems);

		// ## Descriptors
		List<Descriptor> listOfDescriptors = new ArrayList<Descriptor>();
		String queryStringDescriptor = "from " + Descriptor.class.getSimpleName() + " where name like :containedString";
		Query queryDescriptor = session.createQuery(queryStringDescriptor)
				.setParameter("containedString", "%"+containedString+"%");
		for (Descriptor descriptor : (List<Descriptor>) queryDescriptor.list() ) {
			// Descriptor has no overload of its own, so the general prune runs and chooses the
			// copy by the runtime subtype.
			listOfDescriptors.add((Descriptor) prune(descriptor));
		}
		ret.put("descriptors", listOfDescriptors);

		// ## States
		List<State> listOfStates = new ArrayList<State>();
		String queryStringState = "from " + State.class.getSimpleName() + " where name like :containedString";
		Query queryState = session.createQuery(queryStringState)
				.setParameter("containedString", "%"+containedString+"%");
		for (State state : (List<State>) queryState.list() ) {
			// Each state comes back with a pruned copy of its categorical descriptor.
			listOfStates.add((State) prune(state));
		}
		ret.put("states", listOfStates);

		// ## Resources
		List<Resource> listOfResources = new ArrayList<Resource>();
		String queryStringResource = "from " + Resource.class.getSimpleName() + " where name like :containedString";
		Query queryResource = session.createQuery(queryStringResource)
				.setParameter("containedString", "%"+containedString+"%");
		for (Resource resource : (List<Resource>) queryResource.list() ) {
			listOfResources.add((Resource) prune(resource));
		}
		ret.put("resources", listOfResources);
	
		return ret;
	}

	// ## HELPERS
	// Returns a detached copy holding only the identifying fields of the object
	private static AbstractDatasetObject prune (AbstractDatasetObject ori) {
		AbstractDatasetObject ret = null;
		// Checks go from Item to the three descriptor kinds, then State and Resource; any other
		// type, and null, leave the result null.
		if ( ori instanceof Item) {
			// This branch leaves alternativeName unset, unlike prune(Item).
			ret = new Item(((Item)ori).getName());
			ret.setId(ori.getId());
			((Item)ret).setDescription(null);
		}
		else {
			if ( ori instanceof CategoricalDescriptor) {
				ret = new CategoricalDescriptor(((CategoricalDescriptor)ori).getName());
				ret.setId(ori.getId());
			}
			else {
				if ( ori instanceof QuantitativeDescriptor) {
					ret = new QuantitativeDescriptor(((QuantitativeDescriptor)ori).getName());
					ret.setId(ori.getId());
				}
				else if ( ori instanceof CalculatedDescriptor) {
					ret = new CalculatedDescriptor(((CalculatedDescriptor)ori).getName());
					ret.setId(ori.getId());
				}
				else {
					if ( ori instanceof State) {
						// The owning descriptor is pruned too and then emptied of any states, so
						// the copy names its descriptor without carrying that descriptor's state
						// list.
						ret = new State(((State)ori).getName());
						ret.setId(ori.getId());
						((State)ret).setCategoricalDescriptor((CategoricalDescriptor) prune(((State)ori).getCategoricalDescriptor()));
						((State)ret).getCategoricalDescriptor().removeAllStates();
					}
					else {
						if ( ori instanceof Resource) {
							// A resource keeps its type, url and name, and its attached object is
							// pruned in turn, which yields null for a type not handled above.
							ret = new Resource( ((Resource)ori).getType(), ((Resource)ori).getUrl() );
							((Resource)ret).setName( ((Resource)ori).getName() );
							ret.setId(ori.getId());
							((Resource)ret).setObject(prune((AbstractDatasetObject) ((Resource)ori).getObject()));
						}
					}
				}
			}
		}

		return ret;
	}

	private static Item prune (Item ori) {
		Item ret = null;

		// This is false only when ori is null, so a null input returns null.
		if ( ori instanceof Item) {
			ret = new Item(ori.getName());
			ret.setId(ori.getId());
			ret.setAlternativeName(ori.getAlternativeName());
			ret.setDescription(null);
		}

		return ret;
	}

}
