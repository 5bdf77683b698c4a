/*
 * Maps an operation definition to a JPA entity keyed by its name. It links many-to-one to an
 * owning AutoControlResourceDefinitionDao and one-to-many to ParameterDefinitionDao rows that
 * refer back through their ownerOperation attribute. Each public getter and setter forwards to a
 * _persistence_get_/_persistence_set_ method. That method checks the fetch group first and, for
 * setters, reports old and new values to any PropertyChangeListener before storing. The Jackson
 * annotations split the two-way link to the owner: this side's owner reference is left out of JSON
 * while the parameter list is written.
 */
package com.albelor.cloud.dao;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
public class OperationDefinitionDao implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private String name;

	private AutoControlResourceDefinitionDao ownerResource;

	private String displayName;

	private String description;

	// スクリプトのパス
	private String scriptPath;

	/**
	 * Filled from the ParameterDefinitionDao side, because that side's ownerOperation attribute
	 * holds the join; changing only this list does not set a parameter's owner.
	 */
	private List<ParameterDefinitionDao> parameters;

	public OperationDefinitionDao() {
		super();
	}

	/**
	 * The name is the primary key; the owner join below also uses this column.
	 */
	@Id
	@Column
	public String getName() {
		return this._persistence_get_name();
	}

	public void setName(String name) {
		this._persistence_set_name(name);
	}

	@ManyToOne
	@PrimaryKeyJoinColumn(name = "name")
	@JsonBackReference
	public AutoControlResourceDefinitionDao getOwnerResource() {
		return this._persistence_get_ownerResource();
	}

	public void setOwnerResource(AutoControlResourceDefinitionDao ownerResource) {
		this._persistence_set_ownerResource(ownerResource);
	}

	@Column
	public String getDisplayName() {
		return this._persistence_get_displayName();
	}

	public void setDisplayName(String displayName) {
		this._persistence_set_displayName(displayName);
	}

	@Column
	public String getDescription() {
		return this._persistence_get_description();
	}

	public void setDescription(String description) {
		this._persistence_set_description(description);
	}

	@OneToMany(mappedBy = "ownerOperation")
	@JsonManagedReference
	public List<ParameterDefinitionDao> getParameters() {
		return this._persistence_get_parameters();
	}

	public void setParameters(List<ParameterDefinitionDao> parameters) {
		this._persistence_set_parameters(parameters);
	}

	@Column
	public String getScriptPath() {
		return this._persistence_get_scriptPath();
	}

	public void setScriptPath(String scriptPath) {
		this._persistence_set_scriptPath(scriptPath);
	}
	static final long serialVersionUID = 2343387748365689589L;
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * Clears the listener, fetch group, session and primary key so a clone is not tracked against
	 * its source; the cache key, relationships, href and refresh flag remain as copied.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;

		return this;
	}

	/**
	 * Shallow copy through Object.clone, so the clone shares the same parameters list and owner
	 * object as the source.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable x) {
			throw rethrow(x);
		}
	}

	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object key) {
		this._persistence_primaryKey = key;
	}

	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	public Object _persistence_new(PersistenceObject source) {
		return new OperationDefinitionDao(source);
	}

	/**
	 * Creates an empty instance for _persistence_new; every field stays null and the source is
	 * ignored.
	 */
	public OperationDefinitionDao(PersistenceObject source) {
	}

	/**
	 * Returns raw fields with no fetch check; names are matched by reference with ==, and any name
	 * not listed returns null.
	 */
	public Object _persistence_get(String attribute) {
		if (attribute == "ownerResource") {
			return (AutoControlResourceDefinitionDao) this.ownerResource;
		}
		if (attribute == "description") {
			return this.description;
		}
		if (attribute == "name") {
			return this.name;
		}
		if (attribute == "scriptPath") {
			return this.scriptPath;
		}
		if (attribute == "parameters") {
			return (List<ParameterDefinitionDao>) this.parameters;
		}
		if (attribute == "displayName") {
			return this.displayName;
		}
		return (Object) null;
	}

	/**
	 * Stores raw values with no fetch check or event; an unknown name is ignored, and a value of
	 * the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "ownerResource") {
			this.ownerResource = (AutoControlResourceDefinitionDao) value;
		} else if (attribute == "description") {
			this.description = (String) value;
		} else if (attribute == "name") {
			this.name = (String) value;
		} else if (attribute == "scriptPath") {
			this.scriptPath = (String) value;
		} else if (attribute == "parameters") {
			this.parameters = (List<ParameterDefinitionDao>) value;
		} else if (attribute == "displayName") {
			this.displayName = (String) value;
		}
	}

	public AutoControlResourceDefinitionDao _persistence_get_ownerResource() {
		_persistence_checkFetched("ownerResource");
		return this.ownerResource;
	}

	public void _persistence_set_ownerResource(AutoControlResourceDefinitionDao ownerResource) {
		// The fetch check comes before the event so that an unfetched owner is loaded before it is
		// reported as the old value.
		_persistence_checkFetchedForSet("ownerResource");
		_persistence_propertyChange("ownerResource", this.ownerResource, ownerResource);
		this.ownerResource = ownerResource;
	}

	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return this.description;
	}

	public void _persistence_set_description(String description) {
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return this.name;
	}

	public void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	public String _persistence_get_scriptPath() {
		_persistence_checkFetched("scriptPath");
		return this.scriptPath;
	}

	public void _persistence_set_scriptPath(String scriptPath) {
		_persistence_checkFetchedForSet("scriptPath");
		_persistence_propertyChange("scriptPath", this.scriptPath, scriptPath);
		this.scriptPath = scriptPath;
	}

	public List _persistence_get_parameters() {
		_persistence_checkFetched("parameters");
		return (List) this.parameters;
	}

	/**
	 * Replacing the list object reports the change, but adding to or removing from the current
	 * list does not pass through here and fires no event.
	 */
	public void _persistence_set_parameters(List parameters) {
		_persistence_checkFetchedForSet("parameters");
		_persistence_propertyChange("parameters", this.parameters, parameters);
		this.parameters = (List<ParameterDefinitionDao>) parameters;
	}

	public String _persistence_get_displayName() {
		_persistence_checkFetched("displayName");
		return this.displayName;
	}

	public void _persistence_set_displayName(String displayName) {
		_persistence_checkFetchedForSet("displayName");
		_persistence_propertyChange("displayName", this.displayName, displayName);
		this.displayName = displayName;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Fires only when a listener is set and the old and new values are different objects; two
	 * equal but distinct values still produce an event.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (this._persistence_listener != null) {
			if(oldValue != newValue) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
			}
		}
	}

	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means every attribute is available; otherwise the group decides.
		return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}

	public void _persistence_checkFetched(String attribute) {
		// Called before every raw read in the _persistence_get_ methods, so an unfetched value is
		// loaded before it is returned.
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		// Called before each setter captures its old value, so the entity manager can handle an
		// attribute not yet fetched.
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	public List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		this._persistence_relationshipInfo = list;
	}

	public Link _persistence_getHref() {
		return this._persistence_href;
	}

	public void _persistence_setHref(Link href) {
		this._persistence_href = href;
	}

	/**
	 * Rethrows any Throwable unchecked, including checked ones, through an unchecked cast; it
	 * always throws and never returns its declared RuntimeException.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
