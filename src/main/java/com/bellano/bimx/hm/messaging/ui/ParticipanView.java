/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.bellano.bimx.hm.messaging.ui;

public class ParticipanView {
}
