/*
 * Parent of the bean-managed entity: it keeps every field of a backup record in one data object
 * and forwards each getter and setter to it. Annotations on the class and on the getters name the
 * table, the columns and the key class, and mark some columns as key, unmodifiable, or filled with
 * the current time or user name. Creation copies the incoming data and returns a key built from
 * it. Finders are left abstract, and the lifecycle hooks do nothing here, so the subclass supplies
 * the database work. The entity context is passed to a persistence manager obtained from
 * PersistenceUtil.
 */
package com.albelor.cloud.ejb.entity;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.persistence.ApplyCurrentTime;
import com.albelor.cloud.persistence.ApplyUserName;
import com.albelor.cloud.persistence.Column;
import com.albelor.cloud.persistence.PersistenceUtil;
import com.albelor.cloud.persistence.PrimaryKey;
import com.albelor.cloud.persistence.Table;
import com.albelor.cloud.persistence.Unmodifiable;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * The annotation binds the class to its table and to CloudInstanceBackupPK as the key type.
 */
@Table(tableName = "cc_cloud_instance_backup", pkType = CloudInstanceBackupPK.class)
public abstract class CloudInstanceBackupBean implements EntityBean
{
	private static final long serialVersionUID = -742251692981345639L;
	/**
	 * Every accessor below reads or writes through this object. It starts as an empty data object
	 * and is replaced on create or by setDetail.
	 */
	protected CloudInstanceBackupData detail = new CloudInstanceBackupData();

	public CloudInstanceBackupPK ejbCreate(CloudInstanceBackupData detail) throws CreateException
	{
		// Copying means that later setter calls on the caller's own data object do not reach the
		// bean. The copy is shallow, so the caller's Date object is shared with the bean.
		this.detail = new CloudInstanceBackupData(detail);
		// The key is built from the copy's imageId, cloudAccountId and region, in that order.
		return this.detail.getPrimaryKey();
	}

	public void ejbPostCreate(CloudInstanceBackupData detail) throws CreateException
	{
	}

	/**
	 * The finders have no body here; a subclass must supply the lookup.
	 */
	public abstract Collection ejbFindAll() throws FinderException;

	public abstract CloudInstanceBackupPK ejbFindByPrimaryKey(CloudInstanceBackupPK pk) throws FinderException;

	public abstract Collection ejbFindByFilter(Filter[] filter) throws FinderException;

	/**
	 * The lifecycle hooks are empty so that a subclass can call super before its own work without
	 * side effects.
	 */
	public void ejbLoad()
	{
	}

	public void ejbStore()
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public void ejbRemove() throws RemoveException
	{
	}

	@Column("image_id")
	@PrimaryKey
	public String getImageId()
	{
		return detail.getImageId();
	}

	public void setImageId(String imageId)
	{
		this.detail.setImageId(imageId);
	}

	@Column("image_name")
	public String getImageName()
	{
		return detail.getImageName();
	}

	public void setImageName(String imageName)
	{
		this.detail.setImageName(imageName);
	}

	@Column("cloud_id")
	@Unmodifiable
	public String getCloudId()
	{
		return detail.getCloudId();
	}

	public void setCloudId(String cloudId)
	{
		this.detail.setCloudId(cloudId);
	}

	@Column("cloud_account_id")
	public String getCloudAccountId()
	{
		return detail.getCloudAccountId();
	}

	public void setCloudAccountId(String cloudAccountId)
	{
		this.detail.setCloudAccountId(cloudAccountId);
	}

	@Column("cloud_user_id")
	public String getCloudUserId()
	{
		return detail.getCloudUserId();
	}

	public void setCloudUserId(String cloudUserId)
	{
		this.detail.setCloudUserId(cloudUserId);
	}

	@Column("facility_id")
	public String getFacilityId()
	{
		return detail.getFacilityId();
	}

	public void setFacilityId(String facilityId)
	{
		this.detail.setFacilityId(facilityId);
	}

	@Column("facility_name")
	public String getFacilityName()
	{
		return detail.getFacilityName();
	}

	public void setFacilityName(String facilityName)
	{
		this.detail.setFacilityName(facilityName);
	}

	@Column("instance_id")
	public String getInstanceId()
	{
		return detail.getInstanceId();
	}

	public void setInstanceId(String instanceId)
	{
		this.detail.setInstanceId(instanceId);
	}

	@Column("instance_name")
	public String getInstanceName()
	{
		return detail.getInstanceName();
	}

	public void setInstanceName(String instanceName)
	{
		this.detail.setInstanceName(instanceName);
	}

	@Column("description")
	public String getDescription()
	{
		return detail.getDescription();
	}

	public void setDescription(String description)
	{
		this.detail.setDescription(description);
	}

	@Column("region")
	@PrimaryKey
	public String getRegion()
	{
		return detail.getRegion();
	}

	public void setRegion(String region)
	{
		this.detail.setRegion(region);
	}

	@Column("availability_zone")
	public String getAvailabilityZone()
	{
		return detail.getAvailabilityZone();
	}

	public void setAvailabilityZone(String availabilityZone)
	{
		this.detail.setAvailabilityZone(availabilityZone);
	}

	@Column("node_name")
	public String getNodeName()
	{
		return detail.getNodeName();
	}

	public void setNodeName(String nodeName)
	{
		this.detail.setNodeName(nodeName);
	}

	@Column("key_name")
	public String getKeyName()
	{
		return detail.getKeyName();
	}

	public void setKeyName(String keyName)
	{
		this.detail.setKeyName(keyName);
	}

	@Column("restore_status")
	public Short getRestoreStatus()
	{
		return detail.getRestoreStatus();
	}

	public void setRestoreStatus(Short restoreStatus)
	{
		this.detail.setRestoreStatus(restoreStatus);
	}

	@Column("reg_date")
	@ApplyCurrentTime
	@Unmodifiable
	public Date getRegDate()
	{
		return detail.getRegDate();
	}

	public void setRegDate(Date regDate)
	{
		this.detail.setRegDate(regDate);
	}

	@Column("reg_user")
	@ApplyUserName
	@Unmodifiable
	public String getRegUser()
	{
		return detail.getRegUser();
	}

	public void setRegUser(String regUser)
	{
		this.detail.setRegUser(regUser);
	}

	/**
	 * Returns the held object itself, not a copy. Edits made through it change the bean directly
	 * and skip any overridden setters.
	 */
	public CloudInstanceBackupData getDetail()
	{
		return this.detail;
	}

	public void setDetail(CloudInstanceBackupData detail)
	{
		// Replaces the whole data object at once. A null argument would make every accessor above
		// throw.
		this.detail = detail;
	}

	@Override
	public String toString()
	{
		return this.detail.toString();
	}

	@Override
	public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException
	{
		// The context is passed to the manager returned by PersistenceUtil; unsetEntityContext
		// passes null to it.
		PersistenceUtil.getPersistenceManager().setContext(ctx);
	}

	@Override
	public void unsetEntityContext() throws EJBException, RemoteException
	{
		PersistenceUtil.getPersistenceManager().setContext(null);
	}
}
