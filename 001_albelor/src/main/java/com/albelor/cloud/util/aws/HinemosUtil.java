package com.albelor.cloud.util.aws;

import com.albelor.fault.FacilityDuplicate;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.repository.bean.FacilityInfo;
import com.albelor.repository.bean.NodeInfo;
import com.albelor.repository.ejb.session.RepositoryControllerLocal;
import com.albelor.repository.ejb.session.RepositoryControllerUtil;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

/**
 * Nodes and scopes of the repository for EC2 instances. An instance's node carries the cloud
 * (service), region, zone and instance id, and sits in the scope of its zone, which sits in the
 * scope of its region under the top scope "AWS", named "AmazonWebService" (the name the client looks for).
 */
public class HinemosUtil {
	private static final String ROOT_SCOPE = "AWS";
	private static final String ROOT_SCOPE_NAME = "AmazonWebService";

	/**
	 * The name of the node, or null for a null id or a node that cannot be read.
	 */
	public static String getFacilityName(String facilityId) {
		if (facilityId == null) {
			return null;
		}
		try {
			return RepositoryControllerUtil.getLocalHome().create().getNode(facilityId).getFacilityName();
		} catch (FacilityNotFound e) {
			return null;
		} catch (Exception e) {
			Logger.getLogger(HinemosUtil.class).warn(e.getMessage(), e);
			return null;
		}
	}

	public static NodeInfo createNodeInfo(String facilityId, String facilityName, String nodeName, String description,
			String cloudId, String region, String instanceId, String availabilityZone, String platform) {
		NodeInfo nodeInfo = new NodeInfo();
		nodeInfo.setFacilityId(facilityId);
		resetNodeInfo(nodeInfo, facilityName, nodeName, description, cloudId, region, instanceId, availabilityZone, platform);
		return nodeInfo;
	}

	/**
	 * Sets the node's names and description and the instance it stands for; its platform family
	 * is WINDOWS for a Windows instance (EC2 platform "windows"), LINUX otherwise.
	 */
	public static void resetNodeInfo(NodeInfo nodeInfo, String facilityName, String nodeName, String description,
			String cloudId, String region, String instanceId, String availabilityZone, String platform) {
		nodeInfo.setFacilityName(facilityName);
		nodeInfo.setNodeName(nodeName);
		nodeInfo.setDescription(description);
		nodeInfo.setPlatformFamily("windows".equals(platform) ? "WINDOWS" : "LINUX");
		nodeInfo.setCloudService(cloudId);
		nodeInfo.setCloudRegion(region);
		nodeInfo.setCloudResourceId(instanceId);
		nodeInfo.setCloudZone(availabilityZone);
	}

	/**
	 * Assigns the node to the scope of its zone, adding the scopes AWS, region and zone first
	 * where they are missing.
	 */
	public static void attachScope(RepositoryControllerLocal repository, String region, String availabilityZone,
			String facilityId) throws FacilityNotFound, HinemosUnknown {
		addScope(repository, null, ROOT_SCOPE, ROOT_SCOPE_NAME);
		addScope(repository, ROOT_SCOPE, region, region);
		addScope(repository, region, availabilityZone, availabilityZone);
		repository.assignNodeScope(availabilityZone, new String[]{facilityId});
	}

	private static void addScope(RepositoryControllerLocal repository, String parentFacilityId, String facilityId,
			String facilityName) throws FacilityNotFound, HinemosUnknown {
		FacilityInfo scope = new FacilityInfo();
		scope.setFacilityId(facilityId);
		scope.setFacilityName(facilityName);
		try {
			repository.addScope(parentFacilityId, scope);
		} catch (FacilityDuplicate e) {
			// the scope is there already
		}
	}

	/**
	 * Takes from the node (and saves) what tied it to an instance; the node itself stays.
	 */
	public static void clearNodeInfo(NodeInfo nodeInfo) throws NamingException, CreateException, FacilityNotFound, HinemosUnknown {
		nodeInfo.setCloudService(null);
		nodeInfo.setCloudRegion(null);
		nodeInfo.setCloudZone(null);
		nodeInfo.setCloudResourceId(null);
		RepositoryControllerUtil.getLocalHome().create().modifyNode(nodeInfo);
	}
}
