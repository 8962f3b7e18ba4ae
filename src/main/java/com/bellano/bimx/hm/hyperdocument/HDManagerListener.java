/*
 * Empty interface that declares no callbacks for implementers.
 */
package com.bellano.bimx.hm.hyperdocument;

public interface HDManagerListener {
}
