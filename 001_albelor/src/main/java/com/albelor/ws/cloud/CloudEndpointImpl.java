/*
 * Exposes cloud management operations as a JAX-WS SOAP endpoint, each operation a thin wrapper
 * that passes work to a CloudControllerLocal session bean. Most operations run the same steps in
 * the same order: a debug log line, argument checks driven by the annotations on the operation's
 * own parameters, a role check against the caller's credentials from the injected
 * WebServiceContext, a fresh bean lookup for the caller's account, and then the delegated call,
 * with returned arrays wrapped as lists. The injected context is the only instance state, so calls
 * share nothing else. Declared faults reach the client unchanged, and any other exception is
 * wrapped in CloudManagerFault.
 */
package com.albelor.ws.cloud;

import com.albelor.cloud.bean.AvailabilityZone;
import com.albelor.cloud.bean.BillingAlarm;
import com.albelor.cloud.bean.CloudInstance;
import com.albelor.cloud.bean.CloudInstanceBackup;
import com.albelor.cloud.bean.CloudManagerFault;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.bean.CloudStorageBackup;
import com.albelor.cloud.bean.CloudTemplate;
import com.albelor.cloud.bean.CloudType;
import com.albelor.cloud.bean.CloudUser;
import com.albelor.cloud.bean.CreateInstanceBackupRequest;
import com.albelor.cloud.bean.CreateInstanceByTemplateRequest;
import com.albelor.cloud.bean.CreateInstanceRequest;
import com.albelor.cloud.bean.CreateStorageBackupRequest;
import com.albelor.cloud.bean.CreateStorageRequest;
import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.KeyPair;
import com.albelor.cloud.bean.Region;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.SecurityGroup;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.Subnet;
import com.albelor.cloud.ejb.session.CloudControllerLocal;
import com.albelor.cloud.ejb.session.CloudControllerLocalHome;
import com.albelor.cloud.factory.CloudRoleConstants;
import com.albelor.cloud.validation.ValidationFault;
import com.albelor.cloud.validation.ValidationUtil;
import com.albelor.cloud.validation.annotation.FilterCondition;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.NotNullContainer;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidUserPass;
import com.albelor.ws.endpoint.HttpAuthenticator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import org.jboss.logging.Logger;
import org.jnp.interfaces.NamingContext;

@WebService(
		serviceName = "CloudEndpointService",
		portName = "CloudEndpointPort",
		targetNamespace = "http://cloud.ws.albelor.com",
		endpointInterface = "com.albelor.ws.cloud.CloudEndpoint")
public class CloudEndpointImpl implements CloudEndpoint, CloudRoleConstants {

	/**
	 * The container injects this context, and it is consulted on every request. echo, authCheck
	 * and getCloudControllerLocal all read the caller's identity through it. It is the only field,
	 * so the endpoint keeps no per-caller state of its own between calls, and two concurrent
	 * requests differ only in what this context reports.
	 */
	@Resource
	private WebServiceContext wsctx;

	/**
	 * Runs the annotation-driven argument checks for one operation. It finds that operation by
	 * reflection, using the name and exact parameter types given. It then hands the Method and the
	 * actual argument values to the shared method validator, which reads the constraint
	 * annotations placed on the parameters. group selects a validation group: callers pass null
	 * for the default rules, "creation", "modification", or "addInstance". A ValidationFault from
	 * the validator propagates to the calling operation unchanged.
	 */
	private void validate(String methodName,
			Class<?>[] paramTypes,
			Object[] params,
			String group) throws ValidationFault {
		Method method = null;
		try {
			// getDeclaredMethod looks only at the runtime class's own declarations, not at
			// superclasses, and needs an exact match. List.class matches a List<Filter> parameter
			// because generic types are erased. A misspelt name, or types in the wrong order or
			// number, throws NoSuchMethodException instead. For example, getTemplateScripts passes
			// two empty arrays and so looks up its own no-argument method.
			method = getClass().getDeclaredMethod(methodName, paramTypes);
		} catch (Exception e) {
			// A failed lookup means the name or type list does not match the caller's signature,
			// not that the client sent bad input, so it is raised as an unchecked
			// IllegalStateException. In each operation below it lands in the catch of Exception
			// and reaches the client as a CloudManagerFault.
			throw new IllegalStateException(e);
		}

		// getDeclaredMethod throws rather than returning null, so once the try block has completed
		// this test always passes and the validator always runs.
		if (method != null) {
			ValidationUtil.getMethodValidator().validate(method, params, group);
		}
	}

