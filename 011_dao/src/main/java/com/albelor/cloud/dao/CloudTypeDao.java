/*
 * Maps one row of the cc_cloud_type_mst table (cloud_id, cloud_name, description) to a JPA entity
 * whose public accessors pass through EclipseLink persistence hooks. Each getter first calls
 * _persistence_checkFetched, which loads the attribute if a fetch group is set and leaves it out.
 * Each setter calls _persistence_checkFetchedForSet, then reports old and new values to any
 * PropertyChangeListener before storing. The _persistence_get/_persistence_set pair reads and
 * writes the raw fields by attribute name with none of these checks. The remaining members hold
 * the primary key, cache key, session, fetch group and REST link that EclipseLink attaches to each
 * instance.
 */
package com.albelor.cloud.dao;

import com.albelor.cloud.persistence.IDHolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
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
@Table(name = "cc_cloud_type_mst")
public class CloudTypeDao implements IDHolder, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    /**
     * Holds the cloud_id primary key; getCloudId and getId read it, and the persistence hooks use
     * the attribute name cloudId for it.
     */
    private String id;

    private String name;

    private String description;

    public CloudTypeDao() {
        super();
    }

    /**
     * Values go through the setters; on a new object the listener and fetch group are null, so
     * each setter only stores its value.
     */
    public CloudTypeDao(String cloudId, String name, String description) {
        this.setCloudId(cloudId);
        this.setName(name);
        this.setDescription(description);
    }

    /**
     * Copies the three column values through the source's getters, which may load unfetched
     * attributes on the source; key, cache key, session and listener stay at their defaults.
     */
    public CloudTypeDao(CloudTypeDao data) {
        this.setCloudId(data.getCloudId());
        this.setName(data.getName());
        this.setDescription(data.getDescription());
    }

    @Id
    @Column(name = "cloud_id")
    public String getCloudId() {
        // Loads cloudId through the entity manager when a fetch group is set and does not contain
        // it.
        _persistence_checkFetched("cloudId");
        return this.id;
    }

    public void setCloudId(String cloudId) {
        // With a listener, the old value comes from getCloudId, which runs the read-side fetch
        // check. Without one, only the set-side check runs and oldValue stays null;
        // _persistence_propertyChange then does nothing, because no listener is set.
        String oldValue = null;
        if (this._persistence_listener != null) {
            oldValue = this.getCloudId();
        } else {
            _persistence_checkFetchedForSet("cloudId");
        }
        _persistence_propertyChange("cloudId", oldValue, cloudId);
        this.id = cloudId;
    }

    @Column(name = "cloud_name")
    public String getName() {
        return this._persistence_get_name();
    }

    public void setName(String name) {
        this._persistence_set_name(name);
    }

    @Column(name = "description")
    public String getDescription() {
        return this._persistence_get_description();
    }

    public void setDescription(String description) {
        this._persistence_set_description(description);
    }

    @Override
    public String toString() {
        // Produces text such as {id=x name=y description=null}; getId delegates to getCloudId, so
        // each part may trigger loading of an unfetched attribute.
        StringBuffer sb = new StringBuffer("{");
        sb.append("id=").append(this.getId()).append(" ")
        .append("name=").append(this.getName()).append(" ")
        .append("description=").append(this.getDescription());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object pOther) {
        // Any CloudTypeDao, including a subclass, is compared; all three values must match, with
        // null matching only null. The id is read from the field with no fetch check, while name
        // and description go through the fetching getters of both objects.
        if (pOther instanceof CloudTypeDao) {
            CloudTypeDao lTest = (CloudTypeDao) pOther;
            boolean lEquals = true;
            if (this.id == null) {
                lEquals = lEquals && (lTest.id == null);
            } else {
                lEquals = lEquals && (this.id.equals(lTest.id));
            }
            if (this._persistence_get_name() == null) {
                lEquals = lEquals && (lTest._persistence_get_name() == null);
            } else {
                lEquals = lEquals && (this._persistence_get_name().equals(lTest._persistence_get_name()));
            }
            if (this._persistence_get_description() == null) {
                lEquals = lEquals && (lTest._persistence_get_description() == null);
            } else {
                lEquals = lEquals && (this._persistence_get_description().equals(lTest._persistence_get_description()));
            }
            return lEquals;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same three values as equals in the 17/37 scheme, so equal objects hash
        // alike; for id "a" with null name and description: 37*17+97 = 726, times 37 twice gives
        // 993894.
        int result = 17;
        result = 37 * result + ((this.id != null) ? this.id.hashCode() : 0);
        result = 37 * result + ((this._persistence_get_name() != null) ? this._persistence_get_name().hashCode() : 0);
        result = 37 * result + ((this._persistence_get_description() != null) ? this._persistence_get_description().hashCode() : 0);
        return result;
    }

    @Override
    public String getId() {
        // Satisfies IDHolder by returning the cloud_id value.
        return this.getCloudId();
    }
    static final long serialVersionUID = -2797059256773080112L;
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
     * Detaches a clone from the source's listener, fetch group, session and primary key, so edits
     * to the copy are not tracked against the source; the cache key, relationships, href and
     * refresh flag keep their copied values.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;

        return this;
    }

    /**
     * Field-by-field copy through Object.clone, allowed because the class implements Cloneable;
     * any Throwable is rethrown unchanged.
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
        return new CloudTypeDao(source);
    }

    /**
     * Leaves every field at its default; _persistence_new uses it to make an empty instance, and
     * the source argument is not read.
     */
    public CloudTypeDao(PersistenceObject source) {
    }

    /**
     * Reads raw fields with no fetch check and no event. The attribute is compared with ==, so it
     * matches only the same String instance, such as an interned literal. Any other name returns
     * null.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "cloudId") {
            return (String) this.id;
        }
        if (attribute == "description") {
            return this.description;
        }
        if (attribute == "name") {
            return this.name;
        }
        return (Object) null;
    }

    /**
     * Writes a raw field with no fetch check and no event; an unknown name is ignored, and a
     * non-String value throws ClassCastException.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "cloudId") {
            this.id = (String) value;
        } else if (attribute == "description") {
            this.description = (String) value;
        } else if (attribute == "name") {
            this.name = (String) value;
        }
    }

    public String _persistence_get_description() {
        _persistence_checkFetched("description");
        return this.description;
    }

    public void _persistence_set_description(String description) {
        // The fetch check runs first so that an unfetched description is loaded before it is
        // captured as the old value for the event; only then is the field overwritten.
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

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    /**
     * Fires only when a listener is present and the values differ by reference; two distinct
     * String objects with equal text still fire, and a null listener means nothing is tracked.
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

    /**
     * Has no body, so a reset leaves the fetch group and refresh flag as they are.
     */
    public void _persistence_resetFetchGroup() {
    }

    public boolean _persistence_isAttributeFetched(String attribute) {
        // With no fetch group every attribute counts as fetched; otherwise only the attributes the
        // group contains.
        return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
    }

    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            // The entity manager loads the missing attribute before the caller reads the field.
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            // The set-side variant lets the entity manager prepare an unfetched attribute before
            // it is overwritten.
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
     * The unchecked cast to T lets a checked Throwable leave without a throws clause. Callers
     * write throw rethrow(x) so that the compiler treats the path as ending. The declared
     * RuntimeException is never returned, because the method always throws.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
