/*
 * Plain enum with one constant per choice and no fields.
 */
package com.bellano.bimx.preferences;

/**
 * Part of the drawing that is printed: all of it, or what the current zoom shows.
 */
public enum PrintArea {
    EntireDrawing,
    CurrentZoom
}
