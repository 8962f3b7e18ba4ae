/*
 * Serializable holder for the label, name and icon name shown at the top of an element's details,
 * so it can travel as an intent extra to BIMInfoActivity. Its fields are package-private, so
 * classes in the same package can set them directly.
 */
package com.bellano.bimx;

import java.io.Serializable;

public class BIMInfoHeader implements Serializable {

    private static final long serialVersionUID = 1L;
    String mLabel;
    String mName;
    String mIconName;

    public String getIconName()
    {
        return mIconName;
    }

    public void setIconName(String iconName)
    {
        mIconName = iconName;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public void setLabel(String label)
    {
        mLabel = label;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }
}
