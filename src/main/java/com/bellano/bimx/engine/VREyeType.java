/*
 * Names the two eyes, Left and Right, of a stereo view.
 */
package com.bellano.bimx.engine;

public enum VREyeType {
	Left, Right
}
