/*
 * Names the three kinds of marker: default, IES and back-referencing.
 */
package com.bellano.bimx.hm.documentnavigation.marker;

public enum MarkerType {
  MarkerTypeDefault,
  MarkerTypeIES,
  MarkerTypeBackReferencing,
}
