/*
 * Shows either a session-timeout message or a storage-permission notice, decided by the
 * "FORCE_LOGGED_OUT" extra and FileEncryptionManager's flags, and closes itself when neither
 * applies. A timeout also sets the logout flag and starts storage encryption. Pressing back may
 * show an interstitial and then ends the whole task with finishAffinity, and the toolbar menu
 * hides all five app actions.
 */
package com.obtemex.myvaultfree;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import app.auth.FileEncryptionManager;
import app.auth.PrefsManager;
import app.task.EncryptionTask;

public class InvalidPermissions extends ToolbarActivity {

    @Override
    public void onBackPressed() {
        // The interstitial shows only when the counter is exactly 3; the counter is incremented on
        // every back press.
        if (PrefsManager.getAdsUsageCounter() == 3){
            interstitialAd.show();
        }
        PrefsManager.incrementAdsUsageCounter();
        super.onBackPressed();
        // finishAffinity also closes the activities below this one in the task that share its
        // affinity, so going back leaves the app rather than returning to an earlier screen.
        finishAffinity();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_permissions);

        refreshToolbar();

        TextView text = findViewById(R.id.permissionRequired);

        // A missing extra gives false, which leads to the permission check.
        boolean expire = getIntent().getBooleanExtra("FORCE_LOGGED_OUT", false);

        if (expire){
            text.setText("Session Timed Out. Please press back and login again!");
            PrefsManager.setLogoutFlag(true);
            encryptTask = new EncryptionTask(this, "encrypt");
            encryptTask.execute("encrypt");
            PrefsManager.setPausedOrExit(false);
            // The extra is reset on this intent so that later reads of getIntent() see false and
            // do not repeat the logout.
            getIntent().putExtra("FORCE_LOGGED_OUT", false);
        } else {
            // The message shows only when registration was shown and permissions were not granted.
            // Otherwise the screen closes at once.
            boolean permissionsMissing = !FileEncryptionManager.getInstance().permissionsGranted && FileEncryptionManager.getInstance().registrationShown;
            if (permissionsMissing){
                text.setText("Permissions Required! We store backups and encrypted contents on your device storage.");
            }
            else {
                finish();
            }
        }
    }

    @Override
    public void onResume(){
        appState.activity = this;
        super.onResume();
    }

    @Override
    public synchronized void onPause(){
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All five items are hidden whatever the session state.
        menu.findItem(R.id.app_bar_search).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_import).setVisible(false);
        menu.findItem(R.id.action_sorting).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
        return true;
    }

}
