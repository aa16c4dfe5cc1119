/*
 * Parses an SDD file with a namespace-aware SAX parser into a Dataset built by a nested handler.
 * The handler keeps a stack of element names and the objects currently being read; text is
 * gathered between tags and applied in endElement. Characters, states and media objects are
 * registered by their file ids as they close, while author refs, media refs and tree nodes are
 * kept raw and linked in resolve when the first Dataset ends, after which every later event is
 * ignored.
 */
package fr.fenberex.xper3API.IO.parser;

import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.IDatasetObjectWithName;
import fr.fenberex.xper3API.model.IDatasetObjectWithResources;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemNode;
import fr.fenberex.xper3API.model.ItemTree;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the first Dataset of an SDD 1.1 file into model objects that carry no ids. Every item gets
 * an element for every descriptor (with a measure, even empty, for the quantitative ones), keyed
 * by the very descriptor objects of the dataset. When the file has character trees, descriptor
 * tree 0 is the dependency tree and tree 1, when descriptive concept nodes exist, the group tree;
 * each taxon hierarchy gives an item tree of type "rank".
 */
public class SDDSaxParser {

	private Dataset dataset = null;

	/**
	 * Parsing happens in the constructor; parser errors and SAXExceptions from the handler come
	 * out of it as exceptions.
	 */
	public SDDSaxParser(String sddPath) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SDDHandler handler = new SDDHandler();
		factory.newSAXParser().parse(new File(sddPath), handler);
		dataset = handler.dataset;
	}

	/**
	 * @return the first Dataset of the file, or null when the file holds none
	 */
	public Dataset getDataset() {
		return dataset;
	}

	/* A tree node as read: its id, its parent's ref, the ref of what it holds (taxon name,
	 * descriptive concept or character) and, for a character node, its dependency rules. */
	private static class NodeRecord {
		private String id;
		private String parentRef;
		private String ref;
		/**
		 * Refs from InapplicableIf and from OnlyApplicableIf, kept apart because
		 * resolveDescriptorTrees turns the second kind into inapplicable states.
		 */
		private List<String> inapplicableRefs = new ArrayList<String>();
		private List<String> onlyApplicableRefs = new ArrayList<String>();
	}

	private static class SDDHandler extends DefaultHandler {

		private Dataset dataset = null;
		private boolean done = false;
		/**
		 * Stack of local names from the root to the current element, pushed in startElement and
		 * popped in endElement.
		 */
		private List<String> path = new ArrayList<String>();
		/**
		 * Cleared at each start and end tag, so an element's value is only the text after its last
		 * child tag.
		 */
		private StringBuilder text = new StringBuilder();

		/**
		 * Descriptors and states by their file ids, used to resolve refs in coded descriptions and
		 * character trees.
		 */
		private Map<String, Descriptor> characters = new HashMap<String, Descriptor>();
		private Map<String, State> states = new HashMap<String, State>();
		private Map<String, Resource> mediaObjects = new HashMap<String, Resource>();
		/**
		 * Labels of elements with an id but no model owner, such as Agent, TaxonName and
		 * DescriptiveConcept, keyed by that id.
		 */
		private Map<String, String> labels = new HashMap<String, String>();
		/**
		 * Scope TaxonName ref of each coded description, pointing to its item, used to place items
		 * in taxon hierarchies.
		 */
		private Map<String, Item> itemsByTaxonName = new HashMap<String, Item>();
		/**
		 * Pairs of owner object and MediaObject ref, linked in resolve once every MediaObject has
		 * been read.
		 */
		private List<Object[]> mediaRefs = new ArrayList<Object[]>();
		private List<String> authorRefs = new ArrayList<String>();
		private Map<ItemTree, List<NodeRecord>> taxonHierarchies = new LinkedHashMap<ItemTree, List<NodeRecord>>();
		private List<NodeRecord> charNodes = new ArrayList<NodeRecord>();
		private List<NodeRecord> groupNodes = new ArrayList<NodeRecord>();
		/**
		 * One entry per CharacterTree, null until its label is read.
		 */
		private List<String> treeNames = new ArrayList<String>();

		/**
		 * Last id seen on a MediaObject or on an element caught by the generic id branch; labels
		 * and mediaObjects are keyed by it.
		 */
		private String id = null;
		private String descriptorId = null;
		private String stateId = null;
		private String role = null;
		private Item item = null;
		private Descriptor descriptor = null;
		private State state = null;
		private Resource resource = null;
		private ItemTree itemTree = null;
		private DescriptionElementState element = null;
		private Descriptor elementDescriptor = null;
		private NodeRecord node = null;

		/**
		 * at(0) is the current element and at(1) its parent; it returns "" when the path is
		 * shorter, so the equals tests never meet null. With path
		 * Datasets/Dataset/Representation/Label, at(2) is Dataset.
		 */
		private String at(int depth) {
			return (path.size() > depth) ? path.get(path.size() - 1 - depth) : "";
		}

		/* The object that owns the Representation being read (path .../owner/Representation/x). */
		private IDatasetObjectWithName owner() {
			// endsWith covers both CategoricalCharacter and QuantitativeCharacter; also used when
			// the current element is a MediaObject ref under Representation, where at(2) is again
			// the owner.
			String name = at(2);
			if (name.equals("Dataset")) {
				return dataset;
			} else if (name.equals("CodedDescription")) {
				return item;
			} else if (name.equals("StateDefinition")) {
				return state;
			} else if (name.endsWith("Character")) {
				return descriptor;
			} else if (name.equals("TaxonHierarchy")) {
				return itemTree;
			}
			return null;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			// Once done, nothing is pushed, and endElement returns before popping, so the path
			// stays balanced.
			if (done) {
				return;
			}
			path.add(localName);
			String ref = attributes.getValue("ref");
			String parent = at(1);
			// Elements before the first Dataset, such as TechnicalMetadata, fall into the null
			// test and are skipped.
			if (localName.equals("Dataset")) {
				dataset = new Dataset();
			} else if (dataset == null) {
				return;
			} else if (localName.equals("CategoricalCharacter") || localName.equals("QuantitativeCharacter")) {
				descriptorId = attributes.getValue("id");
				// Only the two character names reach here, so a leading C means
				// CategoricalCharacter.
				descriptor = localName.startsWith("C") ? new CategoricalDescriptor() : new QuantitativeDescriptor();
			} else if (localName.equals("StateDefinition") && descriptor != null) {
				stateId = attributes.getValue("id");
				state = new State();
			} else if (localName.equals("CodedDescription")) {
				item = new Item();
			} else if (localName.equals("MediaObject") && ref == null) {
				id = attributes.getValue("id");
				resource = new Resource();
			} else if (localName.equals("TaxonHierarchy")) {
				itemTree = new ItemTree();
				itemTree.setType("rank");
				taxonHierarchies.put(itemTree, new ArrayList<NodeRecord>());
			} else if (localName.equals("CharacterTree")) {
				treeNames.add(null);
			} else if (localName.equals("Node") || localName.equals("CharNode")) {
				node = new NodeRecord();
				node.id = attributes.getValue("id");
				// Nodes inside a TaxonHierarchy go to its list; elsewhere a Node is a group node
				// and a CharNode a character node, with the nodes of all character trees merged
				// into these two lists.
				if (itemTree != null) {
					taxonHierarchies.get(itemTree).add(node);
				} else if (localName.equals("Node")) {
					groupNodes.add(node);
				} else {
					charNodes.add(node);
				}
			} else if (attributes.getValue("id") != null) {
				id = attributes.getValue("id");
			} else if (localName.equals("MediaObject") && parent.equals("Representation") && owner() instanceof IDatasetObjectWithResources) {
				mediaRefs.add(new Object[] { owner(), ref });
			} else if (localName.equals("Agent") && parent.equals("Creators")) {
				// Author refs are kept in Creators order.
				authorRefs.add(ref);
			} else if (localName.equals("Link") && "Alternate".equals(attributes.getValue("rel"))) {
				dataset.setAssociatedWebsite(attributes.getValue("href"));
			} else if (localName.equals("IPRStatement")) {
				role = attributes.getValue("role");
			} else if (localName.equals("Source") && resource != null) {
				resource.setUrl(attributes.getValue("href"));
			} else if (localName.equals("TaxonName") && parent.equals("Scope") && item != null) {
				// Links the taxon name id of the description's Scope to its item.
				itemsByTaxonName.put(ref, item);
			} else if (node != null && localName.equals("Parent")) {
				node.parentRef = ref;
			} else if (node != null && (localName.equals("TaxonName") || localName.equals("DescriptiveConcept") || localName.equals("Character"))) {
				node.ref = ref;
			} else if (node != null && localName.equals("State")) {
				(parent.equals("OnlyApplicableIf") ? node.onlyApplicableRefs : node.inapplicableRefs).add(ref);
			} else if ((localName.equals("Categorical") || localName.equals("Quantitative")) && item != null) {
				// A quantitative element starts with an empty measure so that Measure children can
				// fill it; an unknown character ref leaves elementDescriptor null and the element
				// is dropped when it ends.
				element = new DescriptionElementState();
				elementDescriptor = characters.get(ref);
				if (localName.equals("Quantitative")) {
					element.setQuantitativeMeasure(new QuantitativeMeasure());
				}
			} else if (element != null && localName.equals("State") && states.get(ref) != null) {
				element.addState(states.get(ref));
			} else if (element != null && localName.equals("Status")) {
				element.setUnknown("DataUnavailable".equals(attributes.getValue("code")));
			} else if (element != null && localName.equals("Measure")) {
				// The value attribute is parsed with Double.valueOf, so it must be a number.
				setMeasure(element.getQuantitativeMeasure(), attributes.getValue("type"), Double.valueOf(attributes.getValue("value")));
			}
		}

		/**
		 * A type not in this list leaves the measure unchanged.
		 */
		private void setMeasure(QuantitativeMeasure measure, String type, Double value) {
			if ("Min".equals(type)) {
				measure.setMin(value);
			} else if ("Max".equals(type)) {
				measure.setMax(value);
			} else if ("Mean".equals(type)) {
				measure.setMean(value);
			} else if ("SD".equals(type)) {
				measure.setSD(value);
			} else if ("UMethLower".equals(type)) {
				measure.setUMethLower(value);
			} else if ("UMethUpper".equals(type)) {
				measure.setUMethUpper(value);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// The parser can deliver text in several chunks, so they are appended.
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (done) {
				return;
			}
			// Surrounding whitespace from pretty-printed files is trimmed.
			String value = text.toString().trim();
			text.setLength(0);
			String parent = at(1);
			if (dataset == null) {
				// outside the first Dataset
			} else if (parent.equals("Representation") && (localName.equals("Label") || localName.equals("Detail"))) {
				// Inside a MediaObject the Label becomes the resource name and the Detail its
				// legend.
				if (at(2).equals("MediaObject") && resource != null) {
					if (localName.equals("Label")) {
						resource.setName(value);
					} else {
						resource.setLegend(value);
					}
				} else if (owner() != null && localName.equals("Label")) {
					owner().setName(value);
				} else if (owner() != null) {
					owner().setDetail(value);
				} else if (at(2).equals("CharacterTree") && localName.equals("Label")) {
					treeNames.set(treeNames.size() - 1, value);
				} else if (localName.equals("Label")) {
					labels.put(id, value);
				}
			} else if (localName.equals("Label") && parent.equals("MeasurementUnit") && descriptor != null) {
				((QuantitativeDescriptor) descriptor).setMeasurementUnit(value);
			} else if (localName.equals("Label") && parent.equals("IPRStatement") && "Copyright".equals(role)) {
				dataset.setCopyright(value);
			} else if (localName.equals("DateCreated") && at(2).equals("Dataset")) {
				try {
					// Read as an XML Schema dateTime; a parse failure becomes a SAXException that
					// stops parsing.
					dataset.setCreationDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar().getTime());
				} catch (Exception e) {
					throw new SAXException(e);
				}
			} else if (localName.equals("Type") && resource != null) {
				// Lower-cased, e.g. Image becomes image.
				resource.setType(value.toLowerCase());
			} else if (localName.equals("Note") && element != null) {
				element.setNote(value);
			} else if ((localName.equals("Categorical") || localName.equals("Quantitative")) && element != null) {
				// The element is attached only when its character was known, then cleared so that
				// later State tags are not added to it.
				if (elementDescriptor != null) {
					item.addDescriptionElement(elementDescriptor, element);
				}
				element = null;
			} else if (localName.equals("StateDefinition") && state != null) {
				((CategoricalDescriptor) descriptor).addState(state);
				// Registered by id once complete, for State refs in coded descriptions and trees.
				states.put(stateId, state);
				state = null;
			} else if ((localName.equals("CategoricalCharacter") || localName.equals("QuantitativeCharacter")) && descriptor != null) {
				// Added to the dataset in file order and registered by its file id.
				dataset.addDescriptor(descriptor);
				characters.put(descriptorId, descriptor);
				descriptor = null;
			} else if (localName.equals("CodedDescription") && item != null) {
				dataset.getItems().add(item);
				item = null;
			} else if (localName.equals("MediaObject") && resource != null) {
				// Kept by id until resolve links the references to it.
				mediaObjects.put(id, resource);
				resource = null;
			} else if (localName.equals("Node") || localName.equals("CharNode")) {
				node = null;
			} else if (localName.equals("TaxonHierarchy")) {
				itemTree = null;
			} else if (localName.equals("Dataset")) {
				// Links every ref once the first Dataset ends; done then makes every later event a
				// no-op.
				resolve();
				done = true;
			}
			// Pop matches the push in startElement.
			path.remove(path.size() - 1);
		}

		/* Links what the file gives by reference, once the whole Dataset has been read. */
		private void resolve() {
			// Authors keep the Creators order; refs with no Agent label read are skipped.
			for (String authorRef : authorRefs) {
				if (labels.get(authorRef) != null) {
					dataset.getAuthors().add(labels.get(authorRef));
				}
			}
			for (Object[] mediaRef : mediaRefs) {
				// References to an undefined MediaObject are skipped.
				if (mediaObjects.get(mediaRef[1]) != null) {
					((IDatasetObjectWithResources) mediaRef[0]).addResource(mediaObjects.get(mediaRef[1]).copy());
				}
			}
			// Rebuilds each item's element map in dataset descriptor order, adding missing ones:
			// an item coded for 2 of 5 descriptors ends with 5 elements.
			for (Item parsedItem : dataset.getItems()) {
				Map<Descriptor, DescriptionElementState> elements = new LinkedHashMap<Descriptor, DescriptionElementState>();
				for (Descriptor parsedDescriptor : dataset.getDescriptors()) {
					DescriptionElementState parsedElement = parsedItem.getDescription().getDescriptionElements().get(parsedDescriptor);
					if (parsedElement == null) {
						parsedElement = new DescriptionElementState();
					}
					if (parsedDescriptor.isQuantitativeType() && parsedElement.getQuantitativeMeasure() == null) {
						parsedElement.setQuantitativeMeasure(new QuantitativeMeasure());
					}
					elements.put(parsedDescriptor, parsedElement);
				}
				parsedItem.getDescription().setDescriptionElements(elements);
			}
			for (Map.Entry<ItemTree, List<NodeRecord>> hierarchy : taxonHierarchies.entrySet()) {
				Map<String, ItemNode> itemNodes = new HashMap<String, ItemNode>();
				for (NodeRecord record : hierarchy.getValue()) {
					// Item found through the Scope taxon name, otherwise by an item whose name
					// equals the TaxonName label.
					Item nodeItem = itemsByTaxonName.containsKey(record.ref) ? itemsByTaxonName.get(record.ref) : itemNamed(labels.get(record.ref));
					if (nodeItem != null) {
						// Nodes with no item are left out, and their children then get no parent.
						itemNodes.put(record.id, new ItemNode(nodeItem));
						hierarchy.getKey().addNode(itemNodes.get(record.id));
					}
				}
				// Parents are set in a second pass so a child may come before its parent in the
				// file.
				for (NodeRecord record : hierarchy.getValue()) {
					if (itemNodes.get(record.id) != null && itemNodes.get(record.parentRef) != null) {
						itemNodes.get(record.id).setParentNode(itemNodes.get(record.parentRef));
					}
				}
				dataset.addItemTree(hierarchy.getKey());
			}
			// Descriptor trees are built only when the file has a CharacterTree.
			if (treeNames.size() > 0) {
				resolveDescriptorTrees();
			}
		}

		/**
		 * First item whose name equals the label wins.
		 */
		private Item itemNamed(String name) {
			for (Item parsedItem : dataset.getItems()) {
				if (parsedItem.getName().equals(name)) {
					return parsedItem;
				}
			}
			return null;
		}

		private void resolveDescriptorTrees() {
			// The dependency tree takes the first CharacterTree's name, while its nodes come from
			// the CharNodes of all trees.
			DescriptorTree dependencyTree = new DescriptorTree(treeNames.get(0));
			dependencyTree.setType(DescriptorTree.DEPENDENCY_TYPE);
			Map<Descriptor, DescriptorNode> dependencyNodes = new LinkedHashMap<Descriptor, DescriptorNode>();
			for (NodeRecord record : charNodes) {
				Descriptor nodeDescriptor = characters.get(record.ref);
				// One node per descriptor: CharNodes for the same character in several trees
				// merge, and their inapplicable states add up without duplicates.
				if (nodeDescriptor != null && !dependencyNodes.containsKey(nodeDescriptor)) {
					dependencyNodes.put(nodeDescriptor, new DescriptorNode(nodeDescriptor));
					dependencyTree.addNode(dependencyNodes.get(nodeDescriptor));
				}
				if (nodeDescriptor != null) {
					List<State> inapplicableStates = dependencyNodes.get(nodeDescriptor).getInapplicableStates();
					for (String stateRef : record.inapplicableRefs) {
						if (states.get(stateRef) != null && !inapplicableStates.contains(states.get(stateRef))) {
							inapplicableStates.add(states.get(stateRef));
						}
					}
					// the states of the controlling character that are not listed make it inapplicable
					List<State> applicableStates = new ArrayList<State>();
					for (String stateRef : record.onlyApplicableRefs) {
						if (states.get(stateRef) != null) {
							applicableStates.add(states.get(stateRef));
						}
					}
					// Applicable states are turned into inapplicable ones: OnlyApplicableIf s1,
					// for a controlling character with s1, s2 and s3, gives s2 and s3 as
					// inapplicable. The controlling character is taken from the first listed
					// state.
					if (applicableStates.size() > 0) {
						for (State controllingState : applicableStates.get(0).getCategoricalDescriptor().getStates()) {
							if (!applicableStates.contains(controllingState) && !inapplicableStates.contains(controllingState)) {
								inapplicableStates.add(controllingState);
							}
						}
					}
				}
			}
			for (DescriptorNode dependencyNode : dependencyTree.getNodes()) {
				if (dependencyNode.getInapplicableStates().size() > 0) {
					// Parent found by Dataset.getDescriptorNodeByState from the node's first
					// inapplicable state.
					dependencyNode.setParentNode(Dataset.getDescriptorNodeByState(dependencyTree, dependencyNode.getInapplicableStates().get(0)));
				}
			}
			dataset.addDescriptorTree(dependencyTree);
			if (groupNodes.size() > 0) {
				// The group tree takes the last CharacterTree's name.
				DescriptorTree groupTree = new DescriptorTree(treeNames.get(treeNames.size() - 1));
				groupTree.setType(DescriptorTree.GROUP_TYPE);
				Map<String, DescriptorNode> nodesById = new HashMap<String, DescriptorNode>();
				for (NodeRecord record : groupNodes) {
					nodesById.put(record.id, new DescriptorNode());
					// Name from the DescriptiveConcept label, else the node's own id.
					nodesById.get(record.id).setName(labels.containsKey(record.ref) ? labels.get(record.ref) : record.id);
					groupTree.addNode(nodesById.get(record.id));
				}
				for (NodeRecord record : groupNodes) {
					// An unknown or missing parent ref gives null, leaving the group at the root.
					nodesById.get(record.id).setParentNode(nodesById.get(record.parentRef));
				}
				for (NodeRecord record : charNodes) {
					// A character node joins the group tree only when its Parent is a known group
					// node.
					if (characters.get(record.ref) != null && nodesById.get(record.parentRef) != null) {
						DescriptorNode groupedNode = new DescriptorNode(characters.get(record.ref));
						groupTree.addNode(groupedNode);
						groupedNode.setParentNode(nodesById.get(record.parentRef));
					}
				}
				dataset.addDescriptorTree(groupTree);
			}
		}
	}
}
