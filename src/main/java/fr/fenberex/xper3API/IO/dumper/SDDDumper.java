/*
 * Builds an SDD XML tree from the knowledge base read through the DAOs and writes it to a file.
 * generateSDDFile opens a Hibernate session and transaction, and inside them buildDocument reads
 * the dataset, descriptors and items and appends sections in a fixed order: metadata, taxon names
 * and rank hierarchy, descriptive concepts, characters, character trees, coded descriptions,
 * agents, media objects. Two fields carry state across these steps: representation collects each
 * resource it refers to so that the media objects can be written at the end, and addCharacter
 * records which descriptors became characters so that tree nodes and coded descriptions skip the
 * rest. Both fields are reset at the start of each generateSDDFile call.
 */
package fr.fenberex.xper3API.IO.dumper;

import fr.fenberex.xper3API.dao.DatasetDao;
import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.ItemTreeDao;
import fr.fenberex.xper3API.model.CalculatedDescriptor;
import fr.fenberex.xper3API.model.CalculatedState;
import fr.fenberex.xper3API.model.CategoricalDescriptor;
import fr.fenberex.xper3API.model.Dataset;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemNode;
import fr.fenberex.xper3API.model.ItemTree;
import fr.fenberex.xper3API.model.QuantitativeDescriptor;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.services.ProcessProgressManager;
import fr.fenberex.xper3API.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes a knowledge base as an SDD 1.1 file. Ids in the file are the database ids behind a prefix
 * per kind of object (c characters, s states, cs calculated states, D descriptions, t taxon names,
 * th taxon hierarchies, tn taxon nodes, ct character trees, dn descriptor tree nodes, dc descriptive
 * concepts, m media objects); agents are a and the author's place in the dataset's list.
 */
public class SDDDumper {

	/**
	 * Default namespace with no prefix: child and the CharacterTree constructor put every element
	 * in it, so only the xsi attribute is prefixed in the output.
	 */
	private static final Namespace SDD = Namespace.getNamespace("http://rs.tdwg.org/UBIF/2006/");
	private static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	private static final String SCHEMA_LOCATION = "http://rs.tdwg.org/UBIF/2006/ http://rs.tdwg.org/UBIF/2006/Schema/1.1/SDD.xsd";
	/**
	 * Used for both TechnicalMetadata created and DateCreated; each use builds a new
	 * SimpleDateFormat in the JVM default time zone, and no offset is written.
	 */
	private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
	/**
	 * Index i matches index i of the values array in addCodedDescription, whose value is written
	 * with type MEASURE_TYPES[i], so the two orders must change together.
	 */
	private static final String[] MEASURE_TYPES = { "Min", "Max", "Mean", "SD", "UMethLower", "UMethUpper" };

	/* Every resource referred to so far (a resource has a single owner, so it comes once) */
	private List<Resource> resources;

	/* Ids of the characters written: a tree node or a description of another descriptor is left out */
	private List<Long> characterIds;

