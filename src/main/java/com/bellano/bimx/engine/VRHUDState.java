/*
 * Three HUD states; VRHUD.getState reports state as a plain int.
 */
package com.bellano.bimx.engine;

public enum VRHUDState {
	Normal,
	ZoomingToBookmark,
	MorphingToCurrentHeadOrientation
}
