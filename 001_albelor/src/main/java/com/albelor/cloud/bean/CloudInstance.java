/*
 * Joins a persisted CloudInstanceData row with live details read from an AWS EC2 Instance. The row
 * holds ids, region, zone, template, name, registration status and audit fields. The EC2 details
 * are platform, security groups, DNS name, image, state, type, key, launch time, tags and block
 * devices, and they are kept only in plain fields. Row-backed accessors write through to
 * tableData, while the EC2-derived fields are filled by the three-argument constructor or by their
 * setters. toString reports only the row, so the EC2 fields never appear in it.
 */
package com.albelor.cloud.bean;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.albelor.cloud.ejb.entity.CloudInstanceData;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.ReadOnly;
import com.albelor.cloud.validation.annotation.Size;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class CloudInstance implements Serializable {
	private static final long serialVersionUID = 2744959762926787150L;

	/**
	 * Backing row for ids, region, registration status and audit data. None of the EC2-derived
	 * fields below are stored in it.
	 */
	private CloudInstanceData tableData;
	private String facilityName;
	private String platform;
	private List<GroupIdentifier> securityGroups = new ArrayList<>();
	private String publicDnsName;
	private String imageId;
	private String rootDeviceType;
	private InstanceStateKind state;
	private String instanceType;
	private String keyName;
	/**
	 * Primitive, so it is 0 unless the EC2 constructor or setLaunchTime sets it.
	 * setLaunchTime(null) throws NullPointerException on unboxing.
	 */
	private long launchTime;
	private List<Tag> tags = new ArrayList<>();
	private List<BlockDeviceMapping> blockDeviceMappings = new ArrayList<>();

	public CloudInstance() {
		tableData = new CloudInstanceData();
		// Seeds the registration status with -1 so a new bean carries a number for getRegistState
		// to resolve through InstanceRegistStateType.byNumber.
		tableData.setRegistStatus((short)-1);
	}

	/**
	 * The facility name is not part of the row and is held in its own field. The EC2 fields stay
	 * empty or default.
	 */
	public CloudInstance(CloudInstanceData tableData, String facilityName){
		this.tableData = new CloudInstanceData(tableData);
		this.facilityName = facilityName;
	}

	/**
	 * Chains to the row constructor, then copies EC2 values. Nothing here checks for null:
	 * getState, getLaunchTime and each mapping's getEbs must be non-null, or construction fails
	 * with NullPointerException.
	 */
	public CloudInstance(CloudInstanceData tableData, Instance instance, String facilityName){
		this(tableData, facilityName);
		this.platform = instance.getPlatform();
		// The fully qualified names tell the AWS SDK types apart from this package's own
		// GroupIdentifier, Tag and BlockDeviceMapping, which the SDK values are converted into.
		for (com.amazonaws.services.ec2.model.GroupIdentifier awsGI : instance.getSecurityGroups()) {
			com.albelor.cloud.bean.GroupIdentifier gi = new com.albelor.cloud.bean.GroupIdentifier();
			gi.setGroupId(awsGI.getGroupId());
			gi.setGroupName(awsGI.getGroupName());
			this.securityGroups.add(gi);
		}
		this.publicDnsName = instance.getPublicDnsName();
		this.imageId = instance.getImageId();
		this.rootDeviceType = instance.getRootDeviceType();
		// Resolves the EC2 state name through InstanceStateKind.byLabel rather than keeping the
		// SDK state object.
		this.state = InstanceStateKind.byLabel(instance.getState().getName());
		this.instanceType = instance.getInstanceType();
		this.keyName = instance.getKeyName();
		// Stored as epoch milliseconds to match the long-based date properties on this bean.
		this.launchTime = instance.getLaunchTime().getTime();
		for (com.amazonaws.services.ec2.model.Tag t: instance.getTags()) {
			com.albelor.cloud.bean.Tag tag = new com.albelor.cloud.bean.Tag(t.getKey(), t.getValue());
			this.tags.add(tag);
		}
		// Each mapping becomes a bean built from the EBS volume id, the device name and the EBS
		// attachment status, in that order.
		for (InstanceBlockDeviceMapping d: instance.getBlockDeviceMappings()) {
			com.albelor.cloud.bean.BlockDeviceMapping device
				= new com.albelor.cloud.bean.BlockDeviceMapping(d.getEbs().getVolumeId(), d.getDeviceName(), d.getEbs().getStatus());

			this.blockDeviceMappings.add(device);
		}
	}

	public String getFacilityId() {
		return tableData.getFacilityId();
	}
	public void setFacilityId(String facilityId) {
		tableData.setFacilityId(facilityId);
	}

	@ReadOnly
	public String getFacilityName() {
		return facilityName;
	}
	public void setFacilityName(String facilityName) {
		this.facilityName = facilityName;
	}

	@ReadOnly
	public String getInstanceId() {
		return tableData.getInstanceId();
	}
	public void setInstanceId(String instanceId) {
		tableData.setInstanceId(instanceId);
	}

	@ReadOnly
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	@Identity(elementId="cloudInstance.cloudId")
	public String getCloudId() {
		return tableData.getCloudId();
	}
	public void setCloudId(String cloudId) {
		tableData.setCloudId(cloudId);
	}

	@NotNull(elementId="cloudInstance.region")
	public String getRegion() {
		return tableData.getRegion();
	}
	public void setRegion(String region) {
		tableData.setRegion(region);
	}

	@ReadOnly
	public String getAvailabilityZone() {
		return tableData.getAvailabilityZone();
	}
	public void setAvailabilityZone(String availabilityZone) {
		tableData.setAvailabilityZone(availabilityZone);
	}

	@Size(elementId="cloudInstance.templateId", max=64)
	public String getTemplateId() {
		return tableData.getTemplateId();
	}
	public void setTemplateId(String templateId) {
		tableData.setTemplateId(templateId);
	}

	@ReadOnly
	public List<GroupIdentifier> getSecurityGroups(){
		return securityGroups;
	}
	public void setSecurityGroups(List<GroupIdentifier> securityGroups){
		this.securityGroups = securityGroups;
	}

	@ReadOnly
	public String getPublicDnsName(){
		return publicDnsName;
	}
	public void setPublicDnsName(String publicDnsName){
		this.publicDnsName = publicDnsName;
	}

	@ReadOnly
	public String getImageId(){
		return imageId;
	}
	public void setImageId(String imageId){
		this.imageId = imageId;
	}

	@ReadOnly
	public String getRootDeviceType(){
		return rootDeviceType;
	}
	public void setRootDeviceType(String rootDeviceType){
		this.rootDeviceType = rootDeviceType;
	}

	@ReadOnly
	public InstanceStateKind getState(){
		return this.state;
	}
	public void setState(InstanceStateKind state){
		this.state = state;
	}

	@ReadOnly
	public InstanceRegistStateType getRegistState(){
		// Translates the stored number back to the enum. The -1 seeded by the no-argument
		// constructor goes through the same byNumber lookup.
		return InstanceRegistStateType.byNumber(tableData.getRegistStatus());
	}
	public void setRegistState(InstanceRegistStateType registState){
		// Calls number() on the argument, so passing null throws NullPointerException instead of
		// clearing the status.
		tableData.setRegistStatus(registState.number());
	}

	@ReadOnly
	public String getInstanceType(){
		return instanceType;
	}
	public void setInstanceType(String type){
		this.instanceType = type;
	}

	@ReadOnly
	public String getKeyPair(){
		return keyName;
	}
	public void setKeyPair(String keyName){
		this.keyName = keyName;
	}

	@ReadOnly
	public Long getLaunchTime() {
		return launchTime;
	}
	public void setLaunchTime(Long launchTime) {
		this.launchTime = launchTime;
	}

	@ReadOnly
	public List<Tag> getTags(){
		return tags;
	}
	public void setTags(List<Tag> tags){
		this.tags = tags;
	}

	public String getInstanceName() {
		return tableData.getInstanceName();
	}
	public void setInstanceName(String instanceName) {
		tableData.setInstanceName(instanceName);
	}

	@ReadOnly
	public String getCloudUserId(){
		return tableData.getCloudUserId();
	}
	public void setCloudUserId(String cloudUserId){
		tableData.setCloudUserId(cloudUserId);
	}

	@ReadOnly
	public List<BlockDeviceMapping> getBlockDeviceMappings(){
		return this.blockDeviceMappings;
	}
	public void setBlockDeviceMappings(List<BlockDeviceMapping> blockDeviceMappings){
		this.blockDeviceMappings = blockDeviceMappings;
	}

	@ReadOnly
	public Long getRegDate() {
		// Stored Date becomes epoch milliseconds, and null stays null. The setter below does the
		// reverse.
		return tableData.getRegDate() != null ? tableData.getRegDate().getTime(): null;
	}
	public void setRegDate(Long regDate) {
		if (regDate == null) {
			tableData.setRegDate(null);
		} else {
			tableData.setRegDate(new Date(regDate));
		}
	}

	@ReadOnly
	public Long getUpdateDate() {
		return tableData.getUpdateDate() != null ? tableData.getUpdateDate().getTime(): null;
	}
	public void setUpdateDate(Long updateDate) {
		if (updateDate == null) {
			tableData.setUpdateDate(null);
		} else {
			tableData.setUpdateDate(new Date(updateDate));
		}
	}

	@ReadOnly
	public String getRegUser() {
		return tableData.getRegUser();
	}
	public void setRegUser(String regUser) {
		tableData.setRegUser(regUser);
	}

	@ReadOnly
	public String getUpdateUser() {
		return tableData.getUpdateUser();
	}
	public void setUpdateUser(String updateUser) {
		tableData.setUpdateUser(updateUser);
	}

	@Override
	public String toString() {
		return tableData.toString();
	}

	/**
	 * Hidden from JAXB so the entity does not show up beside the bean's flattened properties in
	 * XML.
	 */
	@XmlTransient
	public CloudInstanceData getTableData(){
		return tableData;
	}
}
