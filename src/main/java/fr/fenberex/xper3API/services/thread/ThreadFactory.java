package fr.fenberex.xper3API.services.thread;

import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.Descriptor;
import fr.fenberex.xper3API.model.DescriptorNode;
import fr.fenberex.xper3API.model.Item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hibernate.SessionFactory;

/**
 * 
 * Factory to create different type of threads in parallel and wait for the complete
 * execution of the called threads.
 * 
 * 
 */
public class ThreadFactory
{

	/**
	 * One shared pool, sized to the processor count, serves every task type; extra tasks wait in
	 * its queue. After shutDown() this field is null, so no method here may be called again.
	 */
	private static ExecutorService exec = Executors
			.newFixedThreadPool( Runtime.getRuntime().availableProcessors() );

	/**
	 * 
	 * Take a list of item and create them in the DB using multiple thread
	 * 
	 * @param sessionFactory
	 * @param itemsToCreate list of items to create in the DB
	 * @return a list containing the items we werent able to create, or null if waiting
	 *         for a thread failed
	 */
	public static List<Item> threadCreateItem( SessionFactory sessionFactory,
			List<Item> itemsToCreate, boolean withItemTree )
	{
		// An empty list submits nothing and returns an empty list.
		List<Item> errorItems = new ArrayList<Item>();
		int tableSize = itemsToCreate.size();
		if ( tableSize > 0 ) {
			@SuppressWarnings( "unchecked" )
			Future<Object[]>[] futures = new Future[tableSize];
			int i = 0;
			// All tasks are submitted before any result is awaited, so items are created
			// concurrently. Results are read back in submission order.
			for ( Item item : itemsToCreate ) {
				futures[i] = exec.submit( new ThreadCreateItem( sessionFactory, item, withItemTree ) );
				i++;
			}
			try {
				// Waiting stops at the first interrupt or task exception and returns null. Tasks
				// already submitted keep running.
				for ( Future<Object[]> fute : futures ) {
					// A non-null slot 0 marks an item whose creation was rolled back.
					Item errorItem = ( Item ) fute.get()[0];
					if ( errorItem != null ) {
						errorItems.add( errorItem );
					}
				}
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				return null;
			} catch ( ExecutionException ex ) {
				ex.printStackTrace();
				return null;
			}
		}
		return errorItems;
	}

