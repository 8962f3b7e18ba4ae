/*
 * Actions the settings screen hands to its host; SettingsFragment calls these from entry click
 * handlers and uses the boolean from incrementVerboseLogging to show or hide the support-log
 * checkbox.
 */
package com.bellano.bimx.preferences;

public interface SettingsListener {
    void openInAppBillingActivity();
    void openStorageAccessPicker();
    void openMessage();
    void openUpdate();
    void openHelpActivity();
    void openFeedBack();
    void openBIMxRate();
    void openTransferSite();
    void openShare();
    void openVRMode();
    void printCurrentDocument(PrintArea area, PrintScale scale);
    void openPrintSettings();
    void openAdvancedSettings();
    boolean incrementVerboseLogging();
    void startStopVerboseLogging();
    void toggleMeasureTool();
}
