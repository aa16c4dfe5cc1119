/*
 * JUnit tests for resources, both alone through ResourceManagementService and attached to
 * descriptors, states and descriptor nodes. Setup writes a real PNG file and a plain text file to
 * temporary files and keeps their file URIs, which the tests use as resource locations. The tests
 * check that image resources get a thumbnail from the file when it can be read as an image. They
 * also cover default names taken from the URI, list creation, update and deletion, and making
 * thumbnails again later. The last test removes attached resources first of one type, then all.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Resource;

public class DescriptorResourceTest {

	static final String DB = "descriptorResourceTest";
	/**
	 * File URIs of the two temporary files; each resource points at one of them, or at a made-up
	 * URI.
	 */
	static String png, text;

	@BeforeClass
	public static void files() throws Exception {
		File image = File.createTempFile("leaf", ".png");
		// A blank 400 by 200 RGB image that ImageIO can read back, so a thumbnail can be made from
		// it; the text file that follows cannot be read as an image.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
		File notImage = File.createTempFile("leaf", ".txt");
		Files.write(notImage.toPath(), "no image".getBytes());
		// Both files are removed when the JVM exits.
		image.deleteOnExit();
		notImage.deleteOnExit();
		png = image.toURI().toString();
		text = notImage.toURI().toString();
	}

	@Test
	public void createGivesImagesAThumbnailAndADefaultName() throws Exception {
		long id = ResourceManagementService.create(new Resource("image", png), DB, "sa", "");
		Resource read = ResourceManagementService.read(png, DB, "sa", "");
		assertEquals(id, read.getId());
		// With no name given, the name is the part of the URI after its last slash, the temporary
		// file's name.
		assertEquals(png.substring(png.lastIndexOf('/') + 1), read.getName());
		// The stored thumbnail bytes must decode as an image.
		assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(read.getThumbnailBlob())));
		// A text file declared as an image is still stored, but without a thumbnail.
		long unreadable = ResourceManagementService.create(new Resource("image", text), DB, "sa", "");
		assertNull(ResourceManagementService.read(unreadable, DB, "sa", "").getThumbnailBlob());
		// Reading an unknown URI gives null rather than an exception.
		assertNull(ResourceManagementService.read("file:/none", DB, "sa", ""));
	}

	@Test
	public void listsAreCreatedUpdatedAndDeleted() throws Exception {
		long before = ResourceManagementService.count(DB, "sa", "");
		// With the last argument false, no thumbnail is made; the sound resource is named from its
		// URI, giving "call.wav".
		List<Long> ids = ResourceManagementService.createList(Arrays.asList(new Resource("image", text), new Resource("sound", "file:/a/call.wav")), DB, "sa", "", false);
		assertEquals("call.wav", ResourceManagementService.read(ids.get(1), DB, "sa", "").getName());
		assertEquals(before + 2, ResourceManagementService.readAll(DB, "sa", "").size());
		Resource modified = new Resource("sound", png);
		modified.setName("leaf picture");
		modified.setLegend("a leaf");
		// The update points the first resource at the PNG and asks for type "sound"; the asserts
		// show the legend changes, the type stays "image", and a thumbnail is now present.
		ResourceManagementService.updateBasicTypeAttributs(ids.get(0), modified, DB, "sa", "");
		Resource read = ResourceManagementService.read(ids.get(0), DB, "sa", "");
		assertEquals("a leaf", read.getLegend());
		assertEquals("image", read.getType());
		assertNotNull(read.getThumbnailBlob());
		ResourceManagementService.delete(ids.get(1), DB, "sa", "");
		assertEquals(before + 1, ResourceManagementService.count(DB, "sa", ""));
		assertNull(ResourceManagementService.read(ids.get(1), DB, "sa", ""));
	}

	@Test
	public void thumbnailsAreMadeAgain() throws Exception {
		long id = ResourceManagementService.createList(Arrays.asList(new Resource("image", png)), DB, "sa", "", false).get(0);
		// Created through createList with false, so it starts without a thumbnail until
		// updateThumbnail builds one.
		assertNull(ResourceManagementService.read(id, DB, "sa", "").getThumbnailBlob());
		ResourceManagementService.updateThumbnail(id, DB, "sa", "");
		assertNotNull(ResourceManagementService.read(id, DB, "sa", "").getThumbnailBlob());
		long other = ResourceManagementService.createList(Arrays.asList(new Resource("image", png)), DB, "sa", "", false).get(0);
		// Fills in the thumbnail of a second resource created the same way, without being given
		// its id.
		ResourceManagementService.updateAllThumbnails(DB, "sa", "");
		assertNotNull(ResourceManagementService.read(other, DB, "sa", "").getThumbnailBlob());
	}

	/**
	 * Attaches one text and one sound resource to the owner, with URIs such as "file:/bark.text"
	 * built from the name and the type.
	 */
	static void textAndSound(Object owner, String name) throws Exception {
		for (String type : new String[] {"text", "sound"}) {
			Resource resource = new Resource(type, "file:/" + name + "." + type);
			resource.setObject(owner);
			ResourceManagementService.create(resource, DB, "sa", "");
		}
	}

	/**
	 * Gives the resource types as a list string, such as "[text]", so one assert compares the
	 * whole set.
	 */
	static String types(List<Resource> resources) {
		return resources.stream().map(Resource::getType).collect(Collectors.toList()).toString();
	}

	@Test
	public void deleteAllResourcesOfDescriptorsStatesAndNodesTakesOneTypeOrAll() throws Exception {
		DescriptorTree tree = new DescriptorTree("dependency");
		tree.setType("dependency");
		DescriptorTreeManagementService.create(tree, DB, "sa", "");
		// Only the dependency tree exists here; the flags place the descriptor's node there, where
		// the node lookup below finds it.
		long descriptor = DescriptorManagementService.create(new CategoricalDescriptor("bark"), true, false, DB, "sa", "");
		long state = StateManagementService.create("rough", descriptor, DB, "sa", "");
		long node = DescriptorTreeManagementService.read("dependency", true, DB, "sa", "").getNodeContainingDescriptor(descriptor).getId();
		textAndSound(DescriptorManagementService.read(descriptor, false, DB, "sa", ""), "bark");
		textAndSound(StateManagementService.read(state, false, DB, "sa", ""), "rough");
		textAndSound(DescriptorNodeManagementService.read(node, false, false, false, DB, "sa", ""), "node");
		// The order matters: the first pass removes only sound and leaves "[text]", and the second
		// pass, with no type, removes the rest and leaves "[]".
		for (String type : new String[] {"sound", null}) {
			if (type == null) {
				DescriptorManagementService.deleteAllResources(descriptor, DB, "sa", "");
				StateManagementService.deleteAllResources(state, DB, "sa", "");
				DescriptorNodeManagementService.deleteAllResources(node, DB, "sa", "");
			} else {
				DescriptorManagementService.deleteAllResources(descriptor, DB, "sa", "", type);
				StateManagementService.deleteAllResources(state, DB, "sa", "", type);
				DescriptorNodeManagementService.deleteAllResources(node, DB, "sa", "", type);
			}
			String left = type == null ? "[]" : "[text]";
			assertEquals(left, types(DescriptorManagementService.read(descriptor, true, DB, "sa", "").getResources()));
			assertEquals(left, types(StateManagementService.read(state, true, DB, "sa", "").getResources()));
			assertEquals(left, types(DescriptorNodeManagementService.read(node, false, false, true, DB, "sa", "").getResources()));
		}
	}
}
