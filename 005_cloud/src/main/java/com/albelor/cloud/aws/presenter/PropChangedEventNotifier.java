/*
 * Keeps observers in a map from property id to a list and tells them of value changes and of
 * elements added to or removed from collections. Each fire method first calls the observers of
 * that exact property, then every observer under allProperty with the property id and the same
 * event object. Registration and the taking of a snapshot are synchronized, but observers run
 * outside the lock on the caller's thread.
 */
package com.albelor.cloud.aws.presenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the property observers of an element, per property id, and tells them of changes.
 * Observers are called on the thread that made the change.
 */
public class PropChangedEventNotifier {
	/**
	 * Observers registered under this id are told of the changes of every property.
	 */
	public static final PropertyId2<AllPropertyObserver> allProperty = new PropertyId2<>();

	/**
	 * A list is created on the first add for its id and is never taken out of the map, even when
	 * emptied.
	 */
	private Map<PropertyId2<?>, List<PropertyObserver2<?>>> observers = new HashMap<>();

	public synchronized <P, O extends PropertyObserver2<P>> void addPropertyObserver2(PropertyId2<O> property, O observer) {
		List<PropertyObserver2<?>> list = observers.get(property);
		if (list == null) {
			list = new ArrayList<>();
			observers.put(property, list);
		}
		// Nothing checks for duplicates, so an observer added twice is called twice per change;
		// each remove takes out one occurrence.
		list.add(observer);
	}

	public synchronized <P, O extends PropertyObserver2<P>> void removePropertyObserver2(PropertyId2<O> property, O observer) {
		List<PropertyObserver2<?>> list = observers.get(property);
		if (list != null) {
			list.remove(observer);
		}
	}

	/**
	 * The cast holds because the id's type parameter fixes which observer type can be registered
	 * under it; value events carry the given source, unlike collection events.
	 */
	@SuppressWarnings("unchecked")
	protected <T> void firePropertyChanged2(Object source, PropertyId2<ValueObserver2<T>> property, T oldValue, T newValue) {
		ValueObserver2.ValueChangedEvent<T> event = new ValueObserver2.ValueChangedEvent<>(source, oldValue, newValue);
		for (PropertyObserver2<?> observer : getObservers(property)) {
			((ValueObserver2<T>) observer).propertyChanged(event);
		}
		fireAllProperty(property, event);
	}

	@SuppressWarnings("unchecked")
	protected <E> void fireElementAdded(PropertyId2<CollectionObserver2<E>> property, E element) {
		// The source of collection events is this notifier itself, not a caller-supplied source.
		CollectionObserver2.ElementAddedEvent<E> event = new CollectionObserver2.ElementAddedEvent<>(this, element);
		for (PropertyObserver2<?> observer : getObservers(property)) {
			((CollectionObserver2<E>) observer).elementAdded(event);
		}
		fireAllProperty(property, event);
	}

	@SuppressWarnings("unchecked")
	protected <E> void fireElementRemoved(PropertyId2<CollectionObserver2<E>> property, E element) {
		CollectionObserver2.ElementRemovedEvent<E> event = new CollectionObserver2.ElementRemovedEvent<>(this, element);
		for (PropertyObserver2<?> observer : getObservers(property)) {
			((CollectionObserver2<E>) observer).elementRemoved(event);
		}
		fireAllProperty(property, event);
	}

	/**
	 * Everything registered under allProperty is cast to AllPropertyObserver, which the id's type
	 * parameter ensures for additions made through addPropertyObserver2.
	 */
	private void fireAllProperty(PropertyId2<?> property, EventObject event) {
		for (PropertyObserver2<?> observer : getObservers(allProperty)) {
			((AllPropertyObserver) observer).propertyChanged(property, event);
		}
	}

	/**
	 * A copy, so an observer may add or remove observers while it is being told.
	 */
	private synchronized List<PropertyObserver2<?>> getObservers(PropertyId2<?> property) {
		List<PropertyObserver2<?>> list = observers.get(property);
		// Example: if observers A and B are under one id and A removes B while being told, B is
		// still told this time because the loop runs over the copy; an id with no list gives the
		// shared empty list, so firing does nothing.
		return list == null ? Collections.<PropertyObserver2<?>>emptyList() : new ArrayList<>(list);
	}
}
