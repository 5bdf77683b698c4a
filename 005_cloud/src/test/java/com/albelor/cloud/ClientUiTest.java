/*
 * Drives the real client window end to end. Fixtures are created through the presenter, the
 * workbench host runs on a UI thread of its own, and each test works the widgets by their visible
 * text, then checks the result both through the cloud endpoint and in the views. Every widget
 * access goes through ui, which runs it on the display's thread and rethrows any failure from
 * there. Waits poll every 50 ms, up to 600 times. Clicks are queued, because they may open
 * blocking dialogs, and later steps then find those dialogs by their titles. All tests share one
 * window and one set of fixtures.
 */
package com.albelor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.albelor.cloud.aws.presenter.AccessKey;
import com.albelor.cloud.aws.presenter.CloudResourceManager;
import com.albelor.cloud.aws.presenter.CreateIdentityRequest;
import com.albelor.cloud.aws.presenter.CreateInstanceBackupRequest;
import com.albelor.cloud.aws.presenter.CreateInstanceRequest;
import com.albelor.cloud.aws.presenter.CreateStorageBackupRequest;
import com.albelor.cloud.aws.presenter.CreateStorageRequest;
import com.albelor.cloud.aws.presenter.IEC2Service;
import com.albelor.cloud.aws.presenter.Region;
import com.albelor.cloud.aws.resources.AvailabilityZone;
import com.albelor.cloud.aws.resources.Image;
import com.albelor.cloud.ui.dialogs.EditTemplateJobArgumentDialog;
import com.albelor.stubs.client.WorkbenchHost;
import com.albelor.util.Messages;
import com.albelor.ws.cloud.BillingAlarm;
import com.albelor.ws.cloud.CloudEndpoint;
import com.albelor.ws.cloud.CloudInstance;
import com.albelor.ws.cloud.CloudStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The client in the workbench host example (stubs/client) under Xvfb, against the manager in a VM
 * of its own: each view opens with the manager's data; the view actions Create Instance (from an AMI
 * and from a template), Create and Attach Storage, Detach Storage, Create Template, Create and Delete
 * Billing Alarm, and the template job arguments dialog, run with input put into their widgets, and the
 * client's jobs give the right result at the manager (read through its web service). The account (the manager user's top-level cloud user), an instance, an image, a
 * storage and a snapshot are made through the presenter before the window opens.
 */
public class ClientUiTest {
	/**
	 * As a class rule it wraps openWindow and closeWindow, so the manager runs before the fixtures
	 * are created and until the window has closed.
	 */
	@ClassRule
	public static final ManagerProcess manager = new ManagerProcess();

	private static final String REGION = "us-east-1";

	private static CloudEndpoint endpoint;
	private static String instanceId;
	private static String imageId;
	private static String storageId;
	private static String snapshotId;
	/**
	 * Written by the UI thread and polled by the test thread, so the field must be volatile for
	 * the write to be seen.
	 */
	private static volatile Display display;
	private static Shell window;
	private static Thread ui;
	private static volatile Throwable failure;

