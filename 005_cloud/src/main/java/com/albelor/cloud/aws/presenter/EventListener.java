package com.albelor.cloud.aws.presenter;

/**
 * Marker for the listeners that elements register per event {@link Type}.
 */
public interface EventListener extends java.util.EventListener {
}
