/*
 * Runs the presenter-only client jobs end to end against one manager VM. The ManagerProcess class
 * rule starts that VM and waits for its client settings before registerAccount runs.
 * registerAccount registers the root identity and keeps the manager, inventory and us-east-1
 * region in static fields that every test shares. Each test builds requests with the static
 * helpers, calls the presenter, and checks the returned objects and the observer events it
 * recorded. Every deletion is followed by an update call before the empty result is asserted.
 */
package com.albelor.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.albelor.cloud.aws.presenter.AccessKey;
import com.albelor.cloud.aws.presenter.CloudResourceManager;
import com.albelor.cloud.aws.presenter.CollectionObserver2;
import com.albelor.cloud.aws.presenter.CreateIdentityRequest;
import com.albelor.cloud.aws.presenter.CreateInstanceBackupRequest;
import com.albelor.cloud.aws.presenter.CreateInstanceRequest;
import com.albelor.cloud.aws.presenter.CreateStorageBackupRequest;
import com.albelor.cloud.aws.presenter.CreateStorageRequest;
import com.albelor.cloud.aws.presenter.CreateTemplateRequest;
import com.albelor.cloud.aws.presenter.IEC2Service;
import com.albelor.cloud.aws.presenter.IIdentity;
import com.albelor.cloud.aws.presenter.IInstance;
import com.albelor.cloud.aws.presenter.IStorage;
import com.albelor.cloud.aws.presenter.ITemplate;
import com.albelor.cloud.aws.presenter.ITemplateManagement;
import com.albelor.cloud.aws.presenter.Identity;
import com.albelor.cloud.aws.presenter.InstanceBackupRoot;
import com.albelor.cloud.aws.presenter.Inventory;
import com.albelor.cloud.aws.presenter.ModifyIdentityRequest;
import com.albelor.cloud.aws.presenter.Region;
import com.albelor.cloud.aws.presenter.StorageBackup;
import com.albelor.cloud.aws.presenter.StorageBackupRoot;
import com.albelor.cloud.aws.presenter.ValueObserver2;
import com.albelor.cloud.aws.resources.AvailabilityZone;
import com.albelor.cloud.aws.resources.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The client jobs that only the presenter reaches (no view, action or dialog of the plug-in calls
 * them: cloud users, backups, modifying and deleting templates), against the manager (with the AWS
 * stand-in and PostgreSQL) in its own VM. The account's top-level cloud user (root keys of the
 * stand-in's account) is registered first through the identity tree; the other jobs run as it.
 */
public class PresenterTest {
	@ClassRule
	public static final ManagerProcess manager = new ManagerProcess();

	private static CloudResourceManager cm;
	private static Inventory inventory;
	private static Region region;

	@BeforeClass
	public static void registerAccount() throws Exception {
		new Activator();
		cm = (CloudResourceManager) Activator.getDefault().getCloudManager();
		cm.getIdentityManagement().getCategories()[0].createChildIdentity(
				identity("test-root", "AKIASTANDINROOT00001", "rootSecretKey0000000000000000000000000001", cm.getAccountName()));
		inventory = cm.getInventory();
		region = (Region) inventory.getFolder(IEC2Service.class).getRegion("us-east-1");
	}

	@Test
	public void childUserIsCreatedModifiedAndDeleted() throws Exception {
		Identity parent = inventory.getCredential();
		assertEquals("test-root", parent.getId());
		final List<Object> events = new ArrayList<>();
		// events is shared by every step of this test and is read by index. Index 0 is the "added"
		// string, index 1 is the update date from the modification, and index 2 is the "removed"
		// string.
		parent.addPropertyObserver2(IIdentity.p2.identities, recorder(events));
		parent.createChildIdentity(identity("test-alice", "AKIASTANDINALICE0001", "aliceSecretKey000000000000000000000000001", "test-reader"));
		Identity child = (Identity) cm.getIdentityManagement().getIdentity("test-alice");
		// The "added" entry must already be in the list when this assertion runs, right after
		// createChildIdentity returns.
		assertEquals(Arrays.<Object>asList("added test-alice"), events);
		assertEquals(parent, child.getParent());

		child.addPropertyObserver2(IIdentity.p2.updateDate, new ValueObserver2<Date>() {
			@Override
			public void propertyChanged(ValueChangedEvent<Date> event) {
				events.add(event.getNewValue());
			}
		});
		// Lets the clock advance a few milliseconds before the modification, so the update date it
		// produces lies after the creation instant.
		Thread.sleep(5);
		ModifyIdentityRequest modify = new ModifyIdentityRequest();
		modify.name = "renamed";
		modify.description = "modified";
		// The child's current access key is passed back unchanged, so only the name and
		// description differ from what it had.
		modify.key = child.getAccessKey();
		modify.hinemosUserId = "test-reader";
		child.modifyIdentity(modify);
		assertEquals("renamed", child.getName());
		// Index 1, because index 0 holds the "added test-alice" string from the collection
		// observer.
		assertEquals(child.getUpdateDate(), events.get(1));

		parent.deleteChildIdentity("test-alice");
		// The empty child list and the "removed" event are checked only after this refresh. The
		// removal may therefore be recorded by the delete or by the update.
		cm.getIdentityManagement().update();
		assertEquals(0, parent.getIdentities().length);
		assertEquals("removed test-alice", events.get(2));
	}

