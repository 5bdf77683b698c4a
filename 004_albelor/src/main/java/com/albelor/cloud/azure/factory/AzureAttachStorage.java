/*
 * Attaches an existing Azure disk to a named virtual machine role as a data disk, then waits for
 * the asynchronous operation to finish. execute() first searches the hosted services for the
 * deployment and cloud service holding the requested role, then scans the disk list for the disk
 * named by storageId whose media link lies in a listed storage account. With both found it submits
 * a create-data-disk request and polls the operation status until it leaves InProgress. Failures
 * are recorded with putLog and raised as CloudManagerFault, except a ServiceException raised after
 * the response filter recorded an OK, Created or Accepted status, which counts as success.
 */
package com.albelor.cloud.azure.factory;

import com.albelor.cloud.CloudManagerFault;
import com.albelor.cloud.azure.bean.AzureCreateStorageRequest;
import com.albelor.cloud.azure.util.AzureUtil;
import com.microsoft.windowsazure.Configuration;
import com.microsoft.windowsazure.core.OperationResponse;
import com.microsoft.windowsazure.core.OperationStatus;
import com.microsoft.windowsazure.core.OperationStatusResponse;
import com.microsoft.windowsazure.exception.ServiceException;
import com.microsoft.windowsazure.management.compute.ComputeManagementClient;
import com.microsoft.windowsazure.management.compute.ComputeManagementService;
import com.microsoft.windowsazure.management.compute.DeploymentOperations;
import com.microsoft.windowsazure.management.compute.HostedServiceOperations;
import com.microsoft.windowsazure.management.compute.VirtualMachineDiskOperations;
import com.microsoft.windowsazure.management.compute.models.DataVirtualHardDisk;
import com.microsoft.windowsazure.management.compute.models.DeploymentGetResponse;
import com.microsoft.windowsazure.management.compute.models.DeploymentSlot;
import com.microsoft.windowsazure.management.compute.models.HostedServiceListResponse;
import com.microsoft.windowsazure.management.compute.models.Role;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDataDiskCreateParameters;
import com.microsoft.windowsazure.management.compute.models.VirtualMachineDiskListResponse;
import com.microsoft.windowsazure.management.storage.StorageAccountOperations;
import com.microsoft.windowsazure.management.storage.StorageManagementClient;
import com.microsoft.windowsazure.management.storage.StorageManagementService;
import com.microsoft.windowsazure.management.storage.models.StorageAccount;
import com.microsoft.windowsazure.management.storage.models.StorageAccountListResponse;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

/**
 * [Operation] Azure Attach Storage class
 *
 */
public class AzureAttachStorage extends AzureAsyncOperations {

	// ---- instance fields ---- //
	/** logger **/
	private Logger logger = Logger.getLogger(getClass());

	/** config **/
	private Configuration config = null;

	/** storageId **/
	private String storageId = null;

	/**
	 * Request supplying the cloud service name, the role (instance) name, the host caching mode
	 * and the logical unit number used by execute().
	 */
	private AzureCreateStorageRequest azureCreateStorageRequest = null;


	// ---- constructor ---- //
	/**
	 * @param config
	 * @param storageId
	 * @param azureCreateStorageRequest
	 */
	public AzureAttachStorage(Configuration config, String storageId , AzureCreateStorageRequest azureCreateStorageRequest) {
		// Only stores the arguments; no Azure call is made until execute() runs.
		this.config = config;
		this.storageId = storageId;
		this.azureCreateStorageRequest = azureCreateStorageRequest;
	}

