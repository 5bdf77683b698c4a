/*
 * Adapts the VPC resource management to the flat model, under compute id "compute" and service id
 * "cloudn_flat". Instance creation reads an InstanceDetail JSON string into a deploy request that
 * carries group and comma-joined security group names. A backup stores a BackupedInstanceDetail
 * JSON in the resource store under RT_InstanceBackup, keyed by the image id built from the
 * template. Listing, status checks, snapshot deletion and restore all read that same JSON back.
 * Restore merges caller overrides into it and recreates the instance with the backup id as image
 * id.
 */
package com.albelor.cloud.cloudn.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.bean.Tag;
import com.albelor.cloud.cloudn.CloudnOptionPropertyConstants;
import com.albelor.cloud.cloudn.rest.CloudnCompute;
import com.albelor.cloud.cloudn.rest.DeployVirtualMachineRequest;
import com.albelor.cloud.cloudn.rest.SecurityGroup;
import com.albelor.cloud.cloudn.rest.Template;
import com.albelor.cloud.cloudn.rest.VirtualMachine;
import com.albelor.cloud.cloudn.rest.api.RestfulApplicationException;
import com.albelor.cloud.persistence.Transactional;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 *
 * <p>
 * Cloudn VMware FLAT リソース管理機能。
 * VMware FLATはVPCモデルVMWareのAPI実装。
 * 差異は下記。
 *  ・IPアドレス設定
 * </p>
 *
 */
@Transactional(Transactional.TransactionType.Supported)
@NonNullByDefault(false)
public class CloudnResourceManagement_FLAT extends CloudnResourceManagement_VPC {
    @Override
    protected String getComputeId() {
        return "compute";
    }

    @Override
    protected String getServiceId() {
        return "cloudn_flat";
    }

    /**
     * JSON shape kept in the store per instance backup; written by registStoredInstanceBackupData
     * and parsed by every other backup method here.
     */
    protected static class BackupedInstanceDetail {
        public String instanceId;
        public String name;
        public String flavor;
        public String zone;
        public List<AttachedStorage> attachedStorages;
        public List<Tag> tags;
        public Date createTime;
        public InstanceDetail instanceDetail;
    }

    /**
     * When the JSON omits a field, Jackson keeps these defaults, so securityGroups and group are
     * never null after parsing unless the JSON sets null explicitly; attachingDisk stays null when
     * omitted.
     */
    protected static class InstanceDetail {
        public List<String> securityGroups = Collections.emptyList();
        public String group = "";
        public Boolean attachingDisk;
    }

    @Override
    protected DeployVirtualMachineRequest getCreateInstanceRequest(String name, String flavor, String imageId,
            String zone, String instanceDetail, List<Tag> tags) throws CloudManagerFault, JsonProcessingException, IOException {

        ObjectMapper om = new ObjectMapper();
        ObjectReader or = om.reader(InstanceDetail.class);
        // Malformed instanceDetail JSON ends creation with a Jackson exception before any request
        // is built.
        InstanceDetail detail = or.readValue(instanceDetail);

        DeployVirtualMachineRequest deployRequest = new DeployVirtualMachineRequest();
        deployRequest.serviceofferingid = getInstanceFlavorInternal(flavor).id;
        // The template id is the first element of the parsed image id tuple.
        deployRequest.templateid = parseImageId(imageId).get(0, String.class);
        deployRequest.zoneid = getZoneInternal(zone).id;
        // No network ids are sent in this request.
        deployRequest.networkids = null;
        deployRequest.displayname = name;
        deployRequest.group = detail.group;
        // Security group names are joined with commas, e.g. ["web","db"] gives "web,db"; an empty
        // list gives an empty string.
        String securityGroupNames = "";
        for (String securityGroup : detail.securityGroups) {
            if(!securityGroupNames.isEmpty()) {
                securityGroupNames += ',';
            }
            securityGroupNames += securityGroup;
        }
        deployRequest.securitygroupnames = securityGroupNames;

        return deployRequest;
    }