	/**
	 * Take a list of item and delete them in the DB using multiple thread
	 * 
	 * @param sessionFactory
	 * @param itemToDelete list of items to delete
	 * @return boolean to check if all deletion succeeded
	 */
	public static boolean threadDeleteItem( SessionFactory sessionFactory, List<Item> itemToDelete )
	{
		int tableSize = itemToDelete.size();
		if ( tableSize > 0 ) {
			@SuppressWarnings( "unchecked" )
			Future<Object[]>[] futures = new Future[tableSize];
			int i = 0;
			for ( Item item : itemToDelete ) {
				futures[i] = exec.submit( new ThreadDeleteItem( sessionFactory, item ) );

				i++;
			}
			// true only means that no task threw; a task rethrows the HibernateException it rolled
			// back, so a failed deletion gives false.
			try {
				for ( Future<Object[]> fute : futures ) {
					fute.get();
				}
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				return false;
			} catch ( ExecutionException ex ) {
				ex.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Take a list of item Id and delete them in the DB using multiple thread
	 * 
	 * @param sessionFactory
	 * @param itemIdsToDelete ids of the items to delete
	 * @return boolean to check if all deletion succeeded
	 */
	public static boolean threadDeleteItemById( SessionFactory sessionFactory, long[] itemIdsToDelete )
	{
		int tableSize = itemIdsToDelete.length;
		if ( tableSize > 0 ) {
			@SuppressWarnings( "unchecked" )
			Future<Object[]>[] futures = new Future[tableSize];
			int i = 0;
			// An empty array submits nothing and returns true.
			for ( i = 0; i < tableSize; i++ ) {
				futures[i] = exec.submit( new ThreadDeleteItemById( sessionFactory, itemIdsToDelete[i] ) );
			}
			try {
				for ( Future<Object[]> fute : futures ) {
					fute.get();
				}
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				return false;
			} catch ( ExecutionException ex ) {
				ex.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Take a list of descriptor and delete them in the DB using multiple thread
	 * 
	 * @param sessionFactory
	 * @param descriptorToDelete list of descriptors to delete
	 * @return boolean to check if all deletion succeeded
	 */
	public static boolean threadDeleteDescriptor( SessionFactory sessionFactory,
			List<Descriptor> descriptorToDelete )
	{
		int tableSize = descriptorToDelete.size();
		if ( tableSize > 0 ) {
			@SuppressWarnings( "unchecked" )
			Future<Object[]>[] futures = new Future[tableSize];
			int i = 0;
			for ( Descriptor descriptor : descriptorToDelete ) {
				try {
					// Waits 50 ms before each submission, so 10 descriptors add at least 0.5 s
					// before waiting starts. An interrupt during the pause is logged and
					// submission goes on.
					Thread.sleep( 50 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
				futures[i] = exec.submit( new ThreadDeleteDescriptor( sessionFactory, descriptor ) );

				i++;
			}
			try {
				for ( Future<Object[]> fute : futures ) {
					fute.get();
				}
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				return false;
			} catch ( ExecutionException ex ) {
				ex.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/*
	 * Take a list of descriptor nodes and delete them in the DB using multiple thread
	 * @param sessionFactory
	 * @param descriptorNodeToDelete list of descriptor nodes to delete
	 * @return boolean to check if all deletion succeeded
	 */
	public static boolean threadDeleteDescriptorNode( SessionFactory sessionFactory,
			List<DescriptorNode> descriptorNodeToDelete )
	{
		int tableSize = descriptorNodeToDelete.size();
		if ( tableSize > 0 ) {
			@SuppressWarnings( "unchecked" )
			Future<Object[]>[] futures = new Future[tableSize];
			int i = 0;
			for ( DescriptorNode descriptorNode : descriptorNodeToDelete ) {
				futures[i] = exec.submit( new ThreadDeleteDescriptorNode( sessionFactory, descriptorNode ) );

				i++;
			}
			// true only means that no task threw; a task rethrows the HibernateException it rolled back.
			try {
				for ( Future<Object[]> fute : futures ) {
					fute.get();
				}
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				return false;
			} catch ( ExecutionException ex ) {
				ex.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Compute in parallel the similarity between a description and every item of a list
	 * 
	 * @param description to compare against
	 * @param discardedItem items being compared in this similarity check
	 * @return a map associating each item to its similarity, or null if waiting for a thread
	 *         failed
	 */
	public static LinkedHashMap<Item, Float> threadComputeSimilarity(
			Description description, List<Item> discardedItem )
	{
		LinkedHashMap<Item, Float> itemSimilarityMap = new LinkedHashMap<Item, Float>();
		// A zero-length list gives a zero-length array and an empty map, so no size check is
		// needed.
		@SuppressWarnings( "unchecked" )
		Future<Object[]>[] futures = new Future[discardedItem.size()];
		int i = 0;
		for ( Item item : discardedItem ) {
			futures[i] =
					exec.submit( new ThreadComputeSimilarity( description, item ) );
			i++;
		}
		try {
			// Each result is read as the item in slot 0 and a Float in slot 1. The LinkedHashMap
			// keeps submission order. An interrupt or task exception gives null, not a partial map.
			for ( Future<Object[]> fute : futures ) {
				Object[] result = fute.get();
				itemSimilarityMap.put( ( Item ) result[0], ( Float ) result[1] );
			}
		} catch ( InterruptedException e ) {
			e.printStackTrace();
			return null;
		} catch ( ExecutionException ex ) {
			ex.printStackTrace();
			return null;
		}
		return itemSimilarityMap;
	}

	/**
	 * shutdown() lets queued tasks finish but does not wait for them. isShutdown() is true as soon
	 * as shutdown() returns, so the loop seldom sleeps. The pool is then dropped and never
	 * recreated.
	 */
	public static boolean shutDown()
	{
		exec.shutdown();
		while ( !exec.isShutdown() ){
			try {
				Thread.sleep( 10 );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				return false;
			}
		}
			exec = null;
		return true;
	}
}
