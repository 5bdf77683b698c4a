/*
 * Holds every template the endpoint returns, keyed by template id and not limited to one region.
 * Create, modify and delete call the endpoint first, and any exception becomes
 * CloudModelException. Create and delete change the list through added and removed, which fire
 * collection events. A modification leaves the list alone: it reads the template again and hands
 * it to the element, which fires a cloudTemplate change instead.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudTemplate;

import java.util.List;

/**
 * The templates of the account's cloud user.
 */
public class TemplateManagement extends RecordRoot<ITemplate, Template, CloudTemplate> implements ITemplateManagement {
	private CloudResourceManager cm;

	public TemplateManagement(CloudResourceManager cm) {
		super(ITemplateManagement.p2.templates);
		this.cm = cm;
	}

	@Override
	public CloudResourceManager getCloudResourceManager() {
		return cm;
	}

	@Override
	public Template[] getTemplates() {
		return getElements().toArray(new Template[0]);
	}

	@Override
	public ITemplate createTemplate(CreateTemplateRequest request) {
		try {
			// If this call is the first to read the list, added may find the new template already
			// there and returns it without a second event.
			return added(getEndpoint().addTemplate(toTemplate(request)));
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * The manager returns nothing on a modification, so the template is read again.
	 */
	@Override
	public ITemplate modifyTemplate(ITemplate template, CreateTemplateRequest request) {
		try {
			CloudTemplate cloudTemplate = toTemplate(request);
			// The id of the given template replaces whatever id the request carried, so the
			// modification targets that template.
			cloudTemplate.setTemplateId(template.getTemplateId());
			// The endpoint's answer to the modification is not used; the record is read back by id
			// and set on the element before the same object is returned.
			getEndpoint().modifyTemplate(cloudTemplate);
			((Template) template).setCloudTemplate(getEndpoint().getTemplate(template.getTemplateId()));
			return template;
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
	}

	/**
	 * @return the template of that id, or null when there is none
	 */
	@Override
	public ITemplate getTemplate(String templateId) {
		// getTemplates may read the list from the endpoint on first use, then this is a linear
		// search; with templates a and b, asking for c runs through both and returns null.
		for (Template template : getTemplates()) {
			if (template.getTemplateId().equals(templateId)) {
				return template;
			}
		}
		return null;
	}

	@Override
	public void deleteTemplate(String templateId) {
		try {
			getEndpoint().removeTemplate(templateId);
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		// Reached only when the endpoint did not throw, so a failed deletion leaves the template
		// and fires nothing.
		removed(templateId);
	}

	/**
	 * Only the region, ids, name, image id and the three job ids are copied; every other
	 * CloudTemplate field is left unset.
	 */
	private static CloudTemplate toTemplate(CreateTemplateRequest request) {
		CloudTemplate cloudTemplate = new CloudTemplate();
		cloudTemplate.setRegion(request.getRegion());
		cloudTemplate.setTemplateId(request.getTemplateId());
		cloudTemplate.setTemplateName(request.getTemplateName());
		cloudTemplate.setImageId(request.getImageId());
		cloudTemplate.setLaunchJobId(request.getLaunchJobId());
		cloudTemplate.setStartJobId(request.getStartJobId());
		cloudTemplate.setStopJobId(request.getStopJobId());
		return cloudTemplate;
	}

	@Override
	protected List<CloudTemplate> fetch(CloudEndpoint endpoint) throws Exception {
		// The one root here not filtered by region: all templates are read in a single call.
		return endpoint.getAllTemplates();
	}

	@Override
	protected Template create(CloudTemplate record) {
		return new Template(this, record);
	}

	@Override
	protected String recordKey(CloudTemplate record) {
		return record.getTemplateId();
	}

	@Override
	protected String elementKey(Template element) {
		return element.getTemplateId();
	}

	@Override
	protected void refresh(Template element, CloudTemplate record) {
		element.setCloudTemplate(record);
	}
}
