/*
 * Creates a classic Azure virtual machine in the production deployment of a cloud service and
 * waits for that operation to finish. It then looks up the source OS image, and if the image has a
 * media link, reads the metadata of the image's VHD blob. For each LUN<n> and LUNNULL<n> entry, it
 * copies the referenced data-disk VHD into a new blob, registers the copy as a disk and attaches
 * it to the new machine. Everything runs in execute(), and one request filter and one response
 * filter are shared by the blob and disk clients. The request filter carries the copy-source
 * header, and the response filter exposes the last HTTP status and a call count after an
 * exception. Failures are logged through putLog and surface as CloudManagerFault, and the finally
 * block removes the node from AzurePendingInstances on every exit from the try.
 */
package com.albelor.cloud.azure.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.azure.bean.AzureCreateInstanceRequest;
import com.albelor.cloud.azure.bean.AzurePendingInstances;
import com.albelor.cloud.azure.util.AzureUtil;
import com.albelor.ws.azure.EndPoint;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.core.OperationResponse;
import com.microsoft.windowsazure.core.OperationStatus;
import com.microsoft.windowsazure.core.OperationStatusResponse;
import com.microsoft.windowsazure.exception.ServiceException;
import com.microsoft.windowsazure.management.compute.ComputeManagementClient;
import com.microsoft.windowsazure.management.compute.ComputeManagementService;
import com.microsoft.windowsazure.management.compute.VirtualMachineDiskOperations;
import com.microsoft.windowsazure.management.compute.models.ConfigurationSet;
import com.microsoft.windowsazure.management.compute.models.DeploymentGetResponse;
import com.microsoft.windowsazure.management.compute.models.DeploymentSlot;
import com.microsoft.windowsazure.management.compute.models.InputEndpoint;
import com.microsoft.windowsazure.management.compute.models.OSVirtualHardDisk;
import com.microsoft.windowsazure.management.compute.models.VirtualHardDiskHostCaching;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineCreateParameters;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDataDiskCreateParameters;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskCreateParameters;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineOSImageGetResponse;
import com.microsoft.windowsazure.management.storage.StorageAccountOperations;
import com.microsoft.windowsazure.management.storage.StorageManagementClient;
import com.microsoft.windowsazure.management.storage.StorageManagementService;
import com.microsoft.windowsazure.services.blob.BlobContract;
import com.microsoft.windowsazure.services.blob.BlobService;
import com.microsoft.windowsazure.services.blob.models.GetBlobResult;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * One instance performs one create or restore for the request passed to the constructor. isRestore
 * only changes the log labels and exec_type; the data-disk steps run in both modes whenever the
 * image has a media link.
 */
public class AzureCreateInstance extends AzureAsyncOperations {

	private Logger logger = Logger
			.getLogger(this.getClass());
	
	/**
	 * Management configuration used to build both the compute and storage clients in execute().
	 */
	private Configuration config = null;
	private AzureCreateInstanceRequest azureCreateInstanceRequest = null;
	/**
	 * regionName and accessKey are read only in the finally block, as part of the key that removes
	 * this node from the pending-instance registry.
	 */
	private String regionName = "";
	private String accessKey = "";
	
	/**
	 * Stores its arguments only; no Azure call is made until execute() runs.
	 */
	public AzureCreateInstance (Configuration config, AzureCreateInstanceRequest azureCreateInstanceRequest, String regionName, String accessKey) {
		this.config = config;
		this.azureCreateInstanceRequest = azureCreateInstanceRequest;
		this.regionName = regionName;
		this.accessKey = accessKey;
	}
	