	/**
	 * A diagnostic round trip. The caller is authenticated with an empty list of demanded roles,
	 * then the argument comes back twice, joined by a comma and a space: "ping" returns "ping,
	 * ping". A null argument returns "null, null", because string concatenation renders null as
	 * the word. Faults from HttpAuthenticator propagate without logging or wrapping, unlike most
	 * operations here.
	 */
	public String echo(String string) throws InvalidUserPass, InvalidRole,
			HinemosUnknown {
		ArrayList<String> roleList = new ArrayList<String>();
		HttpAuthenticator.authCheck(wsctx, roleList);
		return string + ", " + string;
	}

	/**
	 * Obtains a new CloudControllerLocal bean for the current caller on every call. The account
	 * name is read from the request context, a naming context bound to that account is fetched,
	 * the local home registered as "CloudControllerLocal" is looked up in it, and create() yields
	 * the bean. Operations call this only after validation and the role check have passed, so
	 * rejected requests never reach the naming service.
	 */
	private CloudControllerLocal getCloudControllerLocal() throws CloudManagerFault, InvalidUserPass {
		CloudControllerLocal cloud = null;
		try {
			String acount = HttpAuthenticator.getAccount(wsctx);
			NamingContext namingContext = HttpAuthenticator.getContext(acount);
			CloudControllerLocalHome localHome = (CloudControllerLocalHome) namingContext.lookup("CloudControllerLocal");
			cloud = localHome.create();
		} catch (InvalidUserPass e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
		// cloud is assigned only on the success path, and every failure path throws, so the value
		// returned here is the bean from create().
		return cloud;
	}

	/**
	 * Demands the given rights for the current caller. The varargs are copied into a new mutable
	 * ArrayList, because HttpAuthenticator.authCheck takes a list:
	 * authCheck("CloudManagementRead") sends a one-element list. Operations that need several
	 * rights call this once per right. The first missing right therefore throws InvalidRole, and
	 * the later rights are never checked.
	 */
	private void authCheck(String... demandingRight) throws InvalidUserPass,
			InvalidRole, HinemosUnknown {
		HttpAuthenticator.authCheck(wsctx, new ArrayList<String>(
				Arrays.asList(demandingRight)));
	}

//-----------------------------------------------------------------
// Instance service.
//-----------------------------------------------------------------
	@Override
	public CloudInstance addInstance(
			@NotNull
			@IntoEntity
			CreateInstanceRequest instance)
			throws InvalidUserPass, InvalidRole,
			ValidationFault, CloudManagerFault {
		// Creates an instance from a CreateInstanceRequest and returns the CloudInstance built by
		// the controller. The request is checked in the "addInstance" validation group, which no
		// other operation uses, and the caller needs CloudManagementExecute. Validation runs
		// before the role check, so a malformed request is answered with a ValidationFault even
		// when the caller would also fail the role check.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling addInstance");

		try {
			validate("addInstance",
					new Class[]{CreateInstanceRequest.class},
					new Object[]{instance},
					"addInstance");

			// check role
			authCheck("CloudManagementExecute");

			// The bean is looked up only at this point, after both checks have succeeded, so no
			// lookup cost is paid for rejected calls.
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.createInstance(instance);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudInstance addInstanceByTemplate(
			@NotNull
			@IntoEntity
			CreateInstanceByTemplateRequest request)
			throws InvalidUserPass, InvalidRole,
			ValidationFault, CloudManagerFault {
		// Logs under the CloudEndpoint category rather than CloudEndpointImpl, as do
		// startInstance, stopInstance and the template operations. Logging configuration must
		// cover both categories to capture all of this endpoint's output.
		Logger.getLogger(CloudEndpoint.class).debug("calling addInstanceByTemplate");
		try {
			// With a null group only the default constraints on the request apply, in contrast to
			// addInstance's dedicated "addInstance" group.
			validate("addInstanceByTemplate",
					new Class[]{CreateInstanceByTemplateRequest.class},
					new Object[]{request},
					null);

			// check role
			authCheck("CloudManagementExecute");
			// Creating from a template also needs all three job-management rights on top of
			// CloudManagementExecute, four checks in all. A caller who lacks only
			// JobManagementExecute passes the first three checks and is refused at the last one
			// with InvalidRole.
			authCheck("JobManagementRead");
			authCheck("JobManagementWrite");
			authCheck("JobManagementExecute");

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.createInstanceByTemplate(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudInstance restoreInstance(@NotNull @IntoEntity RestoreInstanceRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Rebuilds an instance from a RestoreInstanceRequest. It needs CloudManagementExecute and
		// handles faults as addInstance does, but it validates with the default group.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling restoreInstance");

		try {
			validate("restoreInstance",
					new Class[]{RestoreInstanceRequest.class},
					new Object[]{request},
					null);

			// check role
			authCheck("CloudManagementExecute");

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.restoreInstance(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeInstance(@NotNull String regionName, @NotNull String instanceId)
			throws InvalidUserPass, InvalidRole, ValidationFault, CloudManagerFault {
		// Deletes the instance named by region and instance id and returns nothing, so success
		// shows only as the absence of a fault. Both strings are marked @NotNull and go to the
		// validator in declaration order: region first, then instance id.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling removeInstance");
		try {
			validate("removeInstance",
					new Class[]{String.class, String.class},
					new Object[]{regionName, instanceId},
					null);

			// check role
			authCheck("CloudManagementExecute");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.removeInstance(regionName, instanceId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudInstance getInstance(@NotNull String regionName, @NotNull String instanceId) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Reads one instance by region and id with only CloudManagementRead. Across this endpoint,
		// lookups demand CloudManagementRead. Changes to instances, storage and backups demand
		// CloudManagementExecute, and changes to alarms, cloud users, node registrations and
		// templates demand CloudManagementWrite.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getInstances");
		try {
			validate("getInstance",
					new Class[]{String.class, String.class},
					new Object[]{regionName, instanceId},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			// The controller's result is returned without inspection or conversion.
			return controller.findInstance(regionName, instanceId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<CloudInstance> getInstancesByRegion(@NotNull String regionName) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Lists the instances of one region. The controller returns an array.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getInstancesByRegion");
		try {
			validate("getInstancesByRegion",
					new Class[]{String.class},
					new Object[]{regionName},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			// Arrays.asList wraps the array in a fixed-size list backed by it instead of copying,
			// which is all the response serialization needs. An empty array gives an empty list. A
			// null array makes Arrays.asList throw NullPointerException, which the catch of
			// Exception below turns into a CloudManagerFault.
			return Arrays.asList(controller.findInstancesByRegion(regionName));
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public InstanceStateChange startInstance(@NotNull StartInstanceRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Starts an instance and returns the state transition reported by the controller. Its
		// parameter is @NotNull without @IntoEntity, as in stopInstance.
		Logger.getLogger(CloudEndpoint.class).debug("calling startInstance");
		try {
			validate("startInstance",
					new Class[] { StartInstanceRequest.class },
					new Object[] { request },
					null);

			// check role
			authCheck("CloudManagementExecute");
			// The job-management rights are demanded only when the request's run-job flag is set.
			// With the flag off the caller needs CloudManagementExecute alone; with it on, all
			// four rights. The flag is read only after validate has run on the request.
			if (request.getRunJobFlg()) {
				authCheck("JobManagementRead");
				authCheck("JobManagementWrite");
				authCheck("JobManagementExecute");
			}

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.startInstance(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public InstanceStateChange stopInstance(@NotNull StopInstanceRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Stops an instance. It mirrors startInstance: the run-job flag decides whether the
		// job-management rights are also demanded, it logs under the same category, and the
		// controller's InstanceStateChange is returned unchanged.
		Logger.getLogger(CloudEndpoint.class).debug("calling stopInstance");
		try {
			validate("stopInstance",
					new Class[] { StopInstanceRequest.class },
					new Object[] { request }, 
					null);

			// check role
			authCheck("CloudManagementExecute");
			if (request.getRunJobFlg()) {
				authCheck("JobManagementRead");
				authCheck("JobManagementWrite");
				authCheck("JobManagementExecute");
			}

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.stopInstance(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpoint.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

//-----------------------------------------------------------------
// Billing service.
//-----------------------------------------------------------------

	@Override
	public BillingAlarm addBillingAlarm(@NotNull @IntoEntity BillingAlarm alarm) throws CloudManagerFault {
		// Stores a new billing alarm and returns the controller's result. It is validated in the
		// "creation" group and requires CloudManagementWrite. Its signature declares only
		// CloudManagerFault, so there are no separate catches for credential, role or validation
		// faults. Those land in the Exception clause below and reach the client wrapped in a
		// CloudManagerFault, logged once.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling addBillingAlarm");
		try {
			validate("addBillingAlarm",
					new Class[]{BillingAlarm.class},
					new Object[]{alarm},
					"creation");

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			BillingAlarm ba = controller.createBillingAlarm(alarm);
			return ba;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public BillingAlarm getBillingAlarm(@Identity String alarmId) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Fetches one alarm by id. The id carries @Identity rather than @NotNull, so the
		// validator's rules for @Identity decide which ids are acceptable. Reading needs
		// CloudManagementRead.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getBillingAlarm");
		try {
			validate("getBillingAlarm",
					new Class[]{String.class},
					new Object[]{alarmId},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.findBillingAlarm(alarmId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeBillingAlarm(@Identity String alarmId) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Deletes an alarm by id under the same @Identity check as getBillingAlarm, but demands
		// CloudManagementWrite instead of read rights.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling removeBillingAlarm");
		try {
			validate("removeBillingAlarm",
					new Class[]{String.class},
					new Object[]{alarmId},
					null);

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.removeBillingAlarm(alarmId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<BillingAlarm> getAllBillingAlarm() throws CloudManagerFault,
			InvalidUserPass, InvalidRole {
		// Takes no arguments, so there is no validate step and no ValidationFault in the signature
		// or the catch chain. Only the role check, the bean lookup or the controller can fail
		// here.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAllBillingAlarm");
		try {
			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findAllBillingAlarm());
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public BillingAlarm modifyBillingAlarm(@NotNull @IntoEntity BillingAlarm ba) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Updates an alarm, then returns it as read back from the controller. The caller therefore
		// sees the stored state rather than the object it sent. Validation uses the default group,
		// whereas modifyCloudUser uses "modification".
		Logger.getLogger(CloudEndpointImpl.class).debug("calling modifyBillingAlarm");
		try {
			validate("modifyBillingAlarm",
					new Class[]{BillingAlarm.class},
					new Object[]{ba},
					null);

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.modifyBillingAlarm(ba);
			// The read-back uses the id carried inside the submitted alarm, on the same bean
			// instance that performed the update.
			return controller.findBillingAlarm(ba.getAlarmId());
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

//-----------------------------------------------------------------
// Cloud user service.
//-----------------------------------------------------------------

	@Override
	public CloudUser addCloudUser(@NotNull @IntoEntity CloudUser cu) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Registers a cloud user, validated in the "creation" group and requiring
		// CloudManagementWrite. Unlike addBillingAlarm, it declares and catches each fault
		// separately, so credential and role faults reach the client with their own types.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling addCloudUser");
		try {
			validate("addCloudUser",
					new Class[]{CloudUser.class},
					new Object[]{cu},
					"creation");

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.createCloudUser(cu);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<CloudUser> getAllCloudUser() throws CloudManagerFault,
			InvalidUserPass, InvalidRole {
		// Lists all cloud users with read rights only. There are no arguments, so there is no
		// validation step.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAllCloudUser");
		try {
			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findAllCloudUser());
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudUser getCloudUser(@Identity(elementId="cloudUser.cloudUserId") String cloudUserId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		// Fetches one cloud user. The @Identity annotation on the id carries the element name
		// "cloudUser.cloudUserId", the same value removeCloudUser uses, so both hand the validator
		// identical metadata for this id.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getCloudUser");
		try {
			validate("getCloudUser",
					new Class[]{String.class},
					new Object[]{cloudUserId},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.findCloudUser(cloudUserId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}
	
	@Override
	public List<CloudUser> getCloudUsers(
			@NotNullContainer
			@NotNull
			@FilterCondition(filters = { "cloudUserId",
					"cloudUserName", "secretKey", "accessKey", "cloudId",
					"description", "cloudUserType", "parentCloudUserId",
					"userId", "regDate", "updateDate", "regUser", "updateUser"})
			List<Filter> filters
			) throws CloudManagerFault,
			InvalidUserPass, InvalidRole,
			ValidationFault {
		// Searches cloud users by a list of filters. The list carries @NotNullContainer, @NotNull
		// and @FilterCondition. @FilterCondition names the thirteen CloudUser properties, from
		// cloudUserId through updateUser, that are given to the validator as filterable, and a new
		// searchable property would have to appear in that list.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getCloudUsers");
		try {
			// The raw List.class in the type array matches the List<Filter> parameter because
			// generic types are erased at run time.
			validate("getCloudUsers",
					new Class[]{List.class},
					new Object[]{filters},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			// toArray with a zero-length Filter array returns a new Filter array sized to the
			// list, in list order. An empty filter list yields an empty array, which is passed to
			// the controller as is.
			CloudUser[] cus = controller.findCloudUsers(filters.toArray(new Filter[0]));
			return Arrays.asList(cus);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeCloudUser(@Identity(elementId="cloudUser.cloudUserId") String cloudUserId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		// Deletes a cloud user by id. It uses the same @Identity element name as getCloudUser but
		// requires CloudManagementWrite.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling removeCloudUser");
		try {
			validate("removeCloudUser",
					new Class[]{String.class},
					new Object[]{cloudUserId},
					null);

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.removeCloudUser(cloudUserId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudUser modifyCloudUser(@NotNull @IntoEntity CloudUser cu)
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		// Updates a cloud user, validated in the "modification" group, the only operation that
		// uses that group. The user is then read back by the id carried in the submitted object,
		// so the response reflects what the controller stored.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling modifyCloudUser");
		try {
			validate("modifyCloudUser",
					new Class[]{CloudUser.class},
					new Object[]{cu},
					"modification");

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.modifyCloudUser(cu);
			return controller.findCloudUser(cu.getCloudUserId());
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

//-----------------------------------------------------------------
// CloudType service.
//-----------------------------------------------------------------

	@Override
	public List<CloudType> getAllCloudType() throws CloudManagerFault,
			InvalidUserPass, InvalidRole {
		// Lists every cloud type with read rights only. There are no arguments and hence no
		// validation step or ValidationFault.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAllCloudType");
		try {
			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findAllCloudType());
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}


//-----------------------------------------------------------------
// Region service.
//-----------------------------------------------------------------

	@Override
	public List<SecurityGroup> getSecurityGroupsByRegion(
			@NotNull
			String regionName)
			throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Lists a region's security groups without filters. getSecurityGroups below takes a filter
		// list in addition to the region.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getSecurityGroupsByRegion");
		try {
			validate("getSecurityGroupsByRegion",
					new Class[]{String.class},
					new Object[]{regionName},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			SecurityGroup[] sg = controller.getSecurityGroupsByRegion(regionName);
			return Arrays.asList(sg);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<Region> getAllRegion() throws CloudManagerFault,
			InvalidUserPass, InvalidRole {
		// Returns all regions as a list. There are no arguments, so only the read right is checked
		// before the controller is asked.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAllRegion");
		try {
			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			Region[] r = controller.getAllRegion();
			return Arrays.asList(r);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<AvailabilityZone> getAvailabilityZones(
			@NotNull
			String regionName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		// Lists the availability zones of one region. A null region name is covered by the
		// @NotNull rule passed to the validator.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAvailabilityZones");
		try {
			validate("getAvailabilityZones",
					new Class[]{String.class},
					new Object[]{regionName},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			AvailabilityZone[] azs = controller.getAvailabilityZones(regionName);
			return Arrays.asList(azs);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<Image> getImages(
			@NotNull
			String regionName,
			@NotNullContainer
			@NotNull
			@IntoEntity
			List<Filter> filters
			) throws CloudManagerFault,
			InvalidUserPass, InvalidRole,
			ValidationFault {
		// Lists a region's images that match the filters. Here the filter list carries @IntoEntity
		// where getCloudUsers has @FilterCondition, so this method declares no fixed set of
		// filterable names.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getImages");
		try {
			validate("getImages",
					new Class[]{String.class, List.class},
					new Object[]{regionName, filters},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			// The filters reach the controller as a typed array in list order; an empty list sends
			// an empty array.
			Image[] images = controller.getImages(regionName, filters.toArray(new Filter[0]));
			return Arrays.asList(images);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<SecurityGroup> getSecurityGroups(
			@NotNull
			String regionName,
			@NotNullContainer
			@NotNull
			@IntoEntity
			List<Filter> filters
			) throws CloudManagerFault,
			InvalidUserPass, InvalidRole,
			ValidationFault {
		// Filtered counterpart of getSecurityGroupsByRegion: it takes the same region name plus a
		// filter list validated like the one in getImages.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getSecurityGroups");
		try {
			validate("getSecurityGroups",
					new Class[]{String.class, List.class},
					new Object[]{regionName, filters},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			SecurityGroup[] sgas = controller.getSecurityGroups(regionName, filters.toArray(new Filter[0]));
			return Arrays.asList(sgas);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<String> getAllInstanceType() throws CloudManagerFault,
			InvalidUserPass, InvalidRole {
		// Returns the available instance type names as plain strings, wrapped from the
		// controller's array.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAllInstanceType");
		try {
			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			String[] its = controller.getAllInstanceType();
			return Arrays.asList(its);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<KeyPair> getKeyNames(
			@NotNull
			String regionName)
			throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Lists the key pairs known for a region as KeyPair objects, with read rights only.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getKeyNames");
		try {
			validate("getKeyNames",
					new Class[]{String.class},
					new Object[]{regionName},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			KeyPair[] kps = controller.getKeyNames(regionName);
			return Arrays.asList(kps);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public String getWindowsPassword(@NotNull String regionName, @NotNull String instanceId) throws CloudManagerFault, InvalidUserPass,
			InvalidRole, ValidationFault {
		// Although it only retrieves a value, this operation demands CloudManagementExecute rather
		// than CloudManagementRead, so callers with read-only rights are refused.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getWindowsPassword");
		try {
			validate("getWindowsPassword",
					new Class[] { String.class, String.class },
					new Object[] { regionName, instanceId },
					null);

			// check role
			authCheck("CloudManagementExecute");

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.getWindowsPassword(regionName, instanceId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<Subnet> getSubnets(
			@NotNull
			String regionName,
			@NotNullContainer
			@NotNull
			@IntoEntity
			List<Filter> filters
			) throws CloudManagerFault,
			InvalidUserPass, InvalidRole,
			ValidationFault {
		// Lists a region's subnets that match the filter list. The region and filter handling is
		// the same as in getImages.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getSubnets");
		try {
			validate("getSubnets",
					new Class[]{String.class, List.class},
					new Object[]{regionName, filters},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			Subnet[] sn = controller.getSubnets(regionName, filters.toArray(new Filter[0]));
			return Arrays.asList(sn);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<Snapshot> getSnapshots(
			@NotNull
			String regionName,
			@NotNullContainer
			@NotNull
			@IntoEntity
			List<Filter> filters
			) throws CloudManagerFault, InvalidUserPass,
			InvalidRole, ValidationFault {
		// Lists a region's snapshots that match the filter list, with read rights only and the
		// same array conversion as the other filtered lookups.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getSnapshots");
		try {
			validate("getSnapshots",
					new Class[]{String.class, List.class},
					new Object[]{regionName, filters},
					null);

			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			Snapshot[] ss = controller.getSnapshots(regionName, filters.toArray(new Filter[0]));
			return Arrays.asList(ss);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<String> getAllVolumeType() throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// Returns the available volume type names as plain strings. There are no arguments, so
		// there is no validation step.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAllInstanceType");
		try {
			// check role
			authCheck("CloudManagementRead");

			CloudControllerLocal controller = getCloudControllerLocal();
			String[] sts = controller.getAllVolumeType();
			return Arrays.asList(sts);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

//-----------------------------------------------------------------
// Storage service.
//-----------------------------------------------------------------

	@Override
	public void attachStorage(@NotNull String regionName, @NotNull String instanceId, @NotNull String storageId, @NotNull String deviceName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Attaches a storage volume to an instance under the given device name. All four strings
		// are @NotNull. The type array and the value array list them in signature order, which the
		// reflective lookup and the validator's pairing of values with parameters depend on.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling attachStorage");
		try {
			validate("attachStorage",
					new Class[] { String.class, String.class, String.class, String.class },
					new Object[] { regionName, instanceId, storageId, deviceName },
					null);

			// check role
			authCheck("CloudManagementExecute");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.attachStorage(regionName, instanceId, storageId, deviceName);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void detachStorage(@NotNull String regionName, @NotNull String instanceId, @NotNull String storageId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Detaches a storage volume from an instance. The arrays here have three elements to match
		// the three-parameter signature, because no device name is involved.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling detachStorage");
		try {
			validate("detachStorage",
					new Class[] { String.class, String.class, String.class },
					new Object[] { regionName, instanceId, storageId },
					null);

			// check role
			authCheck("CloudManagementExecute");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.detachStorage(regionName, instanceId, storageId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudStorage addStorage(@NotNull @IntoEntity CreateStorageRequest request) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Creates a storage volume from a CreateStorageRequest, requiring CloudManagementExecute,
		// and returns the controller's CloudStorage.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling addStorage");
		try {
			validate("addStorage",
					new Class[] { CreateStorageRequest.class },
					new Object[] { request },
					null);

			// check role
			authCheck("CloudManagementExecute");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.createStorage(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudStorage restoreStorage(@NotNull @IntoEntity CreateStorageRequest request) throws CloudManagerFault,
	InvalidUserPass, InvalidRole, ValidationFault {
		// Takes the same CreateStorageRequest type as addStorage, but the controller's
		// restoreStorage handles it. The validation group, role and fault handling are identical.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling restoreStorage");
		try {
			validate("restoreStorage",
					new Class[] { CreateStorageRequest.class },
					new Object[] { request },
					null);

			// check role
			authCheck("CloudManagementExecute");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.restoreStorage(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeStorage(@NotNull String regionName, @NotNull String storageId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Deletes a storage volume identified by region and storage id; both are @NotNull.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling removeStorage");
		try {
			validate("removeStorage",
					new Class[] { String.class, String.class },
					new Object[] { regionName, storageId },
					null);

			// check role
			authCheck("CloudManagementExecute");
			CloudControllerLocal controller = getCloudControllerLocal();
			controller.removeStorage(regionName, storageId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudStorage getStorage(@NotNull String regionName, @NotNull String storageId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Reads one storage volume by region and id with read rights only.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getStorage");
		try {
			validate("getStorage",
					new Class[] { String.class, String.class },
					new Object[] { regionName, storageId },
					null);

			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.findStorage(regionName, storageId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<CloudStorage> getStoragesByRegion(@NotNull String regionName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Lists a region's storage volumes, wrapping the controller's array as a list.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getStorages");
		try {
			validate("getStoragesByRegion",
					new Class[] { String.class },
					new Object[] { regionName },
					null);

			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findStoragesByRegion(regionName));
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			// CloudManagerFault is caught before ValidationFault here, the reverse of the other
			// operations. Both orders compile, so neither type extends the other and the order
			// does not change which clause runs.
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudStorageBackup addStorageBackup(@NotNull @IntoEntity CreateStorageBackupRequest request)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Creates a storage backup from a CreateStorageBackupRequest, requiring
		// CloudManagementExecute.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling addStoreageBackup");
		try {
			validate("addStorageBackup",
					new Class[] { CreateStorageBackupRequest.class },
					new Object[] { request },
					null);

			// check role
			authCheck("CloudManagementExecute");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.createStorageBackup(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeStorageBackup(@NotNull String regionName, @NotNull String snapshotId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Deletes a storage backup. Unlike the storage operations, the backup is identified by a
		// snapshot id within the region.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling removeStorageBackup");
		try {
			validate("removeStorageBackup",
					new Class[] { String.class, String.class },
					new Object[] { regionName, snapshotId },
					null);

			// check role
			authCheck("CloudManagementExecute");
			CloudControllerLocal controller = getCloudControllerLocal();
			controller.removeStorageBackup(regionName, snapshotId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudStorageBackup getStorageBackup(@NotNull String regionName, @NotNull String snapshotId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Reads one storage backup by region and snapshot id, with read rights only.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getStorageBackup");
		try {
			validate("getStorageBackup",
					new Class[] { String.class, String.class },
					new Object[] { regionName, snapshotId },
					null);

			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.findStorageBackup(regionName, snapshotId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<CloudStorageBackup> getStorageBackupsByRegion(@NotNull String regionName)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Lists a region's storage backups, wrapping the controller's array as a list.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getStorageBackups");
		try {
			validate("getStorageBackupsByRegion",
					new Class[] { String.class },
					new Object[] { regionName },
					null);

			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findStorageBackupsByRegion(regionName));
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

//-----------------------------------------------------------------
// InstanceBackup service.
//-----------------------------------------------------------------

	@Override
	public CloudInstanceBackup addInstanceBackup(
			@NotNull
			@IntoEntity
			CreateInstanceBackupRequest request) throws CloudManagerFault,
			InvalidUserPass, InvalidRole, ValidationFault {
		// Creates an instance backup from a CreateInstanceBackupRequest, requiring
		// CloudManagementExecute, and returns the controller's CloudInstanceBackup.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling addInstanceBackup");
		try {
			validate("addInstanceBackup",
					new Class[] { CreateInstanceBackupRequest.class },
					new Object[] { request },
					null);

			// check role
			authCheck("CloudManagementExecute");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.createInstanceBackup(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeInstanceBackup(@NotNull String regionName, @NotNull String imageId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole, ValidationFault {
		// Deletes an instance backup. The backup is identified by an image id within the region.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling removeInstanceBackup");
		try {
			validate("removeInstanceBackup",
					new Class[] { String.class, String.class },
					new Object[] { regionName, imageId },
					null);

			// check role
			authCheck("CloudManagementExecute");
			CloudControllerLocal controller = getCloudControllerLocal();
			controller.removeInstanceBackup(regionName, imageId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudInstanceBackup getInstanceBackup(
			@NotNull String regionName, @NotNull String imageId) 
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		// Reads one instance backup by region and image id, with read rights only.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getInstanceBackup");
		try {
			validate("getInstanceBackup",
			new Class[] { String.class, String.class },
			new Object[] { regionName, imageId },
			null);

			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.findInstanceBackup(regionName, imageId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<CloudInstanceBackup> getInstanceBackupsByRegion(
			@NotNull String regionName) 
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		// Lists a region's instance backups, wrapping the controller's array as a list.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getInstanceBackups");
		try {
			validate("getInstanceBackupsByRegion",
			new Class[] { String.class },
			new Object[] { regionName },
			null);

			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findInstanceBackupsByRegion(regionName));
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

//-----------------------------------------------------------------
// Regist node service.
//-----------------------------------------------------------------

	@Override
	public CloudInstance registNode(@NotNull @IntoEntity RegistNodeRequest request)
			throws InvalidUserPass, InvalidRole, ValidationFault, CloudManagerFault {
		// Registers a node from a RegistNodeRequest and returns the resulting CloudInstance. It
		// demands CloudManagementWrite rather than the CloudManagementExecute used by instance
		// creation.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling registNode");
		try {
			validate("registNode",
					new Class[] { RegistNodeRequest.class },
					new Object[] { request }, null);

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.registNode(request);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void unregistNode(@NotNull String regionName, @NotNull String instanceId)
			throws InvalidUserPass, InvalidRole, ValidationFault, CloudManagerFault {
		// Reverses registNode for the instance named by region and id, also requiring
		// CloudManagementWrite and returning nothing.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling registNode");
		try {
			validate("unregistNode",
					new Class[] { String.class, String.class },
					new Object[] { regionName, instanceId }, null);

			// check role
			authCheck("CloudManagementWrite");

			CloudControllerLocal controller = getCloudControllerLocal();
			controller.unregistNode(regionName, instanceId);
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (ValidationFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}

//-----------------------------------------------------------------
// getAllServiceName service.
//-----------------------------------------------------------------

	@Override
	public List<String> getAllServiceName() throws InvalidUserPass,
			InvalidRole, CloudManagerFault {
		// Returns the available service names as plain strings, with read rights only and no
		// validation step.
		Logger.getLogger(CloudEndpointImpl.class).debug("calling getAllServiceName");
		try {
			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.getAllServiceName());
		} catch (InvalidUserPass e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (InvalidRole e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (CloudManagerFault e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			Logger.getLogger(CloudEndpointImpl.class).error(e.getMessage(), e);
			throw new CloudManagerFault(e);
		}
	}


//-----------------------------------------------------------------
// template service.
//-----------------------------------------------------------------
	@Override
	public CloudTemplate addTemplate(CloudTemplate template)
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		// Creates a template. Its parameter carries no constraint annotations, so the validator
		// finds none on this method's parameter to apply.
		Logger.getLogger(CloudEndpoint.class).debug("calling addTemplate");
		try {
			validate("addTemplate",
					new Class[] { CloudTemplate.class },
					new Object[] { template },
					null);

			// check role
			authCheck("CloudManagementWrite");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.createTemplate(template);
		} catch (InvalidUserPass e) {
			// The template operations rethrow faults without error logging, so a failure there
			// leaves only the debug line in the log.
			throw e;
		} catch (InvalidRole e) {
			throw e;
		} catch (ValidationFault e) {
			throw e;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeTemplate(String templateId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// Deletes a template. There is no validate step, so templateId, null or otherwise, reaches
		// the controller as given once the write right is confirmed.
		Logger.getLogger(CloudEndpoint.class).debug("calling removeTemplate");
		try {
			// check role
			authCheck("CloudManagementWrite");
			CloudControllerLocal controller = getCloudControllerLocal();
			controller.removeTemplate(templateId);
		} catch (InvalidUserPass e) {
			throw e;
		} catch (InvalidRole e) {
			throw e;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void modifyTemplate(CloudTemplate template)
			throws CloudManagerFault, InvalidUserPass, InvalidRole,
			ValidationFault {
		Logger.getLogger(CloudEndpoint.class).debug("calling modifyTemplate");
		try {
			// Updates a template. It returns nothing, so unlike modifyCloudUser and
			// modifyBillingAlarm it does not read the stored object back.
			validate("modifyTemplate",
					new Class[] { CloudTemplate.class },
					new Object[] { template },
					null);

			// check role
			authCheck("CloudManagementWrite");
			CloudControllerLocal controller = getCloudControllerLocal();
			controller.modifyTemplate(template);
		} catch (InvalidUserPass e) {
			throw e;
		} catch (InvalidRole e) {
			throw e;
		} catch (ValidationFault e) {
			throw e;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudTemplate getTemplate(String templateId)
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// Fetches one template by id with read rights only. As with removeTemplate, the id is not
		// validated before the controller sees it.
		Logger.getLogger(CloudEndpoint.class).debug("calling getTemplate");
		try {
			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return controller.findTemplate(templateId);
		} catch (InvalidUserPass e) {
			throw e;
		} catch (InvalidRole e) {
			throw e;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<CloudTemplate> getAllTemplates()
			throws CloudManagerFault, InvalidUserPass, InvalidRole {
		// Lists every template, wrapping the controller's array as a list.
		Logger.getLogger(CloudEndpoint.class).debug("calling getTemplates");
		try {
			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findAllTemplates());
		} catch (InvalidUserPass e) {
			throw e;
		} catch (InvalidRole e) {
			throw e;
		} catch (CloudManagerFault e) {
			throw e;
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public List<String> getTemplateScripts()
			throws CloudManagerFault {
		Logger.getLogger(CloudEndpoint.class).debug("calling getTemplateScripts");
		try {
			// With two empty arrays the lookup finds this method's own no-argument declaration, so
			// the validator runs with no arguments to check.
			validate("getTemplateScripts",
					new Class[] {  },
					new Object[] {  },
					null);

			// check role
			authCheck("CloudManagementRead");
			CloudControllerLocal controller = getCloudControllerLocal();
			return Arrays.asList(controller.findTemplateScripts());
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

}