	@Override
	public void execute() throws CloudManagerFault {
		String deploymentName = "";
		String cloudServiceName = "";
		// Starts as an empty disk so the not-found check can test its name, which stays unset
		// until a matching disk is assigned.
		VirtualMachineDiskListResponse.VirtualMachineDisk addDisk = new VirtualMachineDiskListResponse.VirtualMachineDisk();
		// Attached to the compute client just before the attach request; the call count and HTTP
		// status it reports decide whether a later ServiceException still counts as success.
		AzureUtil.AzureServiceResponseFilter reponseFilter = new AzureUtil.AzureServiceResponseFilter();

		try {
			logger.info("AzureAttachStorage start: " + storageId);

			ComputeManagementClient computeManagementClient = ComputeManagementService.create(config);
			StorageManagementClient storageManagementClient = StorageManagementService.create(config);

			DeploymentOperations deploymentOperations = computeManagementClient.getDeploymentsOperations();
			HostedServiceOperations hostedServicesOperations = computeManagementClient.getHostedServicesOperations();
			ArrayList<DataVirtualHardDisk> dataVirtualHardDisks = new ArrayList<>();

			HostedServiceListResponse hostedServiceListResponse = hostedServicesOperations.list();
			for (HostedServiceListResponse.HostedService hostService : hostedServiceListResponse.getHostedServices()) {
				// Only the hosted service whose name equals the requested cloud service name is
				// searched for the role.
				if (azureCreateStorageRequest.getCloudServiceName().equals(hostService.getServiceName())) {

					// Each slot is queried separately because a hosted service can hold a separate
					// deployment in each slot.
					for (DeploymentSlot slot : AzureUtil.getDeploymentSlots()) {
						DeploymentGetResponse deploymentGetResponse = null;
			            try {
			            	deploymentGetResponse = deploymentOperations.getBySlot(hostService.getServiceName(), slot);

			            } catch (ServiceException e) {
			            	// A slot with no deployment reports ResourceNotFound and is skipped;
			            	// any other service error aborts, and the outer handler rethrows this
			            	// fault unchanged.
			            	if ("ResourceNotFound".equals(e.getErrorCode())) {
			            		continue;
			            	}
			            	logger.error("AzureAttachStorage: " + storageId + " (" + e.getErrorCode() + ") " + e.getMessage());
			            	throw new CloudManagerFault(e.getMessage(), e);
			            }

			            deploymentGetResponse.getRoles();
						for (Role role : deploymentGetResponse.getRoles()) {
							// If the instance name matches in more than one slot, the last match
							// sets deploymentName and cloudServiceName. With no match both stay
							// empty strings.
							if (role.getRoleName().equals(azureCreateStorageRequest.getInstanceName())) {
								deploymentName = deploymentGetResponse.getName();
								cloudServiceName = hostService.getServiceName();

								for (DataVirtualHardDisk dvhd : role.getDataVirtualHardDisks()) {
									dataVirtualHardDisks.add(dvhd);
								}
							}
						}
					}
				}
			}

			StorageAccountOperations storageAccountOperations = storageManagementClient.getStorageAccountsOperations();
			StorageAccountListResponse storageServiceListResponse = storageAccountOperations.list();

			VirtualMachineDiskOperations vmdo = computeManagementClient.getVirtualMachineDisksOperations();
			VirtualMachineDiskListResponse vmds = vmdo.listDisks();
			for (VirtualMachineDiskListResponse.VirtualMachineDisk vmd : vmds.getDisks()) {

				for(StorageAccount sa : storageServiceListResponse.getStorageAccounts()) {
					// Takes the last path segment of the account URI as the account name, so a URI
					// ending in "/storageservices/acct1" gives "acct1".
					String match = sa.getUri().toString().substring(sa.getUri().toString().lastIndexOf("/") + 1);

					// A disk matches only when its media link begins with the http or https scheme
					// followed by the account name and a dot, and its name equals storageId; if
					// several accounts or disks match, the last one wins.
					if ((vmd.getMediaLinkUri().toString().indexOf("http://" + match + ".") == 0
							|| vmd.getMediaLinkUri().toString().indexOf("https://" + match + ".") == 0)
							&& vmd.getName().equals(storageId)) {
						addDisk = vmd;
					}

				}
			}

			// An empty cloud service name means no role matched the instance name; an unset disk
			// name means no disk matched storageId.
			if (cloudServiceName.isEmpty() || addDisk.getName() == null) {
				String message = "instance or disk not found: " + azureCreateStorageRequest.getInstanceName() + ", " + storageId;
				logger.error("failed in attaching " + message);
				putLog("AttacheStorage", "AttacheStorage was failed", message);
				throw new CloudManagerFault(message, new Exception(message));
			}

			// Name and media link come from the disk found above; caching and logical unit number
			// come from the request.
			VirtualMachineDataDiskCreateParameters parameters = new VirtualMachineDataDiskCreateParameters();
			parameters.setHostCaching(azureCreateStorageRequest.getVirtualHardDiskHostCaching());
			parameters.setName(addDisk.getName());
			parameters.setMediaLinkUri(addDisk.getMediaLinkUri());
			parameters.setLogicalUnitNumber(azureCreateStorageRequest.getLUN());

			// The filter is attached at this point, so only responses from this attach request and
			// the status polling are recorded; failures in the earlier list calls leave its call
			// count at zero.
			VirtualMachineDiskOperations virtualMachineDiskOperations = computeManagementClient
					.withResponseFilterLast(reponseFilter)
					.getVirtualMachineDisksOperations();
			OperationResponse operationResponse = virtualMachineDiskOperations.createDataDisk(
					cloudServiceName, deploymentName,
					azureCreateStorageRequest.getInstanceName(), parameters);

			logger.info("RequestId:" + operationResponse.getRequestId());

			// ---- wait for result ---- //
			OperationStatusResponse operationStatusResponse;
			// Polls repeatedly, with no pause between requests, until the status is anything other
			// than InProgress.
			do {
				operationStatusResponse =
						computeManagementClient.getOperationStatus(operationResponse.getRequestId());
			} while (operationStatusResponse.getStatus() == OperationStatus.InProgress);
			logger.info("attaching " + getClass().getSimpleName() + "...");

			// Any final status other than Succeeded is treated as failure, using the error message
			// for the log and the error code for the cause.
			if (operationStatusResponse.getStatus() != OperationStatus.Succeeded) {
				logger.error("failed in attaching " + operationStatusResponse.getError());
				putLog("AttacheStorage", "AttacheStorage was failed",
						operationStatusResponse.getError().getMessage());
				throw new CloudManagerFault(operationStatusResponse.getError().getMessage(),
						new Exception(operationStatusResponse.getError().getCode()));
			}

			logger.info("successful in attaching " + getClass().getSimpleName() + "...");
		} catch (CloudManagerFault e) {
			// Faults raised above are rethrown as they are, so they are not passed to putLog or
			// wrapped a second time.
			throw e;
		} catch (ServiceException e) {
			// The filter is consulted only when it recorded at least one response; with no
			// recorded call, or any other status, the exception is reported as a failure.
			if (reponseFilter != null && reponseFilter.getCalled() > 0) {
				switch(reponseFilter.getStatus()) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
					case HttpStatus.SC_ACCEPTED:
						// 要求が受け付けられていればエラーとしない
						reponseFilter.close();
						return;
				}
			}
			putLog("AttacheStorage", "AttacheStorage was failed", e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);

		} catch (Exception e) {
			// Any other exception, including runtime errors, is recorded with putLog and wrapped
			// in a CloudManagerFault.
			putLog("AttacheStorage", "AttacheStorage was failed", e.getMessage());
			throw new CloudManagerFault(e.getMessage(), e);

		} finally {
			// Runs on every exit path, so the filter is closed even after an early return or a
			// thrown fault.
			reponseFilter.close();
			logger.info("AzureAttachStorage end: " + storageId);
		}
	}

}
