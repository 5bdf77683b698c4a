package com.albelor.cloud.aws.presenter;

/**
 * An event raised by a source and handed to each listener registered under its type.
 */
public abstract class Event<S, L> {
	private final S source;

	public Event(S source) {
		this.source = source;
	}

	public S getSource() {
		return source;
	}

	/**
	 * Calls the listener's method for this event.
	 */
	public abstract void dispatch(L listener);

	public abstract Type<L> getAssociatedType();
}
