package com.albelor.cloud.aws.presenter;

import com.albelor.ws.cloud.CloudEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the roots that hold the manager's records of one kind (W) as elements (E, observed as I).
 * The list is read on first use. update() reads it again: elements whose key is still reported
 * take the new record, the others are removed and new records added, each with an event.
 */
public abstract class RecordRoot<I, E extends I, W> extends Element {
	private PropertyId2<CollectionObserver2<I>> property;
	private List<E> elements;

	protected RecordRoot(PropertyId2<CollectionObserver2<I>> property) {
		this.property = property;
	}

	public abstract CloudResourceManager getCloudResourceManager();

	protected abstract List<W> fetch(CloudEndpoint endpoint) throws Exception;

	protected abstract E create(W record);

	protected abstract String recordKey(W record);

	protected abstract String elementKey(E element);

	protected abstract void refresh(E element, W record);

	protected CloudEndpoint getEndpoint() {
		return getCloudResourceManager().getEndpoint(CloudEndpoint.class);
	}

	protected synchronized List<E> getElements() {
		if (elements == null) {
			update();
		}
		return elements;
	}

	@Override
	public void update() throws CloudModelException {
		List<W> records;
		try {
			records = fetch(getEndpoint());
		} catch (Exception e) {
			throw new CloudModelException(e);
		}
		synchronized (this) {
			if (elements == null) {
				elements = new ArrayList<>();
				for (W record : records) {
					elements.add(create(record));
				}
			} else {
				List<E> gone = new ArrayList<>(elements);
				for (W record : records) {
					E element = find(gone, recordKey(record));
					if (element != null) {
						gone.remove(element);
						refresh(element, record);
					} else {
						added(record);
					}
				}
				for (E element : gone) {
					removed(elementKey(element));
				}
			}
		}
		super.update();
	}

	/**
	 * Adds the element of a record the manager has just made. A list read first now already holds
	 * it.
	 */
	protected synchronized E added(W record) {
		E element = find(getElements(), recordKey(record));
		if (element == null) {
			element = create(record);
			elements.add(element);
			fireElementAdded(property, element);
		}
		return element;
	}

	/**
	 * Removes the element of the key, if there is one.
	 */
	protected synchronized void removed(String key) {
		E element = find(getElements(), key);
		if (element != null) {
			getElements().remove(element);
			fireElementRemoved(property, element);
		}
	}

	private E find(List<E> list, String key) {
		for (E element : list) {
			if (elementKey(element).equals(key)) {
				return element;
			}
		}
		return null;
	}
}
