/*
 * Base contract for every presenter model element: event listeners registered by event type,
 * property observers keyed by PropertyId2 constants, and update to refresh the element's data.
 */
package com.albelor.cloud.aws.presenter;

public interface IElement {
    /**
     * Shared key for observers of all properties, taken from PropChangedEventNotifier.
     */
    public static PropertyId2<AllPropertyObserver> allProperty = PropChangedEventNotifier.allProperty;

    /**
     * イベントを登録します。
     * @param type
     * @param listener
     */
    public <L extends EventListener> void addEventListener(Type<L> type, L listener);

    /**
     * イベントを解除します。
     * @param type
     * @param listener
     */
    public <L extends EventListener> void removeEventListener(Type<L> type, L listener);

    /**
     * プロパティオブザーバーを登録します。
     * @param property
     * @param observer
     */
    public <P, O extends PropertyObserver2<P>> void addPropertyObserver2(PropertyId2<O> property,  O observer);

    /**
     * プロパティオブザーバーを解除します。
     * @param property
     * @param observer
     */
    public <P, O extends PropertyObserver2<P>> void removePropertyObserver2(PropertyId2<O> property, O observer);

    /**
     * 情報を更新します。
     */
    public void update() throws CloudModelException;

    public static class UpdateEvent extends Event<IElement, ElementListerner> {
        /**
         * A single static Type instance shared by all UpdateEvents, so a listener added with
         * UpdateEvent.getType() receives every update event.
         */
        private static Type<ElementListerner> TYPE = new Type<ElementListerner>() {};

        public UpdateEvent(IElement source) {
            super(source);
        }

        @Override
        public void dispatch(ElementListerner listener) {
            listener.elementUpdated(this);
        }

        @Override
        public Type<ElementListerner> getAssociatedType() {
            return getType();
        }

        public static Type<ElementListerner> getType() {
            return TYPE;
        }
    }

    public static interface ElementListerner extends EventListener {
        public void elementUpdated(UpdateEvent event);
    }
}
