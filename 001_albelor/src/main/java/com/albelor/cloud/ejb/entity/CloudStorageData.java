/*
 * Holds one storage record's attributes as a serializable value object that can be built empty,
 * from all seventeen values, or as a copy of another instance. getPrimaryKey derives a
 * CloudStoragePK from three of the fields, while equals and hashCode compare every field, so two
 * records with the same key but a different name or update date are unequal here. The object has
 * no synchronization, and its setters accept any value including null.
 */
package com.albelor.cloud.ejb.entity;

import java.io.Serializable;

/**
 * 属性情報学保持するためのデータクラスです。<BR>
 * 
 */
public class CloudStorageData implements Serializable {
	
	/**
	 * storageId is one of the three fields that getPrimaryKey copies into the key, together with
	 * cloudAccountId and region.
	 */
	private String  	storageId; // ストレージID
	
	private String  	cloudAccountId; // クラウドアカウントID

	private String 		storageName; // ストレージ名
	
	private String 		storageType; // ストレージタイプ
	
	private String 		cloudId; // クラウドID
	
	private String 		cloudUserId; // クラウドユーザID
	
	private String 		facilityId; // ファシリティID
	
	/**
	 * deviceIndex is a boxed Integer so it can be null; equals and hashCode treat null as a value
	 * of its own rather than as zero.
	 */
	private Integer  	deviceIndex; // デバイスインデックス
	
	private String 		deviceType; // デバイスタイプ
	
	private String  	deviceName; // デバイス名
	
	private String  	region; // リージョン
	
	private String  	availabilityZone; // アベイラビリティーゾーン
	
	/**
	 * registStatus is a primitive short, so it is 0 after the no-argument constructor, is compared
	 * with == in equals and is added directly, widened to int, in hashCode.
	 */
	private short  		registStatus; // 登録ステータス

    /**
     * regDate and updateDate are stored by reference; neither the constructors nor the setters
     * copy the Date, so changing a Date after passing it in also changes this object and its hash
     * code.
     */
    private java.util.Date regDate;  // 登録日時
    
    private java.util.Date updateDate; // 更新日時
    
    private String  	regUser; // 登録ユーザ
    
    private String  	updateUser; // 更新ユーザ
    
	/**
	 * Leaves every reference field null and registStatus 0; callers fill the fields through the
	 * setters.
	 */
	public CloudStorageData() {
	}

	// コンストラクタ（全フィールド指定）
    public CloudStorageData(
    	String storageId, String cloudAccountId,
		String storageName, String storageType,
		String cloudId, String cloudUserId, 
		String facilityId, Integer deviceIndex,
        String deviceType, String deviceName,
        String region, String availabilityZone,
        short registStatus, java.util.Date regDate, 
        java.util.Date updateDate, String regUser,
        String updateUser) {
    	// Each value goes through its setter rather than straight into the field, so an overriding
    	// setter would also see these assignments.
    	this.setStorageId(storageId);
    	this.setCloudAccountId(cloudAccountId);
    	this.setStorageName(storageName);
    	this.setStorageType(storageType);
    	this.setCloudId(cloudId);
    	this.setCloudUserId(cloudUserId);
    	this.setFacilityId(facilityId);
    	this.setDeviceIndex(deviceIndex);
    	this.setDeviceType(deviceType);
    	this.setDeviceName(deviceName);
    	this.setRegion(region);
    	this.setAvailabilityZone(availabilityZone);
    	this.setRegistStatus(registStatus);
    	this.setRegDate(regDate);
    	this.setUpdateDate(updateDate);
    	this.setRegUser(regUser);
    	this.setUpdateUser(updateUser);
    }

    /**
     * Copies field by field through the getters and setters, giving a shallow copy: both objects
     * share the same String, Integer and Date instances, so mutating a shared Date shows in both.
     * A null argument throws NullPointerException on the first getter call.
     */
    public CloudStorageData(CloudStorageData otherData) {
    	this.setStorageId(otherData.getStorageId());
    	this.setCloudAccountId(otherData.getCloudAccountId());
    	this.setStorageName(otherData.getStorageName());
    	this.setStorageType(otherData.getStorageType());
    	this.setCloudId(otherData.getCloudId());
    	this.setCloudUserId(otherData.getCloudUserId());
    	this.setFacilityId(otherData.getFacilityId());
    	this.setDeviceIndex(otherData.getDeviceIndex());
    	this.setDeviceType(otherData.getDeviceType());
    	this.setDeviceName(otherData.getDeviceName());
    	this.setRegion(otherData.getRegion());
    	this.setAvailabilityZone(otherData.getAvailabilityZone());
    	this.setRegistStatus(otherData.getRegistStatus());
    	this.setRegDate(otherData.getRegDate());
    	this.setUpdateDate(otherData.getUpdateDate());
    	this.setRegUser(otherData.getRegUser());
    	this.setUpdateUser(otherData.getUpdateUser());
	}

