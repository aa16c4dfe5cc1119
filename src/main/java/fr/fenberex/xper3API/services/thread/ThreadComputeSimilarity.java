package fr.fenberex.xper3API.services.thread;

import fr.fenberex.xper3API.model.Description;
import fr.fenberex.xper3API.model.Item;

import java.util.concurrent.Callable;

/**
 * Computes the similarity of an item to a description in a parallel thread; returns {item, Float}.
 */
public class ThreadComputeSimilarity implements Callable<Object[]>
{
	private Description description;

	private Item item;

	public ThreadComputeSimilarity(Description description, Item item)
	{
		this.description = description;
		this.item = item;
	}

	@Override
	public Object[] call()
	{
		// The item is returned with its score so results can be matched to items in whatever order
		// the futures are collected.
		return new Object[] { item, Description.computeSimilarity( description, item ) };
	}
}
