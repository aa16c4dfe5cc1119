/*
 * A named, typed forest of descriptor nodes. The tree owns a flat list of nodes, while each node's
 * parent and child links give the shape; roots are the listed nodes with no parent. Ordering,
 * recursive search and printing all walk depth-first from those roots, visiting each node before
 * its children. Its type is one of three string constants and can be inferred from the name. Two
 * inapplicability checks read an item's description of a node's parent descriptor against that
 * node's inapplicable states.
 */
package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

@Entity
public class DescriptorTree extends AbstractDatasetObject implements IDatasetObjectWithName{

	@Transient
	public static final String DEPENDENCY_TYPE = "dependency";
	@Transient
	public static final String GROUP_TYPE = "group";
	
	@Transient
	public static final String OTHER_TYPE = "other";
	
	@Column(nullable = true)
	private String name = null;
	@Lob
	@Column(nullable = true)
	private String detail = null;
	/**
	 * Starts as OTHER_TYPE; recursiveToString prints group names only when this equals GROUP_TYPE,
	 * ignoring case.
	 */
	private String type = OTHER_TYPE;
	
	/**
	 * Owned nodes: with orphanRemoval, a node removed from this list is deleted on flush.
	 */
	@OneToMany(mappedBy = "descriptorTree", cascade = CascadeType.ALL, orphanRemoval=true)
	private List<DescriptorNode> nodes = null;


	public DescriptorTree () {
		this(null);
	}

	public DescriptorTree (String name) {
		this.name = name;
		// Created here so addNode works on a new tree.
		nodes = new ArrayList<DescriptorNode>();
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name){
		this.name = name;
	}

	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<DescriptorNode> getNodes() {
		return nodes;
	}
	
	/**
	 * Gets the descriptor nodes.
	 * The returned list is ordered by dependency
	 * 
	 * @return the nodes
	 */
	public List<DescriptorNode> getNodesOrderBydependency() {
		// Pre-order from each root in turn. For example, roots R1 (children A, which has child C,
		// then B) and R2 give R1, A, C, B, R2.
		List<DescriptorNode> tmpNodes = new ArrayList<DescriptorNode>();
		for(DescriptorNode dn:getRootNodes()){
			recursiveAddNodeToList(tmpNodes, dn);
		}
		return tmpNodes;
	}
	
	public List<DescriptorNode> getRootNodes(){
		// Keeps the list order of the nodes that have no parent.
		List<DescriptorNode> rootNodes = new LinkedList<DescriptorNode>();
		for(DescriptorNode dn:nodes){
			if(dn.getParentNode() == null) rootNodes.add(dn); 
		}
		return rootNodes;
	}
	
	/**
	 * The same root filter, applied to any given list instead of this tree's nodes.
	 */
	public static List<DescriptorNode> getRootNodes(List<DescriptorNode> descriptorNodes){
		List<DescriptorNode> rootNodes = new LinkedList<DescriptorNode>();
		for(DescriptorNode dn:descriptorNodes){
			if(dn.getParentNode() == null) rootNodes.add(dn); 
		}
		return rootNodes;
	}
	
	/**
	 * @param descriptorId the id of the descriptor searched
	 * @return null if descriptor not found, the node containing it otherwise
	 */
	public DescriptorNode getNodeContainingDescriptor (long descriptorId) {
		return getNodeContainingDescriptor(descriptorId,false);
	}
	
	/**
	 * @param descriptorId the id of the descriptor searched
	 * @param treeSearch indicates if tree is fully searched or not
	 * @return null if descriptor not found, the node containing it otherwise
	 */
	public DescriptorNode getNodeContainingDescriptor (long descriptorId,boolean treeSearch) {
		// The tree search follows child links from the roots, so it can reach descendants that are
		// absent from the flat list; the flat search checks only the listed nodes. Either way the
		// first match is returned.
		if (treeSearch){
			return getNodeContainingDescriptorRecursive(descriptorId);
		}else{
			for(DescriptorNode dn:nodes){
				if(dn.getDescriptor()!=null && dn.getDescriptor().getId()==descriptorId) return dn; 
			}
			return null;
		}
	}
	
