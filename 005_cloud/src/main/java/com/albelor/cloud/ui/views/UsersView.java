/*
 * Shows identity management data as a tree of categories, top-level identities and their child
 * identities, and keeps that tree current through observers. getIdentityManagement fetches the
 * manager once and walks all three levels, attaching a name observer to every identity and
 * collection observers to categories and top-level identities. Every observer callback only queues
 * the shared refresh runnable on the display thread, which redraws the tree and republishes its
 * selection. update sets the viewer input on first use and afterwards asks the manager to reload.
 * dispose walks the same levels to detach the observers, then releases the cloud manager.
 */
package com.albelor.cloud.ui.views;

import com.albelor.cloud.Activator;
import com.albelor.cloud.aws.presenter.CollectionObserver2;
import com.albelor.cloud.aws.presenter.ICategory;
import com.albelor.cloud.aws.presenter.IElement;
import com.albelor.cloud.aws.presenter.IIdentity;
import com.albelor.cloud.aws.presenter.IIdentityManagement;
import com.albelor.cloud.aws.presenter.ValueObserver2;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class UsersView extends ViewPart {
	public static final String Id = "com.albelor.cloud.ui.views.UsersView";

	/**
	 * Runs on the display thread. refresh(true) also updates labels of existing items, so renamed
	 * identities show their new text. Setting the viewer's own selection back through the site
	 * provider (the tree viewer, see createPartControl) makes selection listeners and
	 * selection-based actions see the refreshed elements.
	 */
	private Runnable refreshness = new Runnable() {
		@Override
		public void run() {
			treeViewer.refresh(true);
			ISelection selection = treeViewer.getSelection();
			getSite().getSelectionProvider().setSelection(selection);
		}
	};

	/**
	 * One instance is shared by every observed identity; a name change queues the refresh with
	 * asyncExec rather than touching widgets from the notifying thread.
	 */
	private ValueObserver2<String> nameObserver = new ValueObserver2<String> () {
		@Override
		public void propertyChanged(ValueChangedEvent<String> event) {
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};
	
	/**
	 * Registered on each category's identities collection. It refers to identity4Identity, which
	 * is declared further down; this works because the field is only read when a callback runs,
	 * after all field initialisers have finished.
	 */
	private CollectionObserver2<IIdentity> identity4Category = new CollectionObserver2<IIdentity> () {
		@Override
		public void elementAdded(ElementAddedEvent<IIdentity> event) {
			IIdentity element = event.getAddedElement();
			element.addPropertyObserver2(IIdentity.p2.name, nameObserver);
			element.addPropertyObserver2(IIdentity.p2.identities, identity4Identity);
			// Children that exist when the identity is added get only the name observer; children
			// added later are picked up by identity4Identity.
			for (IIdentity child: element.getIdentities()) {
				child.addPropertyObserver2(IIdentity.p2.name, nameObserver);
			}
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	
		@Override
		public void elementRemoved(ElementRemovedEvent<IIdentity> event) {
			IIdentity element = event.getRemovedElement();
			// Children are detached before their parent, mirroring the wiring order in
			// elementAdded.
			for (IIdentity child: element.getIdentities()) {
				child.removePropertyObserver2(IIdentity.p2.name, nameObserver);
				child.removePropertyObserver2(IIdentity.p2.identities, identity4Identity);
			}
			element.removePropertyObserver2(IIdentity.p2.name, nameObserver);
			element.removePropertyObserver2(IIdentity.p2.identities, identity4Identity);
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};
	
	/**
	 * Registered on a top-level identity's identities collection. New children get only the name
	 * observer, so observation stops at the second identity level, matching the tree depth the
	 * content provider shows.
	 */
	private CollectionObserver2<IIdentity> identity4Identity = new CollectionObserver2<IIdentity> () {
		@Override
		public void elementAdded(ElementAddedEvent<IIdentity> event) {
			IIdentity element = event.getAddedElement();
			element.addPropertyObserver2(IIdentity.p2.name, nameObserver);
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	
		@Override
		public void elementRemoved(ElementRemovedEvent<IIdentity> event) {
			IElement element = event.getRemovedElement();
			element.removePropertyObserver2(IIdentity.p2.name, nameObserver);
			getSite().getShell().getDisplay().asyncExec(refreshness);
		}
	};
	
	/**
	 * Null until getIdentityManagement succeeds; doubles as the "first update" flag in update().
	 */
	private IIdentityManagement im;
	private TreeViewer treeViewer;

	@Override
	public void createPartControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The two nested FillLayout composites make the tree fill the whole view area.
		Composite innerComposite = new Composite(composite, SWT.NONE);
		innerComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		treeViewer = new TreeViewer(innerComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		treeViewer.setContentProvider(new TreeContentProvider());
		// Picks images by type: categories use "aws-box", identities without a parent use
		// "account", child identities and anything else use "user".
		treeViewer.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				if (element instanceof ICategory) {
					return Activator.getDefault().getImageRegistry().get("aws-box");
				} else if (element instanceof IIdentity) {
					IIdentity identity = (IIdentity) element;
					if (identity.getParent() == null) {
						return Activator.getDefault().getImageRegistry().get("account");
					} else {
						return Activator.getDefault().getImageRegistry().get("user");
					}
				} else {
					return Activator.getDefault().getImageRegistry().get("user");
				}
			}

			@Override
			public String getText(Object element) {
				if (element instanceof IIdentityManagement) {
					return ((IIdentityManagement)element).toString();
				} else if (element instanceof ICategory) {
					return ((ICategory)element).getName() + " (" + ((ICategory)element).getId() + ")";
				} else if (element instanceof IIdentity) {
					return ((IIdentity)element).getName() + " (" + ((IIdentity)element).getId() +")";
				} else {
					return "";
				}
			}
		});
		// Actions contributed to this view read their target from this selection provider.
		getSite().setSelectionProvider(treeViewer);

		// Throwable is caught so a failed load is logged and does not stop the view from being
		// created; the tree then stays empty.
		try {
			update();
		} catch (Throwable e) {
			Logger logger = Logger.getLogger(this.getClass());
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Fetches the manager from the Activator's cloud manager only once. If the lookup throws, the
	 * exception is logged as a warning and the method can still return null, so callers must
	 * check. The observer wiring here must stay in step with dispose().
	 */
	private IIdentityManagement getIdentityManagement() {
		if (im == null) {
			try {
				im = Activator.getDefault().getCloudManager().getIdentityManagement();
				for (ICategory cat: im.getCategories()) {
					cat.addPropertyObserver2(ICategory.p2.identities, identity4Category);
					for (IIdentity parent: cat.getIdentities()) {
						parent.addPropertyObserver2(IIdentity.p2.name, nameObserver);
						parent.addPropertyObserver2(IIdentity.p2.identities, identity4Identity);
						for (IIdentity child: parent.getIdentities()) {
							child.addPropertyObserver2(IIdentity.p2.name, nameObserver);
						}
					}
				}
			} catch (Exception e) {
				Logger logger = Logger.getLogger(UsersView.class);
				logger.warn("fail to gey accounts", e);
			}
		}
		return im;
	}

	@Override
	public void setFocus() {
		treeViewer.getTree().setFocus();
	}

	/**
	 * The first call sets the viewer input, but only when a manager was obtained; otherwise the
	 * next call tries again. Later calls only reload the manager, and the tree then follows
	 * through the observers' refresh.
	 */
	public void update() {
		if (im == null) {
			im = getIdentityManagement();
			if (im != null) {
				treeViewer.setInput(im);
			}
		} else {
			im.update();
		}
	}

	@Override
	public void dispose() {
		if (im != null) {
			for (ICategory cat: im.getCategories()) {
				cat.removePropertyObserver2(ICategory.p2.identities, identity4Category);
				for (IIdentity parent: cat.getIdentities()) {
					parent.removePropertyObserver2(IIdentity.p2.name, nameObserver);
					parent.removePropertyObserver2(IIdentity.p2.identities, identity4Identity);
					for (IIdentity child: parent.getIdentities()) {
						child.removePropertyObserver2(IIdentity.p2.name, nameObserver);
					}
				}
			}
		}
		Activator.getDefault().releaseCloudManager();
		super.dispose();
	}

	/**
	 * Maps the model to tree levels: manager to categories, category to identities, identity to
	 * child identities. getParent reverses this: an identity with a parent returns that parent,
	 * otherwise its category.
	 */
	private class TreeContentProvider implements IStructuredContentProvider,
			ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IIdentityManagement) {
				return ((IIdentityManagement)parentElement).getCategories();
			} else if (parentElement instanceof ICategory) {
				return ((ICategory)parentElement).getIdentities();
			} else if (parentElement instanceof IIdentity) {
				return ((IIdentity)parentElement).getIdentities();
			} else {
				return new Object[0];
			}
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof ICategory) {
				return ((ICategory)element).getIdentityManagement();
			} else if (element instanceof IIdentity) {
				IIdentity id = (IIdentity)element;
				if (id.getParent() != null ){
					return id.getParent();
				} else {
					return id.getCategory();
				}
			} else {
				return null;
			}
		}

		@Override
		public boolean hasChildren(Object element) {
			// Tests only for a non-empty array, so an element with zero children shows no expand
			// arrow.
			if (element instanceof IIdentityManagement) {
				return ((IIdentityManagement)element).getCategories().length != 0;
			} else if (element instanceof ICategory) {
				return ((ICategory)element).getIdentities().length != 0;
			} else if (element instanceof IIdentity) {
				return ((IIdentity)element).getIdentities().length != 0;
			} else {
				return false;
			}
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The assert only runs when assertions are enabled; without them, any other input
			// fails at the cast with a ClassCastException.
			assert (inputElement instanceof IIdentityManagement);
			return ((IIdentityManagement)inputElement).getCategories();
		}

		/**
		 * Holds no resources and keeps no input listeners, because the view itself manages the
		 * observers.
		 */
		@Override
		public void dispose() {

		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
