package fr.fenberex.xper3API.model;

/**
 * Name and free-text detail accessors shared by dataset objects.
 */
public interface IDatasetObjectWithName  {

	/**
	 * Returns the name.
	 *
	 * @return name
	 */
	public String getName();
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName (String name);
	
	/**
	 * Returns the detail.
	 *
	 * @return detail
	 */
	public String getDetail();
	
	/**
	 * Sets the detail.
	 *
	 * @param detail the new detail
	 */
	public void setDetail (String detail);
}
