/*
 * Stands in for the desktop client's workbench host (Eclipse RCP), which can't be run here: one
 * short example that does the host's part for the cloud plug-in and no more. It starts the
 * plug-in's activator, reads plugin.xml, lays the perspective's views out in one window through
 * the perspective's createInitialLayout (a folder is a tab folder that a sash splits off the space
 * of its reference part), gives each view its site and a tool bar with the view actions
 * registered for it, and offers the show-view actions of the action set as the window's menu. The
 * plug-in calls the manager that its client settings name (-Dalbelor.client.settings). The
 * workbench types are proxies that answer only the members the plug-in calls.
 */
package com.albelor.stubs.client;

import com.albelor.cloud.Activator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkbenchHost {
	private final Element plugin;
	private final Shell shell;
	/**
	 * The editor area and the folders of the layout, by id.
	 */
	private final Map<String, Control> parts = new HashMap<>();
	private final Map<String, IViewPart> views = new LinkedHashMap<>();
	private final Map<String, CTabItem> tabs = new HashMap<>();
	/**
	 * The page's selection listeners, by the id of the part whose selection they follow.
	 */
	private final Map<String, List<ISelectionListener>> selectionListeners = new HashMap<>();

	private final IWorkbench workbench = proxy(IWorkbench.class, new Answers() {
		@Override
		Object answer(String name, Object[] args) {
			if (name.equals("getActiveWorkbenchWindow")) {
				return window;
			}
			throw new UnsupportedOperationException(name);
		}
	});

	private final IWorkbenchWindow window = proxy(IWorkbenchWindow.class, new Answers() {
		@Override
		Object answer(String name, Object[] args) {
			switch (name) {
			case "getWorkbench":
				return workbench;
			case "getActivePage":
				return page;
			}
			throw new UnsupportedOperationException(name);
		}
	});

	private final IWorkbenchPage page = proxy(IWorkbenchPage.class, new Answers() {
		@Override
		Object answer(String name, Object[] args) throws PartInitException {
			switch (name) {
			case "showView":
				CTabItem tab = tabs.get(args[0]);
				if (tab == null) {
					throw new PartInitException("no view " + args[0]);
				}
				tab.getParent().setSelection(tab);
				return views.get(args[0]);
			case "addSelectionListener":
				selectionListeners((String) args[0]).add((ISelectionListener) args[1]);
				return null;
			case "removeSelectionListener":
				selectionListeners((String) args[0]).remove(args[1]);
				return null;
			}
			throw new UnsupportedOperationException(name);
		}
	});

	/**
	 * Opens the window of the plug-in's perspective on display.
	 */
	private WorkbenchHost(Display display) throws Exception {
		new Activator();
		plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(WorkbenchHost.class.getResourceAsStream("/plugin.xml")).getDocumentElement();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 800);
		Element perspective = (Element) plugin.getElementsByTagName("perspective").item(0);
		shell.setText(perspective.getAttribute("name"));
		parts.put(IPageLayout.ID_EDITOR_AREA, new Composite(shell, SWT.NONE));
		((IPerspectiveFactory) newInstance(perspective)).createInitialLayout(proxy(IPageLayout.class, new Answers() {
			@Override
			Object answer(String name, Object[] args) {
				switch (name) {
				case "setEditorAreaVisible":
					parts.get(IPageLayout.ID_EDITOR_AREA).setVisible((Boolean) args[0]);
					return null;
				case "getEditorArea":
					return IPageLayout.ID_EDITOR_AREA;
				case "createFolder":
					return createFolder((String) args[0], (Integer) args[1], (Float) args[2], (String) args[3]);
				}
				throw new UnsupportedOperationException(name);
			}
		}));

		MenuManager menuBar = new MenuManager();
		for (Element menu : elements(plugin, "menu")) {
			menuBar.add(new MenuManager(menu.getAttribute("label"), menu.getAttribute("id")));
		}
		for (Element registration : elements((Element) plugin.getElementsByTagName("actionSet").item(0), "action")) {
			final IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) newInstance(registration);
			delegate.init(window);
			menuBar.findMenuUsingPath(registration.getAttribute("menubarPath").split("/")[0]).add(new Action(registration.getAttribute("label")) {
				@Override
				public void run() {
					delegate.run(this);
				}
			});
		}
		shell.setMenuBar(menuBar.createMenuBar(shell));
		menuBar.updateAll(true);

		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				for (IViewPart view : views.values()) {
					view.dispose();
				}
			}
		});
		shell.open();
	}

	/**
	 * Splits the space of the part refId between it and a new folder.
	 *
	 * @param relationship where the folder goes: IPageLayout.LEFT, RIGHT, TOP or BOTTOM
	 * @param ratio the share of the left or top one of the two
	 */
	private IFolderLayout createFolder(String id, int relationship, float ratio, String refId) {
		Control ref = parts.get(refId);
		SashForm sash = new SashForm(ref.getParent(), relationship == IPageLayout.LEFT || relationship == IPageLayout.RIGHT ? SWT.HORIZONTAL : SWT.VERTICAL);
		sash.setLayoutData(ref.getLayoutData());
		sash.moveAbove(ref);
		ref.setLayoutData(null);
		ref.setParent(sash);
		final CTabFolder folder = new CTabFolder(sash, SWT.BORDER);
		if (relationship == IPageLayout.LEFT || relationship == IPageLayout.TOP) {
			folder.moveAbove(ref);
		}
		sash.setWeights(new int[] {Math.round(ratio * 100), 100 - Math.round(ratio * 100)});
		parts.put(id, folder);
		return proxy(IFolderLayout.class, new Answers() {
			@Override
			Object answer(String name, Object[] args) throws Exception {
				if (name.equals("addView")) {
					addView(folder, (String) args[0]);
					return null;
				}
				throw new UnsupportedOperationException(name);
			}
		});
	}

	/**
	 * Makes the view registered under id, in a tab of folder below a tool bar of its view actions.
	 */
	private void addView(CTabFolder folder, final String id) throws Exception {
		Element registration = null;
		for (Element view : elements(plugin, "view")) {
			registration = view.getAttribute("id").equals(id) ? view : registration;
		}
		final IViewPart view = (IViewPart) newInstance(registration);
		final List<ViewAction> actions = new ArrayList<>();
		final ISelectionProvider[] selectionProvider = new ISelectionProvider[1];
		view.init(proxy(IViewSite.class, new Answers() {
			@Override
			Object answer(String name, Object[] args) {
				switch (name) {
				case "getShell":
					return shell;
				case "getPage":
					return page;
				case "getSelectionProvider":
					return selectionProvider[0];
				case "setSelectionProvider":
					selectionProvider[0] = (ISelectionProvider) args[0];
					selectionProvider[0].addSelectionChangedListener(new ISelectionChangedListener() {
						@Override
						public void selectionChanged(SelectionChangedEvent event) {
							for (ViewAction action : actions) {
								action.selectionChanged(event.getSelection());
							}
							for (ISelectionListener listener : selectionListeners(id)) {
								listener.selectionChanged(view, event.getSelection());
							}
						}
					});
					return null;
				}
				throw new UnsupportedOperationException(name);
			}
		}));

		Composite part = new Composite(folder, SWT.NONE);
		part.setLayout(new GridLayout());
		ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
		toolBar.createControl(part);
		Composite content = new Composite(part, SWT.NONE);
		content.setLayout(new FillLayout());
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		view.createPartControl(content);
		for (Element contribution : elements(plugin, "viewContribution")) {
			if (contribution.getAttribute("targetID").equals(id)) {
				for (Element action : elements(contribution, "action")) {
					actions.add(new ViewAction(action, view));
					toolBar.add(actions.get(actions.size() - 1));
				}
			}
		}
		toolBar.update(true);

		CTabItem tab = new CTabItem(folder, SWT.NONE);
		tab.setText(registration.getAttribute("name"));
		tab.setControl(part);
		if (folder.getSelectionIndex() < 0) {
			folder.setSelection(tab);
		}
		tabs.put(id, tab);
		views.put(id, view);
	}

	private List<ISelectionListener> selectionListeners(String partId) {
		if (!selectionListeners.containsKey(partId)) {
			selectionListeners.put(partId, new ArrayList<ISelectionListener>());
		}
		return selectionListeners.get(partId);
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static Object newInstance(Element registration) throws Exception {
		return Class.forName(registration.getAttribute("class")).getConstructor().newInstance();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answers answers) {
		return (T) Proxy.newProxyInstance(WorkbenchHost.class.getClassLoader(), new Class<?>[] {type}, answers);
	}

	/**
	 * Answers the calls of a workbench type by method name; the Object methods are the proxy's own.
	 */
	private abstract static class Answers implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return method.getDeclaringClass().getName() + "@" + System.identityHashCode(proxy);
			}
			return answer(method.getName(), args);
		}

		abstract Object answer(String name, Object[] args) throws Exception;
	}

	/**
	 * A view action of plugin.xml: runs its delegate, enabled as its enablesFor (the number of
	 * selected elements, any when not given) and then its delegate decide.
	 */
	private static class ViewAction extends Action {
		private final IViewActionDelegate delegate;
		private final String enablesFor;

		ViewAction(Element registration, IViewPart view) throws Exception {
			super(registration.getAttribute("label"));
			setId(registration.getAttribute("id"));
			enablesFor = registration.getAttribute("enablesFor");
			delegate = (IViewActionDelegate) newInstance(registration);
			delegate.init(view);
			selectionChanged(StructuredSelection.EMPTY);
		}

		void selectionChanged(ISelection selection) {
			setEnabled(enablesFor.isEmpty() || enablesFor.equals(String.valueOf(((IStructuredSelection) selection).size())));
			delegate.selectionChanged(this, selection);
		}

		@Override
		public void run() {
			delegate.run(this);
		}
	}

	/**
	 * Runs the window until it is closed; what the plug-in logs goes to the console.
	 */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Display display = Display.getDefault();
		Shell shell = new WorkbenchHost(display).shell;
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