	/**
	 * Any failure leaves execute() as a CloudManagerFault, and the pending entry for the node is
	 * removed either way.
	 */
	@Override
	public void execute() throws CloudManagerFault {
		// Used as the category and message prefix for every putLog call below, so failures are
		// recorded under RestoreInstance or CreateInstance.
		final String exec_type = azureCreateInstanceRequest.isRestore() ? "RestoreInstance" : "CreateInstance";
		
		try {
			logger.info("AzureCreateInstance() start: type=" + (azureCreateInstanceRequest.isRestore() ? "Restore" : "Create") + " " + azureCreateInstanceRequest.getNodeDetail().getNodeName());
			
			// Both clients are built from the same config, so compute and storage calls act on the
			// same subscription.
			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			OperationStatusResponse operationStatusResponse;
			StorageManagementClient storageManagementClient = StorageManagementService.create(config);
			
			
			// Only the Production slot is used; the deployment name found here goes into the disk
			// names and into every VM and data-disk call.
			DeploymentGetResponse deploy = computeManagementClient.getDeploymentsOperations().getBySlot(azureCreateInstanceRequest.getCloudServiceName(), DeploymentSlot.Production);
			// Timestamps are 14 digits from year to seconds in GMT, so names built from them sort
			// by time and do not depend on the server's time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    	Date nowDate = new Date();
	    	
			// The OS disk name is the cloud service name, a dash, the deployment name, a fixed
			// infix and the timestamp. For service "svc" and deployment "dep", that gives
			// "svc-dep-" followed by the infix and 14 digits. Two creates in the same service
			// within one second would get the same name.
			String diskname = azureCreateInstanceRequest.getCloudServiceName() + "-" + deploy.getName() + "-hinemos-" + sdf.format(nowDate);
			String url = AzureUtil.getVHDUrl(azureCreateInstanceRequest.getStorageAccountName(), azureCreateInstanceRequest.getContainerName(), diskname);
			
			// The OS disk is created from the image by ID, written to the VHD URL in the request's
			// storage account and container, with read/write host caching.
			OSVirtualHardDisk oSVirtualHardDisk = new OSVirtualHardDisk();
			oSVirtualHardDisk.setName(diskname);
			oSVirtualHardDisk.setHostCaching(VirtualHardDiskHostCaching.ReadWrite);
			oSVirtualHardDisk.setOperatingSystem(azureCreateInstanceRequest.getOSType());
			oSVirtualHardDisk.setMediaLink(new URI(url));
			oSVirtualHardDisk.setSourceImageName(azureCreateInstanceRequest.getImage().getImageId());
			
 			ArrayList<ConfigurationSet> configlist = new ArrayList<>();
			
			// プロビジョニング設定 (Windows / Linux)
 			ConfigurationSet configset = new ConfigurationSet();
			
 			// The comparison ignores case, so "Windows" and "WINDOWS" both choose the Windows set;
 			// any other value gets the Linux set. getOStype must not be null here.
 			if (azureCreateInstanceRequest.getImage().getOStype().toLowerCase().equals("windows")) {
 				configset.setConfigurationSetType("WindowsProvisioningConfiguration");
				configset.setComputerName(azureCreateInstanceRequest.getNodeDetail().getNodeName());
				configset.setAdminPassword(azureCreateInstanceRequest.getPassWord());
				configset.setAdminUserName(azureCreateInstanceRequest.getAccountName());
				// With automatic updates switched off, the guest OS is not set to update itself
				// after provisioning.
				configset.setEnableAutomaticUpdates(false);
 			} else {
 				configset.setConfigurationSetType("LinuxProvisioningConfiguration");
 				configset.setComputerName(azureCreateInstanceRequest.getNodeDetail().getNodeName());
 				configset.setHostName(azureCreateInstanceRequest.getNodeDetail().getNodeName());
 				configset.setUserName(azureCreateInstanceRequest.getAccountName());
 				configset.setUserPassword(azureCreateInstanceRequest.getPassWord());
 				// Password login over SSH stays enabled, so the user name and password set just
 				// above can log in to the Linux guest.
 				configset.setDisableSshPasswordAuthentication(false);
 			}
			configlist.add(configset);

		
 			// InputEndpointsの設定
 			configset = new ConfigurationSet();
			// Each EndPoint in the request becomes one InputEndpoint with the same name, protocol
			// and private port. A null endpoint list simply leaves this list empty.
			ArrayList<InputEndpoint> inputEndpointsValue = new ArrayList<>();
			if(azureCreateInstanceRequest.getEndPoint() != null) {
			    for (EndPoint ep : azureCreateInstanceRequest.getEndPoint()) {
			        InputEndpoint iep = new InputEndpoint();
			        iep.setName(ep.getName());
					iep.setProtocol(ep.getProtocol());
					// A null public port leaves Port unset on the endpoint rather than passing
					// null.
					if(ep.getPublicPort() != null) {
						iep.setPort(ep.getPublicPort());
					}
					iep.setLocalPort(ep.getPrivatePort());
					inputEndpointsValue.add(iep);
				}
			}

			// The network set is added only when there is at least one endpoint, so configlist
			// holds either the provisioning set alone or the provisioning and network sets.
			if(!inputEndpointsValue.isEmpty()) {
				configset.setConfigurationSetType("NetworkConfiguration");


				configset.setInputEndpoints(inputEndpointsValue);
				configlist.add(configset);
			}

 			// The role name is the node name, which is also the computer name set above; later
 			// data-disk calls find the VM by this node name.
 			VirtualMachineCreateParameters createParameters = new VirtualMachineCreateParameters();
 			createParameters.setRoleName(azureCreateInstanceRequest.getNodeDetail().getNodeName());
 			createParameters.setRoleSize(azureCreateInstanceRequest.getSize());
 			createParameters.setProvisionGuestAgent(true);
 			createParameters.setConfigurationSets(configlist);
 			createParameters.setOSVirtualHardDisk(oSVirtualHardDisk);
 			// The availability set name is sent only when the request's flag is true; otherwise
 			// the VM joins no availability set.
 			if (azureCreateInstanceRequest.getAvailabilitySet()) {
 				createParameters.setAvailabilitySetName(azureCreateInstanceRequest.getAvailabilitySetName());
 			}
			
			logger.info("ComputeManagementClient.getVirtualMachinesOperations().create(" + azureCreateInstanceRequest.getCloudServiceName() + "," + deploy.getName() + ")");
			logger.info("params=" + azureCreateInstanceRequest.getNodeDetail().getNodeName() + ": " + azureCreateInstanceRequest.getImage().getDescription() + " " + azureCreateInstanceRequest.getSize()  + " " + azureCreateInstanceRequest.getImage().getImageId());
			logger.info("params=" + azureCreateInstanceRequest.getNodeDetail().getNodeName() + ": " + azureCreateInstanceRequest.getStorageAccountName() + " " + azureCreateInstanceRequest.getContainerName() + " " + diskname);
			
			// create returns once the request is accepted; its request ID is what the polling
			// below follows.
			OperationResponse operationResponse = 
 				computeManagementClient.getVirtualMachinesOperations().create(azureCreateInstanceRequest.getCloudServiceName(), deploy.getName(), createParameters);
 			
 			logger.info("RequestId:" + operationResponse.getRequestId());		

 			// Polls the operation status until it leaves InProgress; each pass is one more status
 			// request.
 			do {
 				operationStatusResponse = computeManagementClient.getOperationStatus(operationResponse.getRequestId());
 			} while (operationStatusResponse.getStatus().equals(OperationStatus.InProgress));
 			
			logger.info("creating " + this.getClass().getSimpleName() + "...");
 			// Any final status other than Succeeded is logged, recorded with putLog and thrown.
 			// The error code is wrapped as the cause, so callers see both message and code.
 			if (operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)){
 				logger.info("successful in creating " + this.getClass().getSimpleName() + "...");
 			} else {
 				logger.error("failed in creating " + operationStatusResponse.getError());
				putLog(exec_type, exec_type + " was failed" , operationStatusResponse.getError().getMessage());
 				// This fault passes through the first catch unchanged, so putLog is not called a
 				// second time for it.
 				throw new CloudManagerFault(operationStatusResponse.getError().getMessage(), new Exception(operationStatusResponse.getError().getCode()));
 			}
 			
 			// The request filter carries the copy-source header into blob requests. The response
 			// filter records the status and call count that the catch blocks below compare
 			// against.
 			AzureUtil.AzureServiceRequestFilter request = new AzureUtil.AzureServiceRequestFilter();
 			AzureUtil.AzureServiceResponseFilter response = new AzureUtil.AzureServiceResponseFilter();
 			
 			StorageAccountOperations storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
 			// The response filter is attached to the disk operations so that after a
 			// ServiceException from createDisk or createDataDisk the real HTTP status can still be
 			// read.
 			VirtualMachineDiskOperations virtualMachineDiskOperations = computeManagementClient.withResponseFilterLast(response).getVirtualMachineDisksOperations();
 			Configuration blobconfig = null;
 			BlobContract blobContract = null;
 			
 			// Data Diskのリストア処理
 			VirtualMachineOSImageGetResponse vmImage = computeManagementClient.getVirtualMachineOSImagesOperations().get(azureCreateInstanceRequest.getImage().getImageId());
 			if (vmImage.getMediaLinkUri() != null) {
 			String uri = vmImage.getMediaLinkUri().toString();
 			String storageAccountName = AzureUtil.getStorageAccountNameFromVHD(uri);
 			String containerName = AzureUtil.getContainerNameFromVHD(uri);
 			String vhdFileName = AzureUtil.getVHDFileNameFromVHD(uri);
 			// The storage key is taken from the storage management API, so the image's storage
 			// account must be reachable through the same subscription as config.
 			blobconfig = AzureUtil.getBlobConfiguration(storageAccountName, storageAccountOperations.getKeys(storageAccountName).getPrimaryKey());
 			blobContract = BlobService.create(blobconfig).withRequestFilterLast(request).withResponseFilterLast(response);
 			// Only the blob's metadata is used below; it maps keys such as LUN0 to the VHD URI of
 			// a data disk to restore.
 			GetBlobResult blobRes = blobContract.getBlob(containerName, vhdFileName);
 			
 			// イメージVHDのメタデータに記録されたデータディスクをLUNごとに復元する
 			for (int i = 0; i <= 15; i++) {
 				// A blob without metadata ends the loop at once, so nothing is restored.
 				if(blobRes.getMetadata() == null) break;
 				String restoreDisk = blobRes.getMetadata().get("LUN" + Integer.toString(i));
 				if(restoreDisk != null) { 	
 				// The header is "/account/container/file" built from the data-disk URI. Being set
 				// on the shared filter, it applies to the block-blob request that follows and
 				// replaces the value from the previous slot.
 				request.setHeader("x-ms-copy-source","/" + AzureUtil.getStorageAccountNameFromVHD(restoreDisk) + "/" + AzureUtil.getContainerNameFromVHD(restoreDisk) + "/" + AzureUtil.getVHDFileNameFromVHD(restoreDisk));
 					Configuration blobconfig_restore = null;
 					// Credentials come from the account that holds the data disk, not the image's
 					// account.
 					blobconfig_restore = AzureUtil.getBlobConfiguration(AzureUtil.getStorageAccountNameFromVHD(restoreDisk), storageAccountOperations.getKeys(AzureUtil.getStorageAccountNameFromVHD(restoreDisk)).getPrimaryKey());
 					
 					BlobContract blobContract_restore = BlobService.create(blobconfig_restore).withRequestFilterLast(request).withResponseFilterLast(response);
 	 				
 					String backUpName = "";
 					// Strips a trailing ".vhd" in any case before adding the suffix: "base.vhd"
 					// becomes "base_Restore_<ts>.vhd", and "base" becomes "base_Restore_<ts>.vhd".
 					// Since ind must be above zero, a name that starts with ".vhd" takes the else
 					// branch and keeps it.
 					int ind = vhdFileName.toLowerCase().lastIndexOf(".vhd");
 					if(ind > 0) { 
 						backUpName = vhdFileName.substring(0,ind) + "_Restore_" + sdf.format(new Date()) + ".vhd";
 					} else {
 						backUpName = vhdFileName + "_Restore_" + sdf.format(new Date()) + ".vhd";
 					}
 					
 					logger.info("BlobContract.createBlockBlob(" + containerName + "," + backUpName + ")");
 	 				// With the copy-source header in place, this empty put of a block blob asks
 	 				// the Blob service to copy the source VHD into the image's container under
 	 				// backUpName.
 	 				blobContract_restore.createBlockBlob(containerName, backUpName, null);	
 	 				logger.info("successful in createBlockBlob");
 	 				
 	 				VirtualMachineDiskCreateParameters vmDiskParams = new VirtualMachineDiskCreateParameters();
 	 				// The media link is the image URI up to the first occurrence of its file name,
 	 				// followed by backUpName. For example, ".../vhds/base.vhd" becomes
 	 				// ".../vhds/base_Restore_<ts>.vhd".
 	 				vmDiskParams.setMediaLinkUri(new URI(uri.substring(0, uri.indexOf(vhdFileName)) + backUpName));
 	 				// The label and name follow the OS disk pattern, but each format call reads
 	 				// the clock again, so they can differ from it and from each other by a second.
 	 				vmDiskParams.setLabel(azureCreateInstanceRequest.getCloudServiceName() + "-" + deploy.getName() + "-hinemos-" + sdf.format(new Date()));
 	 				vmDiskParams.setName(azureCreateInstanceRequest.getCloudServiceName() + "-" + deploy.getName() + "-hinemos-" + sdf.format(new Date()));
 	 				// Taken right before the call, so the catch block can tell whether createDisk
 	 				// itself produced a response.
 	 				long calledBefore = response.getCalled();
 	 				try {
 	 					logger.info("VirtualMachineDiskOperations.createDisk(" + vmDiskParams.getName() + ")");
 	 					virtualMachineDiskOperations.createDisk(vmDiskParams);
 	 					logger.info("successful in createDisk");
 	 				} catch(ServiceException e) {
 	 		 			// createDisk can throw even when the service returned a status. The
 	 		 			// response filter records that status. A call count above the one taken
 	 		 			// before createDisk means a response to createDisk was actually seen, so
 	 		 			// its status can be trusted. 202 and 201 lead to
 	 		 			// polling, 200 counts as done, and anything else is raised as a fault.
 	 		 			if (response != null && response.getCalled() > calledBefore ) {
 	 		 				switch( response.getStatus() ) {
 	 		 				case HttpStatus.SC_ACCEPTED :
 	 		 				case HttpStatus.SC_CREATED :
 	 		 		 			do {
 	 		 		 				// Polls the status of the request ID returned by the VM create
 	 		 		 				// until it leaves InProgress, then treats anything but
 	 		 		 				// Succeeded as a failure.
 	 		 		 				operationStatusResponse = computeManagementClient.getOperationStatus(operationResponse.getRequestId());
 	 		 		 			} while (operationStatusResponse.getStatus().equals(OperationStatus.InProgress));
 	 		 					logger.info("createDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			if (operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)){
 	 		 		 				logger.info("successful in createDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			} else {
 	 		 		 				logger.error("failed in createDisk " + operationStatusResponse.getError());
 	 		 						putLog(exec_type, exec_type + " was failed" , operationStatusResponse.getError().getMessage());
 	 		 		 				throw new CloudManagerFault(operationStatusResponse.getError().getMessage(), new Exception(operationStatusResponse.getError().getCode()));
 	 		 		 			}
 	 		 					// Leaves the switch only, so the disk just registered is still
 	 		 					// attached as a data disk below.
 	 		 					break;
 	 		 				case HttpStatus.SC_OK:
 	 		 					logger.info("successful in createDisk");
 	 		 					break;
 	 		 				default :
 	 		 					// Any other status means the service refused the disk, and the
 	 		 					// original exception is wrapped.
 	 		 					throw new CloudManagerFault(e.getMessage(), e);
 	 		 				}
 	 		 			} else {
 	 		 				// No new response was recorded, so the call failed before the service
 	 		 				// answered and the exception is raised as is.
 	 		 				throw new CloudManagerFault(e.getMessage(), e);
 	 		 			}
 	 				}
 	 				// Attaches the registered disk under the same name and media link at logical
 	 				// unit number i, with host caching off.
 	 				VirtualMachineDataDiskCreateParameters parameters = new VirtualMachineDataDiskCreateParameters();
 	 				parameters.setHostCaching(VirtualHardDiskHostCaching.None);
 	 				parameters.setName(vmDiskParams.getName());
 	 				parameters.setMediaLinkUri(new URI(uri.substring(0, uri.indexOf(vhdFileName)) + backUpName));
 	 				parameters.setLogicalUnitNumber(i);
 	 				// Taken again because createDisk above may have advanced the count.
 	 				calledBefore = response.getCalled();
 	 				try {
 	 					logger.info("VirtualMachineDiskOperations.createDataDisk(" + deploy.getName() + "," + deploy.getName() + azureCreateInstanceRequest.getNodeDetail().getNodeName() + ")");
 	 					virtualMachineDiskOperations.createDataDisk(azureCreateInstanceRequest.getCloudServiceName(), deploy.getName(), azureCreateInstanceRequest.getNodeDetail().getNodeName(), parameters);
 	 					logger.info("successful in createDataDisk");
 	 				} catch(ServiceException e) {
 	 		 			if (response != null && response.getCalled() > calledBefore ) {
 	 		 				switch( response.getStatus() ) {
 	 		 				case HttpStatus.SC_ACCEPTED :
 	 		 				case HttpStatus.SC_CREATED :
 	 		 					do {
 	 		 		 				operationStatusResponse = computeManagementClient.getOperationStatus(operationResponse.getRequestId());
 	 		 		 			} while (operationStatusResponse.getStatus().equals(OperationStatus.InProgress));
 	 		 					logger.info("createDataDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			if (operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)){
 	 		 		 				logger.info("successful in createDataDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			} else {
 	 		 		 				logger.error("failed in createDataDisk " + operationStatusResponse.getError());
 	 		 						putLog(exec_type, exec_type + " was failed" , operationStatusResponse.getError().getMessage());
 	 		 		 				throw new CloudManagerFault(operationStatusResponse.getError().getMessage(), new Exception(operationStatusResponse.getError().getCode()));
 	 		 		 			}
 	 		 					// continue moves to the next LUN slot; nothing follows the try in
 	 		 					// this loop body, so it ends the pass just as falling through
 	 		 					// would.
 	 		 					continue;
 	 		 				case HttpStatus.SC_OK:
 	 		 					continue;
 	 		 				default :
 	 		 					throw new CloudManagerFault(e.getMessage(), e);
 	 		 				}
 	 		 			} else {
 	 		 				throw new CloudManagerFault(e.getMessage(), e);
 	 		 			}
 	 				}							
 				}
 			}
 			// The second pass reads keys LUNNULL0 to LUNNULL15, for example "LUNNULL2", and
 			// restores each VHD they name in the same way as the first pass.
 			for (int i = 0; i <= 15; i++) {	
 				// Same early exit as the first loop when the blob has no metadata.
 				if(blobRes.getMetadata() == null) break;
 				String restoreDisk = blobRes.getMetadata().get("LUNNULL" + Integer.toString(i));
 				if(restoreDisk != null) { 
 					request.setHeader("x-ms-copy-source","/" + AzureUtil.getStorageAccountNameFromVHD(restoreDisk) + "/" + AzureUtil.getContainerNameFromVHD(restoreDisk) + "/" + AzureUtil.getVHDFileNameFromVHD(restoreDisk));
 					Configuration blobconfig_restore = null;
 					blobconfig_restore = AzureUtil.getBlobConfiguration(AzureUtil.getStorageAccountNameFromVHD(restoreDisk), storageAccountOperations.getKeys(AzureUtil.getStorageAccountNameFromVHD(restoreDisk)).getPrimaryKey());
 					
 					BlobContract blobContract_restore = BlobService.create(blobconfig_restore).withRequestFilterLast(request).withResponseFilterLast(response);
 	 				
 	 				// Unlike the first loop, ".vhd" is not stripped here: "base.vhd" becomes
 	 				// "base.vhd_Restore_<ts>.vhd".
 	 				String backUpName = vhdFileName + "_Restore_" + sdf.format(new Date()) + ".vhd";
 	 				logger.info("blobContract.createBlockBlob(" + containerName + "," + backUpName + ")");
 	 				blobContract_restore.createBlockBlob(containerName, backUpName, null);	
 	 				logger.info("successful in createBlockBlob");
 	 				VirtualMachineDiskCreateParameters vmDiskParams = new VirtualMachineDiskCreateParameters();
 	 				vmDiskParams.setMediaLinkUri(new URI(uri.substring(0, uri.indexOf(vhdFileName)) + backUpName));
 	 				vmDiskParams.setLabel(azureCreateInstanceRequest.getCloudServiceName() + "-" + deploy.getName() + "-hinemos-" + sdf.format(new Date()));
 	 				vmDiskParams.setName(azureCreateInstanceRequest.getCloudServiceName() + "-" + deploy.getName() + "-hinemos-" + sdf.format(new Date()));

 	 				// Snapshot of the response count so the catch below can tell whether
 	 				// createDisk got a reply.
 	 				long calledBefore = response.getCalled();
 	 				try {
 	 					logger.info("VirtualMachineDiskOperations.createDisk(" + vmDiskParams.getName() + ")");
 	 					virtualMachineDiskOperations.createDisk(vmDiskParams);	
 	 					logger.info("successful in createDisk");
 	 				} catch(ServiceException e) {
 	 		 			if (response != null && response.getCalled() > calledBefore ) {
 	 		 				switch( response.getStatus() ) {
 	 		 				case HttpStatus.SC_ACCEPTED :
 	 		 				case HttpStatus.SC_CREATED :
 	 		 		 			do {
 	 		 		 				operationStatusResponse = computeManagementClient.getOperationStatus(operationResponse.getRequestId());
 	 		 		 			} while (operationStatusResponse.getStatus().equals(OperationStatus.InProgress));
 	 		 					logger.info("createDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			if (operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)){
 	 		 		 				logger.info("successful in createDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			} else {
 	 		 		 				logger.error("failed in createDisk " + operationStatusResponse.getError());
 	 		 						putLog(exec_type, exec_type + " was failed" , operationStatusResponse.getError().getMessage());
 	 		 		 				throw new CloudManagerFault(operationStatusResponse.getError().getMessage(), new Exception(operationStatusResponse.getError().getCode()));
 	 		 		 			}
 	 		 					break;
 	 		 				case HttpStatus.SC_OK:
 	 		 					break;
 	 		 				default :
 	 		 					throw new CloudManagerFault(e.getMessage(), e);
 	 		 				}
 	 		 			} else {
 	 		 				throw new CloudManagerFault(e.getMessage(), e);
 	 		 			}
 	 				}
 	
 	 				// These attach parameters leave the logical unit number unset, unlike the
 	 				// first loop, which passes i.
 	 				VirtualMachineDataDiskCreateParameters parameters = new VirtualMachineDataDiskCreateParameters();
 	 				parameters.setHostCaching(VirtualHardDiskHostCaching.None);
 	 				parameters.setName(vmDiskParams.getName());
 	 				parameters.setMediaLinkUri(new URI(uri.substring(0, uri.indexOf(vhdFileName)) + backUpName));
 	
 	 				// Taken again so that only a response to createDataDisk is considered in the
 	 				// catch.
 	 				calledBefore = response.getCalled();
 	 				try {
 	 					logger.info("VirtualMachineDiskOperations.createDataDisk(" + azureCreateInstanceRequest.getCloudServiceName() + "," + deploy.getName() + "," + azureCreateInstanceRequest.getNodeDetail().getNodeName() + ")");
 	 					virtualMachineDiskOperations.createDataDisk(azureCreateInstanceRequest.getCloudServiceName(), deploy.getName(), azureCreateInstanceRequest.getNodeDetail().getNodeName(), parameters);	
 	 					logger.info("successful in createDataDisk");
 	 				} catch(ServiceException e) {
 	 		 			if (response != null && response.getCalled() > calledBefore ) {
 	 		 				switch( response.getStatus() ) {
 	 		 				case HttpStatus.SC_ACCEPTED :
 	 		 				case HttpStatus.SC_CREATED :
 	 		 					do {
 	 		 		 				operationStatusResponse = computeManagementClient.getOperationStatus(operationResponse.getRequestId());
 	 		 		 			} while (operationStatusResponse.getStatus().equals(OperationStatus.InProgress));
 	 		 					logger.info("createDataDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			if (operationStatusResponse.getStatus().equals(OperationStatus.Succeeded)){
 	 		 		 				logger.info("successful in createDataDisk " + this.getClass().getSimpleName() + "...");
 	 		 		 			} else {
 	 		 		 				logger.error("failed in createDataDisk " + operationStatusResponse.getError());
 	 		 						putLog(exec_type, exec_type + " was failed" , operationStatusResponse.getError().getMessage());
 	 		 		 				throw new CloudManagerFault(operationStatusResponse.getError().getMessage(), new Exception(operationStatusResponse.getError().getCode()));
 	 		 		 			}
 	 		 					continue;
 	 		 				case HttpStatus.SC_OK:
 	 		 					logger.info("successful in createDataDisk");
 	 		 					continue;
 	 		 				default :
 	 		 					throw new CloudManagerFault(e.getMessage(), e);
 	 		 				}
 	 		 			} else {
 	 		 				throw new CloudManagerFault(e.getMessage(), e);
 	 		 			}
 	 				}
 				}
 			} 		
 			} 			
		} catch (CloudManagerFault e) {
			// Faults raised above were already logged where needed, so they are passed on
			// unchanged.
			throw e;
		} catch (IOException e) {
			// Each handler below logs the failure, records it with putLog under exec_type and
			// wraps the exception as a CloudManagerFault with the same message.
			logger.error("AzureCreateInstance:execute() IOException:" + e.getMessage());
			putLog(exec_type, exec_type + " was failed" , e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} catch (ServiceException e) {
			logger.error("AzureCreateInstance:execute() ServiceException:" + e.getMessage());
			putLog(exec_type, exec_type + " was failed" , e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			logger.error("AzureCreateInstance:execute() ParserConfigurationException:" + e.getMessage());
			putLog(exec_type, exec_type + " was failed" , e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} catch (SAXException e) {
			logger.error("AzureCreateInstance:execute() SAXException:" + e.getMessage());
			putLog(exec_type, exec_type + " was failed" , e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);
		} catch (Exception e) {
			logger.error("AzureCreateInstance:execute() Exception:" + e.getMessage());
			putLog(exec_type, exec_type + " was failed" , e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);			
		} finally {
			// Runs after success and after every fault, so the node no longer counts as pending
			// once execute() returns. The entry is keyed by node name, region and access key.
			AzurePendingInstances cond = AzurePendingInstances.getInstance();
  			cond.removeAzureInstance(azureCreateInstanceRequest.getNodeDetail().getNodeName() , regionName, accessKey);
  			// The end log pairs with the start log and carries the same type label, so each
  			// attempt can be traced by node name.
  			logger.info("AzureCreateInstance:execute() end: type=" + (azureCreateInstanceRequest.isRestore() ? "Restore" : "Create") + " " + azureCreateInstanceRequest.getNodeDetail().getNodeName());

		}
		
		
	}
	
}
