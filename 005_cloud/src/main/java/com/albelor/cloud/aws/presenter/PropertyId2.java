/*
 * Empty generic class; its type parameter L carries no state here.
 */
package com.albelor.cloud.aws.presenter;

public class PropertyId2<L> {
}
