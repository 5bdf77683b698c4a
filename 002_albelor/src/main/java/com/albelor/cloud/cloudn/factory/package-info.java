/**
 * Non-null by default for this package; classes here annotated false opt out.
 */
@NonNullByDefault(true)
package com.albelor.cloud.cloudn.factory;

import org.eclipse.jdt.annotation.NonNullByDefault;
