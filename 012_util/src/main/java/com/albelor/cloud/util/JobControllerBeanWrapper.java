/*
 * Wraps the job controller so that each supported call runs as a Callable handed to
 * HinemosUtil.submit, and the caller blocks until it finishes. Callers get one instance per thread
 * through bean(). Each wrapped method builds a fresh JobControllerBean inside its task, and
 * execute waits on the returned Future. When a task fails, the ExecutionException's cause is
 * rethrown as a new exception of the matching declared type, and anything else becomes
 * InternalManagerError. Registering or deleting a jobunit, and adding or deleting a schedule, also
 * register a compensating action with the current SessionService, so a session rollback undoes the
 * write. The other public instance methods declared here throw UnsupportedOperationException.
 */
package com.albelor.cloud.util;

import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.persistence.TransactionException;
import com.albelor.fault.CalendarNotFound;
import com.albelor.fault.FacilityNotFound;
import com.albelor.fault.HinemosUnknown;
import com.albelor.fault.InvalidObjectPrivilege;
import com.albelor.fault.InvalidRole;
import com.albelor.fault.InvalidSetting;
import com.albelor.fault.JobInfoNotFound;
import com.albelor.fault.JobInvalid;
import com.albelor.fault.JobKickDuplicate;
import com.albelor.fault.JobMasterNotFound;
import com.albelor.fault.JobSessionDuplicate;
import com.albelor.fault.NotifyNotFound;
import com.albelor.fault.OtherUserGetLock;
import com.albelor.fault.UpdateTimeNotLatest;
import com.albelor.fault.UsedFacility;
import com.albelor.fault.UserNotFound;
import com.albelor.jobmanagement.bean.JobFileCheck;
import com.albelor.jobmanagement.bean.JobForwardFile;
import com.albelor.jobmanagement.bean.JobHistoryFilter;
import com.albelor.jobmanagement.bean.JobHistoryList;
import com.albelor.jobmanagement.bean.JobInfo;
import com.albelor.jobmanagement.bean.JobKick;
import com.albelor.jobmanagement.bean.JobNodeDetail;
import com.albelor.jobmanagement.bean.JobOperationInfo;
import com.albelor.jobmanagement.bean.JobPlan;
import com.albelor.jobmanagement.bean.JobPlanFilter;
import com.albelor.jobmanagement.bean.JobSchedule;
import com.albelor.jobmanagement.bean.JobTreeItem;
import com.albelor.jobmanagement.bean.JobTriggerInfo;
import com.albelor.jobmanagement.session.JobControllerBean;
import com.albelor.notify.bean.OutputBasicInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Extends JobControllerBean so it can be passed wherever that type is expected, but the wrapped
 * methods never call super; they delegate to new JobControllerBean instances created inside each
 * task.
 */
public class JobControllerBeanWrapper extends JobControllerBean {
	/**
	 * Holds one wrapper per thread, filled lazily by bean(); a thread that never calls bean()
	 * keeps null here.
	 */
	private static ThreadLocal<JobControllerBeanWrapper> instance = new ThreadLocal<JobControllerBeanWrapper>() {
		// Returning null means the first get() on a thread finds no instance, which is the case
		// bean() tests for before creating one.
		protected JobControllerBeanWrapper initialValue() {
			return null;
		}
	};

	/**
	 * Private, so bean() is the only way to obtain a wrapper.
	 */
	private JobControllerBeanWrapper() {
	}

