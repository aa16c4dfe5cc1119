/*
 * Copies one dataset object into another knowledge base: either the common one behind
 * SessionFactoryManager's sharing factory, or one whose factory the caller passes in. Both entry
 * points hand off to copyInTarget, which picks a branch by runtime type (item, categorical
 * descriptor, quantitative descriptor, state or plain resource), builds a new object from selected
 * fields and persists it through the matching DAO. When resources are shared, addResources builds
 * a fresh resource for each original, points it at the copy and persists it in the same session.
 * An object of none of these types leads to an empty transaction being committed.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.ResourceDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.dao.StateDao;
import fr.fenberex.xper3API.model.AbstractDatasetObject;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.IDatasetObjectWithResources;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Utils;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class ObjectSharingService {

	public static void shareDatasetObjectToCommonKB (AbstractDatasetObject objectToShare, boolean shareAssociatedResources) throws Exception {

		SessionFactory sharingSessionFactory = SessionFactoryManager.getInstance().getSharingSessionFactory();

		copyInTarget(objectToShare, shareAssociatedResources, sharingSessionFactory);

	}

	public static void shareDatasetObjectToSpecificKB (AbstractDatasetObject objectToShare, boolean shareAssociatedResources, SessionFactory targetKbSessionFactory) throws Exception {

		copyInTarget (objectToShare, shareAssociatedResources, targetKbSessionFactory);

	}

	/**
	 * All copies for one call share one transaction; any exception is printed, rolled back and
	 * rethrown to the caller.
	 */
	private static void copyInTarget(AbstractDatasetObject objectToShare,
			boolean shareAssociatedResources,
			SessionFactory targetSessionFactory) throws Exception {
		Transaction transaction = null;
		Session session = targetSessionFactory.openSession();
		try {

			transaction = session.beginTransaction();

			// Types implementing IDatasetObjectWithResources are tested first, so a Resource
			// reaches its own branch only if it does not implement that interface.
			if (objectToShare instanceof IDatasetObjectWithResources) {

				if (objectToShare instanceof Item) {

					// Create Item's copy to share
					Item itemCopy = new Item();
					// Only the name, alternative name and detail carry over; the copy has no
					// resources except those addResources attaches next.
					itemCopy.setName(((Item)objectToShare).getName());
					itemCopy.setAlternativeName(((Item)objectToShare).getAlternativeName());
					itemCopy.setDetail(((Item)objectToShare).getDetail());
					// Add item's resources to the copy
					if (shareAssociatedResources && objectToShare instanceof IDatasetObjectWithResources) {
						addResources ((IDatasetObjectWithResources) objectToShare, session, itemCopy);
					}
					// Persist Item's copy
					ItemDao.create(session, itemCopy);

				}
				else if (objectToShare instanceof CategoricalDescriptor) {

					// Create CategoricalDescriptor's copy to share
					CategoricalDescriptor descriptorCopy = new CategoricalDescriptor();
					// For a categorical descriptor the name, detail and global weight are copied;
					// its states are handled after the descriptor copy exists.
					descriptorCopy.setName(((CategoricalDescriptor)objectToShare).getName());
					descriptorCopy.setDetail(((CategoricalDescriptor)objectToShare).getDetail());
					descriptorCopy.setGlobalWeight(((CategoricalDescriptor)objectToShare).getGlobalWeight());

					// Add descriptor's resources to the copy
					if (shareAssociatedResources && objectToShare instanceof IDatasetObjectWithResources) {
						addResources ((IDatasetObjectWithResources) objectToShare, session, descriptorCopy);
					}

					// Persist Descriptor's copy
					DescriptorDao.create(session, descriptorCopy);

					// Create States for the new descriptor and add it the state's resources
					for (State state : ((CategoricalDescriptor)objectToShare).getStates()) {

						// Create state's copy
						State stateCopy = new State();
						// Each state copy points to the descriptor copy created just above, and
						// addResources copies the state's resources in the same session.
						stateCopy.setCategoricalDescriptor (descriptorCopy);
						stateCopy.setDetail (state.getDetail());
						stateCopy.setName (state.getName());

						// Add state's resources to the copy
						if (shareAssociatedResources)
							addResources (state, session, stateCopy);

					}

				}
				else if (objectToShare instanceof QuantitativeDescriptor) {

					// Create Descriptor's copy to share
					QuantitativeDescriptor descriptorCopy = new QuantitativeDescriptor();
					descriptorCopy.setName(((QuantitativeDescriptor)objectToShare).getName());
					descriptorCopy.setDetail(((QuantitativeDescriptor)objectToShare).getDetail());
					descriptorCopy.setGlobalWeight(((QuantitativeDescriptor)objectToShare).getGlobalWeight());
					descriptorCopy.setMeasurementUnit(((QuantitativeDescriptor)objectToShare).getMeasurementUnit());

					// Add descriptor's resources to the copy
					if (shareAssociatedResources && objectToShare instanceof IDatasetObjectWithResources) {
						addResources ((IDatasetObjectWithResources) objectToShare, session, descriptorCopy);
					}
					// Persist Descriptor's copy
					DescriptorDao.create(session, descriptorCopy);

				}
				else if (objectToShare instanceof State) {

					// Create State's copy to share
					State stateCopy = new State();
					// A state shared on its own gets no descriptor in the target base; only its
					// detail, name and, optionally, its resources are copied.
					stateCopy.setCategoricalDescriptor(null);
					stateCopy.setDetail(((State)objectToShare).getDetail());
					stateCopy.setName(((State)objectToShare).getName());

					// Add state's resources to the copy
					if (shareAssociatedResources) {
						addResources ((IDatasetObjectWithResources) objectToShare, session, stateCopy);
					}

					// Persist state's copy
					StateDao.create(session, stateCopy);

				}

			}
			// Sharing Resource Case
			else if (objectToShare instanceof Resource) {

				// Create Resource's copy to share
				Resource resourceCopy = new Resource();
				resourceCopy.setName(((Resource)objectToShare).getName());
				resourceCopy.setAuthor(((Resource)objectToShare).getAuthor());
				resourceCopy.setKeywords(((Resource)objectToShare).getKeywords());
				resourceCopy.setLegend(((Resource)objectToShare).getLegend());
				resourceCopy.setType(((Resource)objectToShare).getType());
				resourceCopy.setUrl(((Resource)objectToShare).getUrl());

				// Only image resources with a URL get a thumbnail, and it is rebuilt from the URL
				// rather than copied. If building it throws, the copy is saved with no thumbnail
				// instead of failing the whole share.
				if (((Resource)objectToShare).getType().equals("image") && ((Resource)objectToShare).getUrl() != null) {
					try {
						resourceCopy.setThumbnailBlob(Utils.createThumbnail(((Resource)objectToShare).getUrl()));
					} catch (Exception e) {
						e.printStackTrace();
						resourceCopy.setThumbnailBlob(null);
					}
				}

				// Persist Resource's copy
				ResourceDao.create(session, resourceCopy);

			}

			// Commit comes after the chosen branch has handed every copy to the session, so the
			// owner, its resource copies and any state copies are committed in this one
			// transaction.
			transaction.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
			transaction.rollback();
			throw e;
		}
		finally {
			session.close();
		}
	}

	/**
	 * Makes one new resource for each resource of the original, points it at copyObject and
	 * persists it through the caller's session, so it joins the caller's transaction. An original
	 * with no resources adds nothing.
	 */
	private static void addResources(IDatasetObjectWithResources originalObject, Session session, IDatasetObjectWithResources copyObject) {

		for (Resource resource : originalObject.getResources()) {

			Resource resourceCopy = new Resource();
			resourceCopy.setName(resource.getName());
			resourceCopy.setAuthor(resource.getAuthor());
			resourceCopy.setKeywords(resource.getKeywords());
			resourceCopy.setLegend(resource.getLegend());
			resourceCopy.setType(resource.getType());
			resourceCopy.setUrl(resource.getUrl());
			resourceCopy.setObject (copyObject);
			// The stored thumbnail is copied first and kept for non-image resources and for images
			// without a URL. An image with a URL gets a freshly built thumbnail instead, and if
			// building it throws, the copy ends with null rather than the old blob.
			resourceCopy.setThumbnailBlob(resource.getThumbnailBlob());

			if (resource.getType().equals("image") && resource.getUrl() != null) {
				try {
					resourceCopy.setThumbnailBlob(Utils.createThumbnail(resource.getUrl()));
				} catch (Exception e) {
					e.printStackTrace();
					resourceCopy.setThumbnailBlob(null);
				}
			}
			// Persist Resource's copy to share
			ResourceDao.create(session, resourceCopy);
		}
	}

}
