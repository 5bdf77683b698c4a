package com.albelor.cloud.ejb.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.albelor.cloud.ManagerTestBase;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudTemplate;

import org.junit.Test;

/**
 * The session facade as a manager user: its jobs on the database of the settings and the AWS
 * stand-in.
 */
public class CloudControllerTest extends ManagerTestBase {

	@Test
	public void templateIsAddedReadChangedAndRemoved() throws Exception {
		CloudTemplate template = new CloudTemplate();
		template.setTemplateId("test-template");
		template.setTemplateName("web");
		template.setRegion(REGION);
		template.setImageId("ami-0a1e00000000000a1");
		CloudTemplate added = controller().createTemplate(template);
		assertEquals("123456789012", added.getTableData().getCloudAccountId());
		assertEquals(USER, added.getRegUser());

		template.setTemplateName("web2");
		template.setLaunchJobId("job1");
		controller().modifyTemplate(template);
		CloudTemplate found = controller().findTemplate("test-template");
		assertEquals("web2", found.getTemplateName());
		assertEquals("job1", found.getLaunchJobId());
		assertEquals(1, controller().findAllTemplates().length);

		controller().removeTemplate("test-template");
		assertEquals(0, controller().findAllTemplates().length);
		try {
			controller().findTemplate("test-template");
			fail();
		} catch (CloudManagerFault e) {
		}
	}
}
