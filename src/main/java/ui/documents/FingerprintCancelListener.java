/*
 * Handles cancellation of the fingerprint prompt started from settings. It turns fingerprint off
 * both in the stored preference and in the visible switch, calls deletePassword on DocumentStore,
 * and shows a warning snackbar. If listener is null, requireNonNull throws before any state
 * changes.
 */
package ui.documents;

import android.os.CancellationSignal;

import app.auth.DocumentStore;
import app.auth.PrefsManager;
import app.files.AppUtils;

import com.obtemex.myvaultfree.R;
import com.obtemex.myvaultfree.SettingsActivity;

import java.util.Objects;

public final class FingerprintCancelListener implements CancellationSignal.OnCancelListener {
   public final SettingsActivity.SettingsFragment.FingerprintPreferenceListener listener;

   @Override
   public final void onCancel() {
      SettingsActivity.SettingsFragment.FingerprintPreferenceListener listener = this.listener;
      Objects.requireNonNull(listener);
         PrefsManager.setFingerprintEnabled(false);
         listener.owner.fingerprintPreference.setChecked(false);
         DocumentStore.getInstance(listener.owner.getContext()).deletePassword();
         AppUtils.showSnackbar(listener.owner.getContext(), "Finger print authentication cancelled by user", "warning", R.id.settingsActivityLayout);
   }

   public FingerprintCancelListener(SettingsActivity.SettingsFragment.FingerprintPreferenceListener listener) {
      this.listener = listener;
   }
}
