package com.albelor.cloud.aws.presenter;

public interface IBillingAlarmService extends IFolder {
    public interface p2 {
        PropertyId2<CollectionObserver2<IBillingAlarm>> billingAlarms = new PropertyId2<>();
    }

    public ICloudResourceManager getCloudResourceManager();
    public IBillingAlarm[] getBillingAlarms();
    /**
     * Alarms are created from a request object and deleted by alarm id.
     */
    public IBillingAlarm createBillingAlarm(CreateBillingAlarmRequest request);
    public void deleteBillingAlarm(String alarmId);
}
