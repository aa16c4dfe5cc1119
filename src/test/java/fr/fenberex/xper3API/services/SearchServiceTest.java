/*
 * Checks that a search for a name fragment returns matching items, descriptors, states and
 * resources, each kind in its own list under its own key of the result map. Records are stored in
 * the searchTest base: some match the fragment by name, one only by alternative name, and some not
 * at all. The test then asserts the content and order of each list.
 */
package fr.fenberex.xper3API.services;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;

public class SearchServiceTest {

	static final String DB = "searchTest";

	@Test
	public void searchFindsEveryKindByName() throws Exception {
		Item quercus = new Item("quercus");
		Resource photo = new Resource("image", "file:q.png");
		photo.setName("quick look");
		quercus.addResource(photo);
		ItemManagementService.create(quercus, false, DB, "sa", "");
		Item ash = new Item("Ash");
		// Ash matches the fragment only through this alternative name, so its place in the items
		// list shows that field is searched.
		ash.setAlternativeName("quaking");
		ItemManagementService.create(ash, false, DB, "sa", "");
		// Elm, like the length descriptor below, does not contain the fragment and must be absent
		// from the results.
		ItemManagementService.create(new Item("Elm"), false, DB, "sa", "");
		CategoricalDescriptor quality = new CategoricalDescriptor("quality");
		quality.addState(new State("quite"));
		quality.addState(new State("good"));
		DescriptorManagementService.create(quality, false, false, DB, "sa", "");
		DescriptorManagementService.create(new QuantitativeDescriptor("quantity"), false, false, DB, "sa", "");
		CalculatedDescriptorManagementService.create(new CalculatedDescriptor("quorum"), DB, "sa", "");
		DescriptorManagementService.create(new QuantitativeDescriptor("length"), false, false, DB, "sa", "");

		Map<String, Object> found = SearchService.search("qu", DB, "sa", "");
		assertEquals("[quercus, Ash]", found.get("items").toString());
		String descriptors = "";
		// One list holds descriptors of three classes, so each entry is recorded with its class
		// name as well as its name.
		for (Object descriptor : (Iterable<?>) found.get("descriptors"))
			descriptors += descriptor.getClass().getSimpleName() + ":" + ((fr.fenberex.xper3API.model.Descriptor) descriptor).getName() + " ";
		assertEquals("CategoricalDescriptor:quality QuantitativeDescriptor:quantity CalculatedDescriptor:quorum ", descriptors);
		// Only the first state is checked, and it must link back to its categorical descriptor.
		State state = (State) ((Iterable<?>) found.get("states")).iterator().next();
		assertEquals("quite of quality", state.getName() + " of " + state.getCategoricalDescriptor().getName());
		Resource resource = (Resource) ((Iterable<?>) found.get("resources")).iterator().next();
		assertEquals("quick look on quercus", resource.getName() + " on " + resource.getObject());
	}
}
