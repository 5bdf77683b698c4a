package com.albelor.bean;

import org.eclipse.swt.graphics.Color;

/**
 * Background colours of input fields: required and still empty, or not (any more) required.
 */
public class RequiredFieldColorConstant {
	public static final Color COLOR_REQUIRED = new Color(255, 255, 200);
	public static final Color COLOR_UNREQUIRED = new Color(255, 255, 255);
}
