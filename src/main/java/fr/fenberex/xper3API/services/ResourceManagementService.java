/*
 * Creates, reads, updates and deletes resources through ResourceDao, adding default names and
 * image thumbnails along the way. It uses the session factory that SessionFactoryManager resolves
 * from the database name, login and password. Single creation builds the thumbnail before
 * inserting. createList inserts first and can then start a background thread that rebuilds
 * thumbnails id by id through updateThumbnail, each id in its own session. The update methods load
 * stored resources in their own transaction and change them in place.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.ResourceDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.utils.Utils;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class ResourceManagementService {

	public static long create (Resource resource, String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		// A null resource, or one without a URL, skips thumbnail and naming and goes straight to
		// the DAO.
		if (resource != null && resource.getUrl() != null) {
			if (resource.getType().equals("image")) {
				resource.setThumbnailBlob(Utils.createThumbnail(resource.getUrl()));
			}

			setDefaultName(resource);
		}

		return ResourceDao.create(sessionFactory, resource);
	}

	public static List<Long> createList (List<Resource> resources, String dbName, String login, String password, boolean generateImageThumbnails) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		// Every resource gets a default name before the single DAO insert; thumbnails come later
		// and only from the returned ids.
		for(Resource resource : resources) {

			setDefaultName(resource);
		}

		List<Long> createdResourceIds = ResourceDao.createList(sessionFactory, resources);

		if (generateImageThumbnails) {

			generateResourceThumbnails(dbName, login, password, createdResourceIds);

		}

		return createdResourceIds;
	}

	//	get the identifier in the URL (filename) and set it as resource's name
	private static void setDefaultName(Resource resource) {
		if (resource.getName() == null || resource.getName().trim().length() == 0) {
			// For a URL ending in "/img/photo.jpg" the name becomes "photo.jpg"; a URL with no
			// slash gives lastIndexOf -1, so the whole URL becomes the name.
			String fileName = resource.getUrl().substring(resource.getUrl().lastIndexOf('/')+1);
			resource.setName(fileName);
		}
	}

	public static Resource read (long id, String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		return ResourceDao.read(sessionFactory, id);
	}

	public static Resource read (String url, String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		return ResourceDao.read(sessionFactory, url);
	}

	public static List<Resource> readAll (String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		return ResourceDao.readAll(sessionFactory);
	}

	public static long count (String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		return ResourceDao.count(sessionFactory);
	}

	public static void updateBasicTypeAttributs (long id, Resource resource, String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		if (resource == null)
			return;

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			Resource resourceFromDB = ResourceDao.read (session, id);

			if (resourceFromDB != null) {
				resourceFromDB.setName(resource.getName());
				resourceFromDB.setUrl(resource.getUrl());
				resourceFromDB.setAuthor(resource.getAuthor());
				resourceFromDB.setLegend(resource.getLegend());
				// The type itself is not updated here, so the stored type decides whether a
				// thumbnail is rebuilt, and it is rebuilt from the URL just copied in.
				if (resourceFromDB!=null
						&& resourceFromDB.getUrl()!=null
						&& resourceFromDB.getType().equals("image")) {

					resourceFromDB.setThumbnailBlob (Utils.createThumbnail(resource.getUrl()));
				}
			}

			transaction.commit();
		}
		catch (HibernateException e) {
			transaction.rollback(); 
			e.printStackTrace();
			throw e;
		}
		finally {
			session.close();
		}
	}

	public static void updateThumbnail (long id, String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			Resource resourceFromDB = ResourceDao.read (session, id);
			// Non-image resources, resources without a URL and unknown ids are left unchanged, but
			// the transaction is still committed.
			if (resourceFromDB!=null
					&& resourceFromDB.getUrl()!=null
					&& resourceFromDB.getType().equals("image")) {

				resourceFromDB.setThumbnailBlob (Utils.createThumbnail(resourceFromDB.getUrl()));
			}

			transaction.commit();
		}
		catch (HibernateException e) {
			transaction.rollback(); 
			e.printStackTrace();
			throw e;
		}
		finally {
			session.close();
		}
	}

	public static void updateAllThumbnails (String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			// Every stored image's thumbnail is rebuilt inside one transaction, so all changes are
			// written together at the single commit.
			transaction = session.beginTransaction();
			List<Resource> resourcesFromDB = ResourceDao.readAll(session);
			for (Resource resource : resourcesFromDB) {
				if (resource!=null
						&& resource.getUrl()!=null
						&& resource.getType().equals("image")) {

					resource.setThumbnailBlob (Utils.createThumbnail(resource.getUrl()));
				}
			}

			transaction.commit();
		}
		catch (HibernateException e) {
			transaction.rollback(); 
			e.printStackTrace();
			throw e;
		}
		finally {
			session.close();
		}
	}

	public static void delete (long id, String dbName, String login, String password) throws Exception {

		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		ResourceDao.delete(sessionFactory, id);
	}


	static void generateResourceThumbnails(String dbName, String login, String password, List<Long> newResourceIds) {

		// The caller returns at once without waiting for the thread. Each id goes through
		// updateThumbnail in its own session and transaction, and the loop moves on to the next id
		// when one update throws.
		Thread thumbnailGeneratorThread = new Thread() {
			public void run() {
				Logger.getRootLogger().info("Generating thumbnails");
				for (Long id : newResourceIds) {
					try {
						updateThumbnail(id, dbName, login, password);
					} catch (Exception e) {
					}
				}
				Logger.getRootLogger().info("Thumbnails generation done !");
			}
		};
		thumbnailGeneratorThread.setName("thumbnailsGeneration");
		thumbnailGeneratorThread.start();
	}

}
