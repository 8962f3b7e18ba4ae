/*
 * Base class for the app's dialogs that makes show() tolerate an IllegalStateException, which the
 * fragment transaction behind it throws once the host has saved its state; the exception is
 * printed and the dialog is not shown.
 */
package com.bellano.bimx.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;

public class BIMxDialogFragment extends DialogFragment {
    
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

}
