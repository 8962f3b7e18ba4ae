/*
 * Kinds of geometry a measure point can snap to, or none.
 */
package com.bellano.bimx.measure;

public enum MeasurePointSnapKind {
    SK_VERTEX,
    SK_EDGE,
    SK_PLANE,
    SK_NONE
}
