/*
 * Adds one item in its own Hibernate session and transaction, for use as a task submitted to an
 * executor. The session is opened in the constructor on the submitting thread and closed in call's
 * finally block, so each instance can be called at most once. Success leaves slot 0 of the
 * returned array null.
 */
package fr.fenberex.xper3API.services.thread;

import fr.fenberex.xper3API.model.Item;
import fr.fenberex.xper3API.services.ImportService;

import java.util.concurrent.Callable;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 
 * run the item creation in a parallel thread
 * 
 *
 */
public class ThreadCreateItem implements Callable<Object[]>
{
    private Item itemToAdd;

    private Session session;

    private boolean withTree;

    public ThreadCreateItem(SessionFactory sessionFactory,
        Item itemToAdd, boolean withTree)
    {
        this.itemToAdd = itemToAdd;
        this.withTree = withTree;
        session = sessionFactory.openSession();
    }

    @Override
    public Object[] call() throws Exception
    {
        // Slot 0 stays null on success; ThreadFactory treats a non-null slot 0 as a failed item.
        Object[] errorItem = new Object[1];
        Transaction transaction = null;
        try {
            transaction = session.beginTransaction();
            ImportService.addItemWithUniqueName(session, itemToAdd, withTree);
            transaction.commit();
        } catch (HibernateException e) {
            // A transaction that could not begin has nothing to roll back: the Future reports it
            if (transaction == null) {
                throw e;
            }
            // A failure that did reach the transaction is reported as data rather than thrown, so
            // the other items in the batch are still counted.
            errorItem[0] = itemToAdd;
            e.printStackTrace();
            transaction.rollback();
            return errorItem;
        } finally {
            session.close();
        }
        return errorItem;
    }
}
