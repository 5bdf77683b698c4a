package com.albelor.cloud.aws.presenter;

/**
 * Key of an event kind; listeners are registered under one instance and events name it through
 * {@link Event#getAssociatedType()}. Instances are compared by identity.
 */
public abstract class Type<L> {
}
