/*
 * Maps provider-neutral resource operations onto the EC2 and Elastic Load Balancing clients:
 * instances, volumes, snapshots, images and load balancer membership. Every cloud call builds a
 * fresh client from the credential and region given to setAccessDestination, so that call must
 * come first, and the backup and restore methods also need setStore. Methods that create or change
 * a resource register a rollback action with the current SessionService session so that a later
 * session rollback can undo the change. createInstance, attachStorage, detachStorage and
 * createStorage also undo their own change in a finally block if a later step fails. A backup
 * pairs an EBS snapshot or an image with a JSON record in the store, keyed by a resource-type
 * label and the backup id; restores read that record, overlay the caller's overrides and pass the
 * result to createInstance or createStorage, while the backup getters drop records whose cloud
 * side is gone or unusable.
 */
package com.albelor.cloud.aws.factory;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.AttachVolumeResult;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.CreateImageRequest;
import com.amazonaws.services.ec2.model.CreateImageResult;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotResult;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.CreateVolumeResult;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DeregisterImageRequest;
import com.amazonaws.services.ec2.model.DescribeAvailabilityZonesResult;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstanceAttributeRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.DetachVolumeResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.InstanceAttributeName;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceStateName;
import com.amazonaws.services.ec2.model.InstanceType;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StartInstancesResult;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesResult;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.ec2.model.VolumeAttachment;
import com.amazonaws.services.ec2.model.VolumeType;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.DeregisterInstancesFromLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.amazonaws.services.elasticloadbalancing.model.RegisterInstancesWithLoadBalancerRequest;
import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.aws.AWSOptionPropertyConstants;
import com.albelor.cloud.aws.util.AWSConstants;
import com.albelor.cloud.aws.util.AWSErrorCode;
import com.albelor.cloud.aws.util.AWSUtil;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.PlatformKind;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StorageAttachmentStateKind;
import com.albelor.cloud.bean.StorageStateKind;
import com.albelor.cloud.bean.Tag;
import com.albelor.cloud.bean.Zone;
import com.albelor.cloud.persistence.TransactionException;
import com.albelor.cloud.persistence.Transactional;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Implementation of IResourceManagement for AWS API.
 *
 */
@Transactional(Transactional.TransactionType.Supported)
public class AWSResourceManagement implements IResourceManagement, AWSConstants {

    /**
     * Resource-type labels stamped on every returned bean through setResourceType.
     * RT_InstanceBackup and RT_StorageBackup are also the namespace keys for store records, so
     * changing either one makes records already saved unreachable by the getters, restores and
     * deletes.
     */
    public static String RT_Instance = "EC2";
    public static String RT_Image = "AMI";
    public static String RT_Storage = "EBSVolume";
    public static String RT_Snapshot = "EBSSnapshot";
    public static String RT_LoadBalancer = "ELB";
    public static String RT_InstanceBackup = "InstanceBackup";
    public static String RT_StorageBackup = "StorageBackup";

    /**
     * Root-volume settings carried inside InstanceDetail. Every field is boxed, so null means "not
     * given": createInstance passes nulls straight to the SDK builder, and restoreInstance uses
     * null to keep the backed-up value.
     */
    public static class EbsBlockDevice {
        public Integer volumeSize;
        public Boolean deleteOnTermination;
        public String volumeType;
        public Integer iops;
    }

    /**
     * JSON record that createInstanceBackup writes to the store under RT_InstanceBackup and the
     * image id. restoreInstance and the instance backup getters read it back. name holds the
     * source instance's Name tag, and tags holds every other tag, with Name excluded.
     */
    public static class BackupedInstanceDetail {
        public String instanceId;
        public String name;
        public String flavor;
        public String zone;
        public List<Tag> tags;
        /**
         * Taken from the local clock at the moment of backup, not from the image's own creation
         * time.
         */
        public Date createTime;
        public InstanceDetail instanceDetail;
    }

    /**
     * Launch options parsed from the caller's instanceDetail JSON in createInstance and rebuilt
     * from a live instance in createInstanceBackup. Fields left null reach the RunInstancesRequest
     * builder unchanged.
     */
    public static class InstanceDetail {
        public String subnetId;
        /**
         * Starts as an empty list, so a JSON document without this key still yields a non-null
         * list.
         */
        public List<String> securityGroupIds = new ArrayList<String>();
        public String keyName;
        public Boolean monitoring;
        public Boolean disableApiTermination;
        public String instanceInitiatedShutdownBehavior;
        public Boolean ebsOptimized;
        public EbsBlockDevice rootBlockDevice;
    }

    /**
     * JSON record stored under RT_StorageBackup and the snapshot id. createStorageBackup fills it
     * from the source volume, restoreStorage overlays overrides on it, and the storage backup
     * getters copy it into StorageBackup.BackupedData.
     */
    public static class BackupedStorageDetail {
        public String storageId;
        public String name;
        public String flavor;
        public String zone;
        public Integer size;
        public Date createTime;
        public StorageDetail storageDetail;
    }

    /**
     * Extra volume options. It holds only iops, which createStorage forwards to
     * CreateVolumeRequest and createStorageBackup reads from the source volume.
     */
    public static class StorageDetail {
        public Integer iops;
    }

    /**
     * Supplies the ec2 and elb endpoint locations for every client. Until setAccessDestination
     * runs it is null, and the first region.getEndpoint call then throws NullPointerException.
     */
    private IResourceManagement.IRegion region;

    private IResourceManagement.ICredential credential;

    /**
     * Key-value store holding backup JSON by type label and id. Only the backup, restore and
     * backup-listing methods touch it.
     */
    private IResourceManagement.IStore store;

    /**
     * Only keeps both references. No client is built or checked here, because each operation
     * creates its own client on demand.
     */
    public void setAccessDestination(ICredential credential, IRegion region) {
        this.region = region;
        this.credential = credential;
    }

    public void setStore(IStore store) {
        this.store = store;
    }

    /**
     * Linear search over InstanceStateKind for the constant whose label equals the state name EC2
     * reports. An unknown or null name matches nothing and raises InternalManagerError instead of
     * returning null.
     */
    private InstanceStateKind instanceStateKind(String state) {
        for (InstanceStateKind stateKind : InstanceStateKind.values()) {
            if (stateKind.label().equals(state)) {
                return stateKind;
            }
        }
        throw new InternalManagerError();
    }

    @Override
    public ICredential getCledential() {
        return credential;
    }

    @Override
    public IRegion getRegion() {
        return region;
    }

    /**
     * Nothing to release, because no client is kept between calls.
     */
    @Override
    public void disconnect() {
    }

    /**
     * Parses instanceDetail, launches exactly one instance, tags it, converts the launch result
     * into an Instance and registers a terminate rollback. Any exception after the launch leaves
     * success false, so the finally block terminates the new instance before the exception
     * propagates.
     */
    @Override
    public Instance createInstance(String name, String flavor, String imageId, String zone, String instanceDetail,
            List<Tag> tags) throws CloudManagerFault {
        // Built outside the try so the finally block can still use it for cleanup. A
        // CloudManagerFault from client creation propagates before anything is launched.
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());

        com.amazonaws.services.ec2.model.Instance awsInstance = null;
        // Flips to true only just before return. Together with a non-null awsInstance, it tells
        // the finally block whether a launched instance must be terminated.
        boolean success = false;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectReader reader = objectMapper.reader(InstanceDetail.class);
            // A malformed instanceDetail throws here, and the generic catch wraps it in
            // InternalManagerError. The request built next sets an availability zone only when
            // subnetId is null, because a subnet already fixes the zone. MinCount and MaxCount of
            // 1 ask for exactly one instance.
            InstanceDetail detail = reader.readValue(instanceDetail);

            // create Instance
            RunInstancesRequest awsRequest = new RunInstancesRequest().withInstanceType(flavor)
                    .withEbsOptimized(detail.ebsOptimized).withSecurityGroupIds(detail.securityGroupIds)
                    .withInstanceInitiatedShutdownBehavior(detail.instanceInitiatedShutdownBehavior)
                    .withImageId(imageId).withMonitoring(detail.monitoring).withKeyName(detail.keyName)
                    .withPlacement(new Placement().withAvailabilityZone(detail.subnetId == null ? zone : null))
                    .withDisableApiTermination(detail.disableApiTermination).withSubnetId(detail.subnetId).withMinCount(1)
                    .withMaxCount(1);
            // With rootBlockDevice given, its four fields shape the EBS volume mapped at
            // /dev/sda1, and any field left null is sent unset.
            if (detail.rootBlockDevice != null) {
                awsRequest.withBlockDeviceMappings(new BlockDeviceMapping[] {
                        new BlockDeviceMapping()
                        .withEbs(new com.amazonaws.services.ec2.model.EbsBlockDevice()
                                .withDeleteOnTermination(detail.rootBlockDevice.deleteOnTermination)
                                .withIops(detail.rootBlockDevice.iops).withVolumeSize(detail.rootBlockDevice.volumeSize)
                                .withVolumeType(detail.rootBlockDevice.volumeType))
                        .withDeviceName("/dev/sda1")
                } );
            } else {
                // Without rootBlockDevice, the /dev/sda1 mapping only forces deleteOnTermination
                // to true, so the root volume is removed together with the instance.
                awsRequest.withBlockDeviceMappings(new BlockDeviceMapping[] {
                        new BlockDeviceMapping()
                        .withEbs(new com.amazonaws.services.ec2.model.EbsBlockDevice().withDeleteOnTermination(true))
                        .withDeviceName("/dev/sda1")
                } );
            }

            RunInstancesResult result = ec2.runInstances(awsRequest);
            Reservation reservation = result.getReservation();
            // The assert runs only when assertions are enabled; otherwise get(0) below takes the
            // first instance of the reservation.
            assert (reservation.getInstances().size() == 1);

            awsInstance = reservation.getInstances().get(0);

            // add tags
            List<com.amazonaws.services.ec2.model.Tag> awsTags = new ArrayList<com.amazonaws.services.ec2.model.Tag>();
            // Name is appended to the list the caller passed in, so that list grows by one entry.
            // The loop then copies at most nine entries from the front. For example, 3 caller tags
            // plus Name gives 4 EC2 tags, while 9 caller tags plus Name gives only the 9 caller
            // tags.
            tags.add(new Tag("Name", name));
            for (int i = 0; i < Math.min(tags.size(), 9); i ++) {
                awsTags.add(new com.amazonaws.services.ec2.model.Tag(tags.get(i).getKey(), tags.get(i).getValue() ));
            }
            // Tagging happens after the launch, so a failure here leaves success false and the
            // finally block terminates the instance.
            AWSUtil.addTags(ec2, awsInstance.getInstanceId(), awsTags);