	/**
	 * Builds a new key on each call from storageId, cloudAccountId and region, in the key
	 * constructor's order; the other fourteen fields play no part, and a null field is carried
	 * into the key as null.
	 */
	public CloudStoragePK getPrimaryKey() {
		CloudStoragePK pk = new CloudStoragePK(this.getStorageId(), this.getCloudAccountId(), this.getRegion());
		return pk;
	}
    
    public String getStorageId() {
		return storageId;
	}

	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	public String getCloudAccountId() {
		return cloudAccountId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	public String getStorageName() {
		return storageName;
	}

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}
	
	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudUserId() {
		return cloudUserId;
	}

	public void setCloudUserId(String cloudUserId) {
		this.cloudUserId = cloudUserId;
	}

	public String getFacilityId() {
		return facilityId;
	}

	public void setFacilityId(String facilityId) {
		this.facilityId = facilityId;
	}

	public Integer getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(Integer deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getAvailabilityZone() {
		return availabilityZone;
	}

	public void setAvailabilityZone(String availabilityZone) {
		this.availabilityZone = availabilityZone;
	}
	
	public short getRegistStatus() {
		return registStatus;
	}

	public void setRegistStatus(short registStatus) {
		this.registStatus = registStatus;
	}

	public java.util.Date getRegDate() {
		return regDate;
	}

	public void setRegDate(java.util.Date regDate) {
		this.regDate = regDate;
	}

	public java.util.Date getUpdateDate() {
		return updateDate;
	}
	
	public void setUpdateDate(java.util.Date updateDate) {
		this.updateDate = updateDate;
	}
	
	public String getRegUser() {
		return regUser;
	}

	public void setRegUser(String regUser) {
		this.regUser = regUser;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

    @Override
	public String toString() {
        // Joins every field as name=value pairs separated by single spaces inside braces, so a
        // record with only storageId s1 prints as {storageId=s1 cloudAccountId=null ...
        // updateUser=null}; null values print as the word null through string concatenation.
        StringBuffer str = new StringBuffer("{");
        str.append(
            "storageId=" + getStorageId() + " " +
            "cloudAccountId=" + getCloudAccountId() + " " +
            "storageName=" + getStorageName() + " " +
            "storageType=" + getStorageType() + " " +
            "cloudId=" + getCloudId() + " " +
            "cloudUserId=" + getCloudUserId() + " " +
            "facilityId=" + getFacilityId() + " " +
            "deviceIndex=" + getDeviceIndex() + " " +
            "deviceType=" + getDeviceType() + " " +
            "deviceName=" + getDeviceName() + " " +
            "region=" + getRegion() + " " +
			"availabilityZone=" + getAvailabilityZone() + " " +
            "registStatus=" + getRegistStatus() + " " +
            "regDate=" + getRegDate() + " " +
            "updateDate=" + getUpdateDate() + " " +
            "regUser=" + getRegUser() + " " + 
            "updateUser=" + getUpdateUser());
        str.append('}');
        return(str.toString());
    }

    @Override
	public boolean equals(Object pOther) {
        // A null argument fails instanceof and falls to the false branch, so equals(null) is false
        // without a separate null check.
        if (pOther instanceof CloudStorageData) {
            CloudStorageData lTest = (CloudStorageData) pOther;
            boolean lEquals = true;

            // Each block keeps lEquals true only if both sides are null or this side's equals
            // accepts the other; testing this side for null first means no method is ever called
            // on a null field.
            if (storageId == null)
                lEquals = lEquals && (lTest.storageId == null);
            else
                lEquals = lEquals && (storageId.equals(lTest.storageId));

            if (cloudAccountId == null)
                lEquals = lEquals && (lTest.cloudAccountId == null);
            else
                lEquals = lEquals && (cloudAccountId.equals(lTest.cloudAccountId));

            if (storageName == null)
                lEquals = lEquals && (lTest.storageName == null);
            else
                lEquals = lEquals && (storageName.equals(lTest.storageName));

            if (storageType == null)
                lEquals = lEquals && (lTest.storageType == null);
            else
                lEquals = lEquals && (storageType.equals(lTest.storageType));
            
            if (cloudId == null)
                lEquals = lEquals && (lTest.cloudId == null);
            else
                lEquals = lEquals && (cloudId.equals(lTest.cloudId));
            
            if (cloudUserId == null)
                lEquals = lEquals && (lTest.cloudUserId == null);
            else
                lEquals = lEquals && (cloudUserId.equals(lTest.cloudUserId));
                
            if (facilityId == null)
                lEquals = lEquals && (lTest.facilityId == null);
            else
                lEquals = lEquals && (facilityId.equals(lTest.facilityId));

            if (deviceIndex == null)
                lEquals = lEquals && (lTest.deviceIndex == null);
            else
                lEquals = lEquals && (deviceIndex.equals(lTest.deviceIndex));

            if (deviceType == null)
                lEquals = lEquals && (lTest.deviceType == null);
            else
                lEquals = lEquals && (deviceType.equals(lTest.deviceType));

            if (deviceName == null)
                lEquals = lEquals && (lTest.deviceName == null);
            else
                lEquals = lEquals && (deviceName.equals(lTest.deviceName));

            if (region == null)
                lEquals = lEquals && (lTest.region == null);
            else
                lEquals = lEquals && (region.equals(lTest.region));
                        
            if (availabilityZone == null)
                lEquals = lEquals && (lTest.availabilityZone == null);
            else
                lEquals = lEquals && (availabilityZone.equals(lTest.availabilityZone));
            
            // Compared with == because a primitive short cannot be null.
            lEquals = lEquals && (registStatus == lTest.registStatus);

            if (regDate == null)
                lEquals = lEquals && (lTest.regDate == null);
            else
                lEquals = lEquals && (regDate.equals(lTest.regDate));

            if (updateDate == null)
                lEquals = lEquals && (lTest.updateDate == null);
            else
                lEquals = lEquals && (updateDate.equals(lTest.updateDate));
                
            if (regUser == null)
                lEquals = lEquals && (lTest.regUser == null);
            else
                lEquals = lEquals && (regUser.equals(lTest.regUser));

            if (updateUser == null)
                lEquals = lEquals && (lTest.updateUser == null);
            else
                lEquals = lEquals && (updateUser.equals(lTest.updateUser));

            // True only when all seventeen fields matched; once lEquals turns false, the && keeps
            // it false and skips the remaining equals calls.
            return(lEquals);
        } else {
            return(false);
        }
    }

    @Override
	public int hashCode() {
        // Starts at 17 and, for each field in the same order as equals, multiplies by 37 and adds
        // the field's hash, with 0 for null; a storageId of "A" (hash 65) gives 37 * 17 + 65 = 694
        // after the first step. The int arithmetic wraps silently on overflow, and objects equal
        // under equals get equal hashes because the same fields are used.
        int result = 17;

        result = 37 * result + ((storageId != null) ? storageId.hashCode() : 0);
        result = 37 * result + ((cloudAccountId != null) ? cloudAccountId.hashCode() : 0);        
        result = 37 * result + ((storageName != null) ? storageName.hashCode() : 0);
        result = 37 * result + ((storageType != null) ? storageType.hashCode() : 0);
        result = 37 * result + ((cloudId != null) ? cloudId.hashCode() : 0);
        result = 37 * result + ((cloudUserId != null) ? cloudUserId.hashCode() : 0);
        result = 37 * result + ((facilityId != null) ? facilityId.hashCode() : 0);
        result = 37 * result + ((deviceIndex != null) ? deviceIndex.hashCode() : 0);
        result = 37 * result + ((deviceType != null) ? deviceType.hashCode() : 0);
        result = 37 * result + ((deviceName != null) ? deviceName.hashCode() : 0);
        result = 37 * result + ((region != null) ? region.hashCode() : 0);
        result = 37 * result + ((availabilityZone != null) ? availabilityZone.hashCode() : 0);
        // registStatus is added as its int value, so a negative status lowers the running sum
        // instead of counting as 0.
        result = 37 * result + registStatus;
        result = 37 * result + ((regDate != null) ? regDate.hashCode() : 0);
        result = 37 * result + ((updateDate != null) ? updateDate.hashCode() : 0);
        result = 37 * result + ((regUser != null) ? regUser.hashCode() : 0);
        result = 37 * result + ((updateUser != null) ? updateUser.hashCode() : 0);
        
        return result;
    }
}