    @Override
    protected void setupIpAddress(Instance instance, VirtualMachine vm) throws CloudManagerFault {
        // The address comes from the first NIC, and the host name is set to the TEMP_HOSTNAME
        // constant.
        instance.setIpAddress(vm.nic.get(0).ipaddress);
        instance.setHostName(TEMP_HOSTNAME);
    }

    @Override
    protected void registStoredInstanceBackupData(VirtualMachine vm, Template template, List<AttachedStorage> snapshotIds) throws JsonProcessingException, CloudManagerFault {
        // The backup key comes from the template id and zone name, so restore can pass it back as
        // an image id that parseImageId reads.
        String backupId = createImageId(template.id, template.zonename);

        BackupedInstanceDetail backupedData = new BackupedInstanceDetail();
        backupedData.instanceId = vm.id;
        backupedData.name = vm.displayname;
        backupedData.flavor = vm.serviceofferingid;
        backupedData.zone = vm.zonename;
        backupedData.createTime = convertDate(template.created);
        // Copied so later changes to the caller's list do not alter the stored backup.
        backupedData.attachedStorages = new ArrayList<>(snapshotIds);
        backupedData.tags = new ArrayList<>();
        // REST tags are converted to bean tags so they serialize as plain key and value pairs.
        for (com.albelor.cloud.cloudn.rest.Tag t : vm.tags) {
            backupedData.tags.add(new Tag(t.key, t.value));
        }
        backupedData.instanceDetail = new InstanceDetail();
        backupedData.instanceDetail.securityGroups = new ArrayList<>();
        for (SecurityGroup securityGroup : vm.securitygroup) {
            backupedData.instanceDetail.securityGroups.add(securityGroup.name);
        }
        backupedData.instanceDetail.group = vm.group;
        ObjectMapper om = new ObjectMapper();
        ObjectWriter ow = om.writerWithType(BackupedInstanceDetail.class);
        String backupedDetail = ow.writeValueAsString(backupedData);
        // The serialized detail is saved under RT_InstanceBackup, replacing any earlier value for
        // the same key.
        getStore().put(RT_InstanceBackup, backupId, backupedDetail);
    }

