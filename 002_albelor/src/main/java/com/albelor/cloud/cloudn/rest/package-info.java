/**
 * Makes this package non-null by default; Volume and Zone opt out for their fields.
 */
@NonNullByDefault(true)
package com.albelor.cloud.cloudn.rest;

import org.eclipse.jdt.annotation.NonNullByDefault;
