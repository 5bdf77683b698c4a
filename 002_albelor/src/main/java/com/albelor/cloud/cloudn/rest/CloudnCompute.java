/*
 * Declares the compute calls as Java methods, each returning a typed reply class listed in
 * CloudnResponse, except listSSHKeyPairs and deleteSSHKeyPair, which return a String. Simple calls
 * take plain strings tagged with @DirectParam, whose name gives the request parameter key. Richer
 * calls take a request object, and many lookups come in pairs: one with no argument and one taking
 * a filter request. Every method except copyTemplate declares RestfulApplicationException. The
 * jobid on replies such as AttachVolumeResponse is the value that queryAsyncJobResult takes.
 */
package com.albelor.cloud.cloudn.rest;

import com.albelor.cloud.cloudn.rest.api.CloudnEndpoint;
import com.albelor.cloud.cloudn.rest.api.DirectParam;
import com.albelor.cloud.cloudn.rest.api.RestfulApplicationException;

import org.eclipse.jdt.annotation.Nullable;

public interface CloudnCompute extends CloudnEndpoint {
	ListZonesResponse listZones() throws RestfulApplicationException;
	ListZonesResponse listZones(final ListZonesRequest request) throws RestfulApplicationException;

	ListServiceOfferingsResponse listServiceOfferings(final ListServiceOfferingsRequest request) throws RestfulApplicationException;	
	ListServiceOfferingsResponse listServiceOfferings() throws RestfulApplicationException;

	ListDiskOfferingsResponse listDiskOfferings(final ListDiskOfferingsRequest request) throws RestfulApplicationException;	
	ListDiskOfferingsResponse listDiskOfferings() throws RestfulApplicationException;

	ListVirtualMachinesResponse listVirtualMachines() throws RestfulApplicationException;
	ListVirtualMachinesResponse listVirtualMachines(final ListVirtualMachinesRequest limit) throws RestfulApplicationException;

	CreateTagsResponse createTags(final CreateTagsRequest request) throws RestfulApplicationException;
	ListTagsResponse listTags() throws RestfulApplicationException;

	/**
	 * Only the machine id is sent, under the key id.
	 */
	StartVirtualMachineResponse startVirtualMachine(final @DirectParam(name="id") String virtualMachineId) throws RestfulApplicationException;
	StopVirtualMachineResponse stopVirtualMachine(final @DirectParam(name="id") String virtualMachineId) throws RestfulApplicationException;
	StopVirtualMachineResponse stopVirtualMachine(final @DirectParam(name="id") String virtualMachineId,
			final @DirectParam(name="forced") @Nullable String forced) throws RestfulApplicationException;

	DeployVirtualMachineResponse deployVirtualMachine(final DeployVirtualMachineRequest request) throws RestfulApplicationException;
	DestroyVirtualMachineResponse destroyVirtualMachine(final @DirectParam(name="id") String virtualMachineId) throws RestfulApplicationException;

	ListVolumesResponse listVolumes(@Nullable final ListVolumesRequest param) throws RestfulApplicationException;
	ListVolumesResponse listVolumes() throws RestfulApplicationException;
	/**
	 * Both ids go out as direct parameters keyed id and virtualmachineid; the reply carries the
	 * jobid of the work.
	 */
	AttachVolumeResponse attachVolume(final @DirectParam(name="id")String id,final @DirectParam(name="virtualmachineid")String virtualmachineid) throws RestfulApplicationException;
	DetachVolumeResponse detachVolume(final DetachVolumeRequest request) throws RestfulApplicationException;
	CreateVolumeResponse createVolume(final CreateVolumeRequest request) throws RestfulApplicationException;
	DeleteVolumeResponse deleteVolume(final @DirectParam(name="id")String id) throws RestfulApplicationException;
	
	ListSnapshotsResponse listSnapshots(@Nullable final ListSnapshotsRequest param) throws RestfulApplicationException;
	ListSnapshotsResponse listSnapshots() throws RestfulApplicationException;
	CreateSnapshotResponse createSnapshot(final CreateSnapshotRequest request) throws RestfulApplicationException;
	DeleteSnapshotResponse deleteSnapshot(final @DirectParam(name="id") String id, final @DirectParam(name="zoneid") @Nullable String zoneId) throws RestfulApplicationException;

	ListNetworksResponse listNetworks() throws RestfulApplicationException;
	
	CreateTemplateResponse createTemplate(final CreateTemplateRequest request) throws RestfulApplicationException;
	
	ListTemplatesResponse listTemplates(final ListTemplateRequest request) throws RestfulApplicationException;
	
	/**
	 * As with deleteSnapshot, the zone id may be null but the template id may not.
	 */
	DeleteTemplateResponse deleteTemplate(final @DirectParam(name="id") String id, final @DirectParam(name="zoneid") @Nullable String zoneId) throws RestfulApplicationException;
	
	/**
	 * Unlike every other call here, this one declares no checked exception.
	 */
	CopyTemplateResponse copyTemplate(final CopyTemplateRequest request);
	
	CreateSSHKeyPairResponse createSSHKeyPair(final @DirectParam(name="name") String name) throws RestfulApplicationException;
	/**
	 * Returns the reply as a raw String rather than a typed response class, as deleteSSHKeyPair
	 * below also does.
	 */
	String listSSHKeyPairs() throws RestfulApplicationException;
	String deleteSSHKeyPair(final @DirectParam(name="name") String name) throws RestfulApplicationException;
	
	
	ListOSTypesResponse listOsTypes() throws RestfulApplicationException;
	ListOSTypesResponse listOsTypes(final ListOsTypesRequest request) throws RestfulApplicationException;
	
	ResetPasswordForVirtualMachineResponse resetPasswordForVirtualMachine(final @DirectParam(name="id") String virtualMachineId) throws RestfulApplicationException; 
	
	
	ListPublicIpAddressesResponse listPublicIpAddresses(final ListPublicIpAddressesRequest request) throws RestfulApplicationException;	
	ListPublicIpAddressesResponse listPublicIpAddresses() throws RestfulApplicationException;

	
	/**
	 * Takes a jobid such as the one in DeployVirtualMachineResponse, sent under the key jobid.
	 */
	QueryAsyncJobResultResponse queryAsyncJobResult(final @DirectParam(name="jobid") String jobId) throws RestfulApplicationException;
	
	ListApisResponse listApis() throws RestfulApplicationException;
	
	ListApisResponse listApis(final @DirectParam(name="name") String apiname) throws RestfulApplicationException;
	
	/**
	 * Takes an API name under the key name and returns a ListApisResponse, the same shape as the
	 * listApis overload above.
	 */
	ListApisResponse reset(final @DirectParam(name="name") String apiname) throws RestfulApplicationException;
	
	ListSecurityGroupsResponse listSecurityGroups(@Nullable final ListSecurityGroupsRequest request) throws RestfulApplicationException;



	
}
