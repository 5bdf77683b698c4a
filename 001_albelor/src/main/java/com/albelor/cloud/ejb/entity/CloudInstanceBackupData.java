/*
 * A serializable value object with seventeen fields describing one instance backup. It can be
 * built empty, from every value at once, or as a copy of another instance. It also produces the
 * record's primary key from three of its fields. equals and hashCode take every field into
 * account, with null allowed in each, so two objects are equal only when all seventeen fields
 * match. toString prints each field as a name=value pair.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;
import java.util.Date;

public class CloudInstanceBackupData
implements Serializable
{
	/**
	 * None of the fields is checked or defaulted, so any of them may be null, including the boxed
	 * restoreStatus.
	 */
	private String imageId;
	private String imageName;
	private String cloudId;
	private String cloudAccountId;
	private String cloudUserId;
	private String facilityId;
	private String facilityName;
	private String instanceId;
	private String instanceName;
	private String description;
	private String region;
	private String availabilityZone;
	private String nodeName;
	private String keyName;
	private Short restoreStatus;
	private Date regDate;
	private String regUser;

	/**
	 * デフォルトコンストラクタ
	 */
	public CloudInstanceBackupData()
	{
	}

	/**
	 * コンストラクタ
	 */
	public CloudInstanceBackupData(
			String imageId,
			String imageName,
			String cloudId,
			String cloudAccountId,
			String cloudUserId,
			String facilityId,
			String facilityName,
			String instanceId,
			String instanceName,
			String description,
			String region,
			String availabilityZone,
			String nodeName,
			String keyName,
			Short restoreStatus,
			Date regDate,
			String regUser)
	{
		// Assigns each argument through its setter in field order. Since every argument is a
		// String, Short or Date, swapping two adjacent String arguments at the call site still
		// compiles.
		setImageId(imageId);
		setImageName(imageName);
		setCloudId(cloudId);
		setCloudAccountId(cloudAccountId);
		setCloudUserId(cloudUserId);
		setFacilityId(facilityId);
		setFacilityName(facilityName);
		setInstanceId(instanceId);
		setInstanceName(instanceName);
		setDescription(description);
		setRegion(region);
		setAvailabilityZone(availabilityZone);
		setNodeName(nodeName);
		setKeyName(keyName);
		setRestoreStatus(restoreStatus);
		setRegDate(regDate);
		setRegUser(regUser);
	}

	/**
	 * コピーコンストラクタ
	 */
	public CloudInstanceBackupData(CloudInstanceBackupData otherData)
	{
		// Copies references field by field, so a Date is shared with otherData, while the
		// immutable String and Short values are safe to share. A null otherData throws
		// NullPointerException on the first getter call.
		setImageId(otherData.getImageId());
		setImageName(otherData.getImageName());
		setCloudId(otherData.getCloudId());
		setCloudAccountId(otherData.getCloudAccountId());
		setCloudUserId(otherData.getCloudUserId());
		setFacilityId(otherData.getFacilityId());
		setFacilityName(otherData.getFacilityName());
		setInstanceId(otherData.getInstanceId());
		setInstanceName(otherData.getInstanceName());
		setDescription(otherData.getDescription());
		setRegion(otherData.getRegion());
		setAvailabilityZone(otherData.getAvailabilityZone());
		setNodeName(otherData.getNodeName());
		setKeyName(otherData.getKeyName());
		setRestoreStatus(otherData.getRestoreStatus());
		setRegDate(otherData.getRegDate());
		setRegUser(otherData.getRegUser());
	}

	/**
	 * 主キーを取得します.
	 */
	public CloudInstanceBackupPK getPrimaryKey()
	{
		// Builds a new key object on every call from imageId, cloudAccountId and region, in that
		// order. Null fields are passed through unchanged.
		CloudInstanceBackupPK pk = new CloudInstanceBackupPK(
			getImageId(),
			getCloudAccountId(),
			getRegion());
		return pk;
	}

	/**
	 * The plain accessors below only read or write their field.
	 */
	public String getImageId()
	{
		return this.imageId;
	}

	public void setImageId(String imageId)
	{
		this.imageId = imageId;
	}

	public String getImageName()
	{
		return this.imageName;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public String getCloudId()
	{
		return this.cloudId;
	}

	public void setCloudId(String cloudId)
	{
		this.cloudId = cloudId;
	}

	public String getCloudAccountId()
	{
		return this.cloudAccountId;
	}

	public void setCloudAccountId(String cloudAccountId)
	{
		this.cloudAccountId = cloudAccountId;
	}

	public String getCloudUserId()
	{
		return this.cloudUserId;
	}

	public void setCloudUserId(String cloudUserId)
	{
		this.cloudUserId = cloudUserId;
	}

	public String getFacilityId()
	{
		return this.facilityId;
	}

	public void setFacilityId(String facilityId)
	{
		this.facilityId = facilityId;
	}

	public String getFacilityName()
	{
		return this.facilityName;
	}

	public void setFacilityName(String facilityName)
	{
		this.facilityName = facilityName;
	}

	public String getInstanceId()
	{
		return this.instanceId;
	}

	public void setInstanceId(String instanceId)
	{
		this.instanceId = instanceId;
	}

	public String getInstanceName()
	{
		return this.instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getRegion()
	{
		return this.region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getAvailabilityZone()
	{
		return this.availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone)
	{
		this.availabilityZone = availabilityZone;
	}

	public String getNodeName()
	{
		return this.nodeName;
	}

	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}

	public String getKeyName()
	{
		return this.keyName;
	}

	public void setKeyName(String keyName)
	{
		this.keyName = keyName;
	}

	public Short getRestoreStatus()
	{
		return this.restoreStatus;
	}

	public void setRestoreStatus(Short restoreStatus)
	{
		this.restoreStatus = restoreStatus;
	}

	public Date getRegDate()
	{
		return this.regDate;
	}

	public void setRegDate(Date regDate)
	{
		this.regDate = regDate;
	}

	public String getRegUser()
	{
		return this.regUser;
	}

	public void setRegUser(String regUser)
	{
		this.regUser = regUser;
	}

	@Override
	public String toString()
	{
		// Concatenates the pairs in field order, separated by single spaces and wrapped in braces.
		// A null field prints as the word null, so a record with only imageId "img1" set gives
		// "{imageId=img1 imageName=null ... regUser=null}". The Date is printed with its own
		// toString.
		StringBuffer str = new StringBuffer("{");
		str.append(
			new StringBuilder().append( "imageId=" ).append( getImageId() ).append( " " ).append(
			"imageName=" ).append( getImageName() ).append( " " ).append(
			"cloudId=" ).append( getCloudId() ).append( " " ).append(
			"cloudAccountId=" ).append( getCloudAccountId() ).append( " " ).append(
			"cloudUserId=" ).append( getCloudUserId() ).append( " " ).append(
			"facilityId=" ).append( getFacilityId() ).append( " " ).append(
			"facilityName=" ).append( getFacilityName() ).append( " " ).append(
			"instanceId=" ).append( getInstanceId() ).append( " " ).append(
			"instanceName=" ).append( getInstanceName() ).append( " " ).append(
			"description=" ).append( getDescription() ).append( " " ).append(
			"region=" ).append( getRegion() ).append( " " ).append(
			"availabilityZone=" ).append( getAvailabilityZone() ).append( " " ).append(
			"nodeName=" ).append( getNodeName() ).append( " " ).append(
			"keyName=" ).append( getKeyName() ).append( " " ).append(
			"restoreStatus=" ).append( getRestoreStatus() ).append( " " ).append(
			"regDate=" ).append( getRegDate() ).append( " " ).append(
			"regUser=" ).append( getRegUser() ).toString());
		str.append('}');
		return str.toString();
	}

	@Override
	public boolean equals(Object pOther)
	{
		// The instanceof test returns false for null and for other types. It accepts subclasses,
		// which are then compared on these fields only.
		if (pOther instanceof CloudInstanceBackupData)
		{
			CloudInstanceBackupData lTest = (CloudInstanceBackupData) pOther;
			boolean lEquals = true;
			// Each field uses the same null-safe pattern: two nulls match, a null against a value
			// does not, and otherwise the field's own equals decides.
			if (this.imageId== null)
			{
				lEquals = lEquals && (lTest.imageId== null);
			}
			else
			{
				// Once lEquals becomes false, the && skips the remaining equals calls, but every
				// field is still visited before the method returns.
				lEquals = lEquals && this.imageId.equals(lTest.imageId);
			}
			if (this.imageName== null)
			{
				lEquals = lEquals && (lTest.imageName== null);
			}
			else
			{
				lEquals = lEquals && this.imageName.equals(lTest.imageName);
			}
			if (this.cloudId== null)
			{
				lEquals = lEquals && (lTest.cloudId== null);
			}
			else
			{
				lEquals = lEquals && this.cloudId.equals(lTest.cloudId);
			}
			if (this.cloudAccountId== null)
			{
				lEquals = lEquals && (lTest.cloudAccountId== null);
			}
			else
			{
				lEquals = lEquals && this.cloudAccountId.equals(lTest.cloudAccountId);
			}
			if (this.cloudUserId== null)
			{
				lEquals = lEquals && (lTest.cloudUserId== null);
			}
			else
			{
				lEquals = lEquals && this.cloudUserId.equals(lTest.cloudUserId);
			}
			if (this.facilityId== null)
			{
				lEquals = lEquals && (lTest.facilityId== null);
			}
			else
			{
				lEquals = lEquals && this.facilityId.equals(lTest.facilityId);
			}
			if (this.facilityName== null)
			{
				lEquals = lEquals && (lTest.facilityName== null);
			}
			else
			{
				lEquals = lEquals && this.facilityName.equals(lTest.facilityName);
			}
			if (this.instanceId== null)
			{
				lEquals = lEquals && (lTest.instanceId== null);
			}
			else
			{
				lEquals = lEquals && this.instanceId.equals(lTest.instanceId);
			}
			if (this.instanceName== null)
			{
				lEquals = lEquals && (lTest.instanceName== null);
			}
			else
			{
				lEquals = lEquals && this.instanceName.equals(lTest.instanceName);
			}
			if (this.description== null)
			{
				lEquals = lEquals && (lTest.description== null);
			}
			else
			{
				lEquals = lEquals && this.description.equals(lTest.description);
			}
			if (this.region== null)
			{
				lEquals = lEquals && (lTest.region== null);
			}
			else
			{
				lEquals = lEquals && this.region.equals(lTest.region);
			}
			if (this.availabilityZone== null)
			{
				lEquals = lEquals && (lTest.availabilityZone== null);
			}
			else
			{
				lEquals = lEquals && this.availabilityZone.equals(lTest.availabilityZone);
			}
			if (this.nodeName== null)
			{
				lEquals = lEquals && (lTest.nodeName== null);
			}
			else
			{
				lEquals = lEquals && this.nodeName.equals(lTest.nodeName);
			}
			if (this.keyName== null)
			{
				lEquals = lEquals && (lTest.keyName== null);
			}
			else
			{
				lEquals = lEquals && this.keyName.equals(lTest.keyName);
			}
			if (this.restoreStatus== null)
			{
				lEquals = lEquals && (lTest.restoreStatus== null);
			}
			else
			{
				lEquals = lEquals && this.restoreStatus.equals(lTest.restoreStatus);
			}
			if (this.regDate== null)
			{
				lEquals = lEquals && (lTest.regDate== null);
			}
			else
			{
				lEquals = lEquals && this.regDate.equals(lTest.regDate);
			}
			if (this.regUser== null)
			{
				lEquals = lEquals && (lTest.regUser== null);
			}
			else
			{
				lEquals = lEquals && this.regUser.equals(lTest.regUser);
			}
			return lEquals;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Starts at 17 and, for each field in the same order as equals, multiplies by 37 and adds
		// that field's hash, with 0 for null. Equal objects therefore always give the same result.
		int result = 17;
		// Example: with imageId's hash h, the result after this step is 37 * 17 + h = 629 + h. The
		// next step gives 37 * (629 + h) plus imageName's hash.
		result = 37 * result + (this.imageId != null ? this.imageId.hashCode() : 0);
		result = 37 * result + (this.imageName != null ? this.imageName.hashCode() : 0);
		result = 37 * result + (this.cloudId != null ? this.cloudId.hashCode() : 0);
		result = 37 * result + (this.cloudAccountId != null ? this.cloudAccountId.hashCode() : 0);
		result = 37 * result + (this.cloudUserId != null ? this.cloudUserId.hashCode() : 0);
		result = 37 * result + (this.facilityId != null ? this.facilityId.hashCode() : 0);
		result = 37 * result + (this.facilityName != null ? this.facilityName.hashCode() : 0);
		result = 37 * result + (this.instanceId != null ? this.instanceId.hashCode() : 0);
		result = 37 * result + (this.instanceName != null ? this.instanceName.hashCode() : 0);
		result = 37 * result + (this.description != null ? this.description.hashCode() : 0);
		result = 37 * result + (this.region != null ? this.region.hashCode() : 0);
		result = 37 * result + (this.availabilityZone != null ? this.availabilityZone.hashCode() : 0);
		result = 37 * result + (this.nodeName != null ? this.nodeName.hashCode() : 0);
		result = 37 * result + (this.keyName != null ? this.keyName.hashCode() : 0);
		result = 37 * result + (this.restoreStatus != null ? this.restoreStatus.hashCode() : 0);
		result = 37 * result + (this.regDate != null ? this.regDate.hashCode() : 0);
		result = 37 * result + (this.regUser != null ? this.regUser.hashCode() : 0);
		// Intermediate values routinely pass the int range and wrap silently. The result is still
		// deterministic, and it is always the same for equal objects.
		return result;
	}
}