            // convert to Instance
            final Instance instance = new Instance();
            instance.setResourceType(RT_Instance);
            instance.setInstanceId(awsInstance.getInstanceId());
            instance.setName(name);
            instance.setFlavor(flavor);
            // The zone is read back from the launch result rather than taken from the zone
            // argument, since that argument is not sent when a subnet is given.
            instance.setZone(awsInstance.getPlacement().getAvailabilityZone());
            instance.setImageId(imageId);
            // EC2 sets platform only for Windows instances, so a null value is taken as Linux.
            instance.setPlatform(awsInstance.getPlatform() == null ? PlatformKind.linux : PlatformKind.windows);
            instance.setState(instanceStateKind(awsInstance.getState().getName()));
            // The aws_node_ip option picks which pair is exposed: "public" selects the public DNS
            // name and IP, and any other setting selects the private pair.
            if (AWSOptionPropertyConstants.aws_node_ip.match("public")) {
                instance.setHostName(awsInstance.getPublicDnsName());
                instance.setIpAddress(awsInstance.getPublicIpAddress());
            } else {
                instance.setHostName(awsInstance.getPrivateDnsName());
                instance.setIpAddress(awsInstance.getPrivateIpAddress());
            }

            List<Instance.BlockDeviceMapping> blockDeviceMappings = new ArrayList<Instance.BlockDeviceMapping>();
            // Only EBS-backed mappings are kept, because instance-store devices have no Ebs part
            // to take a volume id from.
            for (InstanceBlockDeviceMapping awsBlock : awsInstance.getBlockDeviceMappings()) {
                if (awsBlock.getEbs() != null) {
                    blockDeviceMappings
                    .add(new Instance.BlockDeviceMapping(awsBlock.getEbs().getVolumeId(), awsBlock.getDeviceName(), awsBlock.getEbs().getStatus()));
                }
            }
            instance.setBlockDeviceMappings(blockDeviceMappings);

            // The tags reported back are the ones actually sent, so they follow the nine-entry cap
            // above.
            List<Tag> cloudTags = new ArrayList<Tag>();
            for (com.amazonaws.services.ec2.model.Tag tag : awsTags) {
                cloudTags.add(new Tag(tag.getKey(), tag.getValue()));
            }

            instance.setTags(cloudTags);

