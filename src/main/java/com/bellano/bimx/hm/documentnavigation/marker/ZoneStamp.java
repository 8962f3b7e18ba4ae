/*
 * Holds one marker zone stamp: the zone's id and frame, the stamp's frame and angle, and whether
 * and where the stamp was rendered.
 */
package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;

/**
 * Describes a zone stamp of a marker
 */
public class ZoneStamp implements Serializable {
  private String zoneId;
  private float[] zoneFrame;
  private float stampAngle;
  private float[] stampFrame;
  private boolean mRendered;
  private float[] mRenderedFrame;

  public String getZoneId() {
    return zoneId;
  }

  public void setZoneId(String zoneId) {
    this.zoneId = zoneId;
  }

  public float[] getZoneFrame() {
    return zoneFrame;
  }

  public void setZoneFrame(float[] zoneFrame) {
    this.zoneFrame = zoneFrame;
  }

  public float[] getStampFrame() {
    return stampFrame;
  }

  public void setStampFrame(float[] stampFrame) {
    this.stampFrame = stampFrame;
  }

  public float getStampAngle() {
    return stampAngle;
  }

  public void setStampAngle(float stampAngle) {
    this.stampAngle = stampAngle;
  }

  /**
   * Each call stores a new {x, y, width, height} array, even when rendered is false.
   */
  public void setRendered(boolean rendered, float x, float y, float width, float height) {
    mRendered = rendered;
    mRenderedFrame = new float[]{x, y, width, height};
  }

  /**
   * Null until setRendered has been called; the arrays from every getter here are returned as
   * stored, not copied.
   */
  public float[] getRenderedFrame() {
    return mRenderedFrame;
  }

  public boolean isRendered() {
    return mRendered;
  }
}
