package com.bellano.bimx.hm.elementinfo;

public class ElemInfoFormatter {
    /**
     * Formats the given value based on the given unit type and unit
     *
     * @param value raw value
     * @param valueType one of BXElemInfoType
     * @param unit unit code
     *
     * @return String formatted value with unit
     */
    public static native String format(float value, int valueType, int unit);
}
