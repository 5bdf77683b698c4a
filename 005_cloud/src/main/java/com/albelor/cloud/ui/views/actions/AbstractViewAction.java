package com.albelor.cloud.ui.views.actions;

import com.albelor.util.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Base of the view actions: keeps the view and runs invoke. A failure is logged and shown in an
 * error dialog with its message.
 */
public abstract class AbstractViewAction implements IViewActionDelegate {
	protected IViewPart viewPart;

	@Override
	public void init(IViewPart view) {
		this.viewPart = view;
	}

	@Override
	public void run(IAction action) {
		try {
			invoke(action);
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			MessageDialog.openError(null, Messages.getString("failed"), e.getMessage());
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	protected abstract void invoke(IAction action) throws InvocationException;
}
