package com.albelor.cloud.aws.presenter;

import com.albelor.cloud.aws.resources.AvailabilityZone;
import com.albelor.cloud.aws.resources.GroupIdentifier;
import com.albelor.cloud.aws.resources.Image;
import com.albelor.cloud.aws.resources.Subnet;
import com.albelor.cloud.aws.resources.Tag;
import com.albelor.cloud.commons.util.ControlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a new instance and its node are made of. Plain public fields; null means not given.
 */
public class CreateInstanceRequest implements Serializable {
	private static final long serialVersionUID = -2319457025530950683L;

	/**
	 * Size, IOPS, type and deletion of the root volume.
	 */
	public static class EbsBlockDevice implements Serializable {
		private static final long serialVersionUID = 5206211405364934911L;
		public Integer volumeSize;
		public Integer iops;
		public Boolean deleteOnTermination;
		public String volumeType;
	}

	public String facilityId;
	public String facilityName;
	public String nodeName;
	public String description;
	public Boolean replaceNode;

	public Image image;
	public AvailabilityZone availabilityZone;
	public Subnet subnet;
	public String instanceType;
	public String keyName;
	public String instanceInitiatedShutdownBehavior;
	public Boolean disableApiTermination;
	public Boolean ebsOptimized;
	public Boolean monitoring;
	public List<GroupIdentifier> securityGroups = new ArrayList<>();
	public List<Tag> tags = new ArrayList<>();
	public EbsBlockDevice rootBlockDevice;

	/**
	 * A copy that shares nothing with this request.
	 */
	public CreateInstanceRequest deepCopy() {
		return ControlUtil.deepCopy(this);
	}
}