    @Override
    protected void deleteRelationalSnapshot(String instanceBackupId) throws CloudManagerFault {
        CloudnCompute compute = getCloudnEndpoint();
        BackupedInstanceDetail detail;
        String resource = getStore().get(RT_InstanceBackup, instanceBackupId);
        ObjectMapper om = new ObjectMapper();
        ObjectReader or = om.reader(BackupedInstanceDetail.class);
        try {
            // A stored value that cannot be parsed becomes an InternalManagerError.
            detail = or.readValue(resource);
        } catch (IOException e1) {
            throw new InternalManagerError(e1);
        }
        // Each snapshot is deleted independently; a RestfulApplicationException is only logged, so
        // the remaining snapshots are still attempted.
        for (AttachedStorage snapshotId : detail.attachedStorages) {
            try {
                compute.deleteSnapshot(snapshotId.snapshotId, null);
            } catch (RestfulApplicationException e) {
                Logger logger = Logger.getLogger(getClass());
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    protected InstanceBackup createInternalInstanceBackup(String id) throws CloudManagerFault, JsonProcessingException, IOException {
        ObjectMapper om = new ObjectMapper();
        ObjectReader or = om.reader(BackupedInstanceDetail.class);
        // The instance detail is re-serialized alone, in the same InstanceDetail shape that
        // getCreateInstanceRequest parses.
        ObjectWriter ow = om.writerWithType(InstanceDetail.class);
        String backupDetail = getStore().get(RT_InstanceBackup, id);
        BackupedInstanceDetail backuped = or.readValue(backupDetail);
        InstanceBackup instanceBackup = new InstanceBackup();
        instanceBackup.setResourceType(RT_InstanceBackup);
        instanceBackup.setInstanceBackupId(id);
        instanceBackup.setInstanceId(backuped.instanceId);
        instanceBackup.setCreateTime(backuped.createTime);
        instanceBackup.setBackupedData(new IResourceManagement.InstanceBackup.BackupedData());
        instanceBackup.getBackupedData().setName(backuped.name);
        instanceBackup.getBackupedData().setFlavor(backuped.flavor);
        instanceBackup.getBackupedData().setZone(backuped.zone);
        instanceBackup.getBackupedData().setTags(backuped.tags);
        instanceBackup.getBackupedData().setInstanceDetail(ow.writeValueAsString(backuped.instanceDetail));
        return instanceBackup;
    }

    @Override
    protected boolean isInstanceBackupCreating(String instanceBackupId) throws CloudManagerFault, JsonProcessingException, IOException {
        ObjectMapper om = new ObjectMapper();
        ObjectReader or = om.reader(BackupedInstanceDetail.class);
        BackupedInstanceDetail detail = or.readValue(getStore().get(RT_InstanceBackup, instanceBackupId));
        // The backup counts as still being created while its age is below the property value, read
        // as milliseconds, e.g. property 600000 and age 300000 gives true.
        return (new Date().getTime() - detail.createTime.getTime()) < Long.parseLong(CloudnOptionPropertyConstants.cloudn_flat_until_template_created.value());
    }

    @Override
    protected RestoreInfo internalRestoreInstance(String instanceBackupId, String name,
            String flavor, String zone, String instanceDetail, List<Tag> tags) throws CloudManagerFault,
            JsonProcessingException, IOException {
        String value = getStore().get(RT_InstanceBackup, instanceBackupId);
        ObjectMapper om = new ObjectMapper();
        BackupedInstanceDetail backuped = om.reader(BackupedInstanceDetail.class).readValue(value);
        // A null argument keeps the backed-up value.
        backuped.name = name != null ? name : backuped.name;
        backuped.flavor = flavor != null ? flavor : backuped.flavor;
        if(instanceDetail != null) {
            InstanceDetail override = om.reader(InstanceDetail.class).readValue(instanceDetail);
            // With no stored detail the override is used whole; otherwise each non-null override
            // field replaces the stored one.
            if (backuped.instanceDetail == null) {
                backuped.instanceDetail = override;
            } else {
                backuped.instanceDetail.group = override.group != null ? override.group : backuped.instanceDetail.group;
                backuped.instanceDetail.securityGroups = override.securityGroups != null ? override.securityGroups : backuped.instanceDetail.securityGroups;
                backuped.instanceDetail.attachingDisk = override.attachingDisk != null ? override.attachingDisk : backuped.instanceDetail.attachingDisk;
            }
        }
        // tagは重複キーが編集されなかった場合変更としない
        List<Tag> tagsTemp = new ArrayList<>(tags);
        // For each backed-up tag, the first caller tag with the same key overwrites its value and
        // is removed from the working copy. Unmatched caller tags are appended afterwards, e.g.
        // backed-up {env=prod, role=web} with caller {env=dev, owner=x} gives {env=dev, role=web,
        // owner=x}.
        for (Tag t : backuped.tags) {
            // Stops scanning once every caller tag has been matched.
            if(tagsTemp.isEmpty())
                break;

            for (Iterator<Tag> iter = tagsTemp.iterator(); iter.hasNext();) {
                Tag override = iter.next();
                if(t.getKey().equals(override.getKey())) {
                    t.setValue(override.getValue());
                    iter.remove();
                    break;
                }
            }
        }
        for(Tag t : tagsTemp)
            backuped.tags.add(t);
        String backupedDetail = om.writerWithType(InstanceDetail.class).writeValueAsString(backuped.instanceDetail);
        // The backup id is passed as the image id, and the stored snapshots and attachingDisk flag
        // travel with the new instance in RestoreInfo.
        return new RestoreInfo(internalCreateInstance(backuped.name, backuped.flavor, instanceBackupId, backuped.zone, backupedDetail, backuped.tags), backuped.attachedStorages, backuped.instanceDetail.attachingDisk);
    }

}
