/*
 * Base of the typed replies: a JAXB context built from this abstract type also knows every class
 * named in @XmlSeeAlso. It adds the error fields cserrorcode and errortext that all those replies
 * share.
 */
package com.albelor.cloud.cloudn.rest;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A new reply class must be added to this list, or a context built from CloudnResponse alone will
 * not bind it.
 */
@XmlSeeAlso(value={
	ListZonesResponse.class,
	AttachVolumeResponse.class,
	CopyTemplateResponse.class,
	CreateSnapshotResponse.class,
	CreateSSHKeyPairResponse.class,
	CreateTagsResponse.class,
	CreateTemplateResponse.class,
	CreateVolumeResponse.class,
	DeleteSnapshotResponse.class,
	DeleteTemplateResponse.class,
	DeleteVolumeResponse.class,
	DeployVirtualMachineResponse.class,	
	DestroyVirtualMachineResponse.class,
	DetachVolumeResponse.class,
	ListApisResponse.class,
	ListDiskOfferingsResponse.class,
	ListNetworksResponse.class,
	ListOSTypesResponse.class,
	ListPublicIpAddressesResponse.class,
	ListSecurityGroupsResponse.class,
	ListServiceOfferingsResponse.class,
	ListSnapshotsResponse.class,
	ListTagsResponse.class,
	ListTemplatesResponse.class,
	ListVirtualMachinesResponse.class,
	ListVolumesResponse.class,
	QueryAsyncJobResultResponse.class,
	ResetPasswordForVirtualMachineResponse.class,
	StartVirtualMachineResponse.class,
	StopVirtualMachineResponse.class,

	
})
public abstract class CloudnResponse extends RestApplicationResponse {

	// Being an int, it reads 0 when the reply has no cserrorcode element; CloudnError keeps the
	// same code as a String.
	public int cserrorcode;
	public String errortext;
}
