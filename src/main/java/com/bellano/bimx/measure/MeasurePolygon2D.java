package com.bellano.bimx.measure;

import java.util.ArrayList;

/**
 * Native interface for the 2D area / perimeter measurement.
 * All members are static native methods.
 */

public class MeasurePolygon2D {

    /**
     * @return the layout thumbnail raw bitmap data
     */
    public static native byte[] GetLayoutThumbnailData();

    /**
     * Choose the drawing being measured, either by its index or by an absolute position.
     */
    public static native void SetDrawingForIndex(int index);
    public static native void SetDrawingForRelativePosition(float[] absCoords);
    public static native int DrawingIndex();

    public static native void SetZoomScale(float scale);

    public static native ArrayList<DrawingData> GetMeasurableDrawingData();

    public static native int GetSelectionType();
    public static native int GetSelectionIndex();

    /**
     * Edge i goes from vertex i to vertex i + 1.
     */
    public static native float EdgeLength(int edgeIndex);
    public static native float Angle(int vertexIndex);
    public static native float Area();
    public static native float TotalLength();
    public static native boolean IsSelfIntersecting();
    public static native boolean IsCollinear();

    /**
     * Each coordinate getter returns a float array of model-space coordinates.
     */
    public static native float[] ModelSpaceCoordsOfRepresentativePoint();
    public static native float[] ModelSpaceCoordsOfEdgeCenter(int edgeIndex);
    public static native float[] ModelSpaceCoordsOfVertex(int vertexIndex);
    public static native float[] ModelSpaceCoordsOfAppendPlaceholderAnchor(float[] screenCoords);
    public static native int VertexCount();
    /**
     * Returns an int status from native code.
     */
    public static native int SetSelectionTypeAndIndex(int selectionType, int selectionIndex);

    /**
     * Changes the polygon in native state. Vertex and edge indices shift after an insert or
     * delete.
     */
    public static native void InsertVertex(int edgeIndex, float[] coords);
    public static native void DeleteVertex(int vertexIndex);
    public static native void UpdateVertex(int vertexIndex, float[] coords);

    /** Set whether or not the vertex at the given index is currently being moved. */
    public static native void SetVertexMoving(int vertexIndex, boolean movingState);
    /** @return True if the vertex at the given index is currently being moved. */
    public static native boolean IsVertexMoving(int vertexIndex);
}
