/*
 * Lists the installed extensions and lets the user delete, log out of or reload one through a
 * long-press context menu. It also installs an extension from the data URI of the launching
 * intent. That install is deferred: onCreate only stores the URI. onResume installs it at once,
 * unless the in-app billing query is still running. In that case it shows a progress bar and waits
 * for a "REFRESH" broadcast, using a receiver registered in onResume and unregistered in onPause.
 * After every change, reloadData rebuilds the list from ExtensionManager.
 */
package com.bellano.bimx.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.NetLogger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class ExtExtensionManagerActivity extends Activity {

    private ListView mListView;
    private BroadcastReceiver mRefreshReceiver;
    /**
     * URI still waiting to be installed; set to null right after installing, so a later resume or
     * broadcast does not install it a second time.
     */
    private String mDelayedExtensionInstallUriString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ext_extension_manager);

        mListView = (ListView) findViewById(R.id.extension_list_view);
        // Without this registration, a long press on a row opens no context menu.
        registerForContextMenu(mListView);
        reloadData();

        if (getIntent() != null) {
            String uriString = getIntent().getDataString();
            if (uriString != null) {
                // Only remembered here; onResume decides whether billing state allows installing
                // now or after the broadcast.
                mDelayedExtensionInstallUriString = uriString;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The extension from the intent URI is installed once a "REFRESH" broadcast arrives
        mRefreshReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Acts only while a URI is pending, so a "REFRESH" that comes after the install
                // has already happened does nothing.
                if (ExtExtensionManagerActivity.this.mDelayedExtensionInstallUriString != null) {
                    installExtensionFromUriString(ExtExtensionManagerActivity.this.mDelayedExtensionInstallUriString);
                    ExtExtensionManagerActivity.this.mDelayedExtensionInstallUriString = null;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("REFRESH");
        // A new receiver is created and registered on every resume; it pairs with the unregister
        // in onPause, so at most one is active at a time.
        registerReceiver(mRefreshReceiver, intentFilter);

        // Install right now unless the in-app billing query is still running
        if (mDelayedExtensionInstallUriString != null) {
            if (BaseApplication.getInstance().isInAppBillingQueryInProgress()) {
                // The progress bar stays up until installExtensionFromUriString removes it once
                // the broadcast arrives.
                BaseApplication.ProgressView().initProgressBar();
            } else {
                installExtensionFromUriString(mDelayedExtensionInstallUriString);
                mDelayedExtensionInstallUriString = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must match the registration in onResume; otherwise the receiver outlives the paused
        // activity and the next resume adds another one.
        unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.extension_manager, menu);

        // The logout entry is hidden for extensions without stored credentials; the null check
        // covers a menu resource that lacks the item.
        MenuItem logoutExtensionMenuItem = menu.findItem(R.id.logout_extension);
        if (logoutExtensionMenuItem != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position indexes the adapter built by the last reloadData, so it matches the
            // row that was long-pressed.
            ExtExtension extension = (ExtExtension)mListView.getAdapter().getItem(info.position);
            logoutExtensionMenuItem.setVisible(extension.hasCredentials());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Both are final so the anonymous installation listener below can use them.
        final ExtExtension extension = (ExtExtension)mListView.getAdapter().getItem(info.position);
        final ExtExtensionManagerActivity context = this;

        switch (item.getItemId()) {
            case R.id.delete_extension:
                Log.d("EXT", "delete extension: " + extension.getName());
                ExtensionManager.getInstance().deleteExtension(extension);
                // The adapter is rebuilt after each action so the list reflects the deleted or
                // logged-out extension.
                reloadData();
                return true;
            case R.id.logout_extension:
                Log.d("EXT", "logout extension: " + extension.getName());
                extension.removeCredentials();
                reloadData();
                return true;
            case R.id.reload_extension:
                Log.d("EXT", "reload extension: " + extension.getName());
                ExtensionManager.getInstance().reloadExtension(extension, new ExtensionManager.InstallationListener() {
                    public void onCompletion(ExtExtension updatedExtension) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Reload counts as failed when there is no result, when its name is null
                        // or empty, or when the name is the literal "(null)".
                        if (updatedExtension == null || updatedExtension.getName() == null || updatedExtension.getName().length() <= 0 || updatedExtension.getName().equalsIgnoreCase("(null)")) {
                            builder.setTitle(R.string.extensions_update_failed);
                            builder.setMessage(R.string.extensions_error_occured_during_update);
                        } else {
                            String template = ExtExtensionManagerActivity.this.getResources().getString(R.string.extensions_extension_has_been_reloaded);
                            // Every "%@" in the string resource is replaced with the reloaded
                            // extension's name, since String.replace swaps all occurrences.
                            String message = template.replace("%@", updatedExtension.getName());
                            builder.setMessage(message);
                        }
                        // Add the buttons
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        // Create the alert
                        AlertDialog alert = builder.create();
                        // Show the alert
                        alert.show();

                        // Refreshes the list from inside the callback, because the reloaded
                        // extension is only known here.
                        reloadData();
                    }
                });
                // Returns at once; the result dialog is raised by the listener's onCompletion.
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    protected void reloadData() {
        // A fresh adapter is set each time instead of notifying the old one, so the rows always
        // come from the manager's current list.
        mListView.setAdapter(new ExtensionsAdapter(this, android.R.layout.simple_list_item_1, ExtensionManager.getInstance().getExtensions()));
        Log.d("EXT", "reloaded " + ExtensionManager.getInstance().getExtensions().size() + " extensions");
    }

    private void installExtensionFromUriString(String uriString) {
        Uri extensionUri = Uri.parse(uriString);
        Log.d("EXT", "ExtExtensionManagerActivity, intent.uri=" + extensionUri);

        // Clears the progress bar that onResume showed while billing was being queried.
        if (BaseApplication.ProgressView() != null && BaseApplication.ProgressView().isProgressBarVisible()) {
            BaseApplication.ProgressView().removeProgressBar();
        }

        try {
            ContentResolver cr = getContentResolver();
            // Throws FileNotFoundException when the URI cannot be opened; that case is only logged
            // below.
            InputStream is = cr.openInputStream(extensionUri);
            // If installing is not enabled, nothing is installed. A purchase alert for the current
            // hyper model is shown and the refused attempt is logged, reading the same stream.
            if (ExtensionManager.getInstance().isExtensionInstallEnabled()) {
                ExtExtension extension = ExtensionManager.getInstance().installExtensionFromInputStream(is, null);
                reloadData();

                // A null extension skips both the credentials prompt and the usage log.
                if (extension != null) {
                    extension.askUserToInputAllCredentials(this);
                }

                if (extension != null) {
                    NetLogger.extLoadedExtension(extension.getName(), extension.getDeveloperId(), extension.getIsEncoded());
                }
            } else {
                int modelId = ModelManager.Get().GetCurrentHyperModelID();
                LicenseManager.getInstance().purchaseAlert(modelId, LicenseManager.PurchaseAlertCause.ExtensionInstall, getFragmentManager());

                ExtensionManager.getInstance().logRefusedToInstallExtensionFromInputStream(is);
            }

        } catch (FileNotFoundException e) {
            // Only an unopenable URI is handled; the activity then stays on the list with nothing
            // installed.
            Log.e("EXT", e.getLocalizedMessage());
        }
    }

    /**
     * Shows each extension as one text line: its name, plus a suffix when its developer id is
     * disabled or missing.
     */
    protected class ExtensionsAdapter extends ArrayAdapter<ExtExtension> {

        public ExtensionsAdapter(Context context, int resource, List<ExtExtension> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled row view and inflates the built-in one-line layout only when
            // there is none.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ExtExtension extension = getItem(position);
            TextView tt1 = (TextView) view.findViewById(android.R.id.text1);
            if (tt1 != null && extension != null) {
                String name = extension.getName();
                // A non-empty developer id adds the "disabled" suffix only if the manager does not
                // enable it; a null or empty id always adds the "missing" suffix; an enabled id
                // leaves the bare name.
                if (extension.getDeveloperId() != null && extension.getDeveloperId().length() != 0) {
                    if (!ExtensionManager.getInstance().isDeveloperIdEnabled(extension.getDeveloperId())) {
                        name += " " + getResources().getString(R.string.extensions_developerId_disabled);
                    }
                } else {
                    name += " " + getResources().getString(R.string.extensions_developerId_missing);
                }
                tt1.setText(name);
            }
            return view;
        }

    }

}
