package com.albelor.cloud.aws.presenter;

/**
 * What a new instance backup (an image of an instance of the root's region) is made of. Plain
 * public fields; null means not given.
 */
public class CreateInstanceBackupRequest {
	public String instanceId;
	public String imageName;
	public String description;
	public Boolean noReboot;
	public Boolean withEBSVolume;
}
