/*
 * Subtype of Address2D that adds no fields or methods; PickACObjectFromZoom returns it.
 */
package com.bellano.bimx.hm.hyperdocument;

public class AddressACObj extends Address2D {

}
