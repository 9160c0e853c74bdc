/*
 * Reports whether the device can authenticate with biometrics, as a DocumentDetails holding a
 * failure text, a success text, a success flag and an SDK level. The constructor picks a platform
 * service by SDK level and stores it, with the keyguard service, in static fields.
 * checkAvailability reads only those fields, so an instance must be built before it is called;
 * without one the manager is null and the result is "not supported". Most results are also kept in
 * the static status field.
 */
package app.auth;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.biometric.BiometricManager;

import org.apache.commons.lang3.exception.ExceptionUtils;

import app.logging.AppLogger;
import app.model.DocumentDetails;

public class BiometricHelper {
	/**
	 * Holds a BiometricManager on SDK P and above, a FingerprintManager on M through O_MR1, and
	 * null below M or after a failure in the constructor; checkAvailability casts it using the
	 * same SDK tests.
	 */
	public static Object biometricManager;
	public static BiometricHelper instance;
	public static KeyguardManager keyguardManager;
	public static DocumentDetails status;

	public BiometricHelper(Context context) {
		try {
			keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				biometricManager = BiometricManager.from(context);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
				biometricManager = (FingerprintManager) context
						.getSystemService(Context.FINGERPRINT_SERVICE);
			} else {
				biometricManager = null;
			}
		} catch (Exception ex) {
			// Any failure while getting a service is logged and leaves the manager null, which
			// checkAvailability reports as unsupported.
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(ex));
			biometricManager = null;
		}
	}

	public static DocumentDetails checkAvailability() {
		int sdkVersion = Build.VERSION.SDK_INT;
		// Default result, returned at the end when canAuthenticate yields a code that the switch
		// below does not list.
		status = new DocumentDetails("No biometric features available on this device.", "", false, sdkVersion);
		if (biometricManager == null) {
			status = new DocumentDetails("Finger print authentication not supported", "", false, sdkVersion);
			return status;
		}
		if (biometricManager != null) {
			// Both lock checks must pass, so a device without a secure lock screen is refused
			// before any biometric query; this result is not stored in status.
			boolean isKeyguardSecure = keyguardManager.isKeyguardSecure() && keyguardManager.isDeviceSecure();
			if (!isKeyguardSecure) {
				return new DocumentDetails("Please enable  secure lock screen type (PIN, password, pattern) in order to use fingerprints and re-enable the finger print auth in settings", "", false, Build.VERSION_CODES.M);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				final BiometricManager biometricManagerImpl = (BiometricManager) biometricManager;
				int auth = biometricManagerImpl.canAuthenticate();

				// Maps the four listed codes to messages; failure text goes in the first argument
				// and success text in the second, and the flag is true only for BIOMETRIC_SUCCESS.
				switch (auth) {
					case BiometricManager.BIOMETRIC_SUCCESS:
						status = new DocumentDetails("", "App can authenticate using biometrics.", true, sdkVersion);
						return status;
					case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
						status = new DocumentDetails("Biometric features are currently unavailable.", "", false, sdkVersion);
						return status;
					case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
						status = new DocumentDetails("The user hasn't associated any biometric credentials with their account.", "", false, sdkVersion);
						return status;
					case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
						status = new DocumentDetails("No biometric features available on this device.", "", false, sdkVersion);
						return status;
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
				final FingerprintManager fingerprintManager = (FingerprintManager) biometricManager;
				// Hardware is checked before enrolment, so a device without a sensor gets the
				// no-hardware message even when nothing is enrolled.
				if (!fingerprintManager.isHardwareDetected()) {
					status = new DocumentDetails("No biometric features available on this device.", "", false, sdkVersion);
					return status;
				}
				if (!fingerprintManager.hasEnrolledFingerprints()) {
					status = new DocumentDetails("The user hasn't associated any biometric credentials with their account. Please enroll fingerprint and re-enable fingerprint auth in settings", "", false, sdkVersion);
					return status;
				}
				status = new DocumentDetails("", "App can authenticate using biometrics.", true, sdkVersion);
				return status;
			} else {
				status = new DocumentDetails("No biometric features available on this device.", "", false, sdkVersion);
				return status;
			}
		}
		return status;
	}

}
