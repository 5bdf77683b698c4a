/*
 * Maps rows of cc_cloud_billing_detail_relation to a JPA entity that links one billing detail to a
 * facility, given by id and name, and tags the link as a node or an additional relation. Each
 * public getter and setter goes through a matching _persistence_get_ or _persistence_set_
 * accessor. That accessor first checks the fetch group. On a set, it also reports the old and new
 * value to the change listener before storing. The rest of the class holds the per-instance state
 * EclipseLink keeps on the entity: key, cache key, session, fetch group, listener, relationships
 * and link.
 */
package com.albelor.cloud.dao;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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

/**
 * Implements the EclipseLink tracking interfaces so the provider can read, write, clone and track
 * instances through the _persistence_ methods below.
 */
@Entity
@Table(name = "cc_cloud_billing_detail_relation")
public class BillingDetailRelationDao implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	public enum RelationType {
		node, additional;
	}

	/**
	 * Stays null on a new instance until the database assigns it on insert, because of the
	 * IDENTITY strategy on the getter.
	 */
	private Long relationId;

	/**
	 * Required link: the mapping is optional = false and joins through billing_detail_id.
	 */
	private BillingDetailDao billingDetail;

	private String facilityId;
	
	private String facilityName;

	private RelationType relationType;

	static final long serialVersionUID = -1911533138095651480L;

	// State used by EclipseLink weaving
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * While null, setters send no change events (see _persistence_propertyChange).
	 */
	protected transient PropertyChangeListener _persistence_listener;
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	public BillingDetailRelationDao() {
	}

	/**
	 * Mapping annotations sit on getters, so JPA uses property access and reads and writes through
	 * these methods rather than the fields.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "relation_id")
	public Long getRelationId() {
		// Reading through the checked accessor means an attribute left out of the current fetch
		// group is handled before its value is returned.
		return _persistence_get_relationId();
	}

	public void setRelationId(Long relationId) {
		_persistence_set_relationId(relationId);
	}

	@ManyToOne(optional = false)
	@JoinColumn(name = "billing_detail_id")
	public BillingDetailDao getBillingDetail() {
		return _persistence_get_billingDetail();
	}

	public void setBillingDetail(BillingDetailDao billingDetail) {
		_persistence_set_billingDetail(billingDetail);
	}

	@Column(name = "facility_id")
	public String getFacilityId() {
		return _persistence_get_facilityId();
	}

	public void setFacilityId(String facilityId) {
		_persistence_set_facilityId(facilityId);
	}

	@Column(name = "facility_name")
	public String getFacilityName() {
		return _persistence_get_facilityName();
	}

	public void setFacilityName(String facilityName) {
		_persistence_set_facilityName(facilityName);
	}

	@Column(name = "relation_type")
	@Enumerated(EnumType.STRING)
	public RelationType getRelationType() {
		return _persistence_get_relationType();
	}

	public void setRelationType(RelationType relationType) {
		_persistence_set_relationType(relationType);
	}

	@Override
	public int hashCode() {
		// With every field null each step adds 0, so the result is 31 multiplied five times by the
		// start value 1, that is 28629151.
		final int prime = 31;
		int result = 1;
		// Each call goes through a checked accessor, so hashing an entity loaded with a partial
		// fetch group may trigger handling of unfetched attributes.
		result = prime * result + ((_persistence_get_billingDetail() == null) ? 0 : _persistence_get_billingDetail().hashCode());
		result = prime * result + ((_persistence_get_facilityId() == null) ? 0 : _persistence_get_facilityId().hashCode());
		result = prime * result + ((_persistence_get_facilityName() == null) ? 0 : _persistence_get_facilityName().hashCode());
		result = prime * result + ((_persistence_get_relationId() == null) ? 0: _persistence_get_relationId().hashCode());
		result = prime * result + ((_persistence_get_relationType() == null) ? 0: _persistence_get_relationType().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass never equals an instance of this class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		BillingDetailRelationDao other = (BillingDetailRelationDao) obj;
		if (this._persistence_get_billingDetail() == null) {
			if (other._persistence_get_billingDetail() != null) {
				return false;
			}
		} else if (!this._persistence_get_billingDetail().equals(other._persistence_get_billingDetail())) {
			return false;
		}
		if (this._persistence_get_facilityId() == null) {
			if (other._persistence_get_facilityId() != null) {
				return false;
			}
		} else if (!this._persistence_get_facilityId().equals(other._persistence_get_facilityId())) {
			return false;
		}
		if (this._persistence_get_facilityName() == null) {
			if (other._persistence_get_facilityName()  != null) {
				return false;
			}
		} else if (!this._persistence_get_facilityName().equals(other._persistence_get_facilityName() )) {
			return false;
		}
		if (this._persistence_get_relationId() == null) {
			if (other._persistence_get_relationId() != null) {
				return false;
			}
		} else if (!this._persistence_get_relationId().equals(other._persistence_get_relationId())) {
			return false;
		}
		// Enum constants are singletons, so a reference comparison is enough and also treats two
		// nulls as equal.
		if (this._persistence_get_relationType() != other._persistence_get_relationType()) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "BillingDetailRelationDao [relationId=" + this._persistence_get_relationId() + ", billingDetail=" + this._persistence_get_billingDetail()
				+ ", facilityId=" + this._persistence_get_facilityId() + ", facilityName=" + this._persistence_get_facilityName() + ", relationType=" + this._persistence_get_relationType() + "]";
	}

	/**
	 * Clears the listener, fetch group, session and primary key so a copy does not report changes
	 * to the original's listener. The cache key, relationships and link stay as copied.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Field-by-field copy via Object.clone; the class implements Cloneable. Any throwable is
	 * passed on unchanged without wrapping.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	/**
	 * Returns a fresh instance whose fields all start null or false. The passed object is not read
	 * by the constructor below.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new BillingDetailRelationDao(object);
	}

	public BillingDetailRelationDao(PersistenceObject object) {
	}

	// Attribute names are compared by identity, as passed in by EclipseLink
	public Object _persistence_get(String attribute) {
		// A name with no matching branch falls through and yields null. So does a string equal in
		// content but not the same instance as the literal.
		if (attribute == "facilityName") {
			return facilityName;
		}
		if (attribute == "relationType") {
			return relationType;
		}
		if (attribute == "billingDetail") {
			return billingDetail;
		}
		if (attribute == "facilityId") {
			return facilityId;
		}
		if (attribute == "relationId") {
			return relationId;
		}
		return null;
	}

	/**
	 * Unknown names are ignored without error. A value of the wrong type for a known name throws
	 * ClassCastException from the cast.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "facilityName") {
			facilityName = (String) value;
			return;
		}
		if (attribute == "relationType") {
			relationType = (RelationType) value;
			return;
		}
		if (attribute == "billingDetail") {
			billingDetail = (BillingDetailDao) value;
			return;
		}
		if (attribute == "facilityId") {
			facilityId = (String) value;
			return;
		}
		if (attribute == "relationId") {
			relationId = (Long) value;
			return;
		}
	}

	public String _persistence_get_facilityName() {
		// Checks before reading, so an unfetched name is handled before the field is returned.
		_persistence_checkFetched("facilityName");
		return facilityName;
	}

	public void _persistence_set_facilityName(String facilityName) {
		_persistence_checkFetchedForSet("facilityName");
		// The event is raised before assignment, so the old value passed is still the stored one.
		_persistence_propertyChange("facilityName", this.facilityName, facilityName);
		this.facilityName = facilityName;
	}

	public RelationType _persistence_get_relationType() {
		_persistence_checkFetched("relationType");
		return relationType;
	}

	public void _persistence_set_relationType(RelationType relationType) {
		_persistence_checkFetchedForSet("relationType");
		_persistence_propertyChange("relationType", this.relationType, relationType);
		this.relationType = relationType;
	}

	public BillingDetailDao _persistence_get_billingDetail() {
		_persistence_checkFetched("billingDetail");
		return billingDetail;
	}

	public void _persistence_set_billingDetail(BillingDetailDao billingDetail) {
		_persistence_checkFetchedForSet("billingDetail");
		_persistence_propertyChange("billingDetail", this.billingDetail, billingDetail);
		this.billingDetail = billingDetail;
	}

	public String _persistence_get_facilityId() {
		_persistence_checkFetched("facilityId");
		return facilityId;
	}

	public void _persistence_set_facilityId(String facilityId) {
		_persistence_checkFetchedForSet("facilityId");
		_persistence_propertyChange("facilityId", this.facilityId, facilityId);
		this.facilityId = facilityId;
	}

	public Long _persistence_get_relationId() {
		_persistence_checkFetched("relationId");
		return relationId;
	}

	public void _persistence_set_relationId(Long relationId) {
		_persistence_checkFetchedForSet("relationId");
		_persistence_propertyChange("relationId", this.relationId, relationId);
		this.relationId = relationId;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		// Compares references, not equals. Setting a different String instance with the same text
		// still fires an event, while setting the same instance, or null over null, does not.
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup group) {
		_persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the entity is fully loaded, so every attribute counts as
		// fetched.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Delegates to EntityManagerImpl to handle the missing attribute before the getter
			// reads the field.
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Same check as for reads, but uses the set variant so a write to an unfetched
			// attribute is handled before the new value is stored.
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attribute);
		}
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link link) {
		_persistence_href = link;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave through a method that does not declare
		// it. The RuntimeException return type lets callers write throw rethrow(thrown) so the
		// compiler sees the path end.
		throw (T) thrown;
	}
}
