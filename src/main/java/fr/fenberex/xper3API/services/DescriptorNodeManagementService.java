/*
 * Static entry points that manage descriptor nodes in the database named by dbName, each first
 * resolving a SessionFactory for dbName, login and password through the SessionFactoryManager
 * singleton. The plain create, read, readAll and delete calls hand that factory straight to
 * DescriptorNodeDao. The other writing methods open their own session, begin a transaction, load
 * nodes, states, descriptors or trees, change them and commit. When a HibernateException is caught
 * inside such a transaction, they roll back, print the stack trace and rethrow, and each session
 * they open is closed in a finally block. Trees of type "group" get special handling: group nodes
 * are attached to one, and a descriptor added to or removed from a group gets a node there, while
 * the three check methods only read nodes and return booleans.
 */
package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.DescriptorNodeDao;
import fr.fenberex.xper3API.dao.DescriptorTreeDao;
import fr.fenberex.xper3API.dao.ResourceDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.dao.StateDao;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.DescriptorTree;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.model.State;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class DescriptorNodeManagementService {

	/**
	 * Passes the node to the factory overload of DescriptorNodeDao.create and returns the id it
	 * gives back; unlike createGroupNode, no group tree is touched here.
	 */
	public static long create(DescriptorNode descriptorNode, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorNodeDao.create(sessionFactory, descriptorNode);
	}

	// Specific create group node to add into dependency trees on creation
	public static long createGroupNode(DescriptorNode groupNode, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		Long id = null;
		
		try {
			transaction = session.beginTransaction();
			// Only a node for which containsGroupName() is true is offered to a tree; if that
			// check fails or no tree of type "group" exists, the node is still created below
			// without being added to a tree here.
			if (groupNode.containsGroupName()) {
				// Get Group Dependency Tree
				List<DescriptorTree> groupTrees = DescriptorTreeDao.readOnlySpecificType(session, "group");
				if (groupTrees.size() > 0) {
					// Only the first group tree in the returned list receives the node, and
					// addNode runs before the node is created so both changes belong to the same
					// transaction.
					groupTrees.get(0).addNode(groupNode);
				}
			}
			id = DescriptorNodeDao.create(session, groupNode);
			
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		
		return id;
	}
	
	/**
	 * The three flags are passed through to DescriptorNodeDao.read and select whether child nodes,
	 * parent node details and resources are requested along with the node.
	 */
	public static DescriptorNode read(long id, boolean withChildNodes, boolean withParentNodeDetails, boolean withResources,
			String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorNodeDao.read(sessionFactory, id, withChildNodes, withParentNodeDetails, withResources);
	}
	
	public static List<DescriptorNode> readAll(boolean withChildNodes, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		return DescriptorNodeDao.readAll(sessionFactory, withChildNodes);
	}
	
	public static void updateBasicTypeAttributs(long id, DescriptorNode descriptorNode, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		// A null descriptorNode does nothing at all; an id with no stored node commits an empty
		// transaction.
		if (descriptorNode != null) {
			Session session = sessionFactory.openSession();
			Transaction transaction = null;
			
			try {
				transaction = session.beginTransaction();

				DescriptorNode descriptorNodeFromDB = DescriptorNodeDao.read(session, id);
				if (descriptorNodeFromDB != null) {
					// Only name and detail are copied onto the node loaded in this session; every
					// other field of descriptorNode is ignored, and the commit below is the only
					// write step after the setters.
					descriptorNodeFromDB.setName(descriptorNode.getName());
					descriptorNodeFromDB.setDetail(descriptorNode.getDetail());
				}
				
				transaction.commit();
			} catch (HibernateException e) {
				transaction.rollback();
				e.printStackTrace();
				throw e;
			} finally {
				session.close();
			}
		}
	}

	public static void updateChildNode(long targetId, long futurChildNodeId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		try {
			transaction = session.beginTransaction();

			DescriptorNode parentDescriptorNode = DescriptorNodeDao.read(session, targetId);
			DescriptorNode childDescriptorNode = DescriptorNodeDao.read(session, futurChildNodeId);
			// The link is made only when both nodes exist and their trees have the same id;
			// otherwise the method commits without change and returns normally, so the caller gets
			// no sign that nothing was linked.
			if (parentDescriptorNode != null && childDescriptorNode != null &&
					parentDescriptorNode.getDescriptorTree().getId() == childDescriptorNode.getDescriptorTree().getId()) {
				parentDescriptorNode.addChildNode(childDescriptorNode);
			}
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}
	
	public static void addInapplicableState(long nodeId, long stateId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		try {
			transaction = session.beginTransaction();
			// Node and state are both read in this session, so the link made by
			// addInapplicableState belongs to this transaction and is committed with it.
			DescriptorNode descriptorNode = DescriptorNodeDao.read(session, nodeId);
			State state = StateDao.read(session, stateId);
			descriptorNode.addInapplicableState(state);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}
	
	public static void removeInapplicableState(long nodeId, long stateId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		try {
			transaction = session.beginTransaction();
			// Mirrors addInapplicableState: both objects come from this session and the removal is
			// committed with this transaction.
			DescriptorNode descriptorNode = DescriptorNodeDao.read(session, nodeId);
			State state = StateDao.read(session, stateId);
			descriptorNode.removeInapplicableState(state);
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}
	
	public static void delete(long id, boolean withChildNodes, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		// withChildNodes is forwarded unchanged to the DAO delete.
		DescriptorNodeDao.delete(sessionFactory, id, withChildNodes);
	}
	
	/**
	 * Returns true if either the moved node or the new parent has a calculated descriptor. A
	 * missing node, or a group node without a descriptor, counts as not calculated. Each read
	 * uses its own session, with no children, parent details or resources.
	 */
	public static boolean checkDescriptorIsCalculatedType(long movedDescriptorNodeId, long newParentDescriptorNodeId, 
			String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		DescriptorNode movedDescriptorNodeFromDB = DescriptorNodeDao.read(sessionFactory, movedDescriptorNodeId, false, false, false);
		DescriptorNode newParentDescriptorNodeFromDB = DescriptorNodeDao.read(sessionFactory, newParentDescriptorNodeId, false, false, false);

		if ((movedDescriptorNodeFromDB != null && movedDescriptorNodeFromDB.getDescriptor() != null && movedDescriptorNodeFromDB.getDescriptor().isCalculatedType()) ||
			(newParentDescriptorNodeFromDB != null && newParentDescriptorNodeFromDB.getDescriptor() != null && newParentDescriptorNodeFromDB.getDescriptor().isCalculatedType())){
			return true;
		}
		
		return false;
	}
	
	/**
	 * A missing parent node, or one without a descriptor, yields false.
	 */
	public static boolean checkParentDescriptorIsCategoricalType(long newParentDescriptorNodeId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		DescriptorNode newParentDescriptorNodeFromDB = DescriptorNodeDao.read(sessionFactory, newParentDescriptorNodeId, false, false, false);

		if (newParentDescriptorNodeFromDB != null && newParentDescriptorNodeFromDB.getDescriptor() != null && newParentDescriptorNodeFromDB.getDescriptor().isCategoricalType()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * An old parent id of null or -1 means the node sat at the top level. In that case the result
	 * is true only if it still has no parent. Otherwise the result is true when its current parent
	 * matches the old or the new parent id. An id that matches no node gives false.
	 */
	public static boolean checkDescriptorHasParentNode(Long movedDescriptorNodeId, Long oldParentDescriptorNodeId,
			Long newParentDescriptorNodeId, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		DescriptorNode descriptorNodeFromDB = DescriptorNodeDao.read(sessionFactory, movedDescriptorNodeId, false, false, false);

		// Example: old 5 and new 9 give true when the node's current parent is 5 or 9, so the
		// check passes whether or not the move has already been applied.
		if (oldParentDescriptorNodeId != null && oldParentDescriptorNodeId != -1) {
			if (descriptorNodeFromDB != null && descriptorNodeFromDB.getParentNode() != null && 
				(descriptorNodeFromDB.getParentNode().getId() == oldParentDescriptorNodeId ||
					(newParentDescriptorNodeId != null && newParentDescriptorNodeId == descriptorNodeFromDB.getParentNode().getId()))) {
				return true;
			}
		} else if (descriptorNodeFromDB != null && descriptorNodeFromDB.getParentNode() == null) {
			return true;
		}
		
		return false;
	}
	
	public static void changeParentNode(Long movedDescriptorNodeId, Long newParentDescriptorNodeId, Long oldParentDescriptorNodeId, 
								String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		DescriptorNode movedDescriptorNode = null, oldParentDescriptorNode = null, newParentDescriptorNode = null;
		
		Session session = sessionFactory.openSession();
		try {
			// The moved node is read before any transaction begins, and the same session is reused
			// for the transaction below; if this read throws, movedDescriptorNode is still null,
			// so the finally closes the session before the exception leaves the method.
			movedDescriptorNode = DescriptorNodeDao.read(session, movedDescriptorNodeId);
		} finally {
			// Without a node to move, the block below, which closes the session, does not run
			if (movedDescriptorNode == null)
				session.close();
		}
		
		if (movedDescriptorNode != null) {

			Transaction transaction = null;
			
			try {
				transaction = session.beginTransaction();
				
				// A null new parent id leaves newParentDescriptorNode null, which makes the node
				// top-level below.
				if (newParentDescriptorNodeId != null) {
					newParentDescriptorNode = DescriptorNodeDao.read(session, newParentDescriptorNodeId);
				}
				if (oldParentDescriptorNodeId != null) {
					oldParentDescriptorNode = DescriptorNodeDao.read(session, oldParentDescriptorNodeId);
				}
				// Remove from the old parent's child nodes
				if (oldParentDescriptorNode != null) {
					// Removing from a collection that does not hold the node changes nothing, so
					// an old parent id that is not the real parent leaves its children as they
					// were.
					oldParentDescriptorNode.getChildNodes().remove(movedDescriptorNode);
				}
				// Attach to the new parent, or detach if moved to the top of the tree structure
				if (newParentDescriptorNode != null) {
					// Only the moved node's parent reference is set; the new parent's child
					// collection is not touched in this method.
					movedDescriptorNode.setParentNode(newParentDescriptorNode);
				} else {
					movedDescriptorNode.setParentNode(null);
				}

				// Every move, even to the same parent, replaces the node's inapplicable states
				// with a new empty list.
				movedDescriptorNode.setInapplicableStates(new ArrayList<State>());
				
				transaction.commit();
			} catch (HibernateException e) {
				transaction.rollback();
				e.printStackTrace();
				throw e;
			} finally {
				session.close();
			}
		}
	}
	
	/**
	 * "all" deletes the resources of every type.
	 */
	public static void deleteAllResources(long id, String dbName, String login, String password) throws Exception {
		deleteAllResources(id, dbName, login, password, "all");
	}
	
	public static void deleteAllResources(long id, String dbName, String login, String password, String typeOfResourceToDelete) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
		
		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		
		try {
			transaction = session.beginTransaction();

			DescriptorNode descriptorNodeFromDB = DescriptorNodeDao.read(session, id);
			if(descriptorNodeFromDB != null)
			{
				// Matches are gathered into a separate list first, so the node's resource
				// collection is not changed while the for-each loop walks it, which on standard
				// Java collections would risk a ConcurrentModificationException.
				List<Resource> resources2delete = new ArrayList<Resource>();
				for(Resource resource : descriptorNodeFromDB.getResources())
				{
					// The type test uses String.equals, so it is exact and case-sensitive: a
					// filter that differs only in letter case matches nothing, while "all" matches
					// every resource.
					if("all".equals(typeOfResourceToDelete) || resource.getType().equals(typeOfResourceToDelete))
					{
						resources2delete.add(resource);
					}
				}
				for(Resource resource : resources2delete)
				{
					// Each resource is deleted by id through ResourceDao and also removed from the
					// node, so the node's collection no longer holds it when the transaction
					// commits.
					ResourceDao.delete(session, resource.getId());
					descriptorNodeFromDB.removeResource(resource);
				}
			}
			
			transaction.commit();
		} 
		catch (HibernateException e)
		{
			transaction.rollback();
			e.printStackTrace();
			throw e;
		}
		finally
		{
			session.close();
		}
	}
	
	public static void addDescriptorIntoGroup(long idDescriptor, long idGroupNode, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		try {
			transaction = session.beginTransaction();
			
			DescriptorNode nodeOfGroup = DescriptorNodeDao.read(session, idGroupNode);
			
			// Nothing is changed unless the node exists and its tree has type "group"; in every
			// other case the method commits an empty transaction.
			if (nodeOfGroup != null && nodeOfGroup.getDescriptorTree() != null && nodeOfGroup.getDescriptorTree().getType().equals("group")) {
				
				// Only direct children of this group node are scanned; one whose descriptor
				// already has this id aborts with an Xper3Exception of type
				// descriptor_already_in_group before anything is created.
				for (DescriptorNode dn : nodeOfGroup.getChildNodes()) {
					if (dn.getDescriptor() != null && dn.getDescriptor().getId() == idDescriptor) {
						Xper3Exception descriptorAlreadyInGroupException = new Xper3Exception();
						descriptorAlreadyInGroupException.setExceptionType("descriptor_already_in_group");
						throw descriptorAlreadyInGroupException;
					}
				}
				
				// The descriptor read and the new node's create go through the factory overloads
				// of the DAOs, not through this method's session, while addChildNode acts on the
				// group node loaded in this session.
				Descriptor d = DescriptorDao.read(sessionFactory, idDescriptor,false);
				// The new node shares the group node's tree and is made its child before it is
				// created.
				DescriptorNode dn = new DescriptorNode();
				dn.setDescriptor(d);
				dn.setDescriptorTree(nodeOfGroup.getDescriptorTree());
				nodeOfGroup.addChildNode(dn);
				
				DescriptorNodeDao.create(sessionFactory, dn);
			}
			
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		
	}

	public static void removeDescriptorFromGroup(long idDescriptor, long idGroupNode, String dbName, String login, String password) throws Exception {
		SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);

		Session session = sessionFactory.openSession();
		Transaction transaction = null;
		
		try {
			transaction = session.beginTransaction();
			
			DescriptorNode nodeOfGroup = DescriptorNodeDao.read(session, idGroupNode);
			
			if (nodeOfGroup != null && nodeOfGroup.getDescriptorTree() != null && nodeOfGroup.getDescriptorTree().getType().equals("group")) {
				// Matching children are collected first and removed in a second loop, so the child
				// collection is not modified while it is iterated.
				List<DescriptorNode> nodeToRemove = new ArrayList<DescriptorNode>();
				for (DescriptorNode dn : nodeOfGroup.getChildNodes()) {
					if (dn.getDescriptor() != null && dn.getDescriptor().getId() == idDescriptor) {
						nodeToRemove.add(dn);
					}
				}
				for (DescriptorNode dn : nodeToRemove)
				{
					// Each match leaves the tree's node list and the group's children before its
					// row is deleted, with withChildNodes false.
					nodeOfGroup.getDescriptorTree().removeNode(dn);
					nodeOfGroup.getChildNodes().remove(dn);
					
					DescriptorNodeDao.delete(session, dn.getId(),false);
				}
				
				// These updates, and the lookup below, run even when no child matched.
				DescriptorTreeDao.update(session, nodeOfGroup.getDescriptorTree());
				DescriptorNodeDao.update(session, nodeOfGroup);

				Descriptor descriptor = DescriptorDao.read(session, idDescriptor);	
				// After the removals, the group tree is searched for another node still holding
				// this descriptor, and the descriptor is pointed at it.
				DescriptorNode newParent = nodeOfGroup.getDescriptorTree().getNodeContainingDescriptor(idDescriptor);

				// Change dependency tree
				if (newParent != null) {
						descriptor.setDescriptorNodeInGroupTree(newParent); 
					
						DescriptorDao.update(session, descriptor);
				} else {
					// With no such node, a fresh node holding the descriptor is created in the
					// group tree with no parent assigned here, so the descriptor still has a node
					// in the group tree after leaving its last group.
					newParent = new DescriptorNode();
					newParent.setDescriptor(descriptor);
					newParent.setDescriptorTree(nodeOfGroup.getDescriptorTree());
					descriptor.setDescriptorNodeInGroupTree(newParent);
					
					DescriptorNodeDao.create(session, newParent);
				}
			}
			
			transaction.commit();
		} catch (HibernateException e) {
			transaction.rollback();
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
	}
}