	@Test
	public void backupsAreCreatedRestoredAndDeleted() throws Exception {
		IInstance instance = createInstance("test-back");
		InstanceBackupRoot images = region.getBackupManagement().getInstanceBackupRoot();
		CreateInstanceBackupRequest imageRequest = new CreateInstanceBackupRequest();
		imageRequest.instanceId = instance.getInstanceId();
		imageRequest.imageName = "test-image";
		imageRequest.description = "backup";
		// noReboot and withEBSVolume are set explicitly so the image request carries no defaults.
		imageRequest.noReboot = true;
		imageRequest.withEBSVolume = false;
		String imageId = images.createInstanceBackup(imageRequest).getImageId();
		// Expects exactly one backup. This assumes no earlier test left instance backups in the
		// shared region.
		assertEquals(1, images.getInstanceBackups().length);

		CreateInstanceRequest restore = instanceRequest("test-restored");
		// Reuses an ordinary instance request with only the image id swapped for the new backup.
		// The restored instance therefore keeps zone us-east-1a, which is what the assertion
		// checks.
		restore.image.setImageId(imageId);
		assertEquals("us-east-1a", region.getInstanceRoot().restore(restore).getAvailabilityZone());
		images.deleteInstanceBackup(imageId);
		images.update();
		assertEquals(0, images.getInstanceBackups().length);

		IStorage storage = region.getStorageRoot().createStorage(storage(null));
		StorageBackupRoot snapshots = region.getBackupManagement().getStorageBackupRoot();
		CreateStorageBackupRequest snapshotRequest = new CreateStorageBackupRequest();
		snapshotRequest.storageId = storage.getStorageId();
		snapshotRequest.snapshotName = "test-snapshot";
		snapshotRequest.description = "backup";
		StorageBackup snapshot = (StorageBackup) snapshots.createStorageBackup(snapshotRequest);
		assertNotNull(region.getStorageRoot().restore(storage(snapshot.getSnapshotId())).getStorageId());
		snapshots.deleteStorageBackup(snapshot.getSnapshotId());
		snapshots.update();
		assertEquals(0, snapshots.getStorageBackups().length);
	}

	@Test
	public void templateIsCreatedModifiedAndDeleted() throws Exception {
		ITemplateManagement templates = inventory.getFolder(ITemplateManagement.class);
		CreateTemplateRequest request = new CreateTemplateRequest();
		request.setRegion("us-east-1");
		request.setTemplateId("test-template");
		request.setTemplateName("web");
		request.setImageId("ami-0a1e00000000000a1");
		ITemplate template = templates.createTemplate(request);
		final List<Object> events = new ArrayList<>();
		// Records the template name of every new cloudTemplate value. A modification that fires
		// more or fewer changes breaks the exact one-element list asserted below.
		template.addPropertyObserver2(ITemplate.p2.cloudTemplate, new ValueObserver2<com.albelor.ws.cloud.CloudTemplate>() {
			@Override
			public void propertyChanged(ValueChangedEvent<com.albelor.ws.cloud.CloudTemplate> event) {
				events.add(event.getNewValue().getTemplateName());
			}
		});
		// The same request object is reused, so the template id, region and image stay as created
		// and only the name changes.
		request.setTemplateName("db");
		templates.modifyTemplate(template, request);
		assertEquals(Arrays.<Object>asList("db"), events);
		assertEquals("db", templates.getTemplate("test-template").getTemplateName());

		templates.deleteTemplate("test-template");
		templates.update();
		// After delete and update, getTemplate is expected to return null for the id, not a stale
		// object.
		assertNull(templates.getTemplate("test-template"));
	}

	private static IInstance createInstance(String facilityId) {
		return region.getInstanceRoot().createInstance(instanceRequest(facilityId));
	}

	/**
	 * The facility id doubles as its name. The image and zone are fresh objects, so the caller can
	 * replace the image id, as the restore step does.
	 */
	private static CreateInstanceRequest instanceRequest(String facilityId) {
		CreateInstanceRequest request = new CreateInstanceRequest();
		request.facilityId = facilityId;
		request.facilityName = facilityId;
		request.image = new Image();
		request.image.setImageId("ami-0a1e00000000000a1");
		request.availabilityZone = new AvailabilityZone();
		request.availabilityZone.setZoneName("us-east-1a");
		request.instanceType = "t1.micro";
		request.keyName = "standin-key";
		return request;
	}

	private static CreateStorageRequest storage(String snapshotId) {
		CreateStorageRequest request = new CreateStorageRequest();
		request.setAvailabilityZone("us-east-1a");
		request.storageName = "test-volume";
		request.storageKind = "standard";
		request.storageSize = 1;
		request.snapshotId = snapshotId;
		return request;
	}

	/**
	 * managerUserId is stored in the request's hinemosUserId field. The root gets the account name
	 * here, the child a fixed reader user.
	 */
	private static CreateIdentityRequest identity(String id, String accessKey, String secretKey, String managerUserId) {
		CreateIdentityRequest request = new CreateIdentityRequest();
		request.id = id;
		request.name = id;
		request.description = "";
		request.key = new AccessKey();
		request.key.setAccessKey(accessKey);
		request.key.setSecretKey(secretKey);
		request.hinemosUserId = managerUserId;
		return request;
	}

	/**
	 * Only fit for collections of IIdentity elements. Any other element type fails the cast with a
	 * ClassCastException inside the observer.
	 */
	private static <E> CollectionObserver2<E> recorder(final List<Object> events) {
		return new CollectionObserver2<E>() {
			@Override
			public void elementAdded(ElementAddedEvent<E> event) {
				events.add("added " + ((IIdentity) event.getAddedElement()).getId());
			}

			@Override
			public void elementRemoved(ElementRemovedEvent<E> event) {
				events.add("removed " + ((IIdentity) event.getRemovedElement()).getId());
			}
		};
	}
}
