/*
 * Lists whether a destination was found, missing, or missing but indexed.
 */
package com.bellano.bimx.hm.documentnavigation.marker;

public enum DestinationTypes {
	DestinationType_Found,
	DestinationType_MissingButFoundInIndex,
	DestinationType_Missing
}
