package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Node of an {@link ItemTree}, mirroring {@link DescriptorNode}.
 */
@Entity
public class ItemNode extends AbstractDatasetObject {

	// An item that a concurrent delete has just removed reads as null instead of failing the read
	// of every node that deleting an item does.
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	private Item item = null;

	/**
	 * The list is the inverse side: only parentNode decides the stored parent. Cascade ALL saves
	 * and deletes listed children with this node.
	 */
	@OneToMany(mappedBy = "parentNode", cascade = CascadeType.ALL)
	private List<ItemNode> childNodes = null;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parentnode_id")
	private ItemNode parentNode = null;

	@ManyToOne
	@JoinColumn(name = "itemTree_id")
	private ItemTree itemTree = null;

	/**
	 * The no-argument constructor lets Hibernate build nodes; like the other constructor, it
	 * leaves childNodes as an empty list, never null.
	 */
	public ItemNode () {
		this(null);
	}

	public ItemNode (Item item){
		this.item = item;
		childNodes = new ArrayList<ItemNode>();
	}

	public Item getItem() {
		return item;
	}

	public List<ItemNode> getChildNodes() {
		return childNodes;
	}

	/**
	 * A null node is ignored. The node is not taken out of its former parent's list.
	 */
	public void addChildNode(ItemNode itemNode){
		if (itemNode != null)
			itemNode.setParentNode(this);
	}

	public ItemNode getParentNode() {
		return parentNode;
	}

	/**
	 * Setting null, or a new parent, leaves the node in its old parent's list. Setting the same
	 * parent twice adds it twice.
	 */
	public void setParentNode(ItemNode parentNode) {
		this.parentNode = parentNode;
		if(parentNode!=null)
			parentNode.getChildNodes().add(this);
	}

	public ItemTree getItemTree() {
		return itemTree;
	}

	/**
	 * Does not add the node to the tree's list; ItemTree.addNode sets both sides.
	 */
	public void setItemTree(ItemTree itemTree) {
		this.itemTree = itemTree;
	}

}