	@BeforeClass
	public static void openWindow() throws Exception {
		// The data is created before the window opens, so every view's first load already contains
		// it. The identity goes under the first category, with the account name as its manager
		// user id.
		CloudResourceManager cm = new CloudResourceManager(Activator.getEndpointManager());
		cm.getIdentityManagement().getCategories()[0].createChildIdentity(
				identity("test-root", "AKIASTANDINROOT00001", "rootSecretKey0000000000000000000000000001", cm.getAccountName()));
		Region region = (Region) cm.getInventory().getFolder(IEC2Service.class).getRegion(REGION);
		CreateInstanceRequest instance = new CreateInstanceRequest();
		// The chained assignment gives all three fields "test-node", which the Scope view later
		// shows as "(test-node)".
		instance.facilityId = instance.facilityName = instance.nodeName = "test-node";
		instance.image = new Image();
		instance.image.setImageId("ami-0a1e00000000000a1");
		instance.availabilityZone = new AvailabilityZone();
		instance.availabilityZone.setZoneName("us-east-1b");
		instance.keyName = "standin-key";
		instanceId = region.getInstanceRoot().createInstance(instance).getInstanceId();
		CreateInstanceBackupRequest image = new CreateInstanceBackupRequest();
		image.instanceId = instanceId;
		image.imageName = "test-image";
		image.noReboot = true;
		image.withEBSVolume = false;
		// An image with this instance as its source is created, giving the Instance Backups view a
		// row to check.
		imageId = region.getBackupManagement().getInstanceBackupRoot().createInstanceBackup(image).getImageId();
		CreateStorageRequest storage = new CreateStorageRequest();
		storage.setAvailabilityZone("us-east-1a");
		storage.storageKind = "standard";
		storage.storageSize = 1;
		CreateStorageBackupRequest snapshot = new CreateStorageBackupRequest();
		// The storage id is captured in the same statement that sets it as the snapshot's source.
		snapshot.storageId = storageId = region.getStorageRoot().createStorage(storage).getStorageId();
		snapshot.snapshotName = "test-snapshot";
		snapshotId = region.getBackupManagement().getStorageBackupRoot().createStorageBackup(snapshot).getSnapshotId();
		endpoint = Activator.getEndpointManager().getEndpoint(CloudEndpoint.class);

		ui = new Thread() {
			@Override
			public void run() {
				try {
					// The display is created on this thread, because an SWT display belongs to the
					// thread that creates it and all widget calls must then run there.
					display = new Display();
					WorkbenchHost.main(new String[0]);
				} catch (Throwable e) {
					failure = e;
				} finally {
					display.dispose();
				}
			}
		};
		ui.start();
		// Waits until the UI thread has created its display or has failed, before any syncExec
		// depends on the display.
		while (display == null && failure == null) {
			Thread.sleep(50);
		}
		window = shell("Cloud");
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		// Closing happens on the display's thread. The UI thread is then allowed up to 30 s to
		// end, and any error it recorded fails the class.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				window.close();
			}
		});
		ui.join(30000);
		if (failure != null) {
			throw new AssertionError("the window failed", failure);
		}
	}

	@Test
	public void viewsOpenWithTheManagersData() throws Exception {
		// Each pair holds a view's name, used for both its menu item and its tab, and a text one
		// of its rows must contain. null means the view is only opened.
		String[][] shown = {{"Scope", "(test-node)"}, {"Users", "test-root"}, {"Instances", instanceId},
				{"Storages", storageId}, {"Instance Backups", imageId}, {"Storage Backups", snapshotId}, {"Billing Alarms", null},
				{"User Detail", null}};
		for (String[] view : shown) {
			click(find(window, MenuItem.class, view[0]));
			final CTabItem tab = find(window, CTabItem.class, view[0]);
			until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return tab.getParent().getSelection() == tab;
				}
			});
			// Tree rows such as the node under its region exist only once their parents have been
			// expanded.
			expand(view(view[0]));
			if (view[1] != null) {
				find(view(view[0]), Item.class, view[1]);
			}
		}
		// Selecting the root identity in Users must fill User Detail through that view's selection
		// listener. The access key row shows that the values arrived.
		select(find(view("Users"), TreeItem.class, "test-root"));
		find(view("User Detail"), TableItem.class, "AKIASTANDINROOT00001");
	}

	@Test
	public void instanceIsCreatedListedAndDeleted() throws Exception {
		// The action is found as an item, the tool item in the Instances view's bar.
		click(find(view("Instances"), Item.class, "Create Instance"));
		Shell shell = shell("Create Instance");
		set(shell, "Region:", REGION);
		set(shell, "Facility ID:", "test-ui");
		set(shell, "Facility name:", "test ui");
		set(shell, "Node name:", "ui");
		set(shell, "Key pair:", "ops-key");
		set(shell, "Availability zone:", "us-east-1b");
		set(shell, "Launch in a VPC:", "true");
		set(shell, "Subnet:", "subnet-0a1e000000000a2");
		click(find(shell, Button.class, "Select..."));
		Shell ami = shell("Select AMI");
		// This is the image id the fixture instance was launched from.
		select(find(ami, TableItem.class, "ami-0a1e00000000000a1"));
		press(ami, IDialogConstants.OK_LABEL);
		click(find(shell, Button.class, "Details..."));
		Shell details = shell("Instance Details");
		set(details, "Instance type:", "m1.small");
		press(details, IDialogConstants.OK_LABEL);
		press(shell, IDialogConstants.OK_LABEL);
		confirm();

		CloudInstance created = instance("test-ui");
		assertEquals("us-east-1b", created.getAvailabilityZone());
		assertEquals("ops-key", created.getKeyPair());
		assertEquals("m1.small", created.getInstanceType());
		find(view("Instances"), TableItem.class, created.getInstanceId());
		// Two means the fixture instance plus the new one. The other test that launches an
		// instance deletes it before finishing.
		assertEquals(2, endpoint.getInstancesByRegion(REGION).size());

		// Deleting through the presenter instead of the UI checks that both the manager and the
		// view drop the instance.
		region().getInstanceRoot().deleteInstance(created.getInstanceId());
		assertNull(instance("test-ui"));
		gone(view("Instances"), created.getInstanceId());
	}

	@Test
	public void storageIsCreatedInTheSelectedZoneAttachedAndDetached() throws Exception {
		// Selecting a zone in Scope should preselect it in the storage dialog, which the Combo
		// lookup below then checks.
		expand(view("Scope"));
		select(find(view("Scope"), TreeItem.class, "us-east-1b"));
		// The count is taken first, because the earlier runs of other tests decide how many
		// storages already exist.
		int storages = endpoint.getStoragesByRegion(REGION).size();
		click(find(view("Storages"), Item.class, "Create Storage"));
		Shell shell = shell("Create Storage");
		find(shell, Combo.class, "us-east-1b");
		set(shell, "Storage name:", "test-data");
		set(shell, "Size (GiB):", "2");
		press(shell, IDialogConstants.OK_LABEL);
		confirm();
		List<CloudStorage> all = endpoint.getStoragesByRegion(REGION);
		assertEquals(storages + 1, all.size());
		CloudStorage storage = null;
		// If several storages share the name, the last one in the list is kept.
		for (CloudStorage s : all) {
			storage = "test-data".equals(s.getStorageName()) ? s : storage;
		}
		assertEquals(Integer.valueOf(2), storage.getSize());
		assertEquals("us-east-1b", storage.getAvailabilityZone());
		find(view("Storages"), TableItem.class, storage.getStorageId());

		select(find(view("Instances"), TableItem.class, instanceId));
		click(find(view("Instances"), Item.class, "Attach Storage"));
		shell = shell("Attach Storage");
		select(find(shell, TableItem.class, storage.getStorageId()));
		// The fixture storage, created in a different zone from the instance, must not be offered
		// in this dialog.
		gone(shell, storageId);
		set(shell, "Device:", "/dev/sdg");
		press(shell, IDialogConstants.OK_LABEL);
		confirm();
		storage = endpoint.getStorage(REGION, storage.getStorageId());
		assertEquals(instanceId, storage.getStorageAttachment().getInstanceId());
		assertEquals("/dev/sdg", storage.getStorageAttachment().getDevice());
		// Row text joins the columns with '|', so this matches only where the column after the id
		// shows the device.
		find(view("Storages"), TableItem.class, storage.getStorageId() + "|/dev/sdg|");

		click(find(view("Instances"), Item.class, "Detach Storage"));
		shell = shell("Detach Storage");
		// In this dialog, the row's column after the id is the storage name.
		select(find(shell, TableItem.class, storage.getStorageId() + "|test-data|"));
		press(shell, IDialogConstants.OK_LABEL);
		confirm();
		assertEquals("available", endpoint.getStorage(REGION, storage.getStorageId()).getState());
		// "id||" means the column after the id is now empty.
		find(view("Storages"), TableItem.class, storage.getStorageId() + "||");
	}

	@Test
	public void billingAlarmIsCreatedAndDeleted() throws Exception {
		click(find(view("Billing Alarms"), Item.class, "Create Billing Alarm"));
		Shell shell = shell("Create Billing Alarm");
		set(shell, "Alarm ID:", "test-alarm");
		set(shell, "Alarm name:", "charges");
		set(shell, "Description:", "EC2 charges");
		set(shell, "Target:", "AmazonEC2");
		set(shell, "Info limit (USD):", "10");
		set(shell, "Warning limit (USD):", "20");
		press(shell, IDialogConstants.OK_LABEL);
		confirm();
		// get(0) relies on no other alarm existing. This test deletes its own alarm, and the views
		// test expects none.
		BillingAlarm alarm = endpoint.getAllBillingAlarm().get(0);
		assertEquals("test-alarm", alarm.getAlarmId());
		assertEquals("AmazonEC2", alarm.getTarget());
		// The text "20" typed into the field arrives at the manager as 20.0.
		assertEquals(Double.valueOf(20), alarm.getThresholdWarnLimit());

		select(find(view("Billing Alarms"), TableItem.class, "test-alarm"));
		click(find(view("Billing Alarms"), Item.class, "Delete Billing Alarm"));
		confirm();
		assertEquals(0, endpoint.getAllBillingAlarm().size());
		gone(view("Billing Alarms"), "test-alarm");
	}

	@Test
	public void templateIsCreatedAndAnInstanceLaunchedFromIt() throws Exception {
		click(find(view("Templates"), Item.class, "Create Template"));
		Shell shell = shell("Create Template");
		set(shell, "Region:", REGION);
		set(shell, "Template ID:", "test-template");
		set(shell, "Template name:", "web");
		click(find(shell, Button.class, "Select..."));
		Shell ami = shell("Select AMI");
		select(find(ami, TableItem.class, "ami-0a1e00000000000a1"));
		press(ami, IDialogConstants.OK_LABEL);
		press(shell, IDialogConstants.OK_LABEL);
		confirm();
		assertEquals("web", endpoint.getTemplate("test-template").getTemplateName());
		assertEquals("ami-0a1e00000000000a1", endpoint.getTemplate("test-template").getImageId());
		find(view("Templates"), TableItem.class, "test-template");

		click(find(view("Instances"), Item.class, "Create Instance"));
		shell = shell("Create Instance");
		set(shell, "Region:", REGION);
		set(shell, "Facility ID:", "test-web");
		set(shell, "Facility name:", "test web");
		set(shell, "Node name:", "web");
		set(shell, "Key pair:", "standin-key");
		set(shell, "Availability zone:", "us-east-1a");
		set(shell, "Use a template:", "true");
		press(shell, IDialogConstants.OK_LABEL);
		confirm();
		CloudInstance created = instance("test-web");
		assertEquals("test-template", created.getTemplateId());
		assertEquals("ami-0a1e00000000000a1", created.getImageId());
		region().getInstanceRoot().deleteInstance(created.getInstanceId());

		// as the create instance dialog opens it for a template with a launch job
		EditTemplateJobArgumentDialog arguments = new EditTemplateJobArgumentDialog(window, "test-template", "launch");
		// Opening the dialog without blocking is needed, otherwise the call would keep the
		// display's thread inside the dialog's event loop.
		shell = open(arguments);
		set(shell, "Argument:", "--port 80");
		press(shell, IDialogConstants.OK_LABEL);
		// Pressing OK is queued, so the test waits for the shell to be disposed before reading the
		// arguments.
		closed(shell);
		assertEquals("launch", arguments.getArguments().get(0).getJobId());
		assertEquals("--port 80", arguments.getArguments().get(0).getArg());
	}

	private static Region region() {
		// The region is looked up each time through the activator's cloud manager, not the manager
		// made in openWindow.
		return (Region) Activator.getDefault().getCloudManager().getInventory().getFolder(IEC2Service.class).getRegion(REGION);
	}

	private static CloudInstance instance(String facilityId) throws Exception {
		// Returns null when no instance has the facility id, which the tests use to assert a
		// deletion.
		for (CloudInstance instance : endpoint.getInstancesByRegion(REGION)) {
			if (facilityId.equals(instance.getFacilityId())) {
				return instance;
			}
		}
		return null;
	}

	private static CreateIdentityRequest identity(String id, String accessKey, String secretKey, String managerUserId) {
		CreateIdentityRequest request = new CreateIdentityRequest();
		// The id doubles as the name, which is the text the Users view shows.
		request.id = request.name = id;
		request.description = "";
		request.key = new AccessKey();
		request.key.setAccessKey(accessKey);
		request.key.setSecretKey(secretKey);
		request.hinemosUserId = managerUserId;
		return request;
	}

	// Driving the widgets: everything that touches one runs on the display's thread.

	@SuppressWarnings("unchecked")
	private static <T> T ui(final Callable<T> task) {
		// After the UI thread has died there is nothing left to run the task, so the recorded
		// failure is reported immediately.
		if (failure != null) {
			throw new AssertionError("the window failed", failure);
		}
		// Index 0 holds the result and index 1 the throwable. syncExec returns only after run
		// finishes, so both are set when they are read below.
		final Object[] result = new Object[2];
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = task.call();
				} catch (Throwable e) {
					result[1] = e;
				}
			}
		});
		if (result[1] != null) {
			// Failures raised on the display's thread, including fail from shell, surface here on
			// the test thread.
			throw new AssertionError(result[1]);
		}
		return (T) result[0];
	}

	/**
	 * Opens a dialog that no action opens, as the code that holds it would, without blocking.
	 */
	private static Shell open(final Dialog dialog) {
		return ui(new Callable<Shell>() {
			@Override
			public Shell call() {
				// With blocking off, open returns right after showing the dialog, so the shell can
				// be handed back.
				dialog.setBlockOnOpen(false);
				dialog.open();
				return dialog.getShell();
			}
		});
	}

	/**
	 * Waits for the visible shell titled title; fails at once when an error dialog shows instead.
	 */
	private static Shell shell(final String title) throws Exception {
		// 600 polls of 50 ms give about 30 s before the lookup gives up.
		for (int i = 0; i < 600; i++) {
			Shell shell = ui(new Callable<Shell>() {
				@Override
				public Shell call() {
					for (Shell shell : display.getShells()) {
						if (shell.isVisible() && shell.getText().equals(title)) {
							return shell;
						}
						// An action's failure opens an error dialog with this title. In a JFace
						// message dialog the first label holds the icon and the second the
						// message, so the test fails with the error's text.
						if (shell.isVisible() && shell.getText().equals(Messages.getString("failed"))) {
							fail(all(shell, Label.class, null).get(1).getText());
						}
					}
					return null;
				}
			});
			if (shell != null) {
				return shell;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no shell " + title);
	}

	private static void closed(final Shell shell) throws Exception {
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The shell is disposed once the dialog has closed.
				return shell.isDisposed();
			}
		});
	}

	/**
	 * Waits up to 30 s for condition to hold on the display's thread.
	 */
	private static void until(Callable<Boolean> condition) throws Exception {
		// The condition is checked once more after the loop, so a timeout turns into an assertion
		// failure.
		for (int i = 0; i < 600 && !ui(condition); i++) {
			Thread.sleep(50);
		}
		assertTrue(ui(condition));
	}

	/**
	 * The contents of the tab of the view named name.
	 */
	private static Composite view(final String name) throws Exception {
		return ui(new Callable<Composite>() {
			@Override
			public Composite call() {
				// The first tab whose text contains name is used. Its control holds the view's
				// widgets.
				return (Composite) first(window, CTabItem.class, name).getControl();
			}
		});
	}

	/**
	 * Waits for the first widget under root of type that shows text (any text when null).
	 */
	private static <T extends Widget> T find(final Widget root, final Class<T> type, final String text) throws Exception {
		for (int i = 0; i < 600; i++) {
			T widget = ui(new Callable<T>() {
				@Override
				public T call() {
					// Only the current widget tree is searched on each poll, so widgets created
					// later are found on a later pass.
					return first(root, type, text);
				}
			});
			if (widget != null) {
				return widget;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static void gone(final Widget root, final String text) throws Exception {
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only table rows are checked, and the condition holds once no row contains the
				// text.
				return first(root, TableItem.class, text) == null;
			}
		});
	}

	private static <T extends Widget> T first(Widget root, Class<T> type, String text) {
		List<T> found = all(root, type, text);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The widgets under root (controls, items, menus) of type that show text, in tree order.
	 */
	private static <T extends Widget> List<T> all(Widget root, Class<T> type, String text) {
		// The list grows while it is walked, so an index loop is used. This gives a breadth-first
		// order without a second collection.
		List<Widget> widgets = new ArrayList<>(Arrays.asList(root));
		for (int i = 0; i < widgets.size(); i++) {
			Widget widget = widgets.get(i);
			if (widget instanceof Composite) {
				widgets.addAll(Arrays.asList(((Composite) widget).getChildren()));
			}
			// A shell's menu bar is not one of its children, so it is added separately, and its
			// items are added next.
			if (widget instanceof Shell && ((Shell) widget).getMenuBar() != null) {
				widgets.add(((Shell) widget).getMenuBar());
			}
			if (widget instanceof Menu) {
				widgets.addAll(Arrays.asList(((Menu) widget).getItems()));
			}
			if (widget instanceof MenuItem && ((MenuItem) widget).getMenu() != null) {
				widgets.add(((MenuItem) widget).getMenu());
			}
			// These classes expose their items through getItems, not getChildren. The match is on
			// the exact simple name, so a subclass with another name is skipped. Each returned
			// array is a subtype of Widget[], so the cast holds.
			for (String items : new String[] {"Table", "Tree", "TreeItem", "ToolBar", "CTabFolder"}) {
				if (widget.getClass().getSimpleName().equals(items)) {
					try {
						widgets.addAll(Arrays.asList((Widget[]) widget.getClass().getMethod("getItems").invoke(widget)));
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		List<T> found = new ArrayList<>();
		for (Widget widget : widgets) {
			// The text match is a substring test, so "us-east-1" would also match a row for
			// "us-east-1b".
			if (type.isInstance(widget) && (text == null || text(widget).contains(text))) {
				found.add(type.cast(widget));
			}
		}
		return found;
	}

	/**
	 * The text a widget shows; a table row's is the texts of its columns.
	 */
	private static String text(Widget widget) {
		if (widget instanceof TableItem) {
			StringBuilder text = new StringBuilder();
			// A table without columns still has text at index 0, hence the minimum of 1. For
			// example, cells "a" and "b" give "a|b|".
			for (int i = 0; i < Math.max(1, ((TableItem) widget).getParent().getColumnCount()); i++) {
				text.append(((TableItem) widget).getText(i)).append('|');
			}
			return text.toString();
		}
		try {
			// Widgets with no getText method count as showing "".
			return String.valueOf(widget.getClass().getMethod("getText").invoke(widget));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The field that follows the label titled label.
	 */
	private static Control field(final Shell shell, final String label) {
		return ui(new Callable<Control>() {
			@Override
			public Control call() {
				Label title = first(shell, Label.class, label);
				List<Control> siblings = Arrays.asList(title.getParent().getChildren());
				// The field is the control that comes right after the label among its parent's
				// children, which is how the dialogs lay out label and field pairs.
				return siblings.get(siblings.indexOf(title) + 1);
			}
		});
	}

	/**
	 * Types value into the field after label, or chooses it there; a check box is checked by "true".
	 */
	private static void set(Shell shell, String label, final String value) {
		final Control field = field(shell, label);
		ui(new Callable<Object>() {
			@Override
			public Object call() {
				if (field instanceof Combo) {
					((Combo) field).select(((Combo) field).indexOf(value));
					field.notifyListeners(SWT.Modify, new Event());
				} else if (field instanceof Button) {
					((Button) field).setSelection(Boolean.parseBoolean(value));
					field.notifyListeners(SWT.Selection, new Event());
				} else {
					((Text) field).setText(value);
				}
				return null;
			}
		});
	}

	/**
	 * Selects a row of a table or tree as a click does.
	 */
	private static void select(final Item item) {
		ui(new Callable<Object>() {
			@Override
			public Object call() {
				Event event = new Event();
				// The item is put in the event, because table and tree listeners read the chosen
				// row from it.
				event.item = item;
				if (item instanceof TableItem) {
					((TableItem) item).getParent().setSelection((TableItem) item);
					((TableItem) item).getParent().notifyListeners(SWT.Selection, event);
				} else {
					((TreeItem) item).getParent().setSelection((TreeItem) item);
					((TreeItem) item).getParent().notifyListeners(SWT.Selection, event);
				}
				return null;
			}
		});
	}

	/**
	 * Expands every row of the trees under root, as clicks on them do.
	 */
	private static void expand(final Composite root) {
		ui(new Callable<Object>() {
			@Override
			public Object call() {
				// The scan restarts after each expansion, since expanding may add child rows. It
				// ends after a full pass that expands nothing.
				for (boolean more = true; more;) {
					more = false;
					for (TreeItem item : all(root, TreeItem.class, null)) {
						if (!item.getExpanded() && item.getItemCount() > 0) {
							Event event = new Event();
							event.item = item;
							// The Expand event is sent before the row opens, as a click does, so a
							// viewer can create the children first.
							item.getParent().notifyListeners(SWT.Expand, event);
							item.setExpanded(true);
							more = true;
							break;
						}
					}
				}
				return null;
			}
		});
	}

	/**
	 * Clicks a button, tool item or menu item; what it opens may block, so the click is queued.
	 */
	private static void click(final Widget widget) {
		// The listener may open a modal dialog that blocks its caller, so the event is queued
		// instead of sent directly.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				widget.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	private static void press(Shell shell, String button) throws Exception {
		click(find(shell, Button.class, button));
	}

	/**
	 * Confirms an action and closes the report of its success.
	 */
	private static void confirm() throws Exception {
		// The confirmation comes first and the success report second. shell fails immediately if
		// an error dialog appears in its place.
		press(shell(Messages.getString("confirmed")), IDialogConstants.OK_LABEL);
		press(shell(Messages.getString("successful")), IDialogConstants.OK_LABEL);
	}
}