	/**
	 * Reads the whole knowledge base in one session and writes it to outputFilePath in UTF-8. With
	 * exportCalculatedDescriptors true (null means false), each calculated descriptor is written as
	 * a categorical character whose states are its calculated states, an item holding those that
	 * evaluate true on it. Progress goes from 5 to 95: the caller sets 3 before and 100 after.
	 */
	public File generateSDDFile(String outputFilePath, SessionFactory sessionFactory, String clientSessionId,
			Boolean exportCalculatedDescriptors) throws Exception {
		// Reset per call: otherwise resources and character ids from an earlier export on the same
		// instance would be written again or let unwritten characters through.
		resources = new ArrayList<Resource>();
		characterIds = new ArrayList<Long>();
		// A null Boolean would throw on unboxing, so it is tested before being read.
		boolean withCalculatedDescriptors = exportCalculatedDescriptors != null && exportCalculatedDescriptors;
		File sddFile = new File(outputFilePath);
		Document document = null;
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			// The whole document is built inside the transaction, so everything read from the
			// entities is reached while the session is open; only the file writing comes after the
			// session is closed.
			document = buildDocument(session, sddFile.getName(), clientSessionId, withCalculatedDescriptors);
			transaction.commit();
		} catch (HibernateException e) {
			// A Hibernate failure is rethrown after rollback, so no file content is written.
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		// Creates or overwrites the file; the stream is closed in the finally block even when
		// output fails.
		OutputStream output = new FileOutputStream(sddFile);
		try {
			new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(document, output);
		} finally {
			output.close();
		}
		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 95);
		return sddFile;
	}

	private Document buildDocument(Session session, String fileName, String clientSessionId, boolean withCalculatedDescriptors) throws Exception {
		// With no dataset row an empty Dataset stands in, so the metadata code below still runs;
		// the label then falls back to the output file name.
		Dataset dataset = DatasetDao.read(session);
		if (dataset == null) {
			dataset = new Dataset();
		}
		List<Descriptor> descriptors = DescriptorDao.readAll(session);
		List<Item> items = ItemDao.readAll(session);
		// Progress 5 once all rows are read, before any element is built.
		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 5);

		Element root = new Element("Datasets", SDD);
		root.addNamespaceDeclaration(XSI);
		root.setAttribute("schemaLocation", SCHEMA_LOCATION, XSI);
		// Creation time is the moment of export; generator name and version come from the bundle
		// info.
		child(child(root, "TechnicalMetadata").setAttribute("created", new SimpleDateFormat(DATE_TIME).format(new Date())), "Generator")
				.setAttribute("name", Utils.getBundleInfoElement("software.name"))
				.setAttribute("version", Utils.getBundleInfoElement("software.version"));
		Element sddDataset = child(root, "Dataset");
		sddDataset.setAttribute("lang", "en", Namespace.XML_NAMESPACE);

		// Dataset metadata
		representation(sddDataset, dataset.getName() != null ? dataset.getName() : fileName, dataset.getDetail(), dataset.getResources());
		if (dataset.getAssociatedWebsite() != null) {
			child(child(sddDataset, "Links"), "Link").setAttribute("rel", "Alternate").setAttribute("href", dataset.getAssociatedWebsite());
		}
		// RevisionData is written only when it has content. The refs a0, a1 and so on come from
		// the same index loop as the Agent ids written near the end, so the second author is a1 in
		// both places.
		if (!dataset.getAuthors().isEmpty() || dataset.getCreationDate() != null) {
			Element revisionData = child(sddDataset, "RevisionData");
			if (!dataset.getAuthors().isEmpty()) {
				Element creators = child(revisionData, "Creators");
				for (int i = 0; i < dataset.getAuthors().size(); i++) {
					child(creators, "Agent").setAttribute("role", "aut").setAttribute("ref", "a" + i);
				}
			}
			if (dataset.getCreationDate() != null) {
				child(revisionData, "DateCreated").setText(new SimpleDateFormat(DATE_TIME).format(dataset.getCreationDate()));
			}
		}
		if (dataset.getCopyright() != null) {
			child(child(child(sddDataset, "IPRStatements"), "IPRStatement").setAttribute("role", "Copyright"), "Label").setText(dataset.getCopyright());
		}

		// Taxon names, one per item, and the rank tree over them
		if (!items.isEmpty()) {
			// Each item gets a TaxonName t plus its id; the taxon hierarchy nodes and each coded
			// description's Scope refer to these ids.
			Element taxonNames = child(sddDataset, "TaxonNames");
			for (Item item : items) {
				representation(identified(taxonNames, "TaxonName", "t" + item.getId()), item.getName(), null, null);
			}
		}
		// Only the first rank tree is written, and only when it has nodes.
		List<ItemTree> rankTrees = ItemTreeDao.readOnlySpecificType(session, "rank");
		if (!rankTrees.isEmpty() && !rankTrees.get(0).getNodes().isEmpty()) {
			ItemTree rankTree = rankTrees.get(0);
			Element taxonHierarchy = identified(child(sddDataset, "TaxonHierarchies"), "TaxonHierarchy", "th" + rankTree.getId());
			// Label falls back to the tree type when the tree has no name.
			representation(taxonHierarchy, rankTree.getName() != null ? rankTree.getName() : rankTree.getType(), rankTree.getDetail(), null);
			child(taxonHierarchy, "TaxonHierarchyType").setText("UnspecifiedTaxonomy");
			Element nodes = child(taxonHierarchy, "Nodes");
			// Only roots go to addItemNode, which recurses into children, so each node under a
			// root is written after its parent.
			for (ItemNode itemNode : rankTree.getNodes()) {
				if (itemNode.getParentNode() == null) {
					addItemNode(nodes, itemNode);
				}
			}
		}

		// Group names
		List<DescriptorTree> dependencyTrees = DescriptorTreeDao.readOnlySpecificType(session, DescriptorTree.DEPENDENCY_TYPE);
		// Only the first group tree counts; its nodes without a descriptor are groups, each
		// written as DescriptiveConcept dc plus the node id, the id that addCharacterTree refers
		// to.
		List<DescriptorTree> groupTrees = DescriptorTreeDao.readOnlySpecificType(session, DescriptorTree.GROUP_TYPE);
		List<DescriptorNode> groupNodes = new ArrayList<DescriptorNode>();
		if (!groupTrees.isEmpty()) {
			// Groups are taken in the order of getNodesOrderBydependency.
			for (DescriptorNode descriptorNode : groupTrees.get(0).getNodesOrderBydependency()) {
				if (descriptorNode.getDescriptor() == null) {
					groupNodes.add(descriptorNode);
				}
			}
		}
		if (!groupNodes.isEmpty()) {
			Element descriptiveConcepts = child(sddDataset, "DescriptiveConcepts");
			for (DescriptorNode groupNode : groupNodes) {
				representation(identified(descriptiveConcepts, "DescriptiveConcept", "dc" + groupNode.getId()), groupNode.getName(), groupNode.getDetail(), groupNode.getResources());
			}
		}

		// Characters
		if (!descriptors.isEmpty()) {
			// addCharacter writes or skips each descriptor and records the ids it wrote.
			Element characters = child(sddDataset, "Characters");
			for (Descriptor descriptor : descriptors) {
				addCharacter(characters, descriptor, withCalculatedDescriptors);
			}
		}
		ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 20);

		// Dependency tree, then group tree
		List<DescriptorTree> descriptorTrees = new ArrayList<DescriptorTree>();
		// characterIds is filled by now, which addCharacterTree needs in order to drop nodes of
		// unwritten descriptors; the dependency tree is written before the group tree.
		if (!dependencyTrees.isEmpty()) {
			descriptorTrees.add(dependencyTrees.get(0));
		}
		if (!groupTrees.isEmpty()) {
			descriptorTrees.add(groupTrees.get(0));
		}
		// Built detached and added only when at least one tree got through, so that no empty
		// CharacterTrees element is written.
		Element characterTrees = new Element("CharacterTrees", SDD);
		for (DescriptorTree descriptorTree : descriptorTrees) {
			addCharacterTree(characterTrees, descriptorTree);
		}
		if (characterTrees.getContentSize() > 0) {
			sddDataset.addContent(characterTrees);
		}

		// Coded descriptions
		if (!items.isEmpty()) {
			// One CodedDescription per item, in the order ItemDao returned them.
			Element codedDescriptions = child(sddDataset, "CodedDescriptions");
			for (int i = 0; i < items.size(); i++) {
				addCodedDescription(codedDescriptions, items.get(i), descriptors);
				// Integer progress from 20 to 90 across the items: with 3 items it goes 20 +
				// 70*1/3 = 43, then 66, then 90.
				ProcessProgressManager.getInstance().updateProcessProgress(clientSessionId, 20 + (70 * (i + 1)) / items.size());
			}
		}

		if (!dataset.getAuthors().isEmpty()) {
			Element agents = child(sddDataset, "Agents");
			for (int i = 0; i < dataset.getAuthors().size(); i++) {
				// Author i becomes Agent a plus i, with the author string as its label.
				representation(identified(agents, "Agent", "a" + i), dataset.getAuthors().get(i), null, null);
			}
		}

		// Every resource referred to above
		if (!resources.isEmpty()) {
			// Written last so that every resource referred to by any representation above, states
			// and descriptions included, has been collected; one MediaObject per list entry, id m
			// plus the resource id.
			Element mediaObjects = child(sddDataset, "MediaObjects");
			for (Resource resource : resources) {
				Element mediaObject = identified(mediaObjects, "MediaObject", "m" + resource.getId());
				// Label falls back to the URL when the resource has no name.
				Element representation = representation(mediaObject, resource.getName() != null ? resource.getName() : resource.getUrl(), null, null);
				if (resource.getLegend() != null) {
					child(representation, "Detail").setAttribute("role", "Caption").setText(resource.getLegend());
				}
				// Stored type with its first letter upper-cased, e.g. image becomes Image.
				child(mediaObject, "Type").setText(resource.getType().substring(0, 1).toUpperCase() + resource.getType().substring(1));
				child(mediaObject, "Source").setAttribute("href", resource.getUrl());
			}
		}
		return new Document(root);
	}

	/**
	 * Categorical descriptors, and calculated ones when the flag is on, become a
	 * CategoricalCharacter; quantitative ones become a QuantitativeCharacter; any other descriptor
	 * gets no element and its id is not recorded.
	 */
	private void addCharacter(Element characters, Descriptor descriptor, boolean withCalculatedDescriptors) {
		Element character = null;
		if (descriptor.isCategoricalType() || (descriptor.isCalculatedType() && withCalculatedDescriptors)) {
			character = identified(characters, "CategoricalCharacter", "c" + descriptor.getId());
			representation(character, descriptor.getName(), descriptor.getDetail(), descriptor.getResources());
			// The schema wants one state at least: a descriptor without states is still written,
			// with an empty list, so that no descriptor is lost
			Element states = child(character, "States");
			if (descriptor.isCategoricalType()) {
				// State ids take the prefix s and calculated state ids cs, so a state and a
				// calculated state with the same database id still get distinct ids.
				for (State state : ((CategoricalDescriptor) descriptor).getStates()) {
					representation(identified(states, "StateDefinition", "s" + state.getId()), state.getName(), state.getDetail(), state.getResources());
				}
			} else {
				for (CalculatedState calculatedState : ((CalculatedDescriptor) descriptor).getCalculatedStates()) {
					representation(identified(states, "StateDefinition", "cs" + calculatedState.getId()), calculatedState.getName(), calculatedState.getDetail(), calculatedState.getResources());
				}
			}
		} else if (descriptor.isQuantitativeType()) {
			character = identified(characters, "QuantitativeCharacter", "c" + descriptor.getId());
			representation(character, descriptor.getName(), descriptor.getDetail(), descriptor.getResources());
			// MeasurementUnit is written only when a unit is set.
			if (((QuantitativeDescriptor) descriptor).getMeasurementUnit() != null) {
				child(child(character, "MeasurementUnit"), "Label").setText(((QuantitativeDescriptor) descriptor).getMeasurementUnit());
			}
		}
		// Only written descriptors are recorded; addCharacterTree and addCodedDescription test
		// this list, so they must run after every addCharacter call.
		if (character != null) {
			characterIds.add(descriptor.getId());
		}
	}

	/**
	 * A dependency tree gives character nodes only, with their inapplicable states: SDD rebuilds a
	 * node's parent from them. A group tree gives a node per group, under its parent group, and the
	 * character nodes under their group. A tree with no node to write is left out, as the schema
	 * wants one node at least.
	 */
	private void addCharacterTree(Element characterTrees, DescriptorTree descriptorTree) {
		// Built detached and added to characterTrees at the end only when it holds nodes.
		Element characterTree = new Element("CharacterTree", SDD).setAttribute("id", "ct" + descriptorTree.getId());
		representation(characterTree, descriptorTree.getName() != null ? descriptorTree.getName() : descriptorTree.getType(), descriptorTree.getDetail(), null);
		Element nodes = child(characterTree, "Nodes");
		for (DescriptorNode descriptorNode : descriptorTree.getNodesOrderBydependency()) {
			// parentGroup is the parent only when that parent is a group node; under a character
			// node it stays null.
			DescriptorNode parentGroup = descriptorNode.getParentNode() != null && descriptorNode.getParentNode().getDescriptor() == null ? descriptorNode.getParentNode() : null;
			if (descriptorNode.getDescriptor() == null) {
				Element node = identified(nodes, "Node", "dn" + descriptorNode.getId());
				if (parentGroup != null) {
					child(node, "Parent").setAttribute("ref", "dn" + parentGroup.getId());
				}
				// The node id dn and the concept ref dc share the node's database id, matching the
				// DescriptiveConcept written in buildDocument.
				child(node, "DescriptiveConcept").setAttribute("ref", "dc" + descriptorNode.getId());
			} else if (characterIds.contains(descriptorNode.getDescriptor().getId())) {
				Element charNode = child(nodes, "CharNode");
				if (parentGroup != null) {
					child(charNode, "Parent").setAttribute("ref", "dn" + parentGroup.getId());
				}
				if (!descriptorNode.getInapplicableStates().isEmpty()) {
					// Each inapplicable state is referenced with the s prefix used by
					// StateDefinition.
					Element inapplicableIf = child(child(charNode, "DependencyRules"), "InapplicableIf");
					for (State state : descriptorNode.getInapplicableStates()) {
						child(inapplicableIf, "State").setAttribute("ref", "s" + state.getId());
					}
				}
				child(charNode, "Character").setAttribute("ref", "c" + descriptorNode.getDescriptor().getId());
			}
		}
		if (nodes.getContentSize() > 0) {
			characterTrees.addContent(characterTree);
		}
	}

	/**
	 * Writes the node, then its children under it.
	 */
	private void addItemNode(Element nodes, ItemNode itemNode) {
		Element node = identified(nodes, "Node", "tn" + itemNode.getId());
		if (itemNode.getParentNode() != null) {
			child(node, "Parent").setAttribute("ref", "tn" + itemNode.getParentNode().getId());
		}
		child(node, "TaxonName").setAttribute("ref", "t" + itemNode.getItem().getId());
		for (ItemNode childNode : itemNode.getChildNodes()) {
			addItemNode(nodes, childNode);
		}
	}

	private void addCodedDescription(Element codedDescriptions, Item item, List<Descriptor> descriptors) {
		// Description id D plus the item id; the Scope points at the TaxonName written for the
		// same item.
		Element codedDescription = identified(codedDescriptions, "CodedDescription", "D" + item.getId());
		representation(codedDescription, item.getName(), item.getDetail(), item.getResources());
		child(child(codedDescription, "Scope"), "TaxonName").setAttribute("ref", "t" + item.getId());
		Element summaryData = child(codedDescription, "SummaryData");
		for (Descriptor descriptor : descriptors) {
			// Read before the character check; it can be null when the item has no element for
			// this descriptor.
			DescriptionElementState element = item.getDescriptionElement(descriptor.getId());
			if (!characterIds.contains(descriptor.getId())) {
				// not written as a character: a calculated descriptor without the flag
			} else if (descriptor.isCalculatedType()) {
				// Calculated states are not stored on the item: each is evaluated against it now,
				// and only those that return true are listed; with three calculated states where
				// only the second holds, one State ref is written.
				Element categorical = child(summaryData, "Categorical").setAttribute("ref", "c" + descriptor.getId());
				for (CalculatedState calculatedState : ((CalculatedDescriptor) descriptor).getCalculatedStates()) {
					if (calculatedState.evaluate(item)) {
						child(categorical, "State").setAttribute("ref", "cs" + calculatedState.getId());
					}
				}
			} else if (element != null) {
				// Note and status come before the states or measures
				Element data = child(summaryData, descriptor.isCategoricalType() ? "Categorical" : "Quantitative").setAttribute("ref", "c" + descriptor.getId());
				if (element.getNote() != null) {
					child(data, "Note").setText(element.getNote());
				}
				if (element.isUnknown()) {
					// An unknown element is marked DataUnavailable, and its states or measures are
					// still written after the status.
					child(data, "Status").setAttribute("code", "DataUnavailable");
				}
				if (descriptor.isCategoricalType()) {
					for (State state : element.getStates()) {
						child(data, "State").setAttribute("ref", "s" + state.getId());
					}
				} else if (element.getQuantitativeMeasure() != null) {
					QuantitativeMeasure measure = element.getQuantitativeMeasure();
					// Only non-null values become Measure elements: a measure with only min 2.0
					// and max 5.5 gives two Measures, types Min and Max, values "2.0" and "5.5"
					// from Double.toString.
					Double[] values = { measure.getMin(), measure.getMax(), measure.getMean(), measure.getSD(), measure.getUMethLower(), measure.getUMethUpper() };
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null) {
							child(data, "Measure").setAttribute("type", MEASURE_TYPES[i]).setAttribute("value", values[i].toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Adds Representation with its Label, Detail and a MediaObject reference per resource.
	 */
	private Element representation(Element parent, String label, String detail, List<Resource> resources) {
		// Label is always added; Detail only when it is not null.
		Element representation = child(parent, "Representation");
		child(representation, "Label").setText(label);
		if (detail != null) {
			child(representation, "Detail").setText(detail);
		}
		if (resources != null) {
			for (Resource resource : resources) {
				// Fills the list that buildDocument turns into MediaObjects at the end, one entry
				// per reference made here.
				this.resources.add(resource);
				child(representation, "MediaObject").setAttribute("ref", "m" + resource.getId());
			}
		}
		return representation;
	}

	private static Element identified(Element parent, String name, String id) {
		// Sets the id attribute on a newly appended child, so the id lives on the element it
		// names.
		return child(parent, name).setAttribute("id", id);
	}

	/**
	 * Each call appends at the end of the parent, so the element order in the output is the order
	 * of calls.
	 */
	private static Element child(Element parent, String name) {
		Element element = new Element(name, SDD);
		parent.addContent(element);
		return element;
	}
}
