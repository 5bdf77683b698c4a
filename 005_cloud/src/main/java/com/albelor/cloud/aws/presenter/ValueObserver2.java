/*
 * Describes a typed callback for one value property: a PropertyObserver2 receives propertyChanged
 * with a ValueChangedEvent that holds the event source and the value before and after the change.
 */
package com.albelor.cloud.aws.presenter;

import java.util.EventObject;

/**
 * Observes one value property of an element.
 */
public interface ValueObserver2<T> extends PropertyObserver2<T> {
	public void propertyChanged(ValueChangedEvent<T> event);

	public static class ValueChangedEvent<T> extends EventObject {
		private static final long serialVersionUID = -1786532472614707414L;
		private final T oldValue;
		private final T newValue;

		/**
		 * Either value may be null and is stored as given, but EventObject rejects a null source
		 * with IllegalArgumentException.
		 */
		public ValueChangedEvent(Object source, T oldValue, T newValue) {
			super(source);
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		public T getOldValue() {
			return oldValue;
		}

		public T getNewValue() {
			return newValue;
		}
	}
}
