package com.albelor.cloud.aws.presenter;

import java.util.EventObject;

/**
 * Registered under {@link PropChangedEventNotifier#allProperty}, it is told of every change of
 * every property of the element: the property and the event its own observers got.
 */
public interface AllPropertyObserver extends PropertyObserver2<Object> {
	public void propertyChanged(PropertyId2<?> property, EventObject event);
}
