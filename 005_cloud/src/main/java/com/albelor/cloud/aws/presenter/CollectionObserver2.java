/*
 * Defines the callbacks for one collection property and the two events they receive. Each event is
 * an EventObject that carries the source plus the element added or removed.
 */
package com.albelor.cloud.aws.presenter;

import java.util.EventObject;

/**
 * Observes one collection property of an element: elements added to it and removed from it.
 */
public interface CollectionObserver2<E> extends PropertyObserver2<E> {
	public void elementAdded(ElementAddedEvent<E> event);

	public void elementRemoved(ElementRemovedEvent<E> event);

	/**
	 * The element is fixed at construction; only the source and that element are carried, not the
	 * collection's new contents.
	 */
	public static class ElementAddedEvent<E> extends EventObject {
		private static final long serialVersionUID = 4829315052766163377L;
		private final E addedElement;

		public ElementAddedEvent(Object source, E addedElement) {
			super(source);
			this.addedElement = addedElement;
		}

		public E getAddedElement() {
			return addedElement;
		}
	}

	public static class ElementRemovedEvent<E> extends EventObject {
		private static final long serialVersionUID = -2417390532184906512L;
		private final E removedElement;

		public ElementRemovedEvent(Object source, E removedElement) {
			super(source);
			this.removedElement = removedElement;
		}

		public E getRemovedElement() {
			return removedElement;
		}
	}
}
