/*
 * Lists the int codes that ElemInfoFormatter.format takes as its valueType, one constant for each
 * kind of value.
 */
package com.bellano.bimx.hm.elementinfo;

/**
 * Value types of element info entries.
 */
public class BXElemInfoType {
    public static final int Float  = 1;

    public static final int String = 2;

    public static final int Length = 5;

    public static final int Angle = 9;

    public static final int Area = 17;

    public static final int Volume = 33;

    public static final int Description = 66;
}
