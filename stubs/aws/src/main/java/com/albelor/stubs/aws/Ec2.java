/*
 * Stand-in for AWS (EC2, IAM, CloudWatch) for running the manager on this machine.
 */
package com.albelor.stubs.aws;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.albelor.stubs.aws.AwsStandIn.Fault;
import com.albelor.stubs.aws.AwsStandIn.X;

/**
 * The EC2 state of one account in one region and the EC2 actions the manager calls. Every
 * resource is a {@link Res} whose attributes are named as the camel-cased EC2 filter names, so a
 * filter "attachment.instance-id" reads the attribute "attachment.instanceId". State changes
 * are done at once; the answer of the changing call shows the passing state (pending, stopping,
 * shutting-down, attaching, detaching, creating).
 */
class Ec2 {

	private static final String STATE = "instanceStateName";
	private static final String[] ATTACHMENT = {"attachment.instanceId", "attachment.device", "attachment.status",
			"attachment.attachTime", "attachment.deleteOnTermination"};
	private static final List<String> CODES = Arrays.asList("pending", "running", "shutting-down", "terminated", "stopping", "stopped");
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	private static final Map<String, String> NOT_FOUND = new HashMap<String, String>();
	private static final Map<String, String> ID_ATTR = new HashMap<String, String>();
	static {
		// id prefix, resource type, error code of an unknown id, attribute holding the id
		String[] types = {"i", "instance", "InvalidInstanceID.NotFound", "instanceId",
				"vol", "volume", "InvalidVolume.NotFound", "volumeId",
				"snap", "snapshot", "InvalidSnapshot.NotFound", "snapshotId",
				"ami", "image", "InvalidAMIID.NotFound", "imageId",
				"key", "key-pair", "InvalidKeyPair.NotFound", "keyPairId",
				"sg", "security-group", "InvalidGroup.NotFound", "groupId",
				"subnet", "subnet", "InvalidSubnetID.NotFound", "subnetId",
				null, "zone", "InvalidParameterValue", "zoneName",
				null, "region", "InvalidParameterValue", "regionName"};
		for (int i = 0; i < types.length; i += 4) {
			TYPES.put(types[i], types[i + 1]);
			NOT_FOUND.put(types[i + 1], types[i + 2]);
			ID_ATTR.put(types[i + 1], types[i + 3]);
		}
	}

	private final String region;
	private final String account;
	private final Map<String, Res> res = new LinkedHashMap<String, Res>();
	private int launched;

	Ec2(Properties seed, String region, String account) {
		this.region = region;
		this.account = account;
		for (String name : items(seed, "regions")) {
			add("region", name);
		}
		for (String zone : items(seed, region + ".zones")) {
			add("zone", zone).put("regionName", region).put("state", "available");
		}
		for (String item : items(seed, region + ".images")) {
			String[] f = (item + ":").split(":", -1);
			// Seeded images carry "amazon" as their ownerId, where EC2 gives the owner's numeric
			// account id there and "amazon" only as imageOwnerAlias; the Owner filter here
			// compares against that word.
			Res image = add("image", f[0]).put("name", f[1]).put("ownerId", "amazon").put("state", "available")
					.put("platform", f[3].isEmpty() ? null : f[3]).put("rootDeviceName", "/dev/sda1");
			image.bdm.add(mapping("/dev/sda1", "", f[2], "standard", "true"));
		}
		for (String name : items(seed, region + ".keypairs")) {
			add("key-pair", id("key")).put("keyName", name);
		}
		for (String item : items(seed, region + ".securitygroups")) {
			String[] f = item.split(":");
			add("security-group", f[0]).put("groupName", f[1]).put("description", f[2]).put("vpcId", f[3]).put("ownerId", account);
		}
		for (String item : items(seed, region + ".subnets")) {
			String[] f = item.split(":");
			add("subnet", f[0]).put("vpcId", f[1]).put("availabilityZone", f[2]).put("cidrBlock", f[3]).put("state", "available");
		}
	}

