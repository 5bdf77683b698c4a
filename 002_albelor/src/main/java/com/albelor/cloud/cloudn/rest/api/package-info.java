/**
 * Makes elements of this package non-null by default; Nullable marks the exceptions.
 */
@NonNullByDefault(true)
package com.albelor.cloud.cloudn.rest.api;

import org.eclipse.jdt.annotation.NonNullByDefault;
