/*
 * Common base for request results. @XmlSeeAlso lets JAXB bind the listed subclasses where a
 * CloudResult is declared.
 */
package com.albelor.cloud.factory;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({
	DescribeImagesResult.class,
	DescribeRegionsResult.class,
	DescribeAvailabilityZonesResult.class,
	DescribeGroupIdentifierResult.class,
	DescribeInstaceTypesResult.class,
})
public class CloudResult {
}
