/*
 * Declares a folder of templates that lists them, looks one up by id, and creates, modifies or
 * deletes them through request objects; p2 holds the key for the template collection.
 */
package com.albelor.cloud.aws.presenter;

public interface ITemplateManagement extends IFolder {

	public interface p2 {
		public static final PropertyId2<CollectionObserver2<ITemplate>> templates = new PropertyId2<>();
	}

	public CloudResourceManager getCloudResourceManager();

	public ITemplate[] getTemplates();

	public ITemplate createTemplate(CreateTemplateRequest request);

	public ITemplate modifyTemplate(ITemplate template, CreateTemplateRequest request);

	public ITemplate getTemplate(String templateId);	

	public void deleteTemplate(String templateId);	
}
