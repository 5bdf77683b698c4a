package com.albelor.ws.azure;

import com.microsoft.windowsazure.management.compute.models.VirtualHardDiskHostCaching;

import java.net.URI;

/**
 * Element type returned by AzureOptionEndpoint.getAttacheableDataVirtualHardDisk. The web service
 * layer builds it through the implicit no-arg constructor and the getter/setter pairs, so every
 * field needs both.
 */
public class DataVirtualHardDisks {

	/**
	 * ローカルキャッシュの
	 * 動作設定
	 */
	private VirtualHardDiskHostCaching hostCaching;

	/**
	 * ディスクにつける
	 * ラベル
	 */
	private String label;

	/**
	 * Logical Unit のIDNumber
	 */
	private Integer logicalUnitNumber;

	/**
	 * Uri of a blob (OS Diskの場所など)
	 */
	private URI mediaLink;

	/**
	 * Disk Name
	 */
	private String name;

	/**
	 * RoleSize
	 */
	private String roleSize;

	/**
	 * Exposed through getOSType/setOSType, so the bean property is named OSType, not osType:
	 * JavaBeans keeps a name unchanged when its first two letters are upper case.
	 */
	private String osType;

	/**
	 * <p>hostCachingを取得</p>
	 *
	 * @return VirtualHardDiskHostCaching
	 */
	public VirtualHardDiskHostCaching getHostCaching() {
		return hostCaching;
	}

	/**
	 * <p>hostCachingを設定</p>
	 *
	 * @param hostCachingValue
	 *              VirtualHardDiskHostCaching
	 */
	public void setHostCaching(final VirtualHardDiskHostCaching hostCachingValue) {
		this.hostCaching = hostCachingValue;
	}

	/**
	 * <p>labelを取得</p>
	 *
	 * @return String
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * <p>labelを設定</p>
	 *
	 * @param labelValue
	 *              String
	 */
	public void setLabel(final String labelValue) {
		this.label = labelValue;
	}

	/**
	 * <p>logicalUnitNumberを取得</p>
	 *
	 * @return Integer
	 */
	public Integer getLogicalUnitNumber() {
		return logicalUnitNumber;
	}

	/**
	 * <p>logicalUnitNumberを設定</p>
	 *
	 * @param logicalUnitNumberValue
	 *              Integer
	 */
	public void setLogicalUnitNumber(final Integer logicalUnitNumberValue) {
		// Boxed Integer, so null is kept as is; unboxing it to int throws.
		this.logicalUnitNumber = logicalUnitNumberValue;
	}

	/**
	 * <p>mediaLinkを取得</p>
	 *
	 * @return URI
	 */
	public URI getMediaLink() {
		return mediaLink;
	}

	/**
	 * <p>mediaLinkを設定</p>
	 *
	 * @param mediaLinkValue
	 *              URI
	 */
	public void setMediaLink(final URI mediaLinkValue) {
		this.mediaLink = mediaLinkValue;
	}

	/**
	 * <p>nameを取得</p>
	 *
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * <p>nameを設定</p>
	 *
	 * @param nameValue
	 *              String
	 */
	public void setName(final String nameValue) {
		this.name = nameValue;
	}

	/**
	 * @return roleSize
	 */
	public String getRoleSize() {
		return roleSize;
	}

	/**
	 * @param roleSize セットする roleSize
	 */
	public void setRoleSize(String roleSize) {
		this.roleSize = roleSize;
	}

	/**
	 * @return osType
	 */
	public String getOSType() {
		return osType;
	}

	/**
	 * @param osType セットする osType
	 */
	public void setOSType(String osType) {
		this.osType = osType;
	}
}
