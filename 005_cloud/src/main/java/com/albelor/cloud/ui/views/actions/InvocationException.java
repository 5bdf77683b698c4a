package com.albelor.cloud.ui.views.actions;

/**
 * A view action could not be carried out.
 */
public class InvocationException extends Exception {
	private static final long serialVersionUID = -4164386612913662393L;
}
