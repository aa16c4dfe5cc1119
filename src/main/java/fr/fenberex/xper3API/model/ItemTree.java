/*
 * A named, typed tree of items that stores all its nodes in one flat list; parent and child links
 * live in the nodes themselves. addNode keeps both sides of the node-to-tree link in step.
 * toString rebuilds the hierarchy by starting from the nodes that have no parent and indenting one
 * tab per level.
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

/**
 * Tree of items (the rank tree), mirroring {@link DescriptorTree}.
 */
@Entity
public class ItemTree extends AbstractDatasetObject implements IDatasetObjectWithName {

	@Column(nullable = true)
	private String name = null;
	@Lob
	@Column(nullable = true)
	private String detail = null;
	private String type = null;

	/**
	 * mappedBy means the node's itemTree column owns the link. With orphanRemoval, a node removed
	 * from this list is deleted at flush.
	 */
	@OneToMany(mappedBy = "itemTree", cascade = CascadeType.ALL, orphanRemoval=true)
	private List<ItemNode> nodes = null;

	/**
	 * The no-argument constructor JPA needs delegates here, so that nodes is a non-null empty list
	 * on a new tree.
	 */
	public ItemTree () {
		this(null);
	}

	public ItemTree (String name) {
		this.name = name;
		nodes = new ArrayList<ItemNode>();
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

	public List<ItemNode> getNodes() {
		return nodes;
	}

	public void addNode(ItemNode node){
		nodes.add(node);
		// Because the list is the mappedBy side, only the node's itemTree field gets written to
		// the database; adding to the list alone would leave the column empty.
		node.setItemTree(this);
	}

	public void addNodes(List<ItemNode> nodes){
		// The parameter hides the nodes field, so this loop walks the argument, and addNode
		// appends each entry to the field.
		for(ItemNode e:nodes){
			addNode(e);
		}
	}

	@Override
	public String toString(){
		String lineSeparator = System.getProperty("line.separator");
		StringBuffer output = new StringBuffer("Item Tree : "+name+lineSeparator+lineSeparator);
		List<ItemNode> rootNodes = new LinkedList<ItemNode>();
		for(ItemNode node:nodes){
			if(node.getParentNode() == null) rootNodes.add(node);
		}
		for(ItemNode node:rootNodes){
			recursiveToString(node, output, "", lineSeparator);
			output.append(lineSeparator);
		}
		return output.toString();
	}

	private void recursiveToString(ItemNode node, StringBuffer output, String tabs, String lineSeparator){
		// A node with no item prints nothing and its children keep the same indentation. For
		// example, root A, itemless child X and grandchild B print as A, then a tab and B.
		if(node.getItem()!=null){
			output.append(tabs+node.getItem().getName()+lineSeparator);
			tabs+="\t";
		}
		for(ItemNode childNode : node.getChildNodes()){
			recursiveToString(childNode, output, tabs, lineSeparator);
		}
	}

}
