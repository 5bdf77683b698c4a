/*
 * Empty listener interface typed by P; it extends EventListener and declares no methods.
 */
package com.albelor.cloud.aws.presenter;

import java.util.EventListener;

public interface PropertyObserver2<P> extends EventListener {
}
