/*
 * Read-only view of one instance image backup: image, instance, placement and facility details,
 * registration info, and whether the backup still exists.
 */
package com.albelor.cloud.aws.presenter;

import java.util.Date;

public interface IInstanceBackup extends IElement {
    public static interface p2 {
        PropertyId2<ValueObserver2<ExistStatusType>> existStatus = new PropertyId2<>(); 
    }


    /**
     * Maps existence to short codes: exist is 0 and nothing is 1.
     */
    public static enum ExistStatusType {
        exist((short)0),
        nothing((short)1);

        private short num;

        private ExistStatusType(short num) {
            this.num = num;
        }

        public short number() {
            return num;
        }

        /**
         * Searches the values linearly by code; a code with no constant, such as 2, returns null.
         */
        public static ExistStatusType byNumber(short num) {
            for (ExistStatusType type : ExistStatusType.values()) {
                if (type.number() == num) {
                    return type;
                }
            }
            return null;
        }
    }

    public IInstanceBackupRoot getInstanceBackupRoot();
    public String getImageId();
    public String getImageName();
    public String getCloudId();
    public String getDescription();
    public String getImageType();
    public String getFacilityId();
    public String getFacilityName();
    public String getInstanceId();
    public String getInstanceName();
    public String getRegion();
    public String getAvailabilityZone();
    public String getPlatform();
    public String getNodeName();
    public String getKeyName();
    public ExistStatusType getExistsStatus();
    public Date getRegDate();
    public String getRegUser();
}