	/** Answers one action, writing its result elements into x. */
	void call(String action, Map<String, String> p, X x) {
		switch (action) {
		case "RunInstances": runInstances(p, x); break;
		case "DescribeInstances": describeInstances(p, x); break;
		case "DescribeInstanceStatus": describeInstanceStatus(p, x); break;
		case "DescribeInstanceAttribute": describeInstanceAttribute(p, x); break;
		case "StartInstances":
		case "StopInstances":
		case "TerminateInstances": changeInstances(action, p, x); break;
		case "GetPasswordData":
			Res passwordOf = find("instance", p.get("InstanceId"));
			x.e("instanceId", passwordOf.id).e("timestamp", now()).e("passwordData", passwordOf.get("passwordData"));
			break;
		case "CreateTags":
			for (String id : list(p, "ResourceId")) {
				Res r = res.get(id);
				if (r == null || r.type.equals("zone") || r.type.equals("region")) {
					throw notFound(id);
				}
				tag(r, p);
			}
			x.e("return", true);
			break;
		case "DescribeTags": describeTags(p, x); break;
		case "CreateVolume": createVolume(p, x); break;
		case "DescribeVolumes":
			x.o("volumeSet");
			for (Res v : select("volume", p, "VolumeId", "volumeId")) {
				volume(x.o("item"), v, v.get("status")).c("item");
			}
			x.c("volumeSet");
			break;
		case "AttachVolume": attachVolume(p, x); break;
		case "DetachVolume": detachVolume(p, x); break;
		case "DeleteVolume":
			Res volume = find("volume", p.get("VolumeId"));
			if (volume.get("attachment.instanceId") != null) {
				throw new Fault("VolumeInUse", "Volume " + volume.id + " is currently attached to " + volume.get("attachment.instanceId"));
			}
			res.remove(volume.id);
			x.e("return", true);
			break;
		case "CreateSnapshot":
			Res snapshot = snapshot(find("volume", p.get("VolumeId")), p.get("Description"));
			snapshot(x, snapshot, "pending");
			break;
		case "DescribeSnapshots":
			x.o("snapshotSet");
			for (Res s : owned(select("snapshot", p, "SnapshotId", "snapshotId"), list(p, "Owner"))) {
				snapshot(x.o("item"), s, s.get("status")).c("item");
			}
			x.c("snapshotSet");
			break;
		case "DeleteSnapshot": deleteSnapshot(p, x); break;
		case "CreateImage": createImage(p, x); break;
		case "DescribeImages": describeImages(p, x); break;
		case "DeregisterImage":
			// Any image is removed, seeded amazon-owned ones too, where EC2 lets an account
			// deregister only the images it owns.
			res.remove(find("image", p.get("ImageId")).id);
			x.e("return", true);
			break;
		case "DescribeRegions":
			x.o("regionInfo");
			for (Res r : select("region", p, "RegionName", "regionName")) {
				x.o("item").e("regionName", r.id).c("item");
			}
			x.c("regionInfo");
			break;
		case "DescribeAvailabilityZones":
			x.o("availabilityZoneInfo");
			for (Res z : select("zone", p, "ZoneName", "zoneName")) {
				x.o("item").e("zoneName", z.id).e("zoneState", z.get("state")).e("regionName", region)
						.o("messageSet").c("messageSet").c("item");
			}
			x.c("availabilityZoneInfo");
			break;
		case "DescribeKeyPairs":
			x.o("keySet");
			for (Res k : select("key-pair", p, "KeyName", "keyName")) {
				tags(x.o("item").e("keyPairId", k.id).e("keyName", k.get("keyName")), k).c("item");
			}
			x.c("keySet");
			break;
		case "DescribeSecurityGroups": describeSecurityGroups(p, x); break;
		case "DescribeSubnets":
			x.o("subnetSet");
			for (Res s : select("subnet", p, "SubnetId", "subnetId")) {
				tags(x.o("item").e("subnetId", s.id).e("state", s.get("state")).e("vpcId", s.get("vpcId"))
						.e("cidrBlock", s.get("cidrBlock")).e("availabilityZone", s.get("availabilityZone"))
						.e("defaultForAz", false).e("mapPublicIpOnLaunch", false), s).c("item");
			}
			x.c("subnetSet");
			break;
		default:
			throw new Fault("InvalidAction", "The action " + action + " is not valid for this web service.");
		}
	}

