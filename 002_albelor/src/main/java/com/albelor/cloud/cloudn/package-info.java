/**
 * Makes this package's types non-null by default for Eclipse null analysis.
 */
@NonNullByDefault(true)
package com.albelor.cloud.cloudn;

import org.eclipse.jdt.annotation.NonNullByDefault;
