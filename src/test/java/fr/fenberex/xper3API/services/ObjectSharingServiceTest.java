/*
 * Shares four unsaved objects to the common base or to a named base, then queries them back by
 * name and renders each as its name followed by its resource names, comparing the whole list with
 * one expected string. The boolean passed to each share call decides whether resources travel:
 * with true they arrive named and thumbnailed, with false the lists come back empty. A base
 * receiving the same item name twice is expected to throw.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.AbstractDatasetObject;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.IDatasetObjectWithResources;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;

/**
 * An item, a categorical descriptor with its states, a quantitative descriptor and a lone state, each
 * with an image resource, shared and read back from the target base. "+" marks a thumbnail.
 */
public class ObjectSharingServiceTest {

	/**
	 * File URL of a real 8 by 8 PNG written in writeImage, so each shared resource points to a
	 * readable image.
	 */
	private static String imageUrl;

	@BeforeClass
	public static void writeImage() throws Exception {
		File image = File.createTempFile("sharing", ".png");
		image.deleteOnExit();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
		imageUrl = image.toURI().toURL().toString();
	}

	@Test
	public void sharedToTheCommonBaseWithResources() throws Exception {
		for (AbstractDatasetObject object : sourceObjects())
			ObjectSharingService.shareDatasetObjectToCommonKB(object, true);
		// white shows [] because withResource is never applied to it; each other object shows its
		// picture with the thumbnail mark.
		assertEquals("[oak [oak picture+], colour [colour picture+] [red [red picture+], white []], length cm [length picture+], spotted [spotted picture+]]",
				readBack(SessionFactoryManager.getInstance().getSharingSessionFactory()));
	}

	@Test
	public void sharedToASpecificBaseWithoutResources() throws Exception {
		SessionFactory target = SessionFactoryManager.getInstance().getSessionFactory("objectSharingServiceTest", "sa", "");
		for (AbstractDatasetObject object : sourceObjects())
			ObjectSharingService.shareDatasetObjectToSpecificKB(object, false, target);
		assertEquals("[oak [], colour [] [red [], white []], length cm [], spotted []]", readBack(target));
	}

	@Test
	public void sharingAnItemNameTheTargetHoldsFails() throws Exception {
		SessionFactory target = SessionFactoryManager.getInstance().getSessionFactory("objectSharingServiceTest", "sa", "");
		// The first share stores ash; the second, with the same name in the same base, must throw
		// HibernateException.
		ObjectSharingService.shareDatasetObjectToSpecificKB(new Item("ash"), false, target);
		try {
			ObjectSharingService.shareDatasetObjectToSpecificKB(new Item("ash"), false, target);
			fail();
		} catch (HibernateException e) {
		}
	}

	private static List<AbstractDatasetObject> sourceObjects() {
		Item oak = withResource(new Item("oak"));
		CategoricalDescriptor colour = withResource(new CategoricalDescriptor("colour"));
		colour.addState(withResource(new State("red")));
		colour.addState(new State("white"));
		QuantitativeDescriptor length = withResource(new QuantitativeDescriptor("length"));
		length.setMeasurementUnit("cm");
		State spotted = withResource(new State("spotted"));
		// spotted gets an owning descriptor that is not in the shared list, so it goes to the base
		// as a lone state.
		new CategoricalDescriptor("pattern").addState(spotted);
		return Arrays.<AbstractDatasetObject> asList(oak, colour, length, spotted);
	}

	private static <T extends IDatasetObjectWithResources> T withResource(T object) {
		Resource resource = new Resource("image", imageUrl);
		// The resource name is the object's name plus " picture", which is what the expected
		// strings list.
		resource.setName(object.getName() + " picture");
		object.addResource(resource);
		return object;
	}

	private static String readBack(SessionFactory sessionFactory) {
		Session session = sessionFactory.openSession();
		List<String> found = new ArrayList<String>();
		// Entity types are queried in this fixed order, which fixes the order of the output list;
		// red and white are not in the name filter, so they appear only inside colour's entry.
		for (String entity : new String[] { "Item", "CategoricalDescriptor", "QuantitativeDescriptor", "State" }) {
			for (Object object : session.createQuery("from " + entity + " where name in (:names)")
					.setParameterList("names", new String[] { "oak", "colour", "length", "spotted" }).list()) {
				String shown = show((IDatasetObjectWithResources) object);
				if (object instanceof CategoricalDescriptor)
					shown += " " + showAll(((CategoricalDescriptor) object).getStates());
				if (object instanceof QuantitativeDescriptor)
					shown = shown.replaceFirst("length", "length " + ((QuantitativeDescriptor) object).getMeasurementUnit());
				found.add(shown);
			}
		}
		// Closed only after every entry has been rendered inside the loop while the session was
		// open.
		session.close();
		return found.toString();
	}

	private static String showAll(List<State> states) {
		List<String> shown = new ArrayList<String>();
		for (State state : states)
			shown.add(show(state));
		return shown.toString();
	}

	private static String show(IDatasetObjectWithResources object) {
		List<String> resources = new ArrayList<String>();
		for (Resource resource : object.getResources())
			resources.add(resource.getName() + (resource.getThumbnailBlob() != null ? "+" : ""));
		return object.getName() + " " + resources;
	}
}
