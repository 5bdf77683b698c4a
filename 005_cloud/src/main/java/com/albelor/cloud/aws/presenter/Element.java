package com.albelor.cloud.aws.presenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the presenter's model elements: property observers (from PropChangedEventNotifier) and
 * event listeners per event type. update() tells the UpdateEvent listeners; subclasses refresh
 * their state first and call it last.
 */
public class Element extends PropChangedEventNotifier implements IElement {
	private Map<Type<?>, List<EventListener>> listeners = new HashMap<>();

	@Override
	public synchronized <L extends EventListener> void addEventListener(Type<L> type, L listener) {
		List<EventListener> list = listeners.get(type);
		if (list == null) {
			list = new ArrayList<>();
			listeners.put(type, list);
		}
		list.add(listener);
	}

	@Override
	public synchronized <L extends EventListener> void removeEventListener(Type<L> type, L listener) {
		List<EventListener> list = listeners.get(type);
		if (list != null) {
			list.remove(listener);
		}
	}

	@SuppressWarnings("unchecked")
	protected <L> void fireEvent(Event<?, L> event) {
		List<EventListener> list;
		synchronized (this) {
			list = listeners.get(event.getAssociatedType());
			if (list == null) {
				return;
			}
			list = new ArrayList<>(list);
		}
		for (EventListener listener : list) {
			event.dispatch((L) listener);
		}
	}

	@Override
	public void update() throws CloudModelException {
		fireEvent(new UpdateEvent(this));
	}
}
