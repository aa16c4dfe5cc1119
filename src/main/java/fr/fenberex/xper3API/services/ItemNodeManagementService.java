package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.ItemNodeDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.ItemNode;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static services for ItemNode. Most methods delegate to ItemNodeDao using the session factory for
 * the given database credentials.
 */
public class ItemNodeManagementService {
    
    /* Basic CRUD operation on ItemNode.
     */
    
    /**
     * Create an item node in db.
     * 
     * @param itemNode : item node to save
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The ID of the new ItemNode in DB
     * @throws Exception
     */
    public static long create(ItemNode itemNode, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemNodeDao.create(sessionFactory, itemNode);
    }
    
    /**
     * Read an item node from the data base with the id.
     * 
     * @param id : ID of the item node
     * @param withChildNodes : Retrieve in the same time child item node if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The item node with this ID if exists, null else.
     * @throws Exception
     */
    public static ItemNode read(long id, boolean withChildNodes, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemNodeDao.read(sessionFactory, id, withChildNodes);
    }
    
    /**
     * Read all items node from the data base.
     * 
     * @param withChildNodes : Retrieve in the same time all child nodes if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The List of items node
     * @throws Exception
     */
    public static List<ItemNode> readAll(boolean withChildNodes, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemNodeDao.readAll(sessionFactory, withChildNodes);
    }
    
    /**
     * Delete an item node from DB.
     * 
     * @param id : ID of item node to delete
     * @param withChildNodes : delete the child nodes too if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @throws Exception
     */
    public static void delete(long id, boolean withChildNodes, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        ItemNodeDao.delete(sessionFactory, id,withChildNodes);
    }
    
    
    /**
     * Check if the item has parent node. If it has, the ID of its parent node is compare to the input IDs. If one of them is equal, this method return true,
     * otherwise it returns false. If no old parent is given (null or -1), returns true when the item node has no parent.
     * An id that matches no item node gives false.
     * @param movedItemNodeId : The ID of the item
     * @param oldParentItemNodeId  : The ID of the parent of the item
     * @param newParentItemNodeId : The ID of the new parent of the item
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password 
     * @return True if the item has parent and the ID of its parent is equale to the input, false otherwise
     * @throws Exception
     */
    public static boolean checkItemHasParentNode(Long movedItemNodeId, Long oldParentItemNodeId,  Long newParentItemNodeId, String dbName, String login, String password) throws Exception {
        // The node is read without its child nodes, since only its parent is inspected below.
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        ItemNode itemNodeFromDB = ItemNodeDao.read(sessionFactory, movedItemNodeId, false);
        
        // A null or -1 old parent means the root level: the result is true only when the node has
        // no parent. newParentItemNodeId is consulted only when an old parent is given.
        if (oldParentItemNodeId != null && oldParentItemNodeId != -1) {
            // A node without a parent gives false in this branch, whatever ids are passed.
            if (itemNodeFromDB != null && itemNodeFromDB.getParentNode() != null
                && (itemNodeFromDB.getParentNode().getId() == oldParentItemNodeId // Test if is equale to the old parent
                    || (newParentItemNodeId != null && itemNodeFromDB.getParentNode().getId() == newParentItemNodeId)  // Test the new parent
                )
            ) {
                return true;
            }
        } else { // The old Id is -1 // We test if is at the level one. If it is, return true
            if (itemNodeFromDB != null && itemNodeFromDB.getParentNode() == null){
                return true;
            }
        }
        
        return false;

    }
    
    /**    
     * Change the parent node of input item node.
     * 
     * @param movedItemNodeId : ID of item node to move
     * @param newParentItemNodeId : ID of the new parent node (null to have no parent)
     * @param oldParentItemNodeId : ID of the old parent node
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @throws Exception
     */
    
    public static void changeParentNode(
        Long movedItemNodeId, Long newParentItemNodeId, 
        Long oldParentItemNodeId, String dbName, 
        String login, String password
    ) throws Exception {

        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        ItemNode oldParentItemNode = null;
        ItemNode newParentItemNode = null;
        // The session is opened before the read, outside any transaction. The else branch below
        // closes it when the node is missing, so every path closes it.
        Session session = sessionFactory.openSession();

        ItemNode movedItemNode = ItemNodeDao.read(session, movedItemNodeId);

        // If no node has this id, the method returns without error and changes nothing.
        if (movedItemNode != null) {
            Transaction transaction = null;

            try {
                transaction = session.beginTransaction();

                if (newParentItemNodeId != null) // Is not root
                    newParentItemNode = ItemNodeDao.read(session, newParentItemNodeId);

                // oldParentItemNodeId is taken as given and is not checked against the node's
                // current parent.
                if (oldParentItemNodeId != null) // Is not root
                    oldParentItemNode = ItemNodeDao.read(session, oldParentItemNodeId);

                // The node is removed from the old parent's child collection. Setting its parent
                // reference below also adds it to the new parent's child collection.
                if (oldParentItemNode != null)
                    oldParentItemNode.getChildNodes().remove(movedItemNode);

                // A null or unknown new parent id makes the node a root-level node.
                if (newParentItemNode != null) // It isn't root
                    movedItemNode.setParentNode(newParentItemNode);
                else movedItemNode.setParentNode(null);

                // No explicit update call is made. Changes to the nodes read in this session are
                // committed here.
                transaction.commit();
            } catch(HibernateException e) {
                if (transaction != null) transaction.rollback();
                e.printStackTrace();
                throw e;
            } finally {
                session.close();
            }
        } else {
            session.close();
        }
    }
}
