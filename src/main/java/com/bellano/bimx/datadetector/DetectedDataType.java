/*
 * Kinds of link the detector reports. None stands for null text or text that no check matched.
 */
package com.bellano.bimx.datadetector;

public enum DetectedDataType {
    None,
    Email,
    URL,
    PhoneNumber,
    Address
}
