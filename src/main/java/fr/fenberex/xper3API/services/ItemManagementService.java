package fr.fenberex.xper3API.services;

import fr.fenberex.xper3API.dao.DescriptorDao;
import fr.fenberex.xper3API.dao.ItemDao;
import fr.fenberex.xper3API.dao.ItemNodeDao;
import fr.fenberex.xper3API.dao.ItemTreeDao;
import fr.fenberex.xper3API.dao.ResourceDao;
import fr.fenberex.xper3API.dao.SessionFactoryManager;
import fr.fenberex.xper3API.model.DescriptionElementState;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.model.ItemNode;
import fr.fenberex.xper3API.model.ItemTree;
import fr.fenberex.xper3API.model.QuantitativeMeasure;
import fr.fenberex.xper3API.model.Resource;
import fr.fenberex.xper3API.utils.Xper3Exception;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Static services for Item. Methods that take dbName, login and password open and close their own
 * session and transaction. Overloads that take a Session leave commit, rollback and closing to the
 * caller.
 */
public class ItemManagementService {
    
    /* Basic CRUD operation on Item.
     */
    
    /**
     * Create an item in db.
     * 
     * @param item : item to save
     * @param createNodeInRankTree : create node in rank item tree if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The ID of the new Item in DB
     * @throws Exception
     */
    public static long create(Item item, boolean createNodeInRankTree, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        
        // The initial -1 is never returned. Either create assigns the id or an exception leaves
        // the method.
        long id = -1;
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        
        try {
            transaction = session.beginTransaction();
            // A parentItemNodeId of -1 leaves the new rank node without a parent.
            id = create(session, item, createNodeInRankTree, -1l);
            transaction.commit();
        } catch(HibernateException e) {
            if (transaction != null) transaction.rollback();
            e.printStackTrace();
            // A HibernateException whose message contains "duplicate entry" or "could not execute
            // statement", compared in lower case, is rethrown as an Xper3Exception typed
            // "duplicate_entry". Callers then test that type instead of parsing messages. Every
            // other HibernateException is rethrown unchanged after rollback.
            if((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
                Xper3Exception duplicateEntryException = new Xper3Exception(e);
                duplicateEntryException.setExceptionType("duplicate_entry");
                throw duplicateEntryException;
            } else {
                throw e;
            }
        } finally {
            // Runs on every path, including both rethrows, so the session never outlives the call.
            session.close();
        }
        return id;
    }
    
    /**
     * Create an item in db.
     * 
     * @param session : current hibernate session
     * @param item : item to save
     * @param createNodeInRankTree : create node in rank item tree if true
     * @param parentItemNodeId : if is >= 0, set is value as parent item when the item is add in rank tree (if createNodeInRankTree).
     * @return The ID of the new Item in DB
     * @throws HibernateException 
     */
    public static long create(Session session, Item item, boolean createNodeInRankTree, long parentItemNodeId) throws HibernateException {
        // The item is saved first, so it already exists when the rank node that references it is
        // created.
        long id = ItemDao.create(session, item);
        
        if(createNodeInRankTree) {
            //Adding the item too in item rank nodes
            List<ItemTree> rankItemTree = ItemTreeDao.readOnlySpecificType(session, "rank");
            // If no "rank" tree exists, no node is created and no error is raised. Otherwise only
            // the first rank tree receives the node.
            if(rankItemTree.size() > 0) {
                ItemNode itemNode = new ItemNode(item);
                rankItemTree.get(0).addNode(itemNode);
                ItemNodeDao.create(session, itemNode);
                // Any negative parentItemNodeId keeps the node at the root level. A non-negative
                // id is read in this session and set as parent after the node is created.
                if(parentItemNodeId != -1l && parentItemNodeId >= 0l) {
                    ItemNode parentItemNode = ItemNodeDao.read(session, parentItemNodeId);
                    itemNode.setParentNode(parentItemNode);
                }
            }
        }
        
        //description element of descriptors must belong to an item, so we must create 
        //a description element for each descriptor that already exist
        List<Descriptor> descriptors = DescriptorDao.readAll(session);
        for(Descriptor descriptor : descriptors) {
            if(item.getDescriptionElement(descriptor.getId()) == null) {
                DescriptionElementState descriptionElementState = new DescriptionElementState();
                if(descriptor.isQuantitativeType()) {
                    descriptionElementState.setQuantitativeMeasure(new QuantitativeMeasure());
                }
                item.addDescriptionElement(descriptor, descriptionElementState);
            }
        }
        return id;
    }
    
    /**
     * Create an item in db and move to another parent node in rank item tree.
     * 
     * @param item : Item to save
     * @param parentItemNodeId : the parent for the rank item node if it is specify (if >= 0)
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The ID of the new Item in DB
     * @throws Exception
     */
    public static long createAndMoveInRankItemTree(Item item, long parentItemNodeId, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        
        long itemId = -1;
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        
        try {
            transaction = session.beginTransaction();
            // Always adds a rank node here, placed under parentItemNodeId when that id is
            // non-negative.
            itemId = create(session, item, true, parentItemNodeId);
            transaction.commit();
        } catch(HibernateException e) {
            if (transaction != null) transaction.rollback();
            e.printStackTrace();
            if((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
                Xper3Exception duplicateEntryException = new Xper3Exception(e);
                duplicateEntryException.setExceptionType("duplicate_entry");
                throw duplicateEntryException;
            } else {
                throw e;
            }
        } finally {
            session.close();
        }
        return itemId;
    }

    /**
     * Save a list of items in db.
     * 
     * @param session : current hibernate session
     * @param items : items to save
     * @param createNodeInRankTree : create node in rank item tree if true
     * @throws HibernateException
     */
    public static void create(Session session, List<Item> items, boolean createNodeInRankTree) throws HibernateException {
        // All items share the caller's session and transaction. If one fails, the items before it
        // are still in the session, and it is up to the caller to roll back.
        for(Item item : items) {
            create(session, item, createNodeInRankTree, -1l);
        }
    }

    /**
     * Read an item from the data base with the id.
     * 
     * @param id : ID of the item
     * @param withResources : Retrieve in the same time all resources if true
     * @param withDescription : Retrieve in the same time all description element states if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The Item with this ID if exists, null else.
     * @throws Exception
     */
    public static Item read(long id, boolean withResources, boolean withDescription, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemDao.read(sessionFactory, id, withResources, withDescription);
    }
    
    /**
     * Read all items with those ids from the data base
     * 
     * @param ids : IDs of items
     * @param withResources : Retrieve in the same time all resources if true
     * @param withDescription : Retrieve in the same time all description element states if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return Items which has this IDs (in the list of id, if an item is not find then null is added in list)
     * @throws Exception
     */
    public static List<Item> read(List<Long> ids, boolean withResources, boolean withDescription, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemDao.read(sessionFactory, ids, withResources, withDescription);
    }
    
    /**
     * Read an item from the data base with the name.
     * 
     * @param itemName : Name of item
     * @param withResources : Retrieve in the same time all resources if true
     * @param withDescription : Retrieve in the same time all description element states if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The Item with this name if exists, null else.
     * @throws Exception
     */
    public static Item read(String itemName, boolean withResources, boolean withDescription, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemDao.read(sessionFactory, itemName, withResources, withDescription);
    }
    
    /**
     * Read all items into the data base.
     * 
     * @param withResources : Retrieve in the same time all resources if true
     * @param withDescription : Retrieve in the same time all description element states if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return All Items into database
     * @throws Exception
     */
    public static List<Item> readAll(boolean withResources, boolean withDescription, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemDao.readAll(sessionFactory, withResources, withDescription);
    }
    
    /**
     * Count all items into data base.
     * 
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The number of items into database
     * @throws Exception
     */
    public static long count(String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        return ItemDao.count(sessionFactory);
    }
    
    /**
     * Update basic attributs (name, alternativeName and details) of the item with input ID.
     * This operation don't affect item node into trees !
     * 
     * @param id : ID of item to modify
     * @param item : Item with new informations
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @throws Exception
     */
    public static void updateBasicTypeAttributs(long id, Item item, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        
        // A null item does nothing, not even open a session. If no item has this id, the
        // transaction commits with no change.
        if(item != null) {
            Session session = sessionFactory.openSession();
            Transaction transaction = null;
            
            try {
                transaction = session.beginTransaction();

                // No explicit update call follows. The three fields are set on the instance read
                // in this session, and the transaction is then committed.
                Item itemFromDB = ItemDao.read(session, id);
                if(itemFromDB != null) {
                    itemFromDB.setName(item.getName());
                    itemFromDB.setAlternativeName(item.getAlternativeName());
                    itemFromDB.setDetail(item.getDetail());
                }
                
                transaction.commit();
            } catch(HibernateException e) {
                if (transaction != null) transaction.rollback();
                e.printStackTrace();
                if((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
                    Xper3Exception duplicateEntryException = new Xper3Exception(e);
                    duplicateEntryException.setExceptionType("duplicate_entry");
                    throw duplicateEntryException;
                } else {
                    throw e;
                }
            } finally {
                session.close();
            }
            
        }
    }
    
    /**
     * Delete an item from DB.
     * 
     * @param id : ID of item to delete
     * @param withChildNodesInItemTree : delete child nodes in item tree too if true
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @throws Exception
     */
    public static void delete(long id, boolean withChildNodesInItemTree, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        ItemDao.delete(sessionFactory, id, withChildNodesInItemTree);
    }
    
    /**
     * Delete all resources of an item, whatever their type.
     * 
     * @param id : ID of item which damages resources will be delete.
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @throws Exception
     */
    public static void deleteAllResources(long id, String dbName, String login, String password) throws Exception {
        // "all" selects every resource, whatever its type.
        deleteAllResources(id, dbName, login, password, "all");
    }
    
    /**
     * Delete all resources of type in input for an item.
     * 
     * @param id : ID of item which damages resources will be delete.
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @param typeOfResourceToDelete : only resources with this type will be delete
     * @throws Exception
     */
    public static void deleteAllResources(long id, String dbName, String login, String password, String typeOfResourceToDelete) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        
        try {
            transaction = session.beginTransaction();
            
            Item itemFromDB = ItemDao.read(session, id);
            if(itemFromDB != null) {
                // Matches are collected first and removed in a second loop, so the item's resource
                // collection is not changed while it is being iterated. A resource with a null
                // type makes equals throw NullPointerException.
                List<Resource> resources2delete = new ArrayList<Resource>();
                for(Resource resource : itemFromDB.getResources()) {
                    if("all".equals(typeOfResourceToDelete) || resource.getType().equals(typeOfResourceToDelete)) {
                        resources2delete.add(resource);
                    }
                }
                for(Resource resource : resources2delete) {
                    // Each resource is deleted by id and also removed from the item, so the loaded
                    // item does not keep a reference to a deleted row.
                    ResourceDao.delete(session, resource.getId());
                    itemFromDB.removeResource(resource);
                }
            }
            
            transaction.commit();
        } catch(HibernateException e) {
            if (transaction != null) transaction.rollback();
            e.printStackTrace();
            throw e;
        } finally {
            session.close();
        }
    }
    
    /**
     * Make a copy of the item.
     * 
     * @param id : ID of item to copy
     * @param newName : use this name for the copy
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The ID of the copy item into DB
     * @throws Exception
     */
    public static long copyItem(long id, String newName, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        
        long idNewItem = -1;
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        
        try {
            transaction = session.beginTransaction();
            
            // The copy is built from the item read in this session and saved under newName.
            idNewItem = ItemDao.create(session, ItemDao.read(session, id).copy(newName));
            
            // The copy is read again by its new id, so the rank node refers to the instance held
            // by this session.
            Item copyItem = ItemDao.read(session, idNewItem);
            //Adding the item too in item rank nodes
            List<ItemTree> rankItemTree = ItemTreeDao.readOnlySpecificType(session, "rank");
            if(rankItemTree.size() > 0) {
                ItemNode itemNode = new ItemNode(copyItem);
                rankItemTree.get(0).addNode(itemNode);
                long idCopyNode = ItemNodeDao.create(session, itemNode);
                // The copy's node gets the same parent as the first rank node whose item is the
                // original. If the original has no node in the tree, the copy stays at the root
                // level.
                for(ItemNode in : rankItemTree.get(0).getNodes()) {
                    if(in.getItem().getId() == id) {//item copied is find in tree, we get his parent
                        ItemNode copyNodeInDB = ItemNodeDao.read(session, idCopyNode);
                        copyNodeInDB.setParentNode(in.getParentNode());
                        ItemNodeDao.update(session, copyNodeInDB);
                        break;
                    }
                }
            }
            
            transaction.commit();
        } catch(HibernateException e) {
            if (transaction != null) transaction.rollback();
            e.printStackTrace();
            if((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
                Xper3Exception duplicateEntryException = new Xper3Exception(e);
                duplicateEntryException.setExceptionType("duplicate_entry");
                throw duplicateEntryException;
            } else {
                throw e;
            }
        } finally {
            session.close();
        }
        return idNewItem;
    }
    
    /**
     * Merge several items into a new item.
     * 
     * @param id : IDs of items to merge
     * @param newName : use this name for the merged item
     * @param mergeType : How will be merged conflicts in merge operation of items.
     * @param dbName : name of the data base
     * @param login : MySql login
     * @param password : MySql password
     * @return The ID of the merged item into DB
     * @throws Exception
     */
    public static long mergeItem(long[] id, String newName, int mergeType, String dbName, String login, String password) throws Exception {
        SessionFactory sessionFactory = SessionFactoryManager.getInstance().getSessionFactory(dbName, login, password);
        
        long idItemMerged = -1;
        Session session = sessionFactory.openSession();
        Transaction transaction = null;
        
        try {
            transaction = session.beginTransaction();
            
            // mergeType is passed unchanged to Item.merge. The source items are not deleted, and
            // the merged item's rank node gets no parent.
            Item itemToCreate = new Item(newName);
            List<Item> listOfItems2merge = new ArrayList<Item>();
            // Ids are read in array order. A repeated id adds the same item to the merge list
            // twice.
            for(long idItem2merge : id) {
                listOfItems2merge.add(ItemDao.read(session, idItem2merge));
            }
            itemToCreate.merge(listOfItems2merge, mergeType);
            
            idItemMerged = ItemDao.create(session, itemToCreate);
            
            Item itemMergedInDB = ItemDao.read(session, idItemMerged);
            //Adding the item too in item rank nodes
            List<ItemTree> rankItemTree = ItemTreeDao.readOnlySpecificType(session, "rank");
            if(rankItemTree.size() > 0) {
                ItemNode itemNode = new ItemNode(itemMergedInDB);
                rankItemTree.get(0).addNode(itemNode);
                ItemNodeDao.create(session, itemNode);
            }
            
            transaction.commit();
        } catch(HibernateException e) {
            if (transaction != null) transaction.rollback();
            e.printStackTrace();
            if((e.getMessage().toLowerCase().indexOf("duplicate entry") >= 0) || (e.getMessage().toLowerCase().indexOf("could not execute statement") >= 0)) {
                Xper3Exception duplicateEntryException = new Xper3Exception(e);
                duplicateEntryException.setExceptionType("duplicate_entry");
                throw duplicateEntryException;
            } else {
                throw e;
            }
        } finally {
            session.close();
        }
        return idItemMerged;
    }
    
}
