/*
 * Before a stored CloudStorage record is removed, checks the session for a planned migration from
 * that storage to a replacement. When one exists, it makes sure a storage record for the
 * replacement exists in the current account and region, creating it through the storage operator
 * if needed. It then repoints every storage backup whose backed-up storage id is the old id: the
 * backup entity always, and the JSON in the resource store only when the zone matches. Nothing
 * happens when the session has no holder or no entry for the removed storage.
 */
package com.albelor.cloud.cloudn.factory;

import com.albelor.cloud.ICloudContext;
import com.albelor.cloud.IResourceManagement;
import com.albelor.cloud.InternalManagerError;
import com.albelor.cloud.PluginFault;
import com.albelor.cloud.SessionService;
import com.albelor.cloud.bean.CloudStorage;
import com.albelor.cloud.dao.CloudStorageBackupDao;
import com.albelor.cloud.dao.CloudStorageDao;
import com.albelor.cloud.factory.IStorageOperator;
import com.albelor.cloud.factory.ResourceStore;
import com.albelor.cloud.persistence.EntityManagerEx;
import com.albelor.cloud.persistence.TransactionException;
import com.albelor.cloud.registry.AbstractObjectChangedListener;
import com.albelor.cloud.registry.ObjectRegistryService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

/**
 * <p>
 * マイグレーションプロセッサー。
 * </p>
 *
 *
 */
public class MigrationProcesser extends AbstractObjectChangedListener<CloudStorage> {
    /**
     * Pairs the persisted storage being replaced with the storage that takes its place; from and
     * to return this for chaining.
     */
    public static class StorageMigration {
        private CloudStorageDao from_;
        private IResourceManagement.Storage to_;

        public StorageMigration() {
        }

        public StorageMigration(CloudStorageDao from, IResourceManagement.Storage to) {
            from_ = from;
            to_ = to;
        }

        public CloudStorageDao getFrom() {
            return from_;
        }

        public IResourceManagement.Storage getTo() {
            return to_;
        }

        public StorageMigration from(CloudStorageDao from) {
            from_ = from;
            return this;
        }

        public StorageMigration to(IResourceManagement.Storage to) {
            to_ = to;
            return this;
        }
    }

    /**
     * Keyed by the source storage id, so adding a second migration for the same source replaces
     * the first; add needs from to be set.
     */
    public static class StorageMigrationHolder {
        private Map<String, StorageMigration> map = Collections.synchronizedMap(new HashMap<>());

        public void add(StorageMigration m) {
            map.put(m.getFrom().getStorageId(), m);
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        public StorageMigration of(String fromStorageId) {
            return map.get(fromStorageId);
        }
    }


    @Override
    public void preRemoved(String eventName, CloudStorage object) throws PluginFault {
        StorageMigrationHolder holder = SessionService.current().get(StorageMigrationHolder.class);
        StorageMigration migration;
        // The assignment inside the condition fetches the migration only after the holder is known
        // to exist and be non-empty.
        if(holder != null && !holder.isEmpty() && (migration = holder.of(object.getStorageId())) != null) {
            ICloudContext context = SessionService.current().get(ICloudContext.class);
            // The store is scoped to account resource id, cloud service id and region, matching
            // the rows the query below selects.
            ResourceStore store = new ResourceStore(
                    context.getAccessDestionation().getCloudAccountResource().getAccountResourceId(),
                    context.getAccessDestionation().getCloudAccountResource().getCloudServiceId(),
                    context.getCurrentRegion().getRegion());

            EntityManagerEx em = SessionService.current().getEntityManagerEx();
            // すでに作成されている場合を考慮
            if(em.find(CloudStorageDao.class, new CloudStorageDao.CloudStoragePK(
                    migration.getTo().getStorageId(),
                    context.getCurrentRegion().getRegion(),
                    context.getAccessDestionation().getCloudAccountResource().getAccountResourceId())) == null) {
                // Runs only when no storage row with the target id exists yet for this region and
                // account.
                IStorageOperator operator = ObjectRegistryService.registry().get(IStorageOperator.class);
                operator.setAccessDestination(context.getAccessDestionation());
                operator.setCloudRegion(context.getCurrentRegion());
                try {
                    // getDeclaredMethod finds the method only on the operator's runtime class
                    // itself. It is invoked with null as the existing record, so the target
                    // storage is written as new. Any reflective failure, including an exception
                    // thrown inside the method, becomes InternalManagerError.
                    Method m = operator.getClass().getDeclaredMethod("transactionalInternalUpdate", String.class, CloudStorageDao.class, IResourceManagement.Storage.class);
                    m.invoke(operator, context.getCurrentRegion().getRegion(), null, migration.getTo());
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    throw new InternalManagerError(e);
                }
            }

            // Selects backups of this account and region whose backed-up data still points at the
            // source storage id.
            Query query = em.createQuery(
                    "SELECT b FROM CloudStorageBackupDao b "
                    + "JOIN CloudAccountResourceDao a ON b.accountResourceId = a.accountResourceId "
                    + "JOIN CloudRegionDao r ON a.cloudServiceId = r.cloudServiceId "
                    + "WHERE a.accountResourceId = :accountResourceId AND r.region = :region "
                    + "AND b.backupedData.storageId = :target");
            query.setParameter("accountResourceId", context.getAccessDestionation().getCloudAccountResource().getAccountResourceId());
            query.setParameter("region", context.getCurrentRegion().getRegion());
            query.setParameter("target", migration.getFrom().getStorageId());
            List<CloudStorageBackupDao> backups = new ArrayList<>(query.getResultList());

            ObjectMapper om = new ObjectMapper();
            ObjectReader or = om.reader(CloudnResourceManagement_VPC.BackupedStorageDetail.class);
            ObjectWriter ow = om.writerWithType(CloudnResourceManagement_VPC.BackupedStorageDetail.class);
            for (CloudStorageBackupDao b : backups) {
                try
                {
                    // 更新したいのはIDのみ
                    IResourceManagement.Storage storage = migration.getTo();
                    // When the store has no JSON for a backup, only the database entity is
                    // updated.
                    String backupDetail = store.get(CloudnResourceManagement_VPC.RT_StorageBackup, b.getStorageBackupId());
                    if (backupDetail != null){
                        CloudnResourceManagement_VPC.BackupedStorageDetail backuped = or.readValue(backupDetail);
                        // zoneが一致する場合のみ更新
                        if(storage.getZone().equals(backuped.zone)) {
                            // The stored JSON is repointed only when the new storage's zone equals
                            // the backed-up zone.
                            backuped.storageId = storage.getStorageId();
                            store.put(CloudnResourceManagement_VPC.RT_StorageBackup, b.getStorageBackupId(), ow.writeValueAsString(backuped));
                        }
                    }
                    // The entity's storage id is updated regardless of zone.
                    b.getBackupedData().setStorageId(storage.getStorageId());
                }catch(Exception e){
                    // Any failure while updating a backup, including a JSON error, aborts as a
                    // TransactionException.
                    throw new TransactionException(e);
                }
            }
        }
    }

}
