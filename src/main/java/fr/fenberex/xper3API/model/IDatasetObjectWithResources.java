package fr.fenberex.xper3API.model;

import java.util.List;

/**
 * Implementers in this package set each resource's back-reference in addResource and setResources.
 * getResource returns null when no resource has the id.
 */
public interface IDatasetObjectWithResources  extends IDatasetObjectWithName{

	/**
	 * Returns the resources.
	 *
	 * @return resources
	 */
	public List<Resource> getResources();
	
	/**
	 * Sets the resources.
	 *
	 * @param resources the resources
	 */
	public void setResources (List<Resource> resources);
	
	/**
	 * Gets a resource using its id.
	 *
	 * @param id the id
	 * @return resource
	 */
	public Resource getResource (long id);
	
	/**
	 * Adds a resource.
	 *
	 * @param resource the resource
	 */
	public void addResource(Resource resource);
	
	/**
	 * Removes a resource.
	 *
	 * @param resource the resource
	 */
	public void removeResource(Resource resource);
	
	/**
	 * Removes all resources.
	 *
	 */
	public void removeAllResources ();
	
}
