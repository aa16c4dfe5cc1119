package fr.fenberex.xper3API.model;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.Hibernate;

/**
 * Superclass of every entity: the generated id and a version column.
 */
@MappedSuperclass
public abstract class AbstractDatasetObject {

	/**
	 * A primitive long, so an entity not yet saved has id 0.
	 */
	@Id
	@GeneratedValue
	private long id;

	private int version;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * The same object, or two saved objects of the same entity class with the same id, even when
	 * read in different sessions. hashCode stays Object's.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// An unsaved object (id 0) equals only itself.
		if (!(o instanceof AbstractDatasetObject) || id == 0) return false;
		// Hibernate.getClass sees through lazy proxies, so a proxy equals its loaded entity.
		return id == ((AbstractDatasetObject) o).getId() && Hibernate.getClass(this) == Hibernate.getClass(o);
	}

}
