package com.bellano.bimx.preferences;

/**
 * Interface for delegating operations after a radio item is selected.
 */
public interface SettingsRadioItemSelectionChangedHandler {
    /**
     * The key is the preference key of the item that became checked.
     */
    void onRadioItemSelected(String key);
}
