package fr.fenberex.xper3API.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * Node of an {@link ItemTree}, mirroring {@link DescriptorNode}.
 */
@Entity
public class ItemNode extends AbstractDatasetObject {

	@ManyToOne
	private Item item = null;

	@OneToMany(mappedBy = "parentNode", cascade = CascadeType.ALL)
	private List<ItemNode> childNodes = null;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parentnode_id")
	private ItemNode parentNode = null;

	@ManyToOne
	@JoinColumn(name = "itemTree_id")
	private ItemTree itemTree = null;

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

	public void addChildNode(ItemNode itemNode){
		if (itemNode != null)
			itemNode.setParentNode(this);
	}

	public ItemNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ItemNode parentNode) {
		this.parentNode = parentNode;
		if(parentNode!=null)
			parentNode.getChildNodes().add(this);
	}

	public ItemTree getItemTree() {
		return itemTree;
	}

	public void setItemTree(ItemTree itemTree) {
		this.itemTree = itemTree;
	}

}
