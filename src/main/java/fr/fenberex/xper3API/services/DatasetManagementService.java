package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DatasetDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemTreeDao;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.ItemTree;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Creates the Dataset row of a knowledge base and the trees that an import fills.
 */
public class DatasetManagementService {

	/**
	 * Saves the Dataset row (its resources cascade) and makes sure the knowledge base holds a
	 * descriptor tree of type "dependency", one of type "group" and an item tree of type "rank".
	 * The dataset's descriptors, items and trees are not saved here. The caller commits.
	 *
	 * @param dataset the dataset to save
	 * @param session the current <code>Session</code> object
	 * @throws HibernateException if a Hibernate-specific exception happens
	 */
	public static void create(Dataset dataset, Session session) throws HibernateException {
		// The Dataset row is created before the trees, and every save goes through the caller's
		// session.
		DatasetDao.create(session, dataset);
		for (String type : new String[] { DescriptorTree.DEPENDENCY_TYPE, DescriptorTree.GROUP_TYPE }) {
			// A tree is added only when none of that type exists, so a second call on the same
			// base adds no second tree.
			if (DescriptorTreeDao.readOnlySpecificType(session, type).size() == 0) {
				DescriptorTree descriptorTree = new DescriptorTree(type);
				descriptorTree.setType(type);
				DescriptorTreeDao.create(session, descriptorTree);
			}
		}
		// The item tree is looked up by the literal "rank", the same string used when it is
		// created.
		if (ItemTreeDao.readOnlySpecificType(session, "rank").size() == 0) {
			ItemTree itemTree = new ItemTree("rank");
			itemTree.setType("rank");
			ItemTreeDao.create(session, itemTree);
		}
	}
}