	/**
	 * @param descriptorId the id of the descriptor searched
	 * @return null if descriptor not found, the node containing it otherwise
	 */
	public DescriptorNode getNodeContainingDescriptorRecursive (long descriptorId) {
		for(DescriptorNode dn:getRootNodes()){
			DescriptorNode found = recursiveFindNode(dn,descriptorId);
			if(found!=null) return found;
		}
		return null;
	}
	
	/**
	 * Recursively finds the node containing the given descriptor.
	 * The tree is visited in a depth fashion way.
	 *
	 * @param dn the root node of the tree to visit
	 * @param descriptorId the descriptor searched
	 * @return DescriptorNode the node containing the id of the descriptor, otherwise null
	 */
	private DescriptorNode recursiveFindNode(DescriptorNode dn,long descriptorId){
		// The node is tested before its children, so the shallowest match along the first branch
		// wins.
		if(dn.getDescriptor()!=null && dn.getDescriptor().getId() == descriptorId)
			return dn;
		for(DescriptorNode childNode : dn.getChildNodes()){
			DescriptorNode found = recursiveFindNode(childNode,descriptorId);
			if(found!=null) return found;
		}
		return null;
	}
	
	/**
	 * Recursively adds node dn and all its descendants to the list tmpNodes. Nodes are
	 * visited in a depth fashion way.
	 * 
	 * @param tmpNodes the list to fill
	 * @param dn the root node of the tree to browse
	 */
	private void recursiveAddNodeToList(List<DescriptorNode> tmpNodes,DescriptorNode dn){
		// The node is added before its subtree, which gives pre-order.
		tmpNodes.add(dn);
		for(DescriptorNode childNode : dn.getChildNodes()){
			recursiveAddNodeToList(tmpNodes,childNode);
		}
	}
	
	public void setNodes(List<DescriptorNode> nodes) {
		// Unlike addNode, this does not set each node's tree link.
		this.nodes = nodes;
	}
	
	public void addNode(DescriptorNode node){
		nodes.add(node);
		// The tree link is set on the node so both sides agree.
		node.setDescriptorTree(this);
	}
	
	public void removeNode(DescriptorNode node){
		nodes.remove(node);
		// Clearing the node's tree link as well leaves the node detached from both sides.
		node.setDescriptorTree(null);
	}
	
	public void addNodes(List<DescriptorNode> nodes){
		for(DescriptorNode e:nodes){
			addNode(e);
		}
	}
	
	public void removeNodes(List<DescriptorNode> nodes){
		for(DescriptorNode e:nodes){
			removeNode(e);
		}
	}

	@Override
	public String toString(){
		String lineSeparator = System.getProperty("line.separator");
		// A header line and a blank line come first, then each root's subtree followed by one more
		// blank line.
		StringBuffer output = new StringBuffer("Descriptor Tree : "+name+lineSeparator+lineSeparator);
		for(DescriptorNode dn:getRootNodes()){
			recursiveToString(dn, output, "", lineSeparator);
			output.append(lineSeparator);
		}
		return output.toString();
	}
	
	public boolean isDescriptionElementStateAvailableWithInapplicabilityConstraints(Descriptor descriptor, Item item) {
		// Uses the flat lookup only. It returns true when the node is missing, has no inapplicable
		// states, or the item records no states for the parent descriptor. It returns false as
		// soon as any recorded state is inapplicable; for example, a node inapplicable on "absent"
		// with the parent described as {absent} gives false.
		DescriptorNode node = getNodeContainingDescriptor(descriptor.getId());
		if(node!=null){
			List<State> inapplicableStates = node.getInapplicableStates();
			if(inapplicableStates!=null && inapplicableStates.size()>0){
				Descriptor parentDescriptor = node.getParentNode().getDescriptor();
				DescriptionElementState parentDescriptorDescription = item.getDescriptionElement(parentDescriptor.getId());
				if(parentDescriptorDescription.getStates()!=null && parentDescriptorDescription.getStates().size()>0){
					for (State is:inapplicableStates){
						if(parentDescriptorDescription.getStates().contains(is)) return false;
					}
				}
				
			}
		}
		return true;
	}
	
