/*
 * One node of a descriptor tree. A node either wraps a descriptor or stands for a named group, and
 * it links to its parent, its children and the tree that owns it. For dependency use it keeps the
 * states of the parent's categorical descriptor that make this node inapplicable, and
 * getApplicableStates returns the rest of those states. Every child-adding path goes through
 * setParentNode, which sets the parent link and also appends the node to the parent's child list.
 */
package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity
public class DescriptorNode extends AbstractDatasetObject implements IDatasetObjectWithResources {
	
	/**
	 * Null for a group node; see containsGroupName.
	 */
	@OneToOne
	private Descriptor descriptor = null;
	
	private String name = null;
	
	@Lob
	private String detail = null;
	
	/**
	 * The inverse side of parentNode: the database links come from each child's parentNode, and
	 * this list mirrors them.
	 */
	@OneToMany(mappedBy = "parentNode", cascade = CascadeType.ALL)
	private List<DescriptorNode> childNodes = null;
	
	@ManyToOne
	@JoinColumn(name = "parentnode_id")
	private DescriptorNode parentNode = null;
	
	@ManyToOne
	@JoinColumn(name = "descriptorTree_id")
	private DescriptorTree descriptorTree = null;
	
	/**
	 * States of the parent node's descriptor under which this node does not apply, stored in a
	 * join table.
	 */
	@ManyToMany
	@JoinTable(
		name="descriptornode_inapplicablestate",
		joinColumns={@JoinColumn(name="descriptornode_id")},
		inverseJoinColumns={@JoinColumn(name="state_id")}
		)
	private List<State> inapplicableStates = null;
	
	@OneToMany(mappedBy = "descriptorNode", cascade = CascadeType.ALL, orphanRemoval=true)
	private List<Resource> resources = null;
	

	public DescriptorNode () {
		this(null);
	}

	public DescriptorNode (Descriptor descriptor){
		this.descriptor = descriptor;
		// All lists are created up front, so the add methods work on a new node.
		childNodes = new ArrayList<DescriptorNode>();
		inapplicableStates = new ArrayList<State>();
		resources = new ArrayList<Resource>();
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(Descriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	public List<DescriptorNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<DescriptorNode> childNodes) {
		// setParentNode appends each child to the list held now, and that list is then replaced by
		// the given one, so only the given list remains as the children.
		for(DescriptorNode e:childNodes){
			e.setParentNode(this);
		}
		this.childNodes = childNodes;
	}
	
	public void addChildNode(DescriptorNode descriptorNode){
		// Goes through setParentNode, which does the append; a null node is ignored.
		if (descriptorNode != null)
			descriptorNode.setParentNode(this);
	}
	
	public void addChildNodes(List<DescriptorNode> descriptorNodes){
		for (DescriptorNode e : descriptorNodes){
			addChildNode(e);
		}
	}

	public DescriptorNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(DescriptorNode parentNode) {
		this.parentNode = parentNode;
		// There is no duplicate check here, so calling twice with the same parent lists this node
		// twice, and a former parent's child list is left unchanged.
		if(parentNode!=null)
			parentNode.getChildNodes().add(this);
	}
	
	public DescriptorTree getDescriptorTree() {
		return descriptorTree;
	}

	public void setDescriptorTree(DescriptorTree descriptorTree) {
		this.descriptorTree = descriptorTree;
	}

	public List<State> getApplicableStates(){
		List<State> applicableStates = new ArrayList<State>();
		List<State> states = null;
		// Only a parent holding a categorical descriptor yields states; in every other case the
		// list is empty. For example, with parent states A, B and C and inapplicable B, the result
		// is A and C, in the parent's order.
		if(getParentNode()!=null && getParentNode().getDescriptor()!=null && getParentNode().getDescriptor().isCategoricalType()){
			states = ((CategoricalDescriptor)getParentNode().getDescriptor()).getStates();
			for(State s:states){
				if (!inapplicableStates.contains(s))
					applicableStates.add(s);
			}
		}
		return applicableStates;
	}
	
	public List<State> getInapplicableStates() {
		return inapplicableStates;
	}

	public void setInapplicableStates(List<State> inapplicableStates) {
		this.inapplicableStates = inapplicableStates;
	}
	
	public boolean addInapplicableState(State state){
		// Accepts only states that belong to the parent's descriptor, compared by reference. An
		// already-listed state returns true without being added twice.
		if (state.getCategoricalDescriptor() == this.getParentNode().getDescriptor()){
			if (!inapplicableStates.contains(state))
				inapplicableStates.add(state);
			return true;
		}
		return false;
	}
	
	public boolean removeInapplicableState(State state){
		for(State s:inapplicableStates){
			// Matches on id rather than equals, then removes that exact element.
			if (s.getId()==state.getId()){
				return inapplicableStates.remove(s);
			}
		}
	return false;
	}
	
	public void removeAllInapplicableStates(){
		inapplicableStates.clear();
	}

	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	@Override
	public List<Resource> getResources() {
		return resources;
	}

	@Override
	public void setResources(List<Resource> resources) {
		for(Resource r:resources){
			r.setObject(this);
		}
		this.resources = resources;
	}
	
	@Override
	public Resource getResource(long id) {
		for (Resource r:resources){
			if (r.getId()==id) return r;
		}
		return null;
	}
	
	@Override
	public void addResource(Resource resource) {
		resource.setObject(this);
		resources.add(resource);
	}
	
	@Override
	public void removeResource(Resource resource){
		if(resources.contains(resource))
			resources.remove(resource);
	}
	
	@Override
	public void removeAllResources () {
		resources.clear();
	}
	
	public boolean containsGroupName(){
		// A group is a node with no descriptor and a name that is not blank; for example, a name
		// of "  " does not count.
		return (getDescriptor()==null && getName()!=null && getName().trim().length()>0);
	}
	
	public boolean containsDescriptor(){
		// The plain negation, so a node with no descriptor and a null or blank name also returns
		// true here.
		return !containsGroupName();
	}

}
