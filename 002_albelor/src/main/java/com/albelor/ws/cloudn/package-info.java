/**
 * Makes types in this package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault(true)
package com.albelor.ws.cloudn;

import org.eclipse.jdt.annotation.NonNullByDefault;