	private void recursiveToString(DescriptorNode node, StringBuffer output, String tabs, String lineSeparator){
		// A descriptor node prints its descriptor's name, and a named group node prints only in a
		// group-type tree. A node that prints nothing adds no tab, so its children print at the
		// same indent.
		if(node!=null & node.getDescriptor()!=null){
			output.append(tabs+node.getDescriptor().getName()+lineSeparator);
			tabs+="\t";
		}else if(node!= null && type.equalsIgnoreCase(GROUP_TYPE) && node.getDescriptor()==null && node.getName()!=null){
			output.append(tabs+node.getName()+lineSeparator);
			tabs+="\t";
		}
		for(DescriptorNode childNode : node.getChildNodes()){
			recursiveToString(childNode, output, tabs, lineSeparator);
		}
	}
	
	public String inferTreeTypeFromName(boolean modifyTypeAccordingly){
		String inferredType = OTHER_TYPE;
		// Resets the type to OTHER_TYPE first, so a name that matches neither pattern ends as
		// "other". The check is a case-insensitive substring test: "dependance" or "dependency" is
		// tried first, then "groupes" or "groups".
		if(modifyTypeAccordingly){
			setType(OTHER_TYPE);
		}
		if(name!=null && (name.toLowerCase().contains("dependance")||name.toLowerCase().contains("dependency"))){
			inferredType = DEPENDENCY_TYPE;
			if(modifyTypeAccordingly){
				setType(DEPENDENCY_TYPE);
			}
		}else if(name!=null && (name.toLowerCase().contains("groupes")||name.toLowerCase().contains("groups"))){
			inferredType = GROUP_TYPE;
			if(modifyTypeAccordingly){
				setType(GROUP_TYPE);
			}
		}
		return inferredType;
	}
	
	public String inferTreeTypeFromName(){
		String inferredType = OTHER_TYPE;
		// Never changes the type, and it also checks the current type string. It tests the looser
		// "group", so a name such as "Groupe" gives GROUP_TYPE here, while the other variant
		// returns OTHER_TYPE for it, since "groupe" contains neither "groupes" nor "groups".
		if((name!=null && (name.toLowerCase().contains("dependance")||name.toLowerCase().contains("dependency")))||(type!=null && (type.toLowerCase().contains("dependance")||type.toLowerCase().contains("dependency")))){
			inferredType = DEPENDENCY_TYPE;
		}else if((name!=null && (name.toLowerCase().contains("group")||name.toLowerCase().contains("group")))||(type!=null && (type.toLowerCase().contains("group")||type.toLowerCase().contains("group")))){
			inferredType = GROUP_TYPE;
		}
		return inferredType;
	}
	
	public static boolean isInapplicableRecursive(DescriptorNode descriptorNode, Item item) {
		// A root is never inapplicable, and a node with no inapplicable states returns false
		// without checking its ancestors. If the item's parent description holds any applicable
		// state, the inapplicable check is skipped; if it holds an inapplicable state, the result
		// is true. Otherwise the check climbs to the parent, so an inapplicable ancestor makes
		// this node inapplicable.
		if(descriptorNode.getParentNode()!=null){			
			List<State> inapplicableStates = descriptorNode.getInapplicableStates();
			List<State> applicableStates = descriptorNode.getApplicableStates();
			if (inapplicableStates.size()>0){
				boolean applicableStateChecked=false;
				if (applicableStates.size()>0){
					for(State s:applicableStates){
						if(item.getDescriptionElement(descriptorNode.getParentNode().getDescriptor().getId()).containsState(s.getId())){
							applicableStateChecked=true;
						}
					}
				}if(!applicableStateChecked){
					for(State s:inapplicableStates){
				
						if(item.getDescriptionElement(descriptorNode.getParentNode().getDescriptor().getId()).containsState(s.getId())){
							return true;
						}
					}
				}
				return isInapplicableRecursive(descriptorNode.getParentNode(), item);
			}
			
		}
		return false;
	}

	public DescriptorNode getNodeContainingDescriptorInRoot(long descriptorId) {
		// Checks only root nodes, so a descriptor placed lower in the tree is not found.
		for(DescriptorNode dn:getRootNodes()){
			if(dn.getDescriptor()!=null && dn.getDescriptor().getId()==descriptorId) return dn; 
		}
		return null;
	}

}
