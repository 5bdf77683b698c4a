/*
 * Exposes the cloud command interface through a dynamic proxy that logs, times and converts
 * failures for every call. The proxy is backed by a single facade instance that forwards many
 * calls to an older CloudCommandFacade. Instance, storage, region, subnet, group and template work
 * goes to operator, request or entity classes. Most methods first resolve the caller's cloud user
 * from the session principal, so setSessionContext has to run before them, because the context is
 * null until then. Failures inside methods travel as a private unchecked wrapper and the proxy
 * handler turns them back into CloudManagerFault. update() spreads per-user, per-region refresh
 * work over a shared static pool of three threads.
 */
package com.albelor.cloud.factory;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceStatusResult;
import com.amazonaws.services.ec2.model.InstanceStatus;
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
import com.albelor.cloud.bean.GroupIdentifier;
import com.albelor.cloud.bean.Image;
import com.albelor.cloud.bean.InstanceStateChange;
import com.albelor.cloud.bean.InstanceStateKind;
import com.albelor.cloud.bean.IpPermission;
import com.albelor.cloud.bean.KeyPair;
import com.albelor.cloud.bean.Region;
import com.albelor.cloud.bean.RegistNodeRequest;
import com.albelor.cloud.bean.RestoreInstanceRequest;
import com.albelor.cloud.bean.SecurityGroup;
import com.albelor.cloud.bean.Snapshot;
import com.albelor.cloud.bean.StartInstanceRequest;
import com.albelor.cloud.bean.StopInstanceRequest;
import com.albelor.cloud.bean.Subnet;
import com.albelor.cloud.common.util.CloudPropertyConstants;
import com.albelor.cloud.ejb.entity.BillingAlarmData;
import com.albelor.cloud.ejb.entity.BillingAlarmLocal;
import com.albelor.cloud.ejb.entity.BillingAlarmLocalHome;
import com.albelor.cloud.ejb.entity.BillingAlarmUtil;
import com.albelor.cloud.ejb.entity.CloudInstanceLocal;
import com.albelor.cloud.ejb.entity.CloudInstanceLocalHome;
import com.albelor.cloud.ejb.entity.CloudInstancePK;
import com.albelor.cloud.ejb.entity.CloudInstanceUtil;
import com.albelor.cloud.ejb.entity.CloudTemplateData;
import com.albelor.cloud.ejb.entity.CloudTemplateLocal;
import com.albelor.cloud.ejb.entity.CloudTemplateLocalHome;
import com.albelor.cloud.ejb.entity.CloudTemplatePK;
import com.albelor.cloud.ejb.entity.CloudTemplateUtil;
import com.albelor.cloud.util.aws.AWSUtil;
import com.albelor.cloud.util.aws.AmazonEC2Provider;
import com.albelor.cloud.util.aws.TemplateUtil;
import com.albelor.cloud.validation.ValidationMessages;
import com.albelor.fault.HinemosUnknown;
import com.albelor.notify.ejb.session.NotifyControllerLocal;
import com.albelor.notify.ejb.session.NotifyControllerUtil;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.ejb.FinderException;
import javax.ejb.SessionContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class NewCloudCommandFacade implements ICloudCommandFacade {

	/**
	 * Unchecked carrier for any exception, so facade methods can let checked failures escape
	 * through the reflective call. The proxy handler looks for this type and rethrows its cause,
	 * or builds a CloudManagerFault from it.
	 */
	private static class WrappedRuntimeException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public WrappedRuntimeException(Exception exception) {
			super(exception);
		}
	}

	/**
	 * Delegate for every operation this class does not implement itself. It also serves the backup
	 * refresh inside update() and the cloud-type lookup.
	 */
	private CloudCommandFacade oldFacade = new CloudCommandFacade();
	/**
	 * Set only through setSessionContext. getCurrentCloudUserInfo and the proxy's logging and
	 * rollback read it.
	 */
	private SessionContext context;

	/**
	 * Private, so instances come only from createCloudCommandFacade and are always reached through
	 * its proxy.
	 */
	private NewCloudCommandFacade() {
	}

	/**
	 * Returns an existing wrapper unchanged instead of nesting it. Facade methods call each other
	 * directly, not through the proxy, so an inner failure may already be wrapped. For example,
	 * getCurrentCloudUserInfo inside createStorage throws a wrapper, and createStorage's catch
	 * passes that same wrapper on. The handler then finds the real cause one level down.
	 */
	private static WrappedRuntimeException wrappedRuntimeException(Exception e) {
		if (e instanceof WrappedRuntimeException) {
			return (WrappedRuntimeException) e;
		} else {
			return new WrappedRuntimeException(e);
		}
	}

	@Override
	public CloudUser getCurrentCloudUserInfo() throws CloudManagerFault {
		try {
			// Looks up cloud users whose userId matches the caller principal name of the current
			// session. This throws if no session context has been set yet.
			CloudUser[] cusers = findCloudUsers(new Filter[]{new Filter("userId", context.getCallerPrincipal().getName())});
			// No matching user is an error that names the principal. The fault is thrown inside
			// the try, so it leaves wrapped, and the proxy handler unwraps it back to this
			// CloudManagerFault.
			if(cusers.length == 0) {
				CloudManagerFault v = new CloudManagerFault(ValidationMessages.getString(
						"validation.cloud_user.message4",
						new Object[]{context.getCallerPrincipal().getName()}));
				throw v;
			}

			// If the filter matches more than one user, the first element of the returned array is
			// used.
			return cusers[0];
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	/**
	 * Cached per facade instance after the first successful lookup. It stays null, and the lookup
	 * is retried, while every attempt fails.
	 */
	private CloudType cloudType;
	private CloudType getAWSCloudType() throws CloudManagerFault {
		if (cloudType == null) {
			try {
				// Takes the first cloud type the delegate returns. An empty array raises an index
				// exception, which is converted to CloudManagerFault like any other failure here.
				cloudType = oldFacade.findAllCloudType()[0];
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
		return cloudType;
	}

	@Override
	public void setSessionContext(SessionContext context) {
		this.context = context;
		// The delegate receives the same context, so its own caller lookups see the same principal
		// as this facade.
		oldFacade.setSessionContext(context);
	}

	@Override
	public BillingAlarm createBillingAlarm(BillingAlarm billingAlarm)
			throws CloudManagerFault {
		try {
			CloudUser user = getCurrentCloudUserInfo();
			// Notify relations are registered before the alarm entity is created. If a later step
			// fails, the exception reaches the proxy, which marks the session transaction
			// rollback-only.
			NotifyControllerLocal nc = NotifyControllerUtil.getLocalHome().create();
			nc.addNotifyRelation(billingAlarm.getNotifyRelationInfos());

			BillingAlarmLocalHome home = BillingAlarmUtil.getLocalHome();
			// Builds the entity data from the alarm's table data, then overrides the cloud id, the
			// owning user and the application label. These are set on the server side, not taken
			// from the request.
			BillingAlarmData data = new BillingAlarmData(billingAlarm.getTableData());
			data.setCloudId(getAWSCloudType().getCloudId());
			data.setCloudUserId(user.getCloudUserId());
			data.setApplication("Billing Alerts");
			BillingAlarmLocal local = home.create(data);

			// The result combines the stored entity's detail with the notify relations as the
			// caller supplied them. The relations are not read back from storage.
			return new BillingAlarm(
					local.getDetail(),
					billingAlarm.getNotifyRelationInfos());
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	/**
	 * Like the other pure delegations below, this forwards to the older facade and wraps any
	 * exception so the proxy can convert it.
	 */
	@Override
	public BillingAlarm findBillingAlarm(String alarmId) throws CloudManagerFault {
		try {
			return oldFacade.findBillingAlarm(alarmId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void removeBillingAlarm(String alarmId) throws CloudManagerFault {
		try {
			oldFacade.removeBillingAlarm(alarmId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public BillingAlarm[] findAllBillingAlarm() throws CloudManagerFault {
		try {
			return oldFacade.findAllBillingAlarm();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void modifyBillingAlarm(BillingAlarm billingAlarm) throws CloudManagerFault {
		try {
			oldFacade.modifyBillingAlarm(billingAlarm);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudUser createCloudUser(CloudUser cu) throws CloudManagerFault {
		try {
			return oldFacade.createCloudUser(cu);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudUser findCloudUser(String cloudUserId) throws CloudManagerFault {
		try {
			return oldFacade.findCloudUser(cloudUserId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudUser[] findCloudUsers(Filter[] filters) throws CloudManagerFault {
		try {
			return oldFacade.findCloudUsers(filters);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void removeCloudUser(String cloudUserId) throws CloudManagerFault {
		try {
			oldFacade.removeCloudUser(cloudUserId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudUser[] findAllCloudUser() throws CloudManagerFault {
		try {
			return oldFacade.findAllCloudUser();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void modifyCloudUser(CloudUser cu) throws CloudManagerFault {
		try {
			oldFacade.modifyCloudUser(cu);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudType[] findAllCloudType() throws CloudManagerFault {
		try {
			return oldFacade.findAllCloudType();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public SecurityGroup addSecurityGroup(String regionName,
			SecurityGroup sg) throws CloudManagerFault {
		try {
			return oldFacade.addSecurityGroup(regionName, sg);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void removeSecurityGroup(String regionName,
			String securityGroupId) throws CloudManagerFault {
		try {
			oldFacade.removeSecurityGroup(regionName, securityGroupId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public SecurityGroup[] getSecurityGroups(String regionName,
			Filter[] filters) throws CloudManagerFault {
		try {
			return oldFacade.getSecurityGroups(regionName, filters);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public SecurityGroup[] getSecurityGroupsByRegion(String regionName)
			throws CloudManagerFault {
		try {
			return oldFacade.getSecurityGroupsByRegion(regionName);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public IpPermission authorizeIpPermission(String regionName,
			String securityGroupId, IpPermission permission)
			throws CloudManagerFault {
		try {
			return oldFacade.authorizeIpPermission(regionName, securityGroupId, permission);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void revokeIpPermission(String regionName, String securityGroupId,
			IpPermission permission) throws CloudManagerFault {
		try {
			oldFacade.revokeIpPermission(regionName, securityGroupId, permission);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	//EC2インスタンスクラスタ操作
	@Override
	public CloudInstance createInstance(
			CreateInstanceRequest request) throws CloudManagerFault {

		try {
			// A new instance operator is built for each call from the current caller's cloud user.
			// No operator state is kept between requests.
			return InstanceOperator.createInstanceOperator(
					getCurrentCloudUserInfo()).createInstance(request);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudInstance createInstanceByTemplate(
			CreateInstanceByTemplateRequest request) throws CloudManagerFault {

		try {
			// Creates the instance first. The template entity is then read to see whether a launch
			// job is attached, with a key made of the template id and the account id derived from
			// the user's cloud resource id.
			CloudInstance instance = InstanceOperator.createInstanceOperator(
					getCurrentCloudUserInfo()).createInstanceByTemplate(request);
			CloudTemplateLocalHome home = CloudTemplateUtil.getLocalHome();
			CloudTemplateLocal local = home.findByPrimaryKey(new CloudTemplatePK(
					request.getTemplateId(),
					AWSUtil.getAccountIdFromIAM(getCurrentCloudUserInfo()
							.getCloudResourceId())));
			String jobId = local.getLaunchJobId();

			// A null or empty launch job id skips the job, and the instance is returned as
			// created.
			if (jobId != null && !jobId.equals("")) {
				final String tmpFacilityId = instance.getFacilityId();
				// The starter handed to the job runner registers agent observation for the new
				// instance's facility. The facility id is copied into a final local so the
				// anonymous class can capture it.
				TemplateJobOperator.Starter operationStarter = new TemplateJobOperator.Starter() {
					@Override
					public Boolean start() throws CloudManagerFault{
						return TemplateJobOperator.registAgentObserve(tmpFacilityId);
					}
				};

				//ジョブ実行
				TemplateJobOperator.runJobAfterOperation(instance.getFacilityId(), jobId,request.getArguments(),operationStarter);
			}
			return instance;
		} catch (Exception e) {
			// Unlike most methods here, failures become a CloudManagerFault directly. The proxy
			// rethrows it as it is, even when its cause is an earlier wrapper.
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudInstance restoreInstance(RestoreInstanceRequest request)
			throws CloudManagerFault {

		// There is no local try block. The proxy handler still converts any exception from the
		// operator, or from the user lookup, into a CloudManagerFault.
		return InstanceOperator.createInstanceOperator(
				getCurrentCloudUserInfo()).restoreInstance(request);
	}

	@Override
	public CloudInstance findInstance(String regionName,
			String instanceId) throws CloudManagerFault {

		try {
			// update refreshes the single instance from the cloud side and returns a holder, and
			// the refreshed CloudInstance is taken from that holder.
			return InstanceOperator.createInstanceOperator(
					getCurrentCloudUserInfo()).update(
							regionName,
							instanceId).getCloudInstance();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudInstance[] findInstancesByRegion(String regionName)
			throws CloudManagerFault {

		try {
			// updateAll refreshes every instance in the region. The resulting list is copied into
			// an array, which is empty when the region has none.
			return InstanceOperator.createInstanceOperator(
					getCurrentCloudUserInfo()).updateAll(regionName)
					.getCloudInstances().toArray(new CloudInstance[0]);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void removeInstance(String regionName, String instanceId)
			throws CloudManagerFault {
		try {
			InstanceOperator.createInstanceOperator(getCurrentCloudUserInfo())
					.removeInstance(regionName, instanceId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public InstanceStateChange startInstance(StartInstanceRequest request)
			throws CloudManagerFault {

		try {
			// With the job flag set, the start is issued first. The job is then arranged for the
			// instance's recorded facility, and the state change from the start call is returned.
			if(request.getRunJobFlg()){
				final String jobId = request.getJobId();
				InstanceStateChange instanceStateChange = InstanceOperator.createInstanceOperator(
						getCurrentCloudUserInfo()).startInstance(
								request.getRegion(),
								request.getInstanceId());

				CloudUser user = null;
				String facilityId = null;
				// The facility id comes from the stored instance entity, keyed by instance id,
				// account id and region. Any lookup failure, including a missing entity, is
				// rethrown as HinemosUnknown, and the outer catch wraps it.
				try{
					user = getCurrentCloudUserInfo();
					CloudInstanceLocalHome home = CloudInstanceUtil.getLocalHome();
					CloudInstanceLocal local = home.findByPrimaryKey(new CloudInstancePK(
							request.getInstanceId(),
							AWSUtil.getAccountIdFromIAM(user.getCloudResourceId()),
							request.getRegion()));
					facilityId = local.getFacilityId();
				}catch (Exception e) {
					throw new HinemosUnknown(e);
				}

				// The job is only scheduled when the entity has a facility id. Without one, the
				// instance is still started and the state change is returned.
				if(facilityId != null){
					final String tmpFacilityId = facilityId;
					// For a start, the starter checks agent observation for the facility through
					// findAgentObserve. For a launch from a template it uses registAgentObserve
					// instead.
					TemplateJobOperator.Starter oprationStarter = new TemplateJobOperator.Starter() {
						@Override
						public Boolean start() throws CloudManagerFault{
							return TemplateJobOperator.findAgentObserve(tmpFacilityId);
						}
					};
					//ジョブ実行
					TemplateJobOperator.runJobAfterOperation(facilityId,jobId,request.getArguments(),oprationStarter);
				}

				return instanceStateChange;
			}else{
				return InstanceOperator.createInstanceOperator(
						getCurrentCloudUserInfo()).startInstance(
								request.getRegion(),
								request.getInstanceId());
			}
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public InstanceStateChange stopInstance(StopInstanceRequest request)
			throws CloudManagerFault {

		try {
			// With the job flag set, the stop is not issued directly. It is put into a starter
			// that is passed to runJobBeforeOperation together with the job.
			if(request.getRunJobFlg()){
				String jobId = request.getJobId();

				CloudUser user = null;
				String facilityId = null;
				InstanceStateChange change = null;
				try{
					user = getCurrentCloudUserInfo();
					// Builds an EC2 client from the user's access key, secret key and the request
					// region, and asks for the status of this one instance.
					AmazonEC2 ec2 = com.albelor.cloud.util.aws.AmazonEC2Provider
							.getAmazonEC2Provider().getAmazonEC2(
									new com.albelor.cloud.util.aws.AmazonEC2Provider.CloudCredential(
											user.getAccessKey(), user.getSecretKey()),
											request.getRegion());

					DescribeInstanceStatusRequest describeInstanceStatusRequest =
							new DescribeInstanceStatusRequest().withInstanceIds(request.getInstanceId());
					DescribeInstanceStatusResult result =
							ec2.describeInstanceStatus(describeInstanceStatusRequest);
					// The state change is only built when exactly one status comes back. Zero or
					// several statuses leave change null, which the next check rejects.
					if (result.getInstanceStatuses().size() == 1) {
						InstanceStatus status = result.getInstanceStatuses().get(0);
						change = new InstanceStateChange();
						change.setRegion(request.getRegion());
						change.setInstanceId(request.getInstanceId());
						// Current and previous state are both set from the single observed state,
						// so the returned change describes the instance before any stop. For
						// example, a running instance yields running and running.
						change.setCurrentState(InstanceStateKind.byLabel(status.getInstanceState().getName()));
						change.setPreviousState(InstanceStateKind.byLabel(status.getInstanceState().getName()));
					}
					// Only a running instance may go on to the job. Any other state, or a missing
					// status, throws a fault that the catch below turns into HinemosUnknown.
					if (change == null || !InstanceStateKind.running.equals(change.getCurrentState())){
						throw new CloudManagerFault("Target instance is not running.");
					}

					CloudInstanceLocalHome home = CloudInstanceUtil.getLocalHome();
					CloudInstanceLocal local = home.findByPrimaryKey(new CloudInstancePK(
							request.getInstanceId(),
							AWSUtil.getAccountIdFromIAM(user.getCloudResourceId()),
							request.getRegion()));
					facilityId = local.getFacilityId();
				}catch (Exception e) {
					throw new HinemosUnknown(e);
				}

				// When the entity has no facility id, the operator stop is never handed over, and
				// the pre-stop change is still returned.
				if(facilityId != null){
					final String region = request.getRegion();
					final String instanceId = request.getInstanceId();
					// The operator is created now, while the current user's context is at hand.
					// The starter only calls stopInstance later and then reports true.
					final InstanceOperator operator = InstanceOperator.createInstanceOperator(
							getCurrentCloudUserInfo());
					TemplateJobOperator.Starter oprationStarter = new TemplateJobOperator.Starter() {
						@Override
						public Boolean start() throws CloudManagerFault{
							operator.stopInstance(
									region,
									instanceId);
							return true;
						}
					};
					//ジョブ実行
					TemplateJobOperator.runJobBeforeOperation(facilityId,jobId,request.getArguments(),oprationStarter);
				}
				return change;
			}else{
				// Without the job flag, the instance is stopped at once and the operator's own
				// state change is returned.
				return InstanceOperator.createInstanceOperator(
						getCurrentCloudUserInfo()).stopInstance(
								request.getRegion(),
								request.getInstanceId());
			}
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public Region[] getAllRegion() throws CloudManagerFault {
		try {
			// The regions request is executed with the caller's cloud user, and its region list is
			// copied into an array.
			DescribeRegionsRequest request = new DescribeRegionsRequest();
			return request.execute(getCurrentCloudUserInfo()).getRegions().toArray(new Region[0]);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public AvailabilityZone[] getAvailabilityZones(String regionName)
			throws CloudManagerFault {
		try {
			return oldFacade.getAvailabilityZones(regionName);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public Image[] getImages(String regionName, Filter[] filters)
			throws CloudManagerFault {
		try {
			return oldFacade.getImages(regionName, filters);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public GroupIdentifier[] getGroupIdentifiers(String regionName, Filter[] filters)
			throws CloudManagerFault {

		try {
			CloudUser user = null;
			// A user lookup failure is turned into a CloudManagerFault here. The outer catch then
			// wraps that fault, and the proxy unwraps it again.
			try {
				user = getCurrentCloudUserInfo();
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}

			DescribeGroupIdentifierRequest request = new DescribeGroupIdentifierRequest();
			request.setRegion(regionName);
			// The filters array is wrapped as a list. A null array makes Arrays.asList throw,
			// which the outer catch converts.
			request.setFilters(Arrays.asList(filters));
			return request.execute(user).getSecurityGroups().toArray(new GroupIdentifier[0]);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public String[] getAllInstanceType() throws CloudManagerFault {
		try {
			return oldFacade.getAllInstanceType();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public KeyPair[] getKeyNames(String regionName) throws CloudManagerFault {
		try {
			return oldFacade.getKeyNames(regionName);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorage createStorage(CreateStorageRequest request)
			throws CloudManagerFault {
		try {
			return StorageOperator.createStorageOperator(
					getCurrentCloudUserInfo()).createStorage(request);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorage restoreStorage(CreateStorageRequest request)
			throws CloudManagerFault {
		try {
			return StorageOperator.createStorageOperator(
					getCurrentCloudUserInfo()).restoreStorage(request);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorage findStorage(String regionName, String storageId)
			throws CloudManagerFault {
		try {
			return StorageOperator.createStorageOperator(
					getCurrentCloudUserInfo()).update(regionName,
					storageId).getCloudStorage();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorage[] findStoragesByRegion(String regionName)
			throws CloudManagerFault {
		try {
			return StorageOperator.createStorageOperator(
					getCurrentCloudUserInfo()).updateAll(regionName)
					.getCloudStorages().toArray(new CloudStorage[0]);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void removeStorage(String regionName, String storageId)
			throws CloudManagerFault {
		try {
			StorageOperator.createStorageOperator(getCurrentCloudUserInfo())
					.removeStorage(regionName, storageId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudInstanceBackup createInstanceBackup(
			CreateInstanceBackupRequest request) throws CloudManagerFault {
		try {
			return oldFacade.createInstanceBackup(request);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudInstanceBackup findInstanceBackup(String regionName,
			String imageId) throws CloudManagerFault {
		try {
			return oldFacade.findInstanceBackup(regionName, imageId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudInstanceBackup[] findInstanceBackupsByRegion(String regionName)
			throws CloudManagerFault {
		try {
			return oldFacade.findInstanceBackupsByRegion(regionName);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void removeInstanceBackup(String regionName, String imageId)
			throws CloudManagerFault {
		try {
			oldFacade.removeInstanceBackup(regionName, imageId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudInstanceBackup[] findAllInstanceBackup()
			throws CloudManagerFault {
		try {
			return oldFacade.findAllInstanceBackup();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorageBackup createStorageBackup(
			CreateStorageBackupRequest request) throws CloudManagerFault {
		try {
			return oldFacade.createStorageBackup(request);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorageBackup findStorageBackup(String regionName,
			String snapshotId) throws CloudManagerFault {
		try {
			return oldFacade.findStorageBackup(regionName, snapshotId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorageBackup[] findStorageBackupsByRegion(String regionName)
			throws CloudManagerFault {
		try {
			return oldFacade.findStorageBackupsByRegion(regionName);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void removeStorageBackup(String regionName, String snapshotId)
			throws CloudManagerFault {
		try {
			oldFacade.removeStorageBackup(regionName, snapshotId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudStorageBackup[] findAllStorageBackup() throws CloudManagerFault {
		try {
			return oldFacade.findAllStorageBackup();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public Subnet[] getSubnets(String regionName, Filter[] filters)
			throws CloudManagerFault {

		// Only the user lookup is guarded here. Failures from the subnet request itself leave
		// unwrapped and are converted by the proxy handler.
		CloudUser user = null;
		try {
			user = getCurrentCloudUserInfo();
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}

		DescribeSubnetsRequest request = new DescribeSubnetsRequest();
		request.setRegion(regionName);
		request.setFilters(Arrays.asList(filters));
		// The request runs with the caller's cloud user, and its subnet list is copied into an
		// array.
		return request.execute(user).getSubnets().toArray(new Subnet[0]);
	}

	@Override
	public String getWindowsPassword(String regionName, String instanceId)
			throws CloudManagerFault {
		try {
			return oldFacade.getWindowsPassword(regionName, instanceId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public Snapshot[] getSnapshots(String regionName, Filter[] filters)
			throws CloudManagerFault {
		try {
			return oldFacade.getSnapshots(regionName, filters);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public String[] getAllVolumeType() throws CloudManagerFault {
		try {
			return oldFacade.getAllVolumeType();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public String[] getAllServiceName() throws CloudManagerFault {
		try {
			return oldFacade.getAllServiceName();
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void attachStorage(String regionName, String instanceId,
			String storageId, String deviceName) throws CloudManagerFault {
		try {
			StorageOperator.createStorageOperator(
					getCurrentCloudUserInfo()).attachStorage(
							regionName,
							instanceId,
							storageId,
							deviceName);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void detachStorage(String regionName, String instanceId,
			String storageId) throws CloudManagerFault {
		try {
			StorageOperator.createStorageOperator(
					getCurrentCloudUserInfo()).detachStorage(
							regionName,
							instanceId,
							storageId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudInstance registNode(RegistNodeRequest request)
			throws CloudManagerFault {
		try {
			return InstanceOperator.createInstanceOperator(getCurrentCloudUserInfo()).registNode(request);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public void unregistNode(String regionName, String instanceId)
			throws CloudManagerFault {
		try {
			InstanceOperator.createInstanceOperator(getCurrentCloudUserInfo()).unregistNode(regionName, instanceId);
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	/**
	 * The returned object implements only ICloudCommandFacade. Each interface call,
	 * setSessionContext included, goes through the handler to the single hidden facade instance.
	 */
	public static ICloudCommandFacade createCloudCommandFacade() {
		final NewCloudCommandFacade facade = new NewCloudCommandFacade();

		InvocationHandler h = new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
					throws Throwable {
				try {
					Logger logger = Logger.getLogger(NewCloudCommandFacade.class);
					// The caller principal is logged only when a context is set. Before
					// setSessionContext runs, the log line shows user=none.
					if (facade.context != null) {
						logger.info("calling " + method.getName() + ", user=" + facade.context.getCallerPrincipal().getName());
					} else {
						logger.info("calling " + method.getName() + ", user=none");
					}

					logger.debug("enter " + method.getName());
					// Wall-clock timing around the reflective call. For example, before=1000 and
					// after=1042 give "elapsedTime=42ms" in the debug line.
					long before = System.currentTimeMillis();
					Object result = method.invoke(facade, args);
					long after = System.currentTimeMillis();

					StringBuilder sb = new StringBuilder();
					sb.append("Called ").append(method.getName()).append(" : ")
					.append("elapsedTime=").append(after - before).append("ms");
					// Arguments are logged with String.valueOf, so a null argument prints as
					// "null". A method called with no arguments, where args is null, adds nothing.
					if (args != null) {
						for (Object arg: args) {
							sb.append(", arg=").append(String.valueOf(arg));
						}
					}

					logger.debug(sb.toString());
					logger.debug("exit " + method.getName());

					return result;
				} catch (InvocationTargetException e) {
					try {
						facade.context.setRollbackOnly();
					} catch (Exception exc) {}
					// Conversion rules: a CloudManagerFault passes through unchanged. A wrapper
					// whose cause is a CloudManagerFault rethrows that cause, and a wrapper around
					// anything else becomes a CloudManagerFault of the cause. For example, a
					// wrapped FinderException reaches the client as
					// CloudManagerFault(FinderException).
					if (e.getTargetException() instanceof CloudManagerFault) {
						throw e.getTargetException();
					} else if (e.getTargetException() instanceof WrappedRuntimeException) {
						if (e.getTargetException().getCause() instanceof CloudManagerFault) {
							throw e.getTargetException().getCause();
						} else {
							throw new CloudManagerFault(e.getTargetException().getCause());
						}
					} else {
						// Any other exception from the method, such as a raw runtime exception, is
						// converted to a CloudManagerFault around it.
						throw new CloudManagerFault(e.getCause());
					}
				} catch (Exception e) {
					try {
						facade.context.setRollbackOnly();
					} catch (Exception exc) {}
					throw new CloudManagerFault(e);
				}
			}
		};

		return (ICloudCommandFacade) Proxy.newProxyInstance(
				ICloudCommandFacade.class.getClassLoader(),
				new java.lang.Class[] {ICloudCommandFacade.class},
				h);
	}

	/**
	 * Shared by every facade instance. Core and maximum are both three, and the
	 * LinkedBlockingQueue has no bound, so at most three region refreshes run at once and the rest
	 * wait in the queue. The idle timeout only affects threads beyond the core count, and there
	 * are none here.
	 */
	private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
			// コアスレッド数
			3,
			// 最大スレッド数
			3,
			// アイドルスレッドの待機タイムアウト時間
			60L,
			// アイドルスレッドの待機タイムアウト時間の単位
			TimeUnit.SECONDS,
			// スレッドの処理を保留するキュー
			new LinkedBlockingQueue());

	@Override
	public void update() throws CloudManagerFault {
		Logger logger = Logger.getLogger(getClass());
		// Read on the calling thread at submission time. The pool threads do not inherit the
		// thread-local mode, so each task restores it from this captured value.
		final boolean autoDetection = ActionMode.isAutoDetection();

		// Selects the cloud users matched by a filter that has a null parentCloudUserId value.
		// These are the users whose regions are refreshed.
		Filter f1 = new Filter("parentCloudUserId", (String)null);
		Filter[] filters = new Filter[]{f1};

		CloudUser[] userList = findCloudUsers(filters);

		for (CloudUser cloudUser : userList) {
			AmazonEC2Provider.CloudCredential credential =
					new AmazonEC2Provider.CloudCredential(cloudUser.getAccessKey(), cloudUser.getSecretKey());

			Region[] regions;
			try {
				// Each user's regions are listed with that user's own keys. If the listing fails,
				// the error is logged and only that user is skipped.
				regions = AmazonEC2Provider.getAmazonEC2Provider().getAllRegion(credential);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				continue;
			}

			// One task is queued per region per user. update() returns once all tasks are
			// submitted and does not wait for any of them to finish.
			for (final Region r : regions) {
				final CloudUser finalCloudUser = cloudUser;
				try {
					threadPool.execute(new Runnable() {
								public void run() {

									//threadPool.execute()でthread生成した場合、threadLocalに保持されたactionModeの値が渡らないため再設定する
									if(autoDetection)
										ActionMode.enterAutoDetection();

									// Everything inside the task is caught and logged, so a
									// failure in one region does not stop the other tasks or the
									// pool thread.
									Logger logger = Logger.getLogger(getClass());
									try {
										logger.debug("enter AutoDetection : region=" + r.getRegionName());
										// Instances are refreshed with the node IP setting and the
										// auto-update, auto-register and scope-relation switches,
										// each read as "on" or not at the moment the task runs.
										InstanceOperator.createInstanceOperator(
												finalCloudUser,
												CloudPropertyConstants.aws_node_ip.value(),
												CloudPropertyConstants.autoupdate_instance.match("on"),
												CloudPropertyConstants.autoregist_instance.match("on"),
												CloudPropertyConstants.autoregist_scope_relation.match("on")
												).updateAll(r.getRegionName());

										// Storage is refreshed after instances for the same
										// region, with its own update, register and mount
										// switches.
										StorageOperator.createStorageOperator(
												finalCloudUser,
												CloudPropertyConstants.autoupdate_storage.match("on"),
												CloudPropertyConstants.autoregist_storage.match("on"),
												CloudPropertyConstants.autoupdate_mount.match("on")
												).updateAll(r.getRegionName());

										// Backup lists are refreshed only when the backup
										// auto-update property matches "on". They use the older
										// facade's user-and-region overloads, because these tasks
										// have no session context.
										if (CloudPropertyConstants.autoupdate_backup.match("on")) {
											oldFacade.findInstanceBackupsByRegion(finalCloudUser, r.getRegionName());
											oldFacade.findStorageBackupsByRegion(finalCloudUser, r.getRegionName());
										}

										logger.debug("exit AutoDetection : region=" + r.getRegionName());
									} catch (Exception e) {
										logger.error(e.getMessage(), e);
									} finally {
										//自動検出終了したのでactionModeをdefaultに戻す
										if(autoDetection)
											ActionMode.leaveAutoDetection();
									}
								}
							});
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public CloudTemplate createTemplate(CloudTemplate template) throws CloudManagerFault {

		try {
			CloudUser user = getCurrentCloudUserInfo();
			CloudTemplateLocalHome home = CloudTemplateUtil.getLocalHome();
			CloudTemplateData data = new CloudTemplateData(template.getTableData());
			// The cloud id and job unit id are fixed values set on the server. The template's
			// account id is derived from the caller's cloud resource id, which keeps templates
			// separate per account.
			data.setCloudId("AWS");
			data.setCloudUserId(user.getCloudUserId());
			data.setJobUnitId("AWS");
			data.setCloudAccountId(AWSUtil.getAccountIdFromIAM(
					getCurrentCloudUserInfo().getCloudResourceId()));

			CloudTemplateLocal local = home.create(data);

			return new CloudTemplate(local.getDetail());
		} catch (Exception e) {
			throw wrappedRuntimeException(e);
		}
	}

	@Override
	public CloudTemplate findTemplate(String templateId) throws CloudManagerFault {

		CloudTemplateLocalHome home;

		try {
			home = CloudTemplateUtil.getLocalHome();
		} catch (NamingException e) {
			throw new CloudManagerFault(e);
		}

		CloudTemplateLocal local;

		try {
			// The template key is the template id plus the caller's account id, so a template id
			// stored under another account is not found. It then fails with a FinderException,
			// which becomes a CloudManagerFault.
			local = home.findByPrimaryKey(new CloudTemplatePK(
					templateId,
					AWSUtil.getAccountIdFromIAM(
						getCurrentCloudUserInfo().getCloudResourceId())));
		} catch (FinderException e) {
			throw new CloudManagerFault(e);
		}

		return new CloudTemplate(local.getDetail());
	}

	@Override
	public void modifyTemplate(CloudTemplate template) throws CloudManagerFault {

		CloudTemplateLocalHome home;

		try {
			home = CloudTemplateUtil.getLocalHome();
		} catch (NamingException e) {
			throw new CloudManagerFault(e);
		}

		try{
			CloudTemplateLocal local = home.findByPrimaryKey(new CloudTemplatePK(
					template.getTemplateId(),
					AWSUtil.getAccountIdFromIAM(
							getCurrentCloudUserInfo().getCloudResourceId()
							)));

			// The six fields are copied onto the found entity through its setters. There is no
			// separate save call, and the template id and account id stay as they are.
			local.setTemplateName(template.getTemplateName());
			local.setRegion(template.getRegion());
			local.setImageId(template.getImageId());
			local.setLaunchJobId(template.getLaunchJobId());
			local.setStartJobId(template.getStartJobId());
			local.setStopJobId(template.getStopJobId());
		} catch (FinderException e) {
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public CloudTemplate[] findAllTemplates() throws CloudManagerFault {
		try {
			// Lists only the templates whose cloudAccountId equals the caller's derived account
			// id.
			Filter[] filters = new Filter[]{
					new Filter("cloudAccountId",
							AWSUtil.getAccountIdFromIAM(
									getCurrentCloudUserInfo().getCloudResourceId()))
			};
			return TemplateUtil.getTemplate(filters).toArray(new CloudTemplate[0]);
		} catch (FinderException e) {
			// A finder failure is logged at debug level and then converted like any other failure.
			// The caller gets a fault, not an empty array.
			Logger logger = Logger.getLogger(getClass());
			logger.debug("Any template lacked.");
			throw new CloudManagerFault(e);
		} catch (Exception e) {
			throw new CloudManagerFault(e);
		}
	}

	@Override
	public void removeTemplate(String templateId) throws CloudManagerFault {

		CloudTemplateLocal local = null;
		CloudTemplateLocalHome home;

		try {
			home = CloudTemplateUtil.getLocalHome();
		} catch (NamingException e1) {
			throw new CloudManagerFault(e1);
		}

		try {
			// Uses the same template key as findTemplate. A missing template is logged and then
			// raised as a CloudManagerFault.
			local = home.findByPrimaryKey(new CloudTemplatePK(templateId,
					AWSUtil.getAccountIdFromIAM(
							getCurrentCloudUserInfo().getCloudResourceId())));
		} catch (FinderException e) {
			Logger logger = Logger.getLogger(getClass());
			logger.debug("Not exist storage(" + templateId + ").");
			throw new CloudManagerFault(e);
		}

		if (local != null) {
			try {
				// The entity is removed through the home by its own primary key. Any removal
				// failure becomes a CloudManagerFault.
				home.remove(local.getPrimaryKey());
			} catch (Exception e) {
				throw new CloudManagerFault(e);
			}
		}
	}

	@Override
	public String[] findTemplateScripts() throws CloudManagerFault{
		// Reads a fixed server-side directory, and the names do not depend on the caller or their
		// account.
		File directory = new File("/opt/hinemos/var/cloud/");
		File[] files = directory.listFiles();
		List<String> scripts = new ArrayList<String>();
		// listFiles() returns null when the directory is missing or unreadable
		if (files != null) {
			// Every entry is taken by name only, directories included, and in whatever order
			// listFiles returns them.
			for(File tmpFile : files){
				scripts.add(tmpFile.getName());
			}
		}
		// A missing or empty directory gives an empty array, never null.
		return scripts.toArray(new String[0]);
	}
}
