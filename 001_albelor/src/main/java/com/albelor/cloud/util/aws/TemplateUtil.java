/*
 * Turns each stored template row that matches the filters into a CloudTemplate bean, in the order
 * the finder returns them, without calling EC2.
 */
package com.albelor.cloud.util.aws;

import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.ejb.entity.CloudTemplateLocal;
import com.albelor.cloud.ejb.entity.CloudTemplateUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Reads the stored templates.
 */
public class TemplateUtil {
	/**
	 * The templates whose rows pass all filters.
	 */
	public static List<CloudTemplate> getTemplate(Filter[] filters) throws FinderException, NamingException {
		List<CloudTemplate> templates = new ArrayList<CloudTemplate>();
		// The finder returns untyped locals, so each is cast to CloudTemplateLocal; no match gives
		// an empty list.
		for (Object local : CloudTemplateUtil.getLocalHome().findByFilter(filters)) {
			templates.add(new CloudTemplate(((CloudTemplateLocal) local).getDetail()));
		}
		return templates;
	}
}
