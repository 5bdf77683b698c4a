/*
 * Shows the facility tree under the service's facility root, with each scope's child scopes before
 * its nodes and each entry labelled with its name and facility id. On open, observers go on every
 * scope and node below the root. Each observer only queues the shared refresh runnable on the
 * display, which redraws the tree and republishes its selection. The tree is the site's selection
 * provider, and TableViewBase listens for this Id to pick its active scope. dispose removes the
 * observers and releases the cloud manager.
 */
package com.albelor.cloud.ui.views;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.CollectionObserver2;
import com.albelor.cloud.aws.presenter.IFacility;
import com.albelor.cloud.aws.presenter.IFacilityRoot;
import com.albelor.cloud.aws.presenter.INode;
import com.albelor.cloud.aws.presenter.IScope;
import com.albelor.cloud.aws.presenter.ValueObserver2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Tree view of the AWS scopes of the repository: the root scope, its region scopes, their zone
 * scopes and the nodes in them. Observers keep the tree in step with model changes.
 */
public class ScopeView extends ViewPart {
	public static final String Id = "com.albelor.cloud.ui.views.ScopeView";

	/**
	 * Always run through asyncExec, so the tree is touched only on the display thread.
	 */
	private Runnable refreshness = new Runnable() {
		@Override
		public void run() {
			// A refresh queued just before the part closed can run after the tree is disposed;
			// this skips it.
			if (treeViewer.getTree().isDisposed()) {
				return;
			}
			treeViewer.refresh(true);
			// Republishing the selection lets listeners such as the table views see elements that
			// changed under it.
			getSite().getSelectionProvider().setSelection(treeViewer.getSelection());
		}
	};

	private ValueObserver2<String> nameObserver = new ValueObserver2<String>() {
		@Override
		public void propertyChanged(ValueChangedEvent<String> event) {
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};

	/**
	 * A new scope is observed with everything below it.
	 */
	private CollectionObserver2<IScope> scopesObserver = new CollectionObserver2<IScope>() {
		@Override
		public void elementAdded(ElementAddedEvent<IScope> event) {
			observe(event.getAddedElement());
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}

		@Override
		public void elementRemoved(ElementRemovedEvent<IScope> event) {
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};

	private CollectionObserver2<INode> nodesObserver = new CollectionObserver2<INode>() {
		@Override
		public void elementAdded(ElementAddedEvent<INode> event) {
			// A node added later gets the same name observer that observe gives existing nodes, so
			// its renames also refresh the tree.
			event.getAddedElement().addPropertyObserver2(IFacility.p2.name, nameObserver);
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}

		@Override
		public void elementRemoved(ElementRemovedEvent<INode> event) {
			event.getRemovedElement().removePropertyObserver2(IFacility.p2.name, nameObserver);
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};

	private TreeViewer treeViewer;

	@Override
	public void createPartControl(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		treeViewer.setContentProvider(new TreeContentProvider());
		treeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				IFacility facility = (IFacility) element;
				// For example, a facility named web with id f1 shows as "web (f1)".
				return facility.getName() + " (" + facility.getFacilityId() + ")";
			}
		});
		getSite().setSelectionProvider(treeViewer);

		// A failure on first load (no AWS root scope, say) is only logged. The part still opens,
		// with an empty tree.
		try {
			// Every scope reachable from the root is observed, along with the nodes in it, before
			// the tree is given its input.
			IFacilityRoot root = Activator.getDefault().getCloudManager().getHinemosService().getFacilityRoot();
			for (IScope scope : root.getScopes()) {
				observe(scope);
			}
			treeViewer.setInput(root);
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
		}
	}

	private void observe(IScope scope) {
		scope.addPropertyObserver2(IFacility.p2.name, nameObserver);
		scope.addPropertyObserver2(IScope.p2.scopes, scopesObserver);
		scope.addPropertyObserver2(IScope.p2.nodes, nodesObserver);
		// The recursion covers scopes at any depth; the node loop covers only this scope's own
		// nodes, and each child call repeats it for its own.
		for (IScope child : scope.getScopes()) {
			observe(child);
		}
		for (INode node : scope.getNodes()) {
			node.addPropertyObserver2(IFacility.p2.name, nameObserver);
		}
	}

	/**
	 * Mirrors observe, so the same scopes and nodes lose the same observers.
	 */
	private void unobserve(IScope scope) {
		scope.removePropertyObserver2(IFacility.p2.name, nameObserver);
		scope.removePropertyObserver2(IScope.p2.scopes, scopesObserver);
		scope.removePropertyObserver2(IScope.p2.nodes, nodesObserver);
		for (IScope child : scope.getScopes()) {
			unobserve(child);
		}
		for (INode node : scope.getNodes()) {
			node.removePropertyObserver2(IFacility.p2.name, nameObserver);
		}
	}

	@Override
	public void setFocus() {
		treeViewer.getTree().setFocus();
	}

	@Override
	public void dispose() {
		// The input is not an IFacilityRoot when loading failed before setInput, and then no
		// observers are removed.
		if (treeViewer != null && treeViewer.getInput() instanceof IFacilityRoot) {
			for (IScope scope : ((IFacilityRoot) treeViewer.getInput()).getScopes()) {
				unobserve(scope);
			}
		}
		// Hands the cloud manager back to Activator before the part itself is disposed.
		Activator.getDefault().releaseCloudManager();
		super.dispose();
	}

	/**
	 * A scope's children are its scopes, then its nodes.
	 */
	private class TreeContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			return ((IFacilityRoot) inputElement).getScopes();
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IScope) {
				// Scopes are listed before nodes: a region with zones a and b and a node n gives
				// a, b, n.
				List<Object> children = new ArrayList<Object>(Arrays.asList(((IScope) parentElement).getScopes()));
				children.addAll(Arrays.asList(((IScope) parentElement).getNodes()));
				return children.toArray();
			}
			// Nodes and any other element have no children, so they show no expand arrow.
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return ((IFacility) element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the full child list just to test whether it is empty.
			return getChildren(element).length != 0;
		}
	}
}