            // Runs only if the surrounding session rolls back after this method has returned. It
            // builds its own client, reads the id from the captured final instance, and wraps a
            // client-creation fault in TransactionException.
            SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
                @Override
                public void rollback() throws TransactionException {
                    try {
                        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
                        ec2.terminateInstances(
                                new TerminateInstancesRequest().withInstanceIds(new String[] { instance.getInstanceId() }));
                    } catch (CloudManagerFault e) {
                        throw new TransactionException(e);
                    }
                }
            });

            success = true;
            return instance;
        } catch (AmazonServiceException e) {
            // Service errors keep the AWS message and error code in CloudManagerFault. Every other
            // exception becomes InternalManagerError.
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } catch (Exception e) {
            throw new InternalManagerError(e);
        } finally {
            // Runs on both success and failure, but cleans up only a launched instance when
            // success is still false. An interrupt during the one-second pause skips the
            // terminate. Other cleanup errors are only logged, so the original exception still
            // reaches the caller.
            if (!success && awsInstance != null) {
                try {
                    // short wait before cleaning up the created instance
                    Thread.sleep(1000);
                    ec2.terminateInstances(
                            new TerminateInstancesRequest().withInstanceIds(new String[] { awsInstance.getInstanceId() }));
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    Logger logger = Logger.getLogger(this.getClass());
                    logger.warn(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Terminates one instance. A not-found id or an OperationNotPermitted answer is logged as a
     * warning and treated as done, so deleting an unknown id does not fail. Any other service
     * error becomes CloudManagerFault.
     */
    @Override
    public void deleteInstance(String instanceId) throws CloudManagerFault {
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            TerminateInstancesRequest terminateInstancesRequest = new TerminateInstancesRequest()
                    .withInstanceIds(new String[] { instanceId });
            ec2.terminateInstances(terminateInstancesRequest);
        } catch (AmazonServiceException e) {
            if (AWSErrorCode.InvalidInstanceID_NotFound.label().equals(e.getErrorCode())
                    || AWSErrorCode.OperationNotPermitted.label().equals(e.getErrorCode())) {
                // ignore
                Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
            } else {
                throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
            }
        }
    }

    /**
     * Shared by getInstance and getInstances. Name comes from the first Name tag and stays unset
     * if there is none. Flavor and image come from the instance itself, and the raw SDK instance
     * is kept as the actual resource.
     */
    private Instance convertInstance(com.amazonaws.services.ec2.model.Instance awsInstance) {
        Instance instance = new Instance();
        instance.setResourceType(RT_Instance);
        instance.setInstanceId(awsInstance.getInstanceId());

        for (com.amazonaws.services.ec2.model.Tag t : awsInstance.getTags()) {
            if ("Name".equals(t.getKey())) {
                instance.setName(t.getValue());
                break;
            }
        }

        instance.setFlavor(awsInstance.getInstanceType());
        instance.setZone(awsInstance.getPlacement().getAvailabilityZone());
        instance.setImageId(awsInstance.getImageId());
        instance.setPlatform(awsInstance.getPlatform() == null ? PlatformKind.linux : PlatformKind.windows);
        instance.setState(instanceStateKind(awsInstance.getState().getName()));
        if (AWSOptionPropertyConstants.aws_node_ip.match("public")) {
            instance.setHostName(awsInstance.getPublicDnsName());
            instance.setIpAddress(awsInstance.getPublicIpAddress());
        } else {
            instance.setHostName(awsInstance.getPrivateDnsName());
            instance.setIpAddress(awsInstance.getPrivateIpAddress());
        }

        List<Instance.BlockDeviceMapping> blockDeviceMappings = new ArrayList<Instance.BlockDeviceMapping>();
        for (InstanceBlockDeviceMapping awsBlock : awsInstance.getBlockDeviceMappings()) {
            if (awsBlock.getEbs() != null) {
                blockDeviceMappings
                .add(new Instance.BlockDeviceMapping(awsBlock.getEbs().getVolumeId(), awsBlock.getDeviceName(), awsBlock.getEbs().getStatus()));
            }
        }
        instance.setBlockDeviceMappings(blockDeviceMappings);

        // Every tag is copied, Name included, with no nine-entry cap.
        List<Tag> cloudTags = new ArrayList<Tag>();
        for (com.amazonaws.services.ec2.model.Tag tag : awsInstance.getTags()) {
            cloudTags.add(new Tag(tag.getKey(), tag.getValue()));
        }

        instance.setTags(cloudTags);

        instance.setActualResource(awsInstance);
        return instance;
    }

    /**
     * Describes one id and converts the first instance of the first reservation. EC2's not-found
     * code becomes the provider-neutral Resource_InvalidInstanceID_NotFound fault carrying the id.
     * Unlike getInstances, an instance that is shutting down or terminated is still returned here.
     */
    @Override
    public Instance getInstance(String instanceId) throws CloudManagerFault {
        com.amazonaws.services.ec2.model.Instance awsInstance = null;
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeInstancesRequest request = new DescribeInstancesRequest().withInstanceIds(new String[] { instanceId });
            // Index 0 is used twice because a single requested id yields one reservation holding
            // one instance.
            awsInstance = ec2.describeInstances(request).getReservations().get(0).getInstances().get(0);
        } catch (AmazonServiceException e) {
            if (AWSErrorCode.InvalidInstanceID_NotFound.match(e.getErrorCode())) {
                throw ErrorCode.Resource_InvalidInstanceID_NotFound.cloudManagerFault(instanceId);
            } else {
                throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
            }
        }
        return convertInstance(awsInstance);
    }

    @Override
    public List<Instance> getInstances(String... instanceIds) throws CloudManagerFault {
        // Varargs form. Calling it with no ids gives an empty list, which means all instances.
        return getInstances(Arrays.asList(instanceIds));
    }

    /**
     * An empty list describes every instance in the region. Otherwise an instance-id filter is
     * used, so unknown ids are simply absent from the result instead of raising a service error.
     */
    @Override
    public List<Instance> getInstances(List<String> instanceIds) throws CloudManagerFault {
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeInstancesResult result = null;
            if (instanceIds.isEmpty()) {
                result = ec2.describeInstances();
            } else {
                result = ec2.describeInstances(new DescribeInstancesRequest()
                		.withFilters(new com.amazonaws.services.ec2.model.Filter("instance-id", instanceIds)));
            }

            List<Instance> instances = new ArrayList<Instance>();
            for (Reservation r : result.getReservations()) {
                for (com.amazonaws.services.ec2.model.Instance awsInstance : r.getInstances()) {
                    // Instances that are shutting down or terminated are skipped. For example,
                    // three requested ids where one instance is terminated give a list of two.
                    if (InstanceStateName.ShuttingDown.toString().equals(awsInstance.getState().getName())
                           || InstanceStateName.Terminated.toString().equals(awsInstance.getState().getName()))  {
                        continue;
                    }
                    Instance instance = convertInstance(awsInstance);
                    instances.add(instance);
                }
            }
            return instances;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        }
    }

    /**
     * Starts one instance and returns the state change EC2 reports, with both state names mapped
     * through InstanceStateKind.byLabel. The instance id in the result is the argument, not the
     * one EC2 echoes back. No rollback is registered.
     */
    @Override
    public InstanceStateChange startInstance(String instanceId) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        try {
            StartInstancesRequest request = new StartInstancesRequest().withInstanceIds(new String[] { instanceId });
            StartInstancesResult result = ec2.startInstances(request);
            // With a single requested id, EC2 reports exactly one state change, so index 0 is that
            // instance.
            com.amazonaws.services.ec2.model.InstanceStateChange awsChange = result.getStartingInstances().get(0);
            InstanceStateChange change = new InstanceStateChange();
            change.setInstanceId(instanceId);
            change.setCurrentState(InstanceStateKind.byLabel(awsChange.getCurrentState().getName()));
            change.setPreviousState(InstanceStateKind.byLabel(awsChange.getPreviousState().getName()));
            return change;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        }
    }

    /**
     * Stops one instance and returns the reported transition, in the same way as startInstance. No
     * rollback is registered, so a session rollback does not restart the instance.
     */
    @Override
    public InstanceStateChange stopInstance(String instanceId) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        try {
            StopInstancesRequest request = new StopInstancesRequest().withInstanceIds(new String[] { instanceId });
            StopInstancesResult result = ec2.stopInstances(request);
            com.amazonaws.services.ec2.model.InstanceStateChange awsChange = result.getStoppingInstances().get(0);
            InstanceStateChange change = new InstanceStateChange();
            change.setInstanceId(instanceId);
            change.setCurrentState(InstanceStateKind.byLabel(awsChange.getCurrentState().getName()));
            change.setPreviousState(InstanceStateKind.byLabel(awsChange.getPreviousState().getName()));
            return change;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        }
    }

    /**
     * Lists the string values of the SDK's InstanceType enum without calling EC2, so the flavors
     * are fixed by the SDK on the classpath.
     */
    @Override
    public List<String> getInstanceFlavors() throws CloudManagerFault {
        List<String> instanceTypes = new ArrayList<String>();
        for (InstanceType type : InstanceType.values()) {
            instanceTypes.add(type.toString());
        }
        return instanceTypes;
    }

    /**
     * Asks EC2 for the availability zones of the configured region and copies only each zone name
     * into a Zone.
     */
    @Override
    public List<Zone> getZones() throws CloudManagerFault {
        try {
            List<Zone> zones = new ArrayList<Zone>();
            DescribeAvailabilityZonesResult result = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation())
                    .describeAvailabilityZones();
            for (AvailabilityZone awsZone : result.getAvailabilityZones()) {
                Zone zone = new Zone();
                zone.setName(awsZone.getZoneName());
                zones.add(zone);
            }
            return zones;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        }
    }

    /**
     * Attaches the volume at deviceName and registers a detach rollback. success is set right
     * after registration, so the finally cleanup runs only when attachVolume returned but
     * registering the rollback threw. A failing attachVolume leaves result null, so no cleanup is
     * attempted.
     */
    @Override
    public void attachStorage(final String instanceId, final String storageId, final String deviceName) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());

        boolean success = false;
        AttachVolumeResult result = null;
        try {
            AttachVolumeRequest attachVolumeRequest = new AttachVolumeRequest().withInstanceId(instanceId).withVolumeId(storageId).withDevice(deviceName);
            result = ec2.attachVolume(attachVolumeRequest);

            // The rollback detaches by instance and volume id only, so it works whatever device
            // name was used.
            SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
                @Override
                public void rollback() throws TransactionException {
                    try {
                        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
                        ec2.detachVolume(new DetachVolumeRequest().withInstanceId(instanceId).withVolumeId(storageId));
                    } catch (CloudManagerFault e) {
                        throw new TransactionException(e);
                    }
                }
            });

            success = true;
        } catch( AmazonServiceException e ) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } finally {
            if (!success && result != null) {
                try {
                    DetachVolumeRequest detachVolumeRequest = new DetachVolumeRequest().withInstanceId(instanceId).withVolumeId(storageId);
                    ec2.detachVolume(detachVolumeRequest);
                } catch (Exception e) {
                    Logger logger = Logger.getLogger(this.getClass());
                    logger.warn(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Detaches the volume and registers a rollback that reattaches it at the device reported in
     * the detach result, so a session rollback restores the original device name.
     */
    @Override
    public void detachStorage(final String instanceId, final String storageId) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        boolean success = false;
        DetachVolumeResult result = null;

        try {
            DetachVolumeRequest detachVolumeRequest = new DetachVolumeRequest().withInstanceId(instanceId).withVolumeId(storageId);
            result = ec2.detachVolume(detachVolumeRequest);

            // Read from the detach result rather than passed in, and captured as a final local so
            // the rollback class can use it after this method returns.
            final String deviceName = result.getAttachment().getDevice();

            SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
                @Override
                public void rollback() throws TransactionException {
                    try {
                        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
                        ec2.attachVolume(new AttachVolumeRequest().withInstanceId(instanceId).withVolumeId(storageId).withDevice(deviceName));
                    } catch (CloudManagerFault e) {
                        throw new TransactionException(e);
                    }
                }
            });

            success = true;
        } catch( AmazonServiceException e ) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } finally {
            // Same pattern as attachStorage: the compensating attach runs only when detachVolume
            // succeeded but registering the rollback failed.
            if (!success && result != null) {
                try {
                    AttachVolumeRequest attachVolumeRequest = new AttachVolumeRequest().withInstanceId(instanceId).withVolumeId(storageId).withDevice(result.getAttachment().getDevice());
                    ec2.attachVolume(attachVolumeRequest);
                } catch (Exception e) {
                    Logger logger = Logger.getLogger(this.getClass());
                    logger.warn(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Creates a volume, optionally from snapshotId, names it with a Name tag, converts it into a
     * Storage and registers a delete rollback. If a later step fails, the finally block waits one
     * second and deletes the new volume. restoreStorage calls this with the backup's snapshot id.
     */
    @Override
    public Storage createStorage(String name, String flavor, int size, String snapshotId, String zone,
            String storageDetail) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        Volume volume = null;
        boolean success = false;
        try {
            StorageDetail detail = null;
            // A null storageDetail means no iops is sent. Malformed JSON becomes
            // InternalManagerError before any volume exists, so the finally block has nothing to
            // delete.
            if( storageDetail != null ) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    ObjectReader reader = objectMapper.reader(StorageDetail.class);
                    detail = reader.readValue(storageDetail);
                } catch (Exception e) {
                    throw new InternalManagerError(e);
                }
            }

            // flavor is sent as the volume type and size as the size in GiB. A null snapshotId
            // creates an empty volume.
            CreateVolumeRequest awsRequest = new CreateVolumeRequest()
                    .withAvailabilityZone(zone).withIops(detail != null ? detail.iops : null)
                    .withSize(size).withSnapshotId(snapshotId).withVolumeType(flavor);
            CreateVolumeResult result = ec2.createVolume(awsRequest);
            volume  = result.getVolume();
            // Tagging follows creation, so a service error here reaches the catch with volume set,
            // and the finally block deletes the volume.
            AWSUtil.addTag(ec2, volume.getVolumeId(), "Name", name);

            final Storage storage = new Storage();
            storage.setResourceType(RT_Storage);
            storage.setStorageId(result.getVolume().getVolumeId());
            storage.setName(name);
            storage.setSnapshotId(result.getVolume().getSnapshotId());
            storage.setSize(result.getVolume().getSize());
            storage.setZone(result.getVolume().getAvailabilityZone());
            storage.setFlavor(result.getVolume().getVolumeType());
            storage.setState(StorageStateKind.byLabel(volume.getState()));
            // Storage holds a single attachment, so the loop keeps the first one and ignores any
            // others.
            for (VolumeAttachment va : volume.getAttachments()) {
                Storage.StorageAttachment sa = new Storage.StorageAttachment();
                sa.setInstanceId(va.getInstanceId());
                sa.setDevice(va.getDevice());
                sa.setState(StorageAttachmentStateKind.byLabel(va.getState()));
                sa.setAttachTime(va.getAttachTime());
                storage.setStorageAttachment(sa);
                break;
            }

            // Deletes by the id captured in the final storage bean. A client-creation fault is
            // wrapped in TransactionException.
            SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
                @Override
                public void rollback() throws TransactionException {
                    try {
                        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
                        ec2.deleteVolume(new DeleteVolumeRequest().withVolumeId(storage.getStorageId()));
                    } catch (CloudManagerFault e) {
                        throw new TransactionException(e);
                    }
                }
            });

            success = true;

            return storage;
        } catch( AmazonServiceException e ) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } finally {
            // Cleanup runs only when a volume was created and success is still false. An
            // interrupted pause skips the delete, and other cleanup errors are only logged.
            if( !success && volume != null ) {
                try {
                    // short wait before cleaning up the created volume
                    Thread.sleep( 1000 );
                    ec2.deleteVolume( new DeleteVolumeRequest().withVolumeId( volume.getVolumeId() ) );
                } catch( InterruptedException e ) {
                } catch( Exception e ) {
                    Logger logger = Logger.getLogger( this.getClass() );
                    logger.warn( e.getMessage(), e );
                }
            }
        }
    }

    /**
     * Unlike deleteInstance, a not-found volume or an OperationNotPermitted answer is raised as
     * Resource_InvalidStorage_NotFound carrying the id, so callers see a fault in both cases.
     */
    @Override
    public void deleteStorage(String storageId) throws CloudManagerFault {
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DeleteVolumeRequest awsRequest = new DeleteVolumeRequest().withVolumeId(storageId);
            ec2.deleteVolume(awsRequest);
        } catch (AmazonServiceException e) {
            if (AWSErrorCode.InvalidVolume_NotFound.match(e.getErrorCode())
                    || AWSErrorCode.OperationNotPermitted.match(e.getErrorCode())) {
                throw ErrorCode.Resource_InvalidStorage_NotFound.cloudManagerFault(storageId);
            } else {
                throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
            }
        }
    }

    /**
     * Builds a Storage from the single described volume, including its create time and the raw
     * Volume as the actual resource. The name comes from the first Name tag, and only the first
     * attachment is kept.
     */
    @Override
    public Storage getStorage(String storageId) throws CloudManagerFault {
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeVolumesRequest request = new DescribeVolumesRequest().withVolumeIds(new String[] { storageId });
            DescribeVolumesResult result = ec2.describeVolumes(request);
            Volume volume = result.getVolumes().get(0);

            Storage storage = new Storage();
            storage.setResourceType(RT_Storage);
            storage.setStorageId(volume.getVolumeId());

            for (com.amazonaws.services.ec2.model.Tag t : volume.getTags()) {
                if ("Name".equals(t.getKey())) {
                    storage.setName(t.getValue());
                    break;
                }
            }

            storage.setSnapshotId(volume.getSnapshotId());
            storage.setSize(volume.getSize());
            storage.setZone(volume.getAvailabilityZone());
            storage.setFlavor(volume.getVolumeType());
            storage.setState(StorageStateKind.byLabel(volume.getState()));
            for (VolumeAttachment va : volume.getAttachments()) {
                Storage.StorageAttachment sa = new Storage.StorageAttachment();
                sa.setInstanceId(va.getInstanceId());
                sa.setDevice(va.getDevice());
                sa.setState(StorageAttachmentStateKind.byLabel(va.getState()));
                sa.setAttachTime(va.getAttachTime());
                storage.setStorageAttachment(sa);
                break;
            }
            storage.setCreateTime(volume.getCreateTime());
            storage.setActualResource(volume);
            return storage;
        } catch (AmazonServiceException e) {
            // An unknown volume id maps to Resource_InvalidStorage_NotFound. Other service errors
            // keep the AWS code.
            if (AWSErrorCode.InvalidVolume_NotFound.match(e.getErrorCode()))
                throw ErrorCode.Resource_InvalidStorage_NotFound.cloudManagerFault(storageId);
            else {
                throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
            }
        }
    }

    @Override
    public List<Storage> getStorages(String... storageIds) throws CloudManagerFault {
        return getStorages(Arrays.asList(storageIds));
    }

    /**
     * Applies the getStorage mapping to each volume. An empty list describes every volume;
     * otherwise a volume-id filter drops unknown ids without an error.
     */
    @Override
    public List<Storage> getStorages(List<String> storageIds) throws CloudManagerFault {
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeVolumesResult result = null;
            if (storageIds.isEmpty()) {
                result = ec2.describeVolumes();
            } else {
                result = ec2.describeVolumes(new DescribeVolumesRequest()
                    .withFilters(new Filter("volume-id", storageIds)));
            }

            List<Storage> storages = new ArrayList<Storage>();
            for (Volume volume : result.getVolumes()) {
                Storage storage = new Storage();
                storage.setResourceType(RT_Storage);
                storage.setStorageId(volume.getVolumeId());

                // Reset for each volume, so a volume without a Name tag gets null rather than the
                // previous volume's name.
                String name = null;
                for (com.amazonaws.services.ec2.model.Tag t : volume.getTags()) {
                    if ("Name".equals(t.getKey())) {
                        name = t.getValue();
                        break;
                    }
                }
                storage.setName(name);
                storage.setSnapshotId(volume.getSnapshotId());
                storage.setSize(volume.getSize());
                storage.setZone(volume.getAvailabilityZone());
                storage.setFlavor(volume.getVolumeType());
                storage.setState(StorageStateKind.byLabel(volume.getState()));
                for (VolumeAttachment va : volume.getAttachments()) {
                    Storage.StorageAttachment sa = new Storage.StorageAttachment();
                    sa.setInstanceId(va.getInstanceId());
                    sa.setDevice(va.getDevice());
                    sa.setState(StorageAttachmentStateKind.byLabel(va.getState()));
                    sa.setAttachTime(va.getAttachTime());
                    storage.setStorageAttachment(sa);
                    break;
                }
                storage.setCreateTime(volume.getCreateTime());
                storage.setActualResource(volume);
                storages.add(storage);
            }

            return storages;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        }
    }

    /**
     * Lists the string values of the SDK's VolumeType enum without calling EC2.
     */
    @Override
    public List<String> getStorageFlavors() throws CloudManagerFault {
        List<String> storageTypes = new ArrayList<String>();
        for (VolumeType type : VolumeType.values()) {
            storageTypes.add(type.toString());
        }
        return storageTypes;
    }

    /**
     * Snapshots the volume, registers a delete-snapshot rollback at once, and tags the snapshot.
     * It then records the volume's current name, type, zone, size, create time and iops as JSON in
     * the store, keyed by the snapshot id, and returns a StorageBackup built from that record.
     */
    @Override
    public StorageBackup createStorageBackup(String storageId, String name, String description, String backupOption) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        String snapshotId = null;
        try {
            CreateSnapshotRequest createSnapshotRequest = new CreateSnapshotRequest().withVolumeId(storageId)
                    .withDescription(description);
            // The rollback is registered before tagging and the store write, so a failure in any
            // later step can still be undone by a session rollback.
            final CreateSnapshotResult createSnapshotResult = ec2.createSnapshot(createSnapshotRequest);
            SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
                @Override
                public void rollback() throws TransactionException {
                    try {
                        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
                        ec2.deleteSnapshot(new DeleteSnapshotRequest()
                                .withSnapshotId(createSnapshotResult.getSnapshot().getSnapshotId()));
                    } catch (CloudManagerFault e) {
                        throw new TransactionException(e);
                    }
                }
            });

            snapshotId = createSnapshotResult.getSnapshot().getSnapshotId();
            // Tags the snapshot with a Name tag and a tag holding the source volume id. Code
            // reading that second tag back must use exactly this key.
            AWSUtil.addTags(ec2, createSnapshotResult.getSnapshot().getSnapshotId(),
                    new com.amazonaws.services.ec2.model.Tag("Name", name),
                    new com.amazonaws.services.ec2.model.Tag("SouceStorageId", storageId));

            // The source volume is described after the snapshot request, so the record reflects
            // the volume as it is at that moment.
            Volume volume = ec2.describeVolumes(new DescribeVolumesRequest().withVolumeIds(new String[] { storageId }))
                    .getVolumes().get(0);

            BackupedStorageDetail backupedData = new BackupedStorageDetail();
            backupedData.storageId = storageId;
            for (com.amazonaws.services.ec2.model.Tag t : volume.getTags()) {
                if ("Name".equals(t.getKey())) {
                    backupedData.name = t.getValue();
                    break;
                }
            }
            backupedData.flavor = volume.getVolumeType();
            backupedData.zone = volume.getAvailabilityZone();
            backupedData.size = volume.getSize();
            // createTime is the volume's creation time, not the snapshot's, and the StorageBackup
            // below reports the same value.
            backupedData.createTime = volume.getCreateTime();
            backupedData.storageDetail = new StorageDetail();
            backupedData.storageDetail.iops = volume.getIops();

            ObjectMapper objectMapper = new ObjectMapper();
            ObjectWriter writer = objectMapper.writerWithType(BackupedStorageDetail.class);
            // This JSON is the only copy of these details. restoreStorage and the storage backup
            // getters depend on reading it back in this shape.
            String backupedDetail = writer.writeValueAsString(backupedData);

            // Keyed by RT_StorageBackup and the snapshot id, the same pair that
            // deleteStorageBackup, restoreStorage and the getters use.
            store.put(RT_StorageBackup, snapshotId, backupedDetail);

            StorageBackup storageBackup = new StorageBackup();
            storageBackup.setResourceType(RT_StorageBackup);
            storageBackup.setStorageBackupId(snapshotId);
            storageBackup.setName(name);
            storageBackup.setDescription(description);
            storageBackup.setStorageId(volume.getVolumeId());
            storageBackup.setCreateTime(backupedData.createTime);
            storageBackup.setBackupedData(new StorageBackup.BackupedData());
            storageBackup.getBackupedData().setName(backupedData.name);
            storageBackup.getBackupedData().setFlavor(backupedData.flavor);
            storageBackup.getBackupedData().setZone(backupedData.zone);
            storageBackup.getBackupedData().setSize(backupedData.size);
            // storageDetail is handed out as a JSON string, the same format that restoreStorage
            // accepts as an override.
            storageBackup.getBackupedData().setStorageDetail(objectMapper.writerWithType(StorageDetail.class).writeValueAsString(backupedData.storageDetail));
            storageBackup.setActualResource(createSnapshotResult.getSnapshot());

            return storageBackup;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } catch (Exception e) {
            // Any other exception, including JSON or store failures, becomes InternalManagerError.
            // The rollback registered earlier still deletes the snapshot if the session rolls
            // back.
            throw new InternalManagerError(e);
        }
    }

    /**
     * Deletes the snapshot first. A not-found or OperationNotPermitted answer becomes
     * Resource_InvalidSnapshot_NotFound and returns before the store is touched, so the record
     * stays. After a successful delete, the store record is removed, and a failure there is only
     * logged.
     */
    @Override
    public void deleteStorageBackup(String storageBackupId) throws CloudManagerFault {
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DeleteSnapshotRequest awsRequest = new DeleteSnapshotRequest().withSnapshotId(storageBackupId);
            ec2.deleteSnapshot(awsRequest);
        } catch (AmazonServiceException e) {
            if (AWSErrorCode.InvalidSnapshot_NotFound.match(e.getErrorCode())
                    || AWSErrorCode.OperationNotPermitted.match(e.getErrorCode())) {
                throw ErrorCode.Resource_InvalidSnapshot_NotFound.cloudManagerFault(storageBackupId);
            } else {
                throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
            }
        }

        try {
            store.remove(RT_StorageBackup, storageBackupId);
        } catch (Exception e) {
            Logger logger = Logger.getLogger(this.getClass());
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Wraps the ids in a single snapshot-id filter.
     */
    @Override
    public List<Snapshot> getSnapshots(String... snapshotIds) throws CloudManagerFault {
        return getSnapshotsWithFilter(new com.albelor.cloud.Filter("snapshot-id", snapshotIds));
    }

    @Override
    public List<Snapshot> getSnapshots(List<String> snapshotIds) throws CloudManagerFault {
        return getSnapshotsWithFilter(new com.albelor.cloud.Filter("snapshot-id", snapshotIds));
    }

    @Override
    public List<Snapshot> getSnapshotsWithFilter(com.albelor.cloud.Filter... filters) throws CloudManagerFault {
        return getSnapshotsWithFilter(Arrays.asList(filters));
    }

    /**
     * Each neutral Filter becomes an EC2 filter with the same name and values, and EC2 requires a
     * snapshot to match all of them. AmazonServiceException is not caught here, so it reaches the
     * caller unwrapped. Only the name from the Name tag, the id and the description are copied.
     */
    @Override
    public List<Snapshot> getSnapshotsWithFilter(List<com.albelor.cloud.Filter> filters) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        List<Filter> awsFilters = new ArrayList<Filter>();
        for (com.albelor.cloud.Filter filter : filters) {
            awsFilters.add(new Filter().withName(filter.getName()).withValues(filter.getValues()));
        }
        DescribeSnapshotsRequest request = new DescribeSnapshotsRequest().withFilters(awsFilters);
        DescribeSnapshotsResult result = ec2.describeSnapshots(request);

        List<Snapshot> snapshots = new ArrayList<Snapshot>();
        for (com.amazonaws.services.ec2.model.Snapshot awsSnapshot : result.getSnapshots()) {
            Snapshot snapshot = new Snapshot();
            snapshot.setResourceType(RT_Snapshot);

            for (com.amazonaws.services.ec2.model.Tag t : awsSnapshot.getTags()) {
                if ("Name".equals(t.getKey())) {
                    snapshot.setName(t.getValue());
                    break;
                }
            }

            snapshot.setSnapshotId(awsSnapshot.getSnapshotId());
            snapshot.setDescription(awsSnapshot.getDescription());
            snapshots.add(snapshot);
        }
        return snapshots;
    }

    /**
     * Deregisters the image, deletes each EBS snapshot the image referenced, then removes the
     * store record. The image is described before deregistering so that its snapshot ids are
     * known.
     */
    @Override
    public void deleteInstanceBackup(String instanceBackupId) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        Image image = null;
        try {
            DescribeImagesResult result = ec2
                    .describeImages(new DescribeImagesRequest().withImageIds(new String[] { instanceBackupId }));
            if (!result.getImages().isEmpty()) {
                image = result.getImages().get(0);
                ec2.deregisterImage(new DeregisterImageRequest(instanceBackupId));
            }
        } catch (AmazonServiceException e) {
            // A not-found image is tolerated, leaving image null so only the store cleanup runs.
            // Any other service error is rethrown as AmazonServiceException without wrapping.
            if (!AWSErrorCode.InvalidAMIID_NotFound.label().equals(e.getErrorCode())) {
                throw e;
            }
        }

        if (image != null) {
            // Snapshot errors other than not-found are only logged, so one failing snapshot does
            // not stop the rest or the store cleanup.
            for (BlockDeviceMapping bdm : image.getBlockDeviceMappings()) {
                if (bdm.getEbs() == null)
                    continue;
                try {
                    ec2.deleteSnapshot(new DeleteSnapshotRequest(bdm.getEbs().getSnapshotId()));
                } catch (AmazonServiceException e) {
                    if (!AWSErrorCode.InvalidSnapshot_NotFound.label().equals(e.getErrorCode())) {
                        Logger logger = Logger.getLogger(this.getClass());
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }

        try {
            store.remove(RT_InstanceBackup, instanceBackupId);
        } catch (Exception e) {
            Logger logger = Logger.getLogger(this.getClass());
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Wraps the ids in a single image-id filter, in the same way as getSnapshots.
     */
    @Override
    public List<com.albelor.cloud.bean.Image> getImages(String... imageIds) throws CloudManagerFault {
        return getImagesWithFilter(new com.albelor.cloud.Filter("image-id", imageIds));
    }

    @Override
    public List<com.albelor.cloud.bean.Image> getImages(List<String> imageIds) throws CloudManagerFault {
        return getImagesWithFilter(new com.albelor.cloud.Filter("image-id", imageIds));
    }

    @Override
    public List<com.albelor.cloud.bean.Image> getImagesWithFilter(com.albelor.cloud.Filter... filters) throws CloudManagerFault {
        return getImagesWithFilter(Arrays.asList(filters));
    }

    /**
     * Converts the neutral filters exactly as getSnapshotsWithFilter does, then copies name, id
     * and description and keeps the raw Image as the actual resource. Service errors are not
     * wrapped here.
     */
    @Override
    public List<com.albelor.cloud.bean.Image> getImagesWithFilter(List<com.albelor.cloud.Filter> filters) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
        List<Filter> awsFilters = new ArrayList<Filter>();
        for (com.albelor.cloud.Filter filter : filters) {
            awsFilters.add(new Filter().withName(filter.getName()).withValues(filter.getValues()));
        }
        DescribeImagesRequest request = new DescribeImagesRequest().withFilters(awsFilters);
        DescribeImagesResult result = ec2.describeImages(request);

        List<com.albelor.cloud.bean.Image> images = new ArrayList<com.albelor.cloud.bean.Image>();
        for (Image awsImage : result.getImages()) {
            com.albelor.cloud.bean.Image image = new com.albelor.cloud.bean.Image();
            image.setResourceType(RT_Image);
            image.setName(awsImage.getName());
            image.setImageId(awsImage.getImageId());
            image.setDescription(awsImage.getDescription());
            image.setActualResource(awsImage);
            images.add(image);
        }
        return images;
    }

    /**
     * Returns the first result of a single-id filter query. Because a filter answers with an empty
     * list instead of an error, emptiness is turned into Resource_InvalidSnapshot_NotFound here.
     */
    @Override
    public Snapshot getSnapshot(String snapshotId) throws CloudManagerFault {
        List<Snapshot> snapshots = getSnapshots(snapshotId);
        if (snapshots.isEmpty()) {
            throw ErrorCode.Resource_InvalidSnapshot_NotFound.cloudManagerFault(snapshotId);
        }
        return snapshots.get(0);
    }

    /**
     * Uses the same empty-result check as getSnapshot, raising Resource_InvalidImageID_NotFound.
     */
    @Override
    public com.albelor.cloud.bean.Image getImage(String imageId) throws CloudManagerFault {
        List<com.albelor.cloud.bean.Image> images = getImages(imageId);
        if (images.isEmpty()) {
            throw ErrorCode.Resource_InvalidImageID_NotFound.cloudManagerFault(imageId);
        }
        return images.get(0);
    }

    /**
     * Loads the stored BackupedInstanceDetail for the image id, overlays every non-null argument
     * and instanceDetail field, merges the tags, and launches through createInstance with the
     * backup id as the image. The new instance therefore gets createInstance's rollback and
     * cleanup.
     */
    @Override
    public Instance restoreInstance(String instanceBackupId, String name, String flavor, String zone,
            String instanceDetail, List<Tag> tags)
                    throws CloudManagerFault {
        try {
            // The backup id is also the image id, and a matching store record must exist for the
            // parse below to work.
            String value = store.get(RT_InstanceBackup, instanceBackupId);
            ObjectMapper objectMapper = new ObjectMapper();
            BackupedInstanceDetail backuped = objectMapper.reader(BackupedInstanceDetail.class).readValue(value);
            // A null argument keeps the backed-up value. For example, name null with a stored name
            // web keeps web.
            backuped.name = name != null ? name : backuped.name;
            backuped.flavor = flavor != null ? flavor : backuped.flavor;
            backuped.zone = zone != null ? zone : backuped.zone;
            // Overlays field by field. For example, a stored keyName k1 with an override keyName
            // of null keeps k1, while an override monitoring of true replaces a stored false.
            if( instanceDetail != null ) {
                InstanceDetail override = objectMapper.reader(InstanceDetail.class).readValue(instanceDetail);
                if( backuped.instanceDetail == null ) {
                    backuped.instanceDetail = override;
                } else {
                    backuped.instanceDetail.subnetId = override.subnetId != null ? override.subnetId : backuped.instanceDetail.subnetId;
                    backuped.instanceDetail.keyName = override.keyName != null ? override.keyName : backuped.instanceDetail.keyName;
                    backuped.instanceDetail.monitoring = override.monitoring != null ? override.monitoring : backuped.instanceDetail.monitoring;
                    backuped.instanceDetail.disableApiTermination = override.disableApiTermination != null ? override.disableApiTermination : backuped.instanceDetail.disableApiTermination;
                    backuped.instanceDetail.instanceInitiatedShutdownBehavior = override.instanceInitiatedShutdownBehavior != null ? override.instanceInitiatedShutdownBehavior : backuped.instanceDetail.instanceInitiatedShutdownBehavior;
                    backuped.instanceDetail.ebsOptimized = override.ebsOptimized != null ? override.ebsOptimized : backuped.instanceDetail.ebsOptimized;
                    // If the backup has no root device, the override's value, which may be null,
                    // is taken whole. Otherwise only the override's non-null fields replace the
                    // stored ones.
                    if( backuped.instanceDetail.rootBlockDevice == null ) {
                        backuped.instanceDetail.rootBlockDevice = override.rootBlockDevice;
                    } else if( override.rootBlockDevice != null ) {
                        backuped.instanceDetail.rootBlockDevice.volumeType = override.rootBlockDevice.volumeType != null ? override.rootBlockDevice.volumeType : backuped.instanceDetail.rootBlockDevice.volumeType;
                        backuped.instanceDetail.rootBlockDevice.volumeSize = override.rootBlockDevice.volumeSize != null ? override.rootBlockDevice.volumeSize : backuped.instanceDetail.rootBlockDevice.volumeSize;
                        backuped.instanceDetail.rootBlockDevice.iops = override.rootBlockDevice.iops != null ? override.rootBlockDevice.iops : backuped.instanceDetail.rootBlockDevice.iops;
                        backuped.instanceDetail.rootBlockDevice.deleteOnTermination = override.rootBlockDevice.deleteOnTermination != null ? override.rootBlockDevice.deleteOnTermination : backuped.instanceDetail.rootBlockDevice.deleteOnTermination;
                    }
                    // Security groups are replaced as a whole list, not merged.
                    backuped.instanceDetail.securityGroupIds = override.securityGroupIds != null ? override.securityGroupIds : backuped.instanceDetail.securityGroupIds;
                }
            }
            // The copy lets matched overrides be removed without changing the caller's list.
            List<Tag> tagsTemp = new ArrayList<Tag>(tags);

            // Tag merge: an override with the same key as a stored tag replaces that tag's value
            // and is consumed, and leftovers are appended afterwards. For example, stored
            // {env=dev, team=a} with overrides {env=prod, owner=b} gives {env=prod, team=a,
            // owner=b}. The early break stops once every override is consumed.
            for( Tag t : backuped.tags ) {
                if( tagsTemp.isEmpty() )
                    break;
                Iterator<Tag> iter = tagsTemp.iterator();
                while( iter.hasNext() ) {
                    Tag override = iter.next();
                    if( t.getKey().equals(override.getKey()) ) {
                        t.setValue(override.getValue());
                        iter.remove();
                        break;
                    }
                }
            }

            for( Tag t : tagsTemp ) {
                backuped.tags.add(t);
            }

            // The merged detail is written back to JSON because createInstance only accepts it in
            // that form. createInstance itself appends the Name tag to backuped.tags.
            String backupedDetail = objectMapper.writerWithType(InstanceDetail.class).writeValueAsString(backuped.instanceDetail);
            return createInstance(backuped.name, backuped.flavor, instanceBackupId, backuped.zone, backupedDetail, backuped.tags);
        } catch( CloudManagerFault e ) {
            // A CloudManagerFault from createInstance passes through unchanged. Other exceptions,
            // such as JSON errors, become InternalManagerError.
            throw e;
        } catch( Exception e ) {
            throw new InternalManagerError(e);
        }
    }

    /**
     * Applies the same null-keeps-stored overlay as restoreInstance to name, flavor, zone, size
     * and iops, then calls createStorage with the backup id as the source snapshot. Every
     * exception raised in this method is wrapped in InternalManagerError.
     */
    @Override
    public Storage restoreStorage(String storageBackupId, String name, String flavor, Integer size, String zone, String storageDetail)
            throws CloudManagerFault {
        try {
            String value = store.get(RT_StorageBackup, storageBackupId);
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectReader reader = objectMapper.reader(BackupedStorageDetail.class);

            BackupedStorageDetail backuped = reader.readValue(value);
            backuped.name = name != null ? name : backuped.name;
            backuped.flavor = flavor != null ? flavor : backuped.flavor;
            backuped.zone = zone != null ? zone : backuped.zone;
            // size is boxed here so that null can mean "keep the stored size".
            backuped.size = size != null ? size : backuped.size;
            if( storageDetail != null ) {
                StorageDetail override = objectMapper.reader(StorageDetail.class).readValue(storageDetail);
                if( backuped.storageDetail == null ) {
                    backuped.storageDetail = override;
                } else {
                    // Only iops is overridable. If the stored record has no storageDetail, the
                    // parsed override is used whole.
                    backuped.storageDetail.iops = override.iops != null ? override.iops : backuped.storageDetail.iops;
                }
            }

            ObjectWriter writer = objectMapper.writerWithType(StorageDetail.class);
            String backupedDetail = writer.writeValueAsString(backuped.storageDetail);
            return createStorage(backuped.name, backuped.flavor, backuped.size, storageBackupId, backuped.zone, backupedDetail);
        } catch( Exception e ) {
            throw new InternalManagerError(e);
        }
    }

    /**
     * Returns null, not a fault, when the snapshot is in the error state, and drops its store
     * record as a side effect. Otherwise the name and description come from the snapshot, and the
     * rest comes from the stored record.
     */
    @Override
    public StorageBackup getStorageBackup(String storageBackupId) throws CloudManagerFault {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectReader reader = objectMapper.reader(BackupedStorageDetail.class);
            ObjectWriter writer = objectMapper.writerWithType(StorageDetail.class);

            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeSnapshotsResult result = ec2.describeSnapshots(new DescribeSnapshotsRequest().withSnapshotIds(new String[] { storageBackupId }));
            // An unknown snapshot id makes describeSnapshots raise a service error, which the
            // catch turns into CloudManagerFault.
            com.amazonaws.services.ec2.model.Snapshot snapshot = result.getSnapshots().get(0);
            // Only the error state is treated as gone, so pending and completed snapshots are both
            // returned.
            if( !"error".equals(snapshot.getState()) ) {
                String backupDetail = store.get(RT_StorageBackup, snapshot.getSnapshotId());
                BackupedStorageDetail backuped = reader.readValue(backupDetail);

                StorageBackup storageBackup = new StorageBackup();
                storageBackup.setResourceType(RT_StorageBackup);
                storageBackup.setStorageBackupId(snapshot.getSnapshotId());
                for( com.amazonaws.services.ec2.model.Tag t : snapshot.getTags() ) {
                    if( "Name".equals(t.getKey()) ) {
                        storageBackup.setName(t.getValue());
                        break;
                    }
                }
                storageBackup.setStorageId(backuped.storageId);
                storageBackup.setDescription( snapshot.getDescription() );

                storageBackup.setCreateTime(backuped.createTime);
                storageBackup.setBackupedData(new StorageBackup.BackupedData());
                storageBackup.getBackupedData().setName(backuped.name);
                storageBackup.getBackupedData().setFlavor(backuped.flavor);
                storageBackup.getBackupedData().setZone(backuped.zone);
                storageBackup.getBackupedData().setSize(backuped.size);
                storageBackup.getBackupedData().setStorageDetail(writer.writeValueAsString(backuped.storageDetail));
                storageBackup.setActualResource(snapshot);

                return storageBackup;
            } else {
                try {
                    store.remove(RT_StorageBackup, snapshot.getSnapshotId());
                } catch( Exception e ) {
                    Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
                }
            }

            // Reached only through the error branch, after the stale record is removed.
            return null;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } catch( Exception e ) {
            throw new InternalManagerError(e);
        }
    }

    @Override
    public List<StorageBackup> getStorageBackups(String... storageBackupId) throws CloudManagerFault {
        return getStorageBackups(Arrays.asList(storageBackupId));
    }

    /**
     * Reconciles snapshots with store records. The candidate ids are the requested ids or, when
     * none are given, every id stored under RT_StorageBackup; snapshots not among the candidates
     * are skipped. For example, with stored s1, s2 and s3, where EC2 returns s1 completed and s2
     * in error, s1 is returned and the s2 and s3 records are deleted.
     */
    @Override
    public List<StorageBackup> getStorageBackups(List<String> storageBackupIds) throws CloudManagerFault {
        try {

            ObjectMapper objectMapper = new ObjectMapper();
            ObjectReader reader = objectMapper.reader(BackupedStorageDetail.class);
            ObjectWriter writer = objectMapper.writerWithType(StorageDetail.class);

            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeSnapshotsResult result = null;
            if( storageBackupIds.isEmpty() ) {
                // With no ids, every snapshot EC2 returns without a filter is described, and the
                // candidate check below keeps only those that have store records.
                result = ec2.describeSnapshots(new DescribeSnapshotsRequest());
            } else {
                result = ec2.describeSnapshots(new DescribeSnapshotsRequest().withFilters(
                		new com.amazonaws.services.ec2.model.Filter("snapshot-id", storageBackupIds)));
            }

            // A mutable list is needed because matched ids are removed from it below.
            List<String> storageBackupIdsList = storageBackupIds.isEmpty() ? store.getIds(RT_StorageBackup) : new ArrayList<String>(storageBackupIds);
            List<StorageBackup> storageBackups = new ArrayList<StorageBackup>();

            for (com.amazonaws.services.ec2.model.Snapshot snapshot : result.getSnapshots()) {
                // Removing each matched id leaves, at the end, only candidates for which no
                // snapshot came back.
                if( storageBackupIdsList.contains(snapshot.getSnapshotId()) ) {
                    storageBackupIdsList.remove(snapshot.getSnapshotId());
                    // An errored snapshot loses its record and is left out of the result.
                    if( "error".equals(snapshot.getState()) ) {
                        try {
                            store.remove(RT_StorageBackup, snapshot.getSnapshotId());
                        } catch( Exception e ) {
                            Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
                        }
                        continue;
                    }
                    String backupDetail = store.get(RT_StorageBackup, snapshot.getSnapshotId());
                    BackupedStorageDetail backuped = reader.readValue(backupDetail);

                    StorageBackup storageBackup = new StorageBackup();
                    storageBackup.setResourceType(RT_StorageBackup);
                    storageBackup.setStorageBackupId(snapshot.getSnapshotId());

                    for (com.amazonaws.services.ec2.model.Tag t : snapshot.getTags()) {
                        if ("Name".equals(t.getKey())) {
                            storageBackup.setName(t.getValue());
                            break;
                        }
                    }
                    storageBackup.setStorageId(backuped.storageId);
                    storageBackup.setDescription(snapshot.getDescription());

                    storageBackup.setCreateTime(backuped.createTime);
                    storageBackup.setBackupedData(new StorageBackup.BackupedData());
                    storageBackup.getBackupedData().setName(backuped.name);
                    storageBackup.getBackupedData().setFlavor(backuped.flavor);
                    storageBackup.getBackupedData().setZone(backuped.zone);
                    storageBackup.getBackupedData().setSize(backuped.size);
                    storageBackup.getBackupedData().setStorageDetail(writer.writeValueAsString(backuped.storageDetail));
                    storageBackup.setActualResource(snapshot);

                    storageBackups.add(storageBackup);
                }
            }

            // drop stored entries whose snapshots no longer exist
            for (String storageBackupId : storageBackupIdsList) {
                try {
                    store.remove(RT_StorageBackup, storageBackupId);
                } catch (Exception e) {
                    Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
                }
            }

            return storageBackups;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } catch (Exception e) {
            throw new InternalManagerError(e);
        }
    }

    /**
     * Mirrors getStorageBackup for images. A deregistered image gives null and drops its record.
     * Otherwise the Name tag, description and platform come from the image, and the rest comes
     * from the stored BackupedInstanceDetail.
     */
    @Override
    public InstanceBackup getInstanceBackup(String instanceBackupId) throws CloudManagerFault {
        try {
            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeImagesResult result = ec2.describeImages(new DescribeImagesRequest().withImageIds(new String[] { instanceBackupId }));
            Image image = result.getImages().get(0);
            // Deregistered is the only state treated as gone; images in any other state are
            // returned.
            if( !"deregistered".equals(image.getState()) ) {
                ObjectMapper objectMapper = new ObjectMapper();
                String backupDetail = store.get(RT_InstanceBackup, image.getImageId());
                ObjectReader reader = objectMapper.reader(BackupedInstanceDetail.class);
                BackupedInstanceDetail backuped = reader.readValue(backupDetail);

                InstanceBackup instanceBackup = new InstanceBackup();
                instanceBackup.setResourceType(RT_InstanceBackup);
                instanceBackup.setInstanceBackupId(image.getImageId());
                for( com.amazonaws.services.ec2.model.Tag t : image.getTags() ) {
                    if( "Name".equals(t.getKey()) ) {
                        instanceBackup.setName(t.getValue());
                        break;
                    }
                }
                instanceBackup.setInstanceId(backuped.instanceId);
                instanceBackup.setDescription( image.getDescription() );
                instanceBackup.setPlatform(image.getPlatform() == null ? PlatformKind.linux : PlatformKind.windows);

                instanceBackup.setCreateTime(backuped.createTime);
                instanceBackup.setBackupedData(new InstanceBackup.BackupedData());
                instanceBackup.getBackupedData().setName(backuped.name);
                instanceBackup.getBackupedData().setFlavor(backuped.flavor);
                instanceBackup.getBackupedData().setZone(backuped.zone);
                instanceBackup.getBackupedData().setTags(backuped.tags);

                ObjectWriter writer = objectMapper.writerWithType(InstanceDetail.class);
                instanceBackup.getBackupedData().setInstanceDetail( writer.writeValueAsString(backuped.instanceDetail));
                instanceBackup.setActualResource(image);

                return instanceBackup;
            } else {
                try {
                    store.remove(RT_InstanceBackup, image.getImageId());
                } catch( Exception e ) {
                    Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
                }
            }

            return null;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } catch( Exception e ) {
            throw new InternalManagerError(e);
        }
    }

    @Override
    public List<InstanceBackup> getInstanceBackups(String... instanceBackupIds) throws CloudManagerFault {
        return getInstanceBackups( Arrays.asList(instanceBackupIds));
    }

    /**
     * Runs the same reconciliation as getStorageBackups, with one difference: every described
     * image goes on to the store lookup, and images without a stored record are skipped by the
     * null check instead of by a candidate test. Ids that matched no image have their records
     * removed at the end.
     */
    @Override
    public List<InstanceBackup> getInstanceBackups(List<String> instanceBackupIds) throws CloudManagerFault {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectReader reader = objectMapper.reader(BackupedInstanceDetail.class);
            ObjectWriter writer = objectMapper.writerWithType(InstanceDetail.class);

            AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
            DescribeImagesResult result = null;
            // With no ids, every image EC2 returns without a filter is described, and each one
            // costs a store lookup.
            if( instanceBackupIds.isEmpty() ) {
                result = ec2.describeImages();
            } else {
                result = ec2.describeImages(new DescribeImagesRequest().withFilters(
                		new com.amazonaws.services.ec2.model.Filter("image-id", instanceBackupIds)));
            }

            List<String> instanceBackupIdsList = instanceBackupIds.isEmpty() ? store.getIds(RT_InstanceBackup) : new ArrayList<String>(instanceBackupIds);
            List<InstanceBackup> instanceBackups = new ArrayList<InstanceBackup>();

            for (Image image : result.getImages()) {
                // Removes this image's id from the candidates, stopping at the first match.
                for( Iterator<String> iter = instanceBackupIdsList.iterator(); iter.hasNext(); ) {
                    String instanceBackupId = iter.next();
                    if( instanceBackupId.equals(image.getImageId()) ) {
                        iter.remove();
                        break;
                    }
                }

                // A deregistered image counts as found for the final cleanup, but its record is
                // dropped here and it is not returned.
                if( "deregistered".equals(image.getState()) ) {
                    try {
                        store.remove(RT_InstanceBackup, image.getImageId());
                    } catch( Exception e ) {
                        Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
                    }
                    continue;
                }

                String backupDetail = store.get(RT_InstanceBackup, image.getImageId());
                // Images without a store record, such as images not made by createInstanceBackup,
                // are left out.
                if( backupDetail == null ) {
                    continue;
                }
                BackupedInstanceDetail backuped = reader.readValue(backupDetail);

                InstanceBackup instanceBackup = new InstanceBackup();
                instanceBackup.setResourceType(RT_InstanceBackup);
                instanceBackup.setInstanceBackupId(image.getImageId());
                for (com.amazonaws.services.ec2.model.Tag t : image.getTags()) {
                    if ("Name".equals(t.getKey())) {
                        instanceBackup.setName(t.getValue());
                        break;
                    }
                }
                instanceBackup.setInstanceId(backuped.instanceId);
                instanceBackup.setDescription(image.getDescription());
                instanceBackup.setPlatform(image.getPlatform() == null ? PlatformKind.linux : PlatformKind.windows);

                instanceBackup.setCreateTime(backuped.createTime);
                instanceBackup.setBackupedData(new InstanceBackup.BackupedData());
                instanceBackup.getBackupedData().setName(backuped.name);
                instanceBackup.getBackupedData().setFlavor(backuped.flavor);
                instanceBackup.getBackupedData().setZone(backuped.zone);
                instanceBackup.getBackupedData().setTags(backuped.tags);

                instanceBackup.getBackupedData().setInstanceDetail(writer.writeValueAsString(backuped.instanceDetail));
                instanceBackup.setActualResource(image);

                instanceBackups.add(instanceBackup);
            }

            // drop stored entries whose images no longer exist
            for (String instanceBackupId : instanceBackupIdsList) {
                try {
                    store.remove(RT_InstanceBackup, instanceBackupId);
                } catch (Exception e) {
                    Logger.getLogger(this.getClass()).warn(e.getMessage(), e);
                }
            }

            return instanceBackups;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } catch( Exception e ) {
            throw new InternalManagerError(e);
        }
    }

    /**
     * For each load balancer, lists the registered instances and works out candidates:
     * unregistered instances that sit in one of its subnets when it is in a VPC, or unregistered
     * non-VPC instances in one of its zones when it is not. A single describeInstances result is
     * shared by all load balancers. Service errors are not wrapped here.
     */
    @Override
    public List<LoadBalancer> getLoadBalancers() throws CloudManagerFault {
        AmazonElasticLoadBalancing elb = AWSUtil.createAmazonElasticLoadBalancing(credential, region.getEndpoint("elb").getLocation());
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());

        DescribeLoadBalancersResult elbResult = elb.describeLoadBalancers();
        DescribeInstancesResult instanceResult = ec2.describeInstances();

        List<LoadBalancer> lbs = new ArrayList<LoadBalancer>();

        for (LoadBalancerDescription description : elbResult.getLoadBalancerDescriptions()) {
            LoadBalancer lb = new LoadBalancer();
            lb.setResourceType(RT_LoadBalancer);
            lb.setLbId(description.getLoadBalancerName());
            lb.setRegisterdInstanceIds(new ArrayList<String>());

            // Registered ids are collected first so the candidate scans below can skip them.
            for (com.amazonaws.services.elasticloadbalancing.model.Instance i : description.getInstances()) {
                lb.getRegisterdInstanceIds().add(i.getInstanceId());
            }

            lb.setAvailableInstanceIds(new ArrayList<String>());

            for (Reservation rev : instanceResult.getReservations()) {
                // A VPC load balancer matches by subnet. For example, with subnets a and b, an
                // unregistered instance in subnet b is added and one in subnet c is not.
                if (description.getVPCId() != null) {
                    for (com.amazonaws.services.ec2.model.Instance i : rev.getInstances()) {
                        if (lb.getRegisterdInstanceIds().contains(i.getInstanceId()))
                            continue;
                        for (String subnetId : description.getSubnets()) {
                            if (subnetId.equals(i.getSubnetId())) {
                                lb.getAvailableInstanceIds().add(i.getInstanceId());
                            }
                        }
                    }
                } else {
                    for (com.amazonaws.services.ec2.model.Instance i : rev.getInstances()) {
                        // A non-VPC load balancer skips every instance that has a VPC id and
                        // matches the rest by availability zone.
                        if (lb.getRegisterdInstanceIds().contains(i.getInstanceId()) || i.getVpcId() != null)
                            continue;

                        for (String zone : description.getAvailabilityZones()) {
                            if (zone.equals(i.getPlacement().getAvailabilityZone())) {
                                lb.getAvailableInstanceIds().add(i.getInstanceId());
                            }
                        }
                    }
                }
            }

            lb.setActualResource(description);

            lbs.add(lb);
        }

        return lbs;
    }

    /**
     * Does nothing if the load balancer is not found or the instance is already registered.
     * Otherwise it sends a request listing the current members plus the new instance.
     */
    @Override
    public void registerInstanceToLoadBalancer(final String lbId, final String instanceId) throws CloudManagerFault {

        AmazonElasticLoadBalancing elb = AWSUtil.createAmazonElasticLoadBalancing(credential, region.getEndpoint("elb").getLocation());

        DescribeLoadBalancersResult elbResult = elb
                .describeLoadBalancers(new DescribeLoadBalancersRequest().withLoadBalancerNames(new String[] { lbId }));

        if (elbResult.getLoadBalancerDescriptions().isEmpty())
            return;

        RegisterInstancesWithLoadBalancerRequest regRequest = new RegisterInstancesWithLoadBalancerRequest()
                .withLoadBalancerName(lbId);
        // Only the first description is used, and the trailing break ends the loop after it.
        // Scanning it both detects that instanceId is already registered, returning early, and
        // copies the existing members into the request.
        for( LoadBalancerDescription description: elbResult.getLoadBalancerDescriptions() ) {
            for (com.amazonaws.services.elasticloadbalancing.model.Instance i : description.getInstances()) {
                if (i.getInstanceId().equals(instanceId)) {
                    return;
                }
                regRequest.getInstances().add(i);
            }
            break;
        }
        regRequest.getInstances().add(new com.amazonaws.services.elasticloadbalancing.model.Instance(instanceId));

        elb.registerInstancesWithLoadBalancer(regRequest);
    }

    /**
     * Deregisters the instance only if it is currently registered. If it is not, or the load
     * balancer is not found, it returns without calling ELB.
     */
    @Override
    public void unregisterInstanceToLoadBalancer(final String lbId, final String instanceId) throws CloudManagerFault {
        AmazonElasticLoadBalancing elb = AWSUtil.createAmazonElasticLoadBalancing(credential, region.getEndpoint("elb").getLocation());

        DescribeLoadBalancersResult elbResult = elb
                .describeLoadBalancers(new DescribeLoadBalancersRequest().withLoadBalancerNames(new String[] { lbId }));

        if (elbResult.getLoadBalancerDescriptions().isEmpty())
            return;

        // Only the first description is considered, which matches the single-name query.
        LoadBalancerDescription description = elbResult.getLoadBalancerDescriptions().get(0);
        DeregisterInstancesFromLoadBalancerRequest regRequest = new DeregisterInstancesFromLoadBalancerRequest()
                .withLoadBalancerName(lbId);
        for (com.amazonaws.services.elasticloadbalancing.model.Instance i : description.getInstances()) {
            if (i.getInstanceId().equals(instanceId)) {
                regRequest.getInstances().add(i);
                break;
            }
        }
        // An empty request means the instance was not registered, so no ELB call is made.
        if (regRequest.getInstances().isEmpty())
            return;

        elb.deregisterInstancesFromLoadBalancer(regRequest);
    }

    /**
     * Passing null storageIds keeps every volume mapping of the instance in the image.
     */
    @Override
    public InstanceBackup createInstanceBackup(String instanceId, String name, String description, Boolean noReboot, String backupOption) throws CloudManagerFault {
        return createInstanceBackup(instanceId, name, description, noReboot, null, backupOption);
    }

    /**
     * Creates an image of the instance, tags it, fails at once if EC2 already reports the image as
     * failed, and registers a deregister rollback. It then records the instance's configuration as
     * a BackupedInstanceDetail stored under the image id. noReboot defaults to false, so by
     * default EC2 reboots the instance to take the image.
     */
    @Override
    public InstanceBackup createInstanceBackup(String instanceId, String name, String description, Boolean noReboot, List<String> storageIds, String backupOption) throws CloudManagerFault {
        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());

        String imageId = null;
        try {
            CreateImageRequest createImageRequest = new CreateImageRequest().withInstanceId(instanceId).withName(name)
                    .withDescription(description).withNoReboot(noReboot != null ? noReboot : false);
            // With storageIds given, each non-root EBS device whose volume is not listed is mapped
            // with an empty NoDevice, which leaves it out of the image, and the root device is
            // always kept. For example, with root /dev/sda1, vol-a at /dev/sdf, vol-b at /dev/sdg
            // and storageIds [vol-a], only /dev/sdg is excluded. An empty list excludes every
            // non-root EBS device.
            if( storageIds != null ) {
                DescribeInstancesRequest request = new DescribeInstancesRequest().withInstanceIds(new String[] { instanceId });
                com.amazonaws.services.ec2.model.Instance instance = ec2.describeInstances(request).getReservations().get(0).getInstances().get(0);
                List<BlockDeviceMapping> blockDeviceMappings = new ArrayList<BlockDeviceMapping>();

                // exclude non-root EBS volumes that are not in storageIds
                for( InstanceBlockDeviceMapping instanceBlockDeviceMapping : instance.getBlockDeviceMappings() ) {
                    if( !instanceBlockDeviceMapping.getDeviceName().equals( instance.getRootDeviceName() ) &&
                            instanceBlockDeviceMapping.getEbs() != null &&
                            !storageIds.contains( instanceBlockDeviceMapping.getEbs().getVolumeId() ) ) {
                        BlockDeviceMapping blockDeviceMapping = new BlockDeviceMapping();
                        blockDeviceMapping.setDeviceName( instanceBlockDeviceMapping.getDeviceName() );
                        blockDeviceMapping.setNoDevice( "" );
                        blockDeviceMappings.add(blockDeviceMapping);
                    }
                }
                createImageRequest.setBlockDeviceMappings( blockDeviceMappings );
            }

            CreateImageResult createImageResult = ec2.createImage(createImageRequest);
            imageId = createImageResult.getImageId();
            // Tags the image with a Name tag and a tag holding the source instance id. Code
            // reading that second tag back must use exactly this key.
            AWSUtil.addTags(ec2, createImageResult.getImageId(),
                    new com.amazonaws.services.ec2.model.Tag("Name", name),
                    new com.amazonaws.services.ec2.model.Tag("SouceInstanceId", instanceId));

            final Image image = ec2.describeImages(new DescribeImagesRequest().withImageIds(new String[] { imageId }))
                    .getImages().get(0);
            // Only a failed state seen right after creation is caught here. The image is then
            // deregistered directly before Resource_Instance_Backup_Image_State_Failed is raised.
            if (image.getState().equals("failed")) {
                ec2.deregisterImage(new DeregisterImageRequest().withImageId(imageId));
                throw ErrorCode.Resource_Instance_Backup_Image_State_Failed.cloudManagerFault();
            }

            // Registered only after the failed-state check, so a failed image is removed directly
            // rather than through the session.
            SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
                @Override
                public void rollback() throws TransactionException {
                    try {
                        AmazonEC2 ec2 = AWSUtil.createAmazonEC2(credential, region.getEndpoint("ec2").getLocation());
                        DeregisterImageRequest deregisterImageRequest = new DeregisterImageRequest()
                                .withImageId(image.getImageId());
                        ec2.deregisterImage(deregisterImageRequest);
                    } catch (CloudManagerFault e) {
                        throw new TransactionException(e);
                    }
                }
            });

            // Describes the instance again after imaging to collect its tags, type, zone and
            // settings for the record.
            com.amazonaws.services.ec2.model.Instance instance = ec2
                    .describeInstances(new DescribeInstancesRequest().withInstanceIds(new String[] { instanceId }))
                    .getReservations().get(0).getInstances().get(0);

            BackupedInstanceDetail backupedData = new BackupedInstanceDetail();
            backupedData.instanceId = instanceId;
            for (com.amazonaws.services.ec2.model.Tag t : instance.getTags()) {
                if ("Name".equals(t.getKey())) {
                    backupedData.name = t.getValue();
                    break;
                }
            }
            backupedData.flavor = instance.getInstanceType();
            backupedData.zone = instance.getPlacement().getAvailabilityZone();
            backupedData.tags = new ArrayList<Tag>();
            // Local clock at backup time; the getters later report this value as the backup's
            // create time.
            backupedData.createTime = new Date();
            // Name is kept in name and excluded from tags, so restoreInstance can override it
            // separately and createInstance can add it back.
            for (com.amazonaws.services.ec2.model.Tag t : instance.getTags()) {
                if ("Name".equals(t.getKey()))
                    continue;
                backupedData.tags.add(new Tag(t.getKey(), t.getValue()));
            }
            backupedData.instanceDetail = new InstanceDetail();
            backupedData.instanceDetail.subnetId = instance.getSubnetId();
            backupedData.instanceDetail.securityGroupIds = new ArrayList<String>(instance.getSecurityGroups().size());
            for (GroupIdentifier gi : instance.getSecurityGroups()) {
                backupedData.instanceDetail.securityGroupIds.add(gi.getGroupId());
            }
            backupedData.instanceDetail.keyName = instance.getKeyName();
            // Monitoring counts as true only for the enabled state; every other state is stored as
            // false.
            backupedData.instanceDetail.monitoring = instance.getMonitoring().getState().equals("enabled");
            // DisableApiTermination and InstanceInitiatedShutdownBehavior are not part of the
            // instance description, so each needs its own describeInstanceAttribute call.
            backupedData.instanceDetail.disableApiTermination = ec2.describeInstanceAttribute(
                    new DescribeInstanceAttributeRequest().withInstanceId(instanceId)
                            .withAttribute(InstanceAttributeName.DisableApiTermination))
                    .getInstanceAttribute().getDisableApiTermination();
            backupedData.instanceDetail.instanceInitiatedShutdownBehavior = ec2.describeInstanceAttribute(
                    new DescribeInstanceAttributeRequest().withInstanceId(instanceId)
                            .withAttribute(InstanceAttributeName.InstanceInitiatedShutdownBehavior))
                    .getInstanceAttribute().getInstanceInitiatedShutdownBehavior();
            backupedData.instanceDetail.ebsOptimized = instance.isEbsOptimized();
            // Always set, even when no EBS root device is found. In that case its fields stay
            // null, and restoreInstance treats it as present.
            backupedData.instanceDetail.rootBlockDevice = new EbsBlockDevice();
            // The root volume's type, size and iops are read from the volume itself, because the
            // instance mapping carries only the volume id, status and deleteOnTermination.
            for (InstanceBlockDeviceMapping device : instance.getBlockDeviceMappings()) {
                if (device.getDeviceName().equals(instance.getRootDeviceName()) && device.getEbs() != null) {
                    Volume v = ec2
                            .describeVolumes(new DescribeVolumesRequest().withVolumeIds(new String[] { device.getEbs().getVolumeId() }))
                            .getVolumes().get(0);
                    backupedData.instanceDetail.rootBlockDevice.volumeType = v.getVolumeType();
                    backupedData.instanceDetail.rootBlockDevice.volumeSize = v.getSize();
                    backupedData.instanceDetail.rootBlockDevice.iops = v.getIops();
                    backupedData.instanceDetail.rootBlockDevice.deleteOnTermination = device.getEbs().getDeleteOnTermination();
                }
            }
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectWriter writer = objectMapper.writerWithType(BackupedInstanceDetail.class);
            String backupedDetail = writer.writeValueAsString(backupedData);
    
            // Stored under the image id, the same id that restoreInstance later passes to
            // createInstance as the image to launch.
            store.put(RT_InstanceBackup, imageId, backupedDetail);

            InstanceBackup instanceBackup = new InstanceBackup();
            instanceBackup.setResourceType(RT_InstanceBackup);
            instanceBackup.setInstanceBackupId(imageId);
            instanceBackup.setName(name);
            instanceBackup.setDescription(description);
            instanceBackup.setInstanceId(instanceId);
            instanceBackup.setPlatform(instance.getPlatform() == null ? PlatformKind.linux : PlatformKind.windows);

            instanceBackup.setCreateTime(backupedData.createTime);
            instanceBackup.setBackupedData(new InstanceBackup.BackupedData());
            instanceBackup.getBackupedData().setName(backupedData.name);
            instanceBackup.getBackupedData().setFlavor(backupedData.flavor);
            instanceBackup.getBackupedData().setZone(backupedData.zone);
            instanceBackup.getBackupedData().setTags(backupedData.tags);
            instanceBackup.getBackupedData().setInstanceDetail(objectMapper.writerWithType(InstanceDetail.class).writeValueAsString(backupedData.instanceDetail));
            instanceBackup.setActualResource(image);

            return instanceBackup;
        } catch (AmazonServiceException e) {
            throw new CloudManagerFault(e.getMessage(), e.getErrorCode(), e);
        } catch (CloudManagerFault e) {
            // The failed-image fault is rethrown unchanged so the generic catch below does not
            // wrap it.
            throw e;
        } catch (Exception e) {
            throw new InternalManagerError(e);
        }
    }
}
