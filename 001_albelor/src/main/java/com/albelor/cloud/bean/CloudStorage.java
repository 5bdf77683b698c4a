/*
 * Wraps one stored storage row (CloudStorageData) and adds live volume details that are not
 * stored: state, create time, size, IOPS, snapshot, kind, tags and one attachment. Accessors for
 * stored fields read and write the wrapped row, converting its Date values to epoch milliseconds
 * as Long; the other accessors use plain fields. The Volume constructor first runs the row
 * constructor, then copies the volume's values into the unstored fields. getTableData hands out
 * the wrapped row itself, so edits made through it or through the bean's setters affect the same
 * object.
 */
package com.albelor.cloud.bean;

import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.albelor.cloud.ejb.entity.CloudStorageData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class CloudStorage implements Serializable {
	private static final long serialVersionUID = 5047727801682788230L;

	/**
	 * Backs every stored-field accessor below; getTableData and toString expose this same
	 * instance.
	 */
	private CloudStorageData tableData;
	private String state;
	private Long createTime;
	private String attachedInstance;
	private String facilityName;
	private Integer size;
	private Integer iops;
	private String snapshotId;
	private String storageKind;
	/**
	 * Starts empty rather than null so the Volume constructor can append to it directly; setTags
	 * replaces the reference outright.
	 */
	private List<Tag> tags = new ArrayList<>();
	/**
	 * Stays null unless the volume had an attachment or setStorageAttachment was called.
	 */
	private StorageAttachment storageAttachment;

	public CloudStorage() {
		tableData = new CloudStorageData();
		// A fresh bean gets registration status -1, which getRegistState later passes to
		// StorageRegistStateType.byNumber.
		tableData.setRegistStatus((short) -1);
	}

	/**
	 * The row is passed to the CloudStorageData constructor to build the wrapped instance; all
	 * volume fields stay null and tags stays empty.
	 */
	public CloudStorage(CloudStorageData tableData, String facilityName) {
		this.tableData = new CloudStorageData(tableData);
		this.facilityName = facilityName;
	}

	/**
	 * Precondition: the volume must carry a create time, because getTime is called on it with no
	 * null check.
	 */
	public CloudStorage(CloudStorageData tableData, Volume volume, String facilityName) {
		this(tableData, facilityName);
		this.createTime = volume.getCreateTime().getTime();
		// Only the first attachment is taken over
		for (VolumeAttachment awsVa : volume.getAttachments()) {
			StorageAttachment va = new StorageAttachment();
			va.setInstanceId(awsVa.getInstanceId());
			va.setDevice(awsVa.getDevice());
			va.setState(awsVa.getState());
			// The attach time is stored as epoch milliseconds; the volume attachment must have an
			// attach time, since getTime is called on it directly.
			va.setAttachTime(awsVa.getAttachTime().getTime());
			va.setDeleteOnTerminate(awsVa.getDeleteOnTermination());
			this.setStorageAttachment(va);
			break;
		}
		this.storageKind = volume.getVolumeType();
		this.facilityName = facilityName;
		this.state = volume.getState();
		this.size = volume.getSize();
		this.iops = volume.getIops();
		this.snapshotId = volume.getSnapshotId();
		// Each EC2 tag becomes a bean Tag with the same key and value, appended in the volume's
		// order after any tags already in the list.
		for (com.amazonaws.services.ec2.model.Tag t : volume.getTags()) {
			Tag tag = new Tag(t.getKey(), t.getValue());
			this.tags.add(tag);
		}
	}

	/**
	 * ストレージID<BR>
	 * 
	 * @return ストレージID
	 */
	public String getStorageId() {
		return tableData.getStorageId();
	}

	/**
	 * ストレージID
	 * 
	 * @param storageId
	 *            ストレージID
	 */
	public void setStorageId(String storageId) {
		tableData.setStorageId(storageId);
	}
	
	/**
	 * ステータス
	 * 
	 * @return ステータス
	 */
	public String getState() {
		return state;
	}

	/**
	 * ステータス
	 * 
	 * @param status
	 *            ステータス
	 */
	public void setState(String status) {
		this.state = status;
	}

	/**
	 * ストレージ名<BR>
	 * 
	 * @return ストレージ名
	 */
	public String getStorageName() {
		return tableData.getStorageName();
	}

	/**
	 * ストレージ名<BR>
	 * 
	 * @param storageName
	 *            ストレージ名<BR>
	 */
	public void setStorageName(String storageName) {
		tableData.setStorageName(storageName);
	}

	/**
	 * ストレージタイプ<BR>
	 * 
	 * @return ストレージタイプ<BR>
	 */
	public String getStorageType() {
		return tableData.getStorageType();
	}

	/**
	 * ストレージタイプ<BR>
	 * 
	 * @param storageType
	 *            ストレージタイプ<BR>
	 */
	public void setStorageType(String storageType) {
		tableData.setStorageType(storageType);
	}

	/**
	 * クラウドプラットフォーム種別ID
	 * 
	 * @return クラウドプラットフォーム種別ID
	 */
	public String getCloudId() {
		return tableData.getCloudId();
	}

	/**
	 * クラウドプラットフォーム種別ID
	 * 
	 * @param cloudId
	 *            クラウドプラットフォーム種別ID
	 */
	public void setCloudId(String cloudId) {
		tableData.setCloudId(cloudId);
	}

	/**
	 * クラウドユーザID
	 * 
	 * @return クラウドユーザID
	 */
	public String getCloudUserId() {
		return tableData.getCloudUserId();
	}

	/**
	 * クラウドユーザID
	 * 
	 * @param cloudUserId
	 *            クラウドユーザID
	 */
	public void setCloudUserId(String cloudUserId) {
		tableData.setCloudUserId(cloudUserId);
	}

	/**
	 * ファシリティID<BR>
	 * 
	 * @return ファシリティID
	 */
	public String getFacilityId() {
		return tableData.getFacilityId();
	}

	/**
	 * ファシリティID
	 * 
	 * @param facilityId
	 */
	public void setFacilityId(String facilityId) {
		tableData.setFacilityId(facilityId);
	}
	
	/**
	 * デバイスインデックス
	 * 
	 * @return デバイスインデックス
	 */
	public Integer getDeviceIndex() {
		return tableData.getDeviceIndex();
	}

	/**
	 * デバイスインデックス
	 * 
	 * @param deviceIndex
	 *            デバイスインデックス
	 */
	public void setDeviceIndex(Integer deviceIndex) {
		tableData.setDeviceIndex(deviceIndex);
	}

	/**
	 * デバイスタイプ
	 * 
	 * @return デバイスタイプ
	 */
	public String getDeviceType() {
		return tableData.getDeviceType();
	}
	
	
	/**
	 * デバイスタイプ
	 * 
	 * @param deviceType
	 *            デバイスタイプ
	 */
	public void setDeviceType(String deviceType) {
		tableData.setDeviceType(deviceType);
	}

	/**
	 * デバイス名
	 * 
	 * @return デバイス名
	 */
	public String getDeviceName() {
		return tableData.getDeviceName();
	}

	/**
	 * デバイス名
	 * 
	 * @param deviceName
	 *            デバイス名
	 */
	public void setDeviceName(String deviceName) {
		tableData.setDeviceName(deviceName);
	}

	/**
	 * リージョン
	 * 
	 * @return リージョン
	 */
	public String getRegion() {
		return tableData.getRegion();
	}
	
	/**
	 * リージョン
	 * 
	 * @param region
	 *            リージョン
	 */
	public void setRegion(String region) {
		tableData.setRegion(region);
	}

	/**
	 * アベイラビリティゾーン
	 * 
	 * @return アベイラビリティゾーン
	 */
	public String getAvailabilityZone() {
		return tableData.getAvailabilityZone();
	}
	
	/**
	 * アベイラビリティゾーン
	 * 
	 * @param availabilityZone
	 *            アベイラビリティゾーン
	 */
	public void setAvailabilityZone(String availabilityZone) {
		tableData.setAvailabilityZone(availabilityZone);
	}

	/**
	 * 登録形態
	 * 
	 * @return 登録形態
	 */
	public StorageRegistStateType getRegistState() {
		// The stored short code is mapped back to the enum through byNumber, and setRegistState
		// stores number() of the enum, so the two calls round-trip through the same code.
		return StorageRegistStateType.byNumber(tableData.getRegistStatus());
	}

	/**
	 * 登録形態
	 * 
	 * @param registState
	 *            登録形態
	 */
	public void setRegistState(StorageRegistStateType registState) {
		// registState must not be null, since number() is called on it.
		tableData.setRegistStatus(registState.number());
	}

	/**
	 * 作成日時
	 * 
	 * @return 作成日時
	 */
	public Long getRegDate() {
		// Returns the stored Date as epoch milliseconds, or null when no date is set.
		return (tableData.getRegDate() != null) ? tableData.getRegDate().getTime() : null;
	}

	/**
	 * 作成日時<BR>
	 * 
	 * @param regDate
	 *            作成日時
	 */
	public void setRegDate(Long regDate) {
		// A null argument clears the stored date; any other value, for example 0L, is wrapped as a
		// Date at that millisecond offset from the epoch.
		if (regDate == null) {
			tableData.setRegDate(null);
		} else {
			tableData.setRegDate(new Date(regDate));
		}
	}

	/**
	 * 更新日時
	 * 
	 * @return 更新日時
	 */
	public Long getUpdateDate() {
		return (tableData.getUpdateDate() != null) ? tableData.getUpdateDate().getTime() : null;
	}

	/**
	 * 更新日時
	 * 
	 * @param updateDate
	 *            更新日時
	 */
	public void setUpdateDate(Long updateDate) {
		// Null clears the update date; otherwise the millisecond value is wrapped in a new Date.
		if (updateDate == null) {
			tableData.setUpdateDate(null);
		} else {
			tableData.setUpdateDate(new Date(updateDate));
		}
	}

	/**
	 * 作成者
	 * 
	 * @return 作成者
	 */
	public String getRegUser() {
		return tableData.getRegUser();
	}

	/**
	 * 作成者
	 * 
	 * @param regUser
	 *            作成者
	 */
	public void setRegUser(String regUser) {
		tableData.setRegUser(regUser);
	}

	/**
	 * 更新者
	 * 
	 * @return 更新者
	 */
	public String getUpdateUser() {
		return tableData.getUpdateUser();
	}

	/**
	 * 更新者
	 * 
	 * @param updateUser
	 *            更新者
	 */
	public void setUpdateUser(String updateUser) {
		tableData.setUpdateUser(updateUser);
	}
	
	@Override
	public String toString() {
		// Only the wrapped row is printed, so state, size, tags and the attachment do not appear
		// in the text.
		return tableData.toString();
	}
	
	/**
	 * Kept out of XML binding, so only the bean's own properties are serialized; callers get the
	 * live row, not a copy.
	 */
	@XmlTransient
	public CloudStorageData getTableData() {
		return tableData;
	}
	
	/**
	 * 作成時刻
	 */
	public Long getCreateTime() {
		return createTime;
	}

	/**
	 * 作成時刻
	 */
	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	/**
	 * 接続先のインスタンスID
	 */
	public String getAttachedInstance() {
		// Plain field that no constructor here sets; it is separate from the instance ID held in
		// storageAttachment.
		return attachedInstance;
	}

	/**
	 * 接続先のインスタンスID
	 */
	public void setAttachedInstance(String attachedInstance) {
		this.attachedInstance = attachedInstance;
	}
	
	/**
	 * ストレージ種別
	 */
	public String getStorageKind() {
		return storageKind;
	}

	/**
	 * ストレージ種別
	 */
	public void setStorageKind(String storageKind) {
		this.storageKind = storageKind;
	}

	/**
	 * 登録先ファシリティ名
	 */
	public String getFacilityName() {
		return facilityName;
	}

	/**
	 * 登録先ファシリティ名
	 */
	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}
	
	/**
	 * Size
	 */
	public Integer getSize() {
		return size;
	}

	/**
	 * Size
	 */
	public void setSize(Integer size) {
		this.size = size;
	}

	/**
	 * IOPS
	 */
	public Integer getIops() {
		return iops;
	}	

	/**
	 * IOPS
	 */
	public void setIops(Integer iops) {
		this.iops = iops;
	}
	/**
	 * Snapshot ID
	 */
	public String getSnapshotId() {
		return snapshotId;
	}

	/**
	 * Snapshot ID
	 */
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}
	
	/**
	 * Tags
	 */
	public List<Tag> getTags() {
		return tags;
	}

	/**
	 * Tags
	 */
	public void setTags(List<Tag> tags) {
		// Stores the given list reference as is; passing null leaves getTags returning null.
		this.tags = tags;
	}


	/**
	 * AWS storage attachment bean
	 */
	public StorageAttachment getStorageAttachment() {
		return storageAttachment;
	}

	/**
	 * AWS storage attachment bean setter
	 */
	public void setStorageAttachment(StorageAttachment storageAttachment) {
		this.storageAttachment = storageAttachment;
	}
	
}
