package ui.documents;

import android.os.CancellationSignal;

import app.auth.DocumentStore;
import app.auth.PrefsManager;
import app.files.AppUtils;

import com.obtemex.myvaultfree.R;
import com.obtemex.myvaultfree.SettingsActivity;

import java.util.Objects;

public final class FingerprintCancelListener implements CancellationSignal.OnCancelListener {
   public final SettingsActivity.SettingsFragment.FingerprintPreferenceListener preference;

   @Override
   public final void onCancel() {
      SettingsActivity.SettingsFragment.FingerprintPreferenceListener preference = this.preference;
      Objects.requireNonNull(preference);
         PrefsManager.setFingerprintEnabled(false);
         preference.owner.fingerprintPreference.setChecked(false);
         DocumentStore.getInstance(preference.owner.getContext()).deletePassword();
         AppUtils.showSnackbar(preference.owner.getContext(), "Finger print authentication cancelled by user", "warning", R.id.settingsActivityLayout);
   }

   public FingerprintCancelListener(SettingsActivity.SettingsFragment.FingerprintPreferenceListener preference) {
      this.preference = preference;
   }
}
