/*
 * Plain enum with one constant per choice and no fields.
 */
package com.bellano.bimx.preferences;

/**
 * Scale of the printout: the drawing's own scale, or fitted to the page.
 */
public enum PrintScale {
    Original,
    FitToPage
}