	private void runInstances(Map<String, String> p, X x) {
		Res image = find("image", p.get("ImageId"));
		String keyName = p.get("KeyName");
		if (keyName != null) {
			find("key-pair", keyName, "keyName");
		}
		List<String> groups = new ArrayList<String>(list(p, "SecurityGroupId"));
		for (String id : groups) {
			find("security-group", id);
		}
		for (String name : list(p, "SecurityGroup")) {
			groups.add(find("security-group", name, "groupName").id);
		}
		if (groups.isEmpty() && first("security-group", "groupName", "default") != null) {
			groups.add(first("security-group", "groupName", "default").id);
		}
		Res subnet = p.get("SubnetId") == null ? null : find("subnet", p.get("SubnetId"));
		String zone = p.get("Placement.AvailabilityZone");
		if (zone == null) {
			zone = subnet != null ? subnet.get("availabilityZone") : first("zone", "regionName", region).id;
		}
		if (subnet == null) {
			subnet = first("subnet", "availabilityZone", zone);
		}
		if (!res.containsKey(zone) || subnet != null && !zone.equals(subnet.get("availabilityZone"))) {
			throw new Fault("InvalidParameterValue", "Invalid availability zone: [" + zone + "]");
		}
		String reservation = id("r");
		x.e("reservationId", reservation).e("ownerId", account).o("groupSet").c("groupSet").o("instancesSet");
		// MinCount is ignored, and a missing MaxCount gives one instance, where EC2 requires both
		// and launches between MinCount and MaxCount as capacity allows.
		int count = p.get("MaxCount") == null ? 1 : Integer.parseInt(p.get("MaxCount"));
		for (int n = 0; n < count; n++) {
			String ip = address(subnet == null ? "172.31.0.0/16" : subnet.get("cidrBlock"));
			Res instance = add("instance", id("i")).put("imageId", image.id).put(STATE, "running")
					.put("instanceType", p.containsKey("InstanceType") ? p.get("InstanceType") : "m1.small")
					.put("keyName", keyName).put("launchTime", now()).put("availabilityZone", zone)
					.put("platform", image.get("platform")).put("privateIpAddress", ip)
					.put("privateDnsName", "ip-" + ip.replace('.', '-') + "." + region + ".compute.internal")
					.put("subnetId", subnet == null ? null : subnet.id).put("vpcId", subnet == null ? null : subnet.get("vpcId"))
					.put("reservationId", reservation).put("groupId", String.join(",", groups))
					.put("rootDeviceName", image.get("rootDeviceName")).put("ebsOptimized", "true".equals(p.get("EbsOptimized")))
					.put("monitoring", "true".equals(p.get("Monitoring.Enabled")) ? "enabled" : "disabled")
					.put("disableApiTermination", p.get("DisableApiTermination"))
					.put("passwordData", "windows".equals(image.get("platform")) ? passwordData() : "");
			Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> m : image.bdm) {
				devices.put(m.get("DeviceName"), new HashMap<String, String>(m));
			}
			for (Map<String, String> m : group(p, "BlockDeviceMapping")) {
				if (m.containsKey("NoDevice")) {
					devices.remove(m.get("DeviceName"));
				} else if (devices.containsKey(m.get("DeviceName"))) {
					devices.get(m.get("DeviceName")).putAll(m);
				} else {
					devices.put(m.get("DeviceName"), m);
				}
			}
			for (Map<String, String> m : devices.values()) {
				Res v = volume(zone, m.get("Ebs.VolumeSize"), m.get("Ebs.SnapshotId"), m.get("Ebs.VolumeType"), m.get("Ebs.Iops"));
				attach(v, instance, m.get("DeviceName"), m.containsKey("Ebs.DeleteOnTermination") ? m.get("Ebs.DeleteOnTermination") : "true");
			}
			for (Map<String, String> spec : group(p, "TagSpecification")) {
				for (Res r : res.values()) {
					if (r.type.equals(spec.get("ResourceType")) && (r == instance || instance.id.equals(r.get("attachment.instanceId")))) {
						tag(r, spec);
					}
				}
			}
			instance(x, instance, "pending");
		}
		x.c("instancesSet");
	}

	/**
	 * The password data of a new Windows instance: a password made for it, in base64. The stand-in
	 * holds no key pair's key to encrypt it with.
	 */
	private static String passwordData() {
		byte[] password = UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.US_ASCII);
		return Base64.getEncoder().encodeToString(password);
	}

	private void describeInstances(Map<String, String> p, X x) {
		Map<String, List<Res>> reservations = new LinkedHashMap<String, List<Res>>();
		// MaxResults and NextToken are ignored, so every match comes in one answer with no
		// nextToken, unlike EC2, which pages its results.
		for (Res i : select("instance", p, "InstanceId", "instanceId")) {
			if (!reservations.containsKey(i.get("reservationId"))) {
				reservations.put(i.get("reservationId"), new ArrayList<Res>());
			}
			reservations.get(i.get("reservationId")).add(i);
		}
		x.o("reservationSet");
		for (Map.Entry<String, List<Res>> r : reservations.entrySet()) {
			x.o("item").e("reservationId", r.getKey()).e("ownerId", account).o("groupSet").c("groupSet").o("instancesSet");
			for (Res i : r.getValue()) {
				instance(x, i, i.get(STATE));
			}
			x.c("instancesSet").c("item");
		}
		x.c("reservationSet");
	}

	/** Running instances only, unless IncludeAllInstances is true. */
	private void describeInstanceStatus(Map<String, String> p, X x) {
		x.o("instanceStatusSet");
		for (Res i : select("instance", p, "InstanceId", "instanceId")) {
			boolean running = i.get(STATE).equals("running");
			if (running || "true".equals(p.get("IncludeAllInstances"))) {
				// A running instance reports ok at once, where EC2 first reports initializing
				// while its status checks run.
				String status = running ? "ok" : "not-applicable";
				state(x.o("item").e("instanceId", i.id).e("availabilityZone", i.get("availabilityZone")), "instanceState", i.get(STATE))
						.o("systemStatus").e("status", status).c("systemStatus")
						.o("instanceStatus").e("status", status).c("instanceStatus").c("item");
			}
		}
		x.c("instanceStatusSet");
	}

	/** The root device name or the block device mapping of an instance. */
	private void describeInstanceAttribute(Map<String, String> p, X x) {
		Res i = find("instance", p.get("InstanceId"));
		String attribute = p.get("Attribute");
		x.e("instanceId", i.id);
		if ("rootDeviceName".equals(attribute)) {
			x.o("rootDeviceName").e("value", i.get("rootDeviceName")).c("rootDeviceName");
		} else if ("blockDeviceMapping".equals(attribute)) {
			blockDevices(x, i);
		} else {
			// Every other attribute, such as instanceType or disableApiTermination, fails here
			// with InvalidParameterValue, where EC2 answers it.
			throw new Fault("InvalidParameterValue", "Value (" + attribute + ") for parameter attribute is invalid.");
		}
	}

	private void changeInstances(String action, Map<String, String> p, X x) {
		x.o("instancesSet");
		for (String id : list(p, "InstanceId")) {
			Res i = find("instance", id);
			String before = i.get(STATE);
			String shown;
			if (action.equals("TerminateInstances")) {
				if ("true".equals(i.get("disableApiTermination"))) {
					throw new Fault("OperationNotPermitted", "The instance '" + id
							+ "' may not be terminated. Modify its 'disableApiTermination' instance attribute and try again.");
				}
				shown = before.equals("terminated") ? before : "shutting-down";
				// The instance stays in the map as terminated for good, where EC2 drops terminated
				// instances from its describe results after a while.
				i.put(STATE, "terminated");
				for (Res v : attached(i)) {
					if ("true".equals(v.get("attachment.deleteOnTermination"))) {
						res.remove(v.id);
					} else {
						detach(v);
					}
				}
			} else if (before.equals("terminated")) {
				throw new Fault("IncorrectInstanceState", "This instance '" + id + "' is not in a state from which it can be "
						+ (action.equals("StartInstances") ? "started." : "stopped."));
			} else if (action.equals("StartInstances")) {
				shown = before.equals("running") ? before : "pending";
				i.put(STATE, "running");
			} else {
				shown = before.equals("stopped") ? before : "stopping";
				i.put(STATE, "stopped");
			}
			state(state(x.o("item").e("instanceId", id), "currentState", shown), "previousState", before).c("item");
		}
		x.c("instancesSet");
	}

	private void describeTags(Map<String, String> p, X x) {
		x.o("tagSet");
		for (Res r : res.values()) {
			for (Map.Entry<String, String> t : r.tags.entrySet()) {
				Res row = new Res("tag", null).put("resourceId", r.id).put("resourceType", r.type)
						.put("key", t.getKey()).put("value", t.getValue());
				if (matches(row, p)) {
					x.o("item").e("resourceId", r.id).e("resourceType", r.type).e("key", t.getKey()).e("value", t.getValue()).c("item");
				}
			}
		}
		x.c("tagSet");
	}

	private void createVolume(Map<String, String> p, X x) {
		String zone = p.get("AvailabilityZone");
		if (zone == null || !res.containsKey(zone)) {
			throw new Fault("InvalidParameterValue", "Invalid availability zone: [" + zone + "]");
		}
		Res v = volume(zone, p.get("Size"), p.get("SnapshotId"), p.get("VolumeType"), p.get("Iops"));
		for (Map<String, String> spec : group(p, "TagSpecification")) {
			tag(v, spec);
		}
		volume(x, v, "creating");
	}

	private void attachVolume(Map<String, String> p, X x) {
		Res v = find("volume", p.get("VolumeId"));
		Res i = find("instance", p.get("InstanceId"));
		String device = p.get("Device");
		if (v.get("attachment.instanceId") != null) {
			throw new Fault("VolumeInUse", v.id + " is already attached to an instance");
		}
		if (!v.get("availabilityZone").equals(i.get("availabilityZone"))) {
			throw new Fault("InvalidVolume.ZoneMismatch", "The volume '" + v.id + "' is not in the same availability zone as instance '" + i.id + "'");
		}
		if (!i.get(STATE).equals("running") && !i.get(STATE).equals("stopped")) {
			throw new Fault("IncorrectInstanceState", "The instance '" + i.id + "' is not 'running' or 'stopped'.");
		}
		// Only a missing device is rejected; the form of the device name is not checked, unlike
		// EC2, which rejects invalid names.
		if (device == null) {
			throw new Fault("MissingParameter", "The request must contain the parameter device");
		}
		for (Res other : attached(i)) {
			if (other.get("attachment.device").equals(device)) {
				throw new Fault("InvalidParameterValue", "Invalid value '" + device + "' for unixDevice. Attachment point " + device + " is already in use");
			}
		}
		attach(v, i, device, "false");
		attachment(x, v, "attaching");
	}

	private void detachVolume(Map<String, String> p, X x) {
		Res v = find("volume", p.get("VolumeId"));
		String instance = v.get("attachment.instanceId");
		if (instance == null) {
			throw new Fault("IncorrectState", "Volume '" + v.id + "' is in the 'available' state.");
		}
		if (p.get("InstanceId") != null && !p.get("InstanceId").equals(instance)) {
			throw new Fault("InvalidAttachment.NotFound", "The volume '" + v.id + "' is not attached to instance '" + p.get("InstanceId") + "'");
		}
		// A root volume of a running instance is detached like any other, where EC2 refuses to
		// detach it while the instance runs.
		attachment(x, v, "detaching");
		detach(v);
	}

	private void deleteSnapshot(Map<String, String> p, X x) {
		Res s = find("snapshot", p.get("SnapshotId"));
		for (Res image : res.values()) {
			for (Map<String, String> m : image.bdm) {
				if (s.id.equals(m.get("Ebs.SnapshotId"))) {
					throw new Fault("InvalidSnapshot.InUse", "The snapshot " + s.id + " is currently in use by " + image.id);
				}
			}
		}
		res.remove(s.id);
		x.e("return", true);
	}

	/** An image of the instance's attached volumes, each snapshotted, less the NoDevice mappings. */
	private void createImage(Map<String, String> p, X x) {
		Res i = find("instance", p.get("InstanceId"));
		String name = p.get("Name");
		if (!i.get(STATE).equals("running") && !i.get(STATE).equals("stopped")) {
			throw new Fault("IncorrectInstanceState", "The instance '" + i.id + "' is not in a state from which it can be imaged.");
		}
		if (name == null) {
			throw new Fault("MissingParameter", "The request must contain the parameter name");
		}
		if (first("image", "name", name) != null) {
			throw new Fault("InvalidAMIName.Duplicate", "AMI name " + name + " is already in use by AMI " + first("image", "name", name).id);
		}
		List<String> noDevice = new ArrayList<String>();
		for (Map<String, String> m : group(p, "BlockDeviceMapping")) {
			if (m.containsKey("NoDevice")) {
				noDevice.add(m.get("DeviceName"));
			}
		}
		// The image is available at once and the instance is left as it was, where EC2 shows the
		// image as pending and reboots the instance unless NoReboot is true.
		Res image = add("image", id("ami")).put("name", name).put("description", p.get("Description")).put("ownerId", account)
				.put("state", "available").put("platform", i.get("platform")).put("rootDeviceName", i.get("rootDeviceName"))
				.put("creationDate", now());
		for (Res v : attached(i)) {
			if (!noDevice.contains(v.get("attachment.device"))) {
				Res s = snapshot(v, "Created by CreateImage(" + i.id + ") for " + image.id + " from " + v.id);
				image.bdm.add(mapping(v.get("attachment.device"), s.id, v.get("size"), v.get("volumeType"),
						v.get("attachment.deleteOnTermination")));
			}
		}
		x.e("imageId", image.id);
	}

	private void describeImages(Map<String, String> p, X x) {
		x.o("imagesSet");
		for (Res i : owned(select("image", p, "ImageId", "imageId"), list(p, "Owner"))) {
			x.o("item").e("imageId", i.id).e("imageState", i.get("state")).e("imageOwnerId", i.get("ownerId"))
					.e("isPublic", i.get("ownerId").equals("amazon")).e("architecture", "x86_64").e("imageType", "machine")
					.e("platform", i.get("platform")).e("name", i.get("name")).e("description", i.get("description"))
					.e("creationDate", i.get("creationDate")).e("rootDeviceType", "ebs").e("rootDeviceName", i.get("rootDeviceName"))
					.o("blockDeviceMapping");
			for (Map<String, String> m : i.bdm) {
				x.o("item").e("deviceName", m.get("DeviceName")).o("ebs").e("snapshotId", m.get("Ebs.SnapshotId"))
						.e("volumeSize", m.get("Ebs.VolumeSize")).e("deleteOnTermination", m.get("Ebs.DeleteOnTermination"))
						.e("volumeType", m.get("Ebs.VolumeType")).c("ebs").c("item");
			}
			tags(x.c("blockDeviceMapping"), i).c("item");
		}
		x.c("imagesSet");
	}

	private void describeSecurityGroups(Map<String, String> p, X x) {
		List<String> names = list(p, "GroupName");
		for (String name : names) {
			find("security-group", name, "groupName");
		}
		x.o("securityGroupInfo");
		for (Res g : select("security-group", p, "GroupId", "groupId")) {
			if (names.isEmpty() || names.contains(g.get("groupName"))) {
				// ipPermissions and ipPermissionsEgress are always empty because no rules are
				// held, while EC2 lists each group's rules.
				tags(x.o("item").e("ownerId", g.get("ownerId")).e("groupId", g.id).e("groupName", g.get("groupName"))
						.e("groupDescription", g.get("description")).e("vpcId", g.get("vpcId"))
						.o("ipPermissions").c("ipPermissions").o("ipPermissionsEgress").c("ipPermissionsEgress"), g).c("item");
			}
		}
		x.c("securityGroupInfo");
	}

	private void instance(X x, Res i, String state) {
		// amiLaunchIndex is 0 for every instance, even in a launch of several, where EC2 numbers
		// the instances of one launch from 0 upward.
		state(x.o("item").e("instanceId", i.id).e("imageId", i.get("imageId")), "instanceState", state)
				.e("privateDnsName", i.get("privateDnsName")).e("dnsName", "").e("keyName", i.get("keyName"))
				.e("amiLaunchIndex", 0).e("instanceType", i.get("instanceType")).e("launchTime", i.get("launchTime"))
				.o("placement").e("availabilityZone", i.get("availabilityZone")).c("placement").e("platform", i.get("platform"))
				.o("monitoring").e("state", i.get("monitoring")).c("monitoring").e("subnetId", i.get("subnetId"))
				.e("vpcId", i.get("vpcId")).e("privateIpAddress", i.get("privateIpAddress")).e("ebsOptimized", i.get("ebsOptimized"))
				.o("groupSet");
		for (String g : i.get("groupId").split(",")) {
			if (!g.isEmpty()) {
				x.o("item").e("groupId", g).e("groupName", res.containsKey(g) ? res.get(g).get("groupName") : null).c("item");
			}
		}
		tags(blockDevices(x.c("groupSet").e("rootDeviceType", "ebs").e("rootDeviceName", i.get("rootDeviceName")), i), i).c("item");
	}

	/** The volumes attached to an instance, as its blockDeviceMapping. */
	private X blockDevices(X x, Res i) {
		x.o("blockDeviceMapping");
		for (Res v : attached(i)) {
			x.o("item").e("deviceName", v.get("attachment.device")).o("ebs").e("volumeId", v.id)
					.e("status", v.get("attachment.status")).e("attachTime", v.get("attachment.attachTime"))
					.e("deleteOnTermination", v.get("attachment.deleteOnTermination")).c("ebs").c("item");
		}
		return x.c("blockDeviceMapping");
	}

	private static X state(X x, String tag, String name) {
		return x.o(tag).e("code", CODES.indexOf(name) * 16).e("name", name).c(tag);
	}

	private static X volume(X x, Res v, String status) {
		x.e("volumeId", v.id).e("size", v.get("size")).e("snapshotId", v.get("snapshotId"))
				.e("availabilityZone", v.get("availabilityZone")).e("status", status).e("createTime", v.get("createTime"))
				.e("volumeType", v.get("volumeType")).e("iops", v.get("iops")).o("attachmentSet");
		if (v.get("attachment.instanceId") != null) {
			attachment(x.o("item"), v, v.get("attachment.status")).c("item");
		}
		return tags(x.c("attachmentSet"), v);
	}

	private static X attachment(X x, Res v, String status) {
		return x.e("volumeId", v.id).e("instanceId", v.get("attachment.instanceId")).e("device", v.get("attachment.device"))
				.e("status", status).e("attachTime", v.get("attachment.attachTime"))
				.e("deleteOnTermination", v.get("attachment.deleteOnTermination"));
	}

	private static X snapshot(X x, Res s, String status) {
		return tags(x.e("snapshotId", s.id).e("volumeId", s.get("volumeId")).e("status", status).e("startTime", s.get("startTime"))
				.e("progress", status.equals("completed") ? "100%" : "").e("ownerId", s.get("ownerId"))
				.e("volumeSize", s.get("volumeSize")).e("description", s.get("description")), s);
	}

	private static X tags(X x, Res r) {
		x.o("tagSet");
		for (Map.Entry<String, String> t : r.tags.entrySet()) {
			x.o("item").e("key", t.getKey()).e("value", t.getValue()).c("item");
		}
		return x.c("tagSet");
	}

	private Res volume(String zone, String size, String snapshotId, String type, String iops) {
		Res snapshot = snapshotId == null || snapshotId.isEmpty() ? null : find("snapshot", snapshotId);
		if (size == null && snapshot == null) {
			throw new Fault("MissingParameter", "The request must contain the parameter size or snapshotId");
		}
		if (size == null) {
			size = snapshot.get("volumeSize");
		} else if (snapshot != null && Integer.parseInt(size) < Integer.parseInt(snapshot.get("volumeSize"))) {
			throw new Fault("InvalidParameterValue", "Volume of " + size + "GiB is too small; minimum is " + snapshot.get("volumeSize") + "GiB.");
		}
		return add("volume", id("vol")).put("size", Integer.parseInt(size)).put("snapshotId", snapshot == null ? "" : snapshot.id)
				.put("availabilityZone", zone).put("status", "available").put("createTime", now())
				.put("volumeType", type == null ? "gp2" : type).put("iops", iops);
	}

	private Res snapshot(Res volume, String description) {
		return add("snapshot", id("snap")).put("volumeId", volume.id).put("volumeSize", volume.get("size"))
				.put("description", description).put("status", "completed").put("startTime", now()).put("ownerId", account);
	}

	private static void attach(Res v, Res instance, String device, String deleteOnTermination) {
		v.put("status", "in-use").put(ATTACHMENT[0], instance.id).put(ATTACHMENT[1], device).put(ATTACHMENT[2], "attached")
				.put(ATTACHMENT[3], now()).put(ATTACHMENT[4], deleteOnTermination);
	}

	private static void detach(Res v) {
		v.put("status", "available");
		for (String key : ATTACHMENT) {
			v.put(key, null);
		}
	}

	private List<Res> attached(Res instance) {
		List<Res> volumes = new ArrayList<Res>();
		for (Res r : res.values()) {
			if (instance.id.equals(r.get("attachment.instanceId"))) {
				volumes.add(r);
			}
		}
		return volumes;
	}

	/** The resources of a type named by the request's ids (all if none) that pass its filters. */
	private List<Res> select(String type, Map<String, String> p, String idParam, String idAttr) {
		List<String> ids = list(p, idParam);
		for (String id : ids) {
			find(type, id, idAttr);
		}
		List<Res> found = new ArrayList<Res>();
		for (Res r : res.values()) {
			if (r.type.equals(type) && (ids.isEmpty() || ids.contains(r.get(idAttr))) && matches(r, p)) {
				found.add(r);
			}
		}
		return found;
	}

	/** Keeps those of the given owners: an account id, "self" or "amazon". */
	private List<Res> owned(List<Res> found, List<String> owners) {
		for (Iterator<Res> it = found.iterator(); it.hasNext(); ) {
			String owner = it.next().get("ownerId");
			if (!owners.isEmpty() && !owners.contains(owner) && !(owners.contains("self") && owner.equals(account))) {
				it.remove();
			}
		}
		return found;
	}

	/** Filter.N.Name and Filter.N.Value.M: every filter must match one of its values (* and ? as wildcards). */
	private static boolean matches(Res r, Map<String, String> p) {
		for (Map<String, String> filter : group(p, "Filter")) {
			String name = filter.get("Name");
			boolean any = false;
			for (String value : list(filter, "Value")) {
				if (name.startsWith("tag:")) {
					any |= like(r.tags.get(name.substring(4)), value);
				} else if (name.equals("tag-key") || name.equals("tag-value")) {
					for (Map.Entry<String, String> t : r.tags.entrySet()) {
						any |= like(name.equals("tag-key") ? t.getKey() : t.getValue(), value);
					}
				} else {
					String[] parts = name.split("-");
					StringBuilder attr = new StringBuilder(parts[0]);
					for (int i = 1; i < parts.length; i++) {
						attr.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
					}
					any |= like(r.get(attr.toString()), value);
				}
			}
			if (!any) {
				return false;
			}
		}
		return true;
	}

	private static boolean like(String s, String pattern) {
		return s != null && s.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
	}

	private Res find(String type, String id) {
		return find(type, id, null);
	}

	/** The resource of a type whose id (or attribute idAttr) is the given value, or the type's NotFound error. */
	private Res find(String type, String id, String idAttr) {
		Res r = idAttr == null ? res.get(id) : first(type, idAttr, id);
		if (r == null || !r.type.equals(type)) {
			throw new Fault(NOT_FOUND.get(type), "The " + type + " ID '" + id + "' does not exist");
		}
		return r;
	}

	private Fault notFound(String id) {
		String type = TYPES.get(id.substring(0, Math.max(id.indexOf('-'), 0)));
		return type == null ? new Fault("InvalidID", "The ID '" + id + "' is not valid") : new Fault(NOT_FOUND.get(type),
				"The " + type + " ID '" + id + "' does not exist");
	}

	private Res first(String type, String attr, String value) {
		for (Res r : res.values()) {
			if (r.type.equals(type) && value != null && value.equals(r.get(attr))) {
				return r;
			}
		}
		return null;
	}

	private Res add(String type, String id) {
		Res r = new Res(type, id).put(ID_ATTR.get(type), id);
		res.put(id, r);
		return r;
	}

	private static void tag(Res r, Map<String, String> p) {
		for (Map<String, String> t : group(p, "Tag")) {
			r.tags.put(t.get("Key"), t.containsKey("Value") ? t.get("Value") : "");
		}
	}

	/** The next private address of a CIDR block, past the 4 addresses AWS keeps. */
	private String address(String cidr) {
		String[] f = cidr.split("[./]");
		long ip = (Long.parseLong(f[0]) << 24 | Long.parseLong(f[1]) << 16 | Long.parseLong(f[2]) << 8 | Long.parseLong(f[3])) + 4 + ++launched;
		return (ip >> 24 & 255) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255);
	}

	private static Map<String, String> mapping(String device, String snapshotId, String size, String type, String deleteOnTermination) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("DeviceName", device);
		m.put("Ebs.SnapshotId", snapshotId);
		m.put("Ebs.VolumeSize", size);
		m.put("Ebs.VolumeType", type);
		m.put("Ebs.DeleteOnTermination", deleteOnTermination);
		return m;
	}

	/** prefix.1, prefix.2, ... */
	private static List<String> list(Map<String, String> p, String prefix) {
		List<String> values = new ArrayList<String>();
		for (int n = 1; p.containsKey(prefix + "." + n); n++) {
			values.add(p.get(prefix + "." + n));
		}
		return values;
	}

	/** prefix.N.* as one map per N, keyed by what follows prefix.N. */
	private static List<Map<String, String>> group(Map<String, String> p, String prefix) {
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		for (int n = 1; ; n++) {
			Map<String, String> m = new HashMap<String, String>();
			String head = prefix + "." + n + ".";
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (e.getKey().startsWith(head)) {
					m.put(e.getKey().substring(head.length()), e.getValue());
				}
			}
			if (m.isEmpty()) {
				return groups;
			}
			groups.add(m);
		}
	}

	private static List<String> items(Properties seed, String key) {
		String value = seed.getProperty(key, "").trim();
		return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
	}

	private static String id(String prefix) {
		return prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17);
	}

	private static String now() {
		return AwsStandIn.iso(new Date());
	}

	/** One EC2 resource: its type, id, attributes, tags and (images) block device mappings. */
	static class Res {
		final String type;
		final String id;
		final Map<String, String> a = new HashMap<String, String>();
		final Map<String, String> tags = new LinkedHashMap<String, String>();
		final List<Map<String, String>> bdm = new ArrayList<Map<String, String>>();

		Res(String type, String id) {
			this.type = type;
			this.id = id;
		}

		Res put(String key, Object value) {
			if (value == null) {
				a.remove(key);
			} else {
				a.put(key, value.toString());
			}
			return this;
		}

		String get(String key) {
			return a.get(key);
		}
	}
}
