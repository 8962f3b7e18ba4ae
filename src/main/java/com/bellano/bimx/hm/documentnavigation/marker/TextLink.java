/*
 * Holds one marker text area: its text, a zoom rect, its link URLs, and whether and where it was
 * rendered.
 */
package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Describes a text area of a marker which can have links
 *
 */
public class TextLink implements Serializable{
  private String text;
  private float[] zoomRect;
  private boolean mRendered;
  private float[] mRenderedFrame;
  private ArrayList<String> urls;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public float[] getZoomRect() {
    return zoomRect;
  }

  public void setZoomRect(float[] rect) {
    this.zoomRect = rect;
  }

  public ArrayList<String> getUrls() {
    return urls;
  }

  public void setUrls(ArrayList<String> urls) {
    this.urls = urls;
  }

  /**
   * Stores the flag and a fresh {x, y, width, height} array; the frame is replaced even when
   * rendered is false.
   */
  public void setRendered(boolean rendered, float x, float y, float width, float height) {
    mRendered = rendered;
    mRenderedFrame = new float[]{x,y,width,height};
  }

  /**
   * Null until setRendered is first called.
   */
  public float[] getRenderedFrame() {
    return mRenderedFrame;
  }

  public boolean isRendered() {
    return mRendered;
  }
}