	/**
	 * ジョブスケジュールを取得します。
	 *
	 * @param jobKickId ジョブ実行契機ID
	 * @return ジョブスケジュール
	 * @throws JobMasterNotFound
	 * @throws InvalidRole
	 */
	@Override
	public JobSchedule getJobSchedule(final String jobKickId) 
			throws JobMasterNotFound, InvalidRole, HinemosUnknown {
		// Read-only, so no rollback action is registered. If the task throws
		// JobMasterNotFound("m"), get() wraps it in an ExecutionException, and the branch below
		// throws a new JobMasterNotFound("m", e) whose cause is that ExecutionException, not the
		// original exception.
		try {
			return execute(new Callable<JobSchedule>() {
				@Override
				public JobSchedule call() throws Exception {
					return new JobControllerBean().getJobSchedule(jobKickId);
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			// Causes are tested in this order and the first instanceof match wins; a cause of any
			// other type, such as a RuntimeException, falls through to InternalManagerError.
			if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobMasterNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof InvalidRole) {
				throw new InvalidRole(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * ジョブユニットを登録します。<BR>
	 * 既存の場合は更新となります。<BR>
	 *
	 * @param jobunit ジョブユニット
	 * @throws HinemosUnknown
	 * @throws JobMasterNotFound
	 * @throws JobInvalid
	 * @throws InvalidObjectPrivilege
	 */
	@Override
	public void registerJobunit(final JobTreeItem jobunit) 
			throws HinemosUnknown, JobMasterNotFound, JobInvalid, InvalidObjectPrivilege {
		try {
			// The snapshot and the registration run in the same task, so the snapshot reflects the
			// tree just before this write.
			final JobTreeItem original = execute(new Callable<JobTreeItem>() {
				@Override
				public JobTreeItem call() throws Exception {
					JobControllerBean bean = new JobControllerBean();
					// Reads the whole tree with a null owner role and the default locale, then
					// searches it with the incoming item's jobunit ID and ID; the rollback below
					// treats a null result as nothing to restore.
					JobTreeItem root = bean.getJobTree(null, true, Locale.getDefault());
					JobTreeItem original = HinemosUtil.searchJobTreeItem(
							root, jobunit.getData().getJobunitId(), jobunit.getData().getId());
					bean.registerJobunit(jobunit);
					return original;
				}
			});
			// Reached only after the task succeeded, so a failed registration leaves no rollback
			// behind. The action runs later, when the session rolls back, and uses the captured
			// original and jobunit.
			SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
				@Override
				public void rollback() throws TransactionException {
					try {
						execute(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								// Re-registers the earlier definition if one was found; otherwise
								// removes the jobunit by jobunit.getData().getId().
								if (original != null) {
									new JobControllerBean().registerJobunit(original);
								} else {
									new JobControllerBean().deleteJobunit(jobunit.getData().getId());
								}
								return null;
							}
						});
					} catch (Exception e) {
						// Any failure of the compensating call, including an ExecutionException
						// from its task, reaches the session as TransactionException.
						throw new TransactionException(e);
					}
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			// InvalidObjectPrivilege is checked first here; the order only matters if one of these
			// exception types extends another.
			if (e.getCause() instanceof InvalidObjectPrivilege) {
				throw new InvalidObjectPrivilege(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobMasterNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobInvalid) {
				throw new JobInvalid(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * ジョブスケジュールを登録します。<BR>
	 * 
	 * @param info ジョブスケジュール
	 * @throws HinemosUnknown
	 * @throws InvalidSetting
	 * @throws JobKickDuplicate
	 * @throws InvalidRole
	 */
	@Override
	public void addSchedule(final JobSchedule info) 
			throws HinemosUnknown, InvalidSetting, JobKickDuplicate, InvalidRole {
		try {
			// The schedule is added before any rollback exists; if the add fails, the catch blocks
			// below run and nothing is registered.
			execute(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					new JobControllerBean().addSchedule(info);
					return null;
				}
			});
			SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
				@Override
				public void rollback() throws TransactionException {
					try {
						execute(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								// Undoes the add by deleting info.getId(), so the rollback relies
								// on info carrying the ID under which it was stored.
								new JobControllerBean().deleteSchedule(info.getId());
								return null;
							}
						});
					} catch (Exception e) {
						throw new TransactionException(e);
					}
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			// Same mapping scheme as above; JobKickDuplicate and InvalidSetting pass through as
			// their own types.
			if (e.getCause() instanceof InvalidRole) {
				throw new InvalidRole(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobKickDuplicate) {
				throw new JobKickDuplicate(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof InvalidSetting) {
				throw new InvalidSetting(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * ジョブツリーを取得します。<BR>
	 *
	 * @param ownerRoleId オーナーロールID
	 * @param treeOnly ステータス取得有無
	 * @return ジョブツリー
	 * @throws NotifyNotFound
	 * @throws HinemosUnknown
	 * @throws JobMasterNotFound
	 * @throws UserNotFound
	 * @throws InvalidRole
	 */
	@Override
	public JobTreeItem getJobTree(final String ownerRoleId, final boolean treeOnly, final Locale locale) 
			throws NotifyNotFound, HinemosUnknown, JobMasterNotFound, UserNotFound, InvalidRole {
		try {
			// Passes ownerRoleId, treeOnly and locale through unchanged; the returned tree comes
			// straight from the new controller.
			return execute(new Callable<JobTreeItem>() {
				@Override
				public JobTreeItem call() throws Exception {
					return new JobControllerBean().getJobTree(ownerRoleId, treeOnly, locale);
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof InvalidRole) {
				throw new InvalidRole(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof NotifyNotFound) {
				throw new NotifyNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobMasterNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof UserNotFound) {
				throw new UserNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * ジョブスケジュールを削除します。
	 *
	 * @param scheduleId ジョブスケジュールID
	 * @throws HinemosUnknown
	 * @throws JobInfoNotFound
	 * @throws InvalidRole
	 */
	@Override
	public void deleteSchedule(final String scheduleId) 
			throws HinemosUnknown, JobInfoNotFound, InvalidRole {
		try {
			// Reads the schedule before deleting it, in one task, so the rollback can re-add that
			// same object; if the read throws, the delete is never attempted.
			final JobSchedule info = execute(new Callable<JobSchedule>() {
				@Override
				public JobSchedule call() throws Exception {
					JobControllerBean bean = new JobControllerBean();
					JobSchedule info = bean.getJobSchedule(scheduleId);
					bean.deleteSchedule(scheduleId);
					return info;
				}
			});
			// Registered only after both the read and the delete succeeded.
			SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
				@Override
				public void rollback() throws TransactionException {
					try {
						execute(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								// Restores the deleted schedule by adding back the object read
								// before the delete.
								new JobControllerBean().addSchedule(info);
								return null;
							}
						});
					} catch (Exception e) {
						throw new TransactionException(e);
					}
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof InvalidRole) {
				throw new InvalidRole(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobInfoNotFound) {
				throw new JobInfoNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobInfoNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	// タスクを HinemosUtil 経由で別スレッドに投入し、完了を待って結果を返す
	private <T> T execute(Callable<T> task) throws Exception {
		// get() throws ExecutionException when the task itself threw, and InterruptedException
		// when the waiting thread is interrupted; each caller's catch blocks handle these two
		// cases separately.
		return HinemosUtil.submit(task).get();
	}

	// スレッドごとのインスタンスを返す
	public static JobControllerBeanWrapper bean() {
		// Each thread reads and writes only its own slot, so two threads never share a wrapper,
		// and no locking is needed here.
		JobControllerBeanWrapper bean = instance.get();
		if (bean == null) {
			bean = new JobControllerBeanWrapper();
			instance.set(bean);
		}
		return bean;
	}

	/**
	 * Throws on every call, like the other methods here that are not routed through execute.
	 */
	public String getSeparator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * ジョブ情報を取得します。<BR>
	 * 
	 * @param jobInfo ジョブ情報
	 * @throws JobMasterNotFound
	 * @throws UserNotFound
	 * @throws HinemosUnknown
	 * @throws InvalidRole
	 */
	@Override
	public JobInfo getJobFull(final JobInfo jobInfo) 
			throws JobMasterNotFound, UserNotFound, HinemosUnknown, InvalidRole {
		try {
			// Read-only; jobInfo goes to a fresh controller and its result is returned as is.
			return execute(new Callable<JobInfo>() {
				@Override
				public JobInfo call() throws Exception {
					return new JobControllerBean().getJobFull(jobInfo);
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof InvalidRole) {
				throw new InvalidRole(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobMasterNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof UserNotFound) {
				throw new UserNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * ジョブユニットを削除します。<BR>
	 *
	 * @param jobunitId
	 * 			ジョブユニットID
	 * @throws HinemosUnknown
	 * @throws JobMasterNotFound
	 * @throws InvalidSetting
	 */
	@Override
	public void deleteJobunit(final String jobunitId) 
			throws HinemosUnknown, JobMasterNotFound, InvalidSetting, JobInvalid, InvalidObjectPrivilege {
		try {
			// Snapshots the jobunit from the full tree and deletes it in the same task, so the
			// rollback can re-register exactly what was removed.
			final JobTreeItem original = execute(new Callable<JobTreeItem>() {
				@Override
				public JobTreeItem call() throws Exception {
					JobControllerBean bean = new JobControllerBean();
					JobTreeItem root = bean.getJobTree(null, true, Locale.getDefault());
					// jobunitId fills both the positions that registerJobunit fills with the
					// item's jobunit ID and its ID.
					JobTreeItem original = HinemosUtil.searchJobTreeItem(root, jobunitId, jobunitId);
					bean.deleteJobunit(jobunitId);
					return original;
				}
			});
			SessionService.current().addRollbackAction(new SessionService.RolebackAction() {
				@Override
				public void rollback() throws TransactionException {
					try {
						execute(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								// With a snapshot, rollback re-registers it; without one, it
								// issues deleteJobunit for the same ID again.
								if (original != null) {
									new JobControllerBean().registerJobunit(original);
								} else {
									new JobControllerBean().deleteJobunit(jobunitId);
								}
								return null;
							}
						});
					} catch (Exception e) {
						throw new TransactionException(e);
					}
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			// InvalidSetting is tested first, then the other declared types, before falling back
			// to InternalManagerError.
			if (e.getCause() instanceof InvalidSetting) {
				throw new InvalidSetting(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof InvalidObjectPrivilege) {
				throw new InvalidObjectPrivilege(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobMasterNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobInvalid) {
				throw new JobInvalid(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * The two-argument form is not routed through execute and always throws, so only the
	 * single-argument deleteJobunit above gets a rollback action.
	 */
	public void deleteJobunit(String jobunitId, boolean refCheck) 
			throws HinemosUnknown, JobMasterNotFound, InvalidSetting, JobInvalid, InvalidObjectPrivilege {
		throw new UnsupportedOperationException();
	}

	/**
	 * Like the stop variant below, this throws without consulting a controller.
	 */
	public ArrayList<String> getAvailableStartOperation(String sessionId, String jobunitId, String jobId,
			String facilityId, Locale locale) 
					throws InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	public ArrayList<String> getAvailableStopOperation(String sessionId, String jobunitId, String jobId,
			String facilityId, Locale locale) 
					throws InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	/**
	 * ジョブを実行します。<BR>
	 *
	 * @param jobunitId ジョブユニットID
	 * @param jobId ジョブID
	 * @return セッションID
	 * @throws FacilityNotFound
	 * @throws HinemosUnknown
	 * @throws JobMasterNotFound
	 * @throws JobInfoNotFound
	 * @throws JobSessionDuplicate
	 * @throws InvalidRole
	 */
	@Override
	public String runJob(final String jobunitId, final String jobId, final JobTriggerInfo triggerInfo) 
			throws FacilityNotFound, HinemosUnknown, JobMasterNotFound, JobInfoNotFound, JobSessionDuplicate, InvalidRole {
		try {
			// No rollback action is registered, so nothing undoes a run when the session rolls
			// back; the returned string is whatever the controller's runJob returns.
			return execute(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return new JobControllerBean().runJob(jobunitId, jobId, triggerInfo);
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			// Six declared types are mapped, in this order, with FacilityNotFound and
			// HinemosUnknown last.
			if (e.getCause() instanceof InvalidRole) {
				throw new InvalidRole(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobMasterNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobInfoNotFound) {
				throw new JobInfoNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobSessionDuplicate) {
				throw new JobSessionDuplicate(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof FacilityNotFound) {
				throw new FacilityNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * Same flow as the overload above, but also passes info through to the controller. The throws
	 * clause lists the types in a different order, while the instanceof checks keep the same
	 * order.
	 */
	@Override
	public String runJob(final String jobunitId, final String jobId, final OutputBasicInfo info, final JobTriggerInfo triggerInfo)
			throws FacilityNotFound, HinemosUnknown, JobInfoNotFound, JobMasterNotFound, JobSessionDuplicate, InvalidRole {
		try {
			return execute(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return new JobControllerBean().runJob(jobunitId, jobId, info, triggerInfo);
				}
			});
		} catch (InterruptedException e) {
			throw new InternalManagerError(e);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof InvalidRole) {
				throw new InvalidRole(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobMasterNotFound) {
				throw new JobMasterNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobInfoNotFound) {
				throw new JobInfoNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof JobSessionDuplicate) {
				throw new JobSessionDuplicate(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof FacilityNotFound) {
				throw new FacilityNotFound(e.getCause().getMessage(), e);
			} else if (e.getCause() instanceof HinemosUnknown) {
				throw new HinemosUnknown(e.getCause().getMessage(), e);
			}
			throw new InternalManagerError(e);
		} catch (Exception e) {
			throw new InternalManagerError(e);
		}
	}

	/**
	 * scheduleRunJob and the history, detail and node queries below all throw
	 * UnsupportedOperationException, so none of them reaches a controller.
	 */
	public void scheduleRunJob(String jobunitId, String jobId, String calendarId,JobTriggerInfo triggerInfo)
			throws FacilityNotFound, CalendarNotFound, JobMasterNotFound, JobInfoNotFound, HinemosUnknown, JobSessionDuplicate, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public void operationJob(JobOperationInfo property) 
			throws HinemosUnknown, JobInfoNotFound, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public JobHistoryList getJobHistoryList(JobHistoryFilter property, int histories) 
			throws JobInfoNotFound, InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	public JobTreeItem getJobDetailList(String sessionId) 
			throws JobInfoNotFound, InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	public ArrayList<JobNodeDetail> getNodeDetailList(String sessionId, String jobunitId, String jobId, Locale locale) 
			throws JobInfoNotFound, InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	public ArrayList<JobForwardFile> getForwardFileList(String sessionId, String jobUnitId, String jobId)
			throws JobInfoNotFound, InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	/**
	 * The file-check methods throw as well, so this wrapper registers no rollback for them.
	 */
	public void addFileCheck(JobFileCheck info)
			throws HinemosUnknown, InvalidSetting, JobKickDuplicate, InvalidRole {
		throw new UnsupportedOperationException();
	}

	/**
	 * modifySchedule also throws, so through this wrapper a schedule can only be added or deleted,
	 * each with its rollback.
	 */
	public void modifySchedule(JobSchedule info) 
			throws HinemosUnknown, InvalidSetting, JobInfoNotFound, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public void modifyFileCheck(JobFileCheck info)
			throws HinemosUnknown, InvalidSetting, JobInfoNotFound, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public void deleteFileCheck(String scheduleId) 
			throws HinemosUnknown, JobInfoNotFound, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public ArrayList<JobKick> getJobKickList()
			throws JobMasterNotFound, HinemosUnknown, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public JobFileCheck getJobFileCheck(String jobKickId) 
			throws JobMasterNotFound, InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	public ArrayList<JobFileCheck> getJobFileCheck(ArrayList<String> facilityIdList)
			throws JobMasterNotFound, InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws without changing the schedule's valid flag.
	 */
	public void setJobKickStatus(String scheduleId, boolean validFlag)
			throws HinemosUnknown, InvalidSetting, JobMasterNotFound, JobInfoNotFound, InvalidRole {
		throw new UnsupportedOperationException();
	}


	public JobTreeItem getSessionJobInfo(String sessionId, String jobunitId, String jobId)
			throws HinemosUnknown, JobInfoNotFound, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public ArrayList<JobPlan> getPlanList(JobPlanFilter filter, int plans) 
			throws JobMasterNotFound, InvalidRole, HinemosUnknown {
		throw new UnsupportedOperationException();
	}

	public void isUseFacilityId(String facilityId) 
			throws UsedFacility {
		throw new UnsupportedOperationException();
	}

	//ジョブ個別編集のロック処理に関するメソッドです

	public Long getUpdateTime(String jobunitId) throws InvalidRole, HinemosUnknown {
		// The edit-lock methods here throw too, without reading update times or taking locks.
		throw new UnsupportedOperationException();
	}

	public Integer getEditLock(String jobunitId, Long updateTime, boolean forceFlag, String userName, String ipAddress) 
			throws HinemosUnknown, OtherUserGetLock, UpdateTimeNotLatest, 
			JobMasterNotFound, JobInvalid, InvalidRole {
		throw new UnsupportedOperationException();
	}

	public void checkEditLock(String jobunitId, Integer editSession) 
			throws HinemosUnknown, OtherUserGetLock, JobMasterNotFound, JobInvalid, InvalidRole {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws regardless of editSession.
	 */
	public void releaseEditLock(Integer editSession) throws HinemosUnknown {
		throw new UnsupportedOperationException();
	}
}
