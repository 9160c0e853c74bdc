/*
 * Base activity for the app's screens. On creation it sets up shared singletons (preferences, a
 * logger thread, the document store, the biometric helper, encryption state and the session) and
 * loads interstitial and rewarded ads. Which options-menu items show depends on currentMenu, on
 * whether a session is active, and on which screen FileEncryptionManager's activity field points
 * at, which onResume sets. Imports go through startImport, which shows the rewarded ad and opens a
 * file picker only from the reward callback, reloading a new rewarded ad after the ad closes,
 * fails to show or pays out.
 */
package com.obtemex.myvaultfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ui.documents.ToolbarFragment;
import app.constants.AppConstants;
import app.auth.AppSession;
import app.auth.BiometricHelper;
import app.auth.DocumentStore;
import app.auth.FileEncryptionManager;
import app.auth.FingerprintAuthCallback;
import app.auth.PrefsManager;
import app.task.EncryptionTask;
import app.files.AppUtils;
import app.logging.AppLogger;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ToolbarActivity extends AppCompatActivity implements AppConstants {

	/**
	 * Set in onCreateOptionsMenu to the menu the framework passes in.
	 */
	public Menu		menu;
	public FingerprintAuthCallback fingerprintCallback;
	public EncryptionTask	encryptTask;

	/**
	 * Static, so all activity instances share it; loadRewardedAd replaces it and startImport shows
	 * whichever ad it holds at that moment.
	 */
	public static RewardedAd rewardedAd;

	public DocumentStore documentStore;
	public InterstitialAd interstitialAd;
	/**
	 * Also static: onCreate sets it to a ToolbarFragment built on this activity, and
	 * loadRewardedAd later swaps in an empty callback.
	 */
	public static RewardedAdLoadCallback rewardedCallback;
	public Toolbar  toolbar;
	/**
	 * Its activity field is treated as the visible screen by onPrepareOptionsMenu and by the
	 * import callbacks.
	 */
	public FileEncryptionManager appState;
	public AppSession		session;
	/**
	 * Only "MAIN_MENU" has a case in onCreateOptionsMenu, so any other value leaves the menu
	 * uninflated.
	 */
	public String currentMenu = "MAIN_MENU";

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar);
		SharedPreferences shared = getSharedPreferences("com.obtemex.myvaultfree", MODE_PRIVATE);
		// Double-checked lock so one PrefsManager is built from the app's private preferences; it
		// must exist before the logger step below asks it for a user id.
		if (PrefsManager.instance == null) {
			synchronized (PrefsManager.class) {
				if (PrefsManager.instance == null) {
					PrefsManager.instance = new PrefsManager(shared);
				}
			}
		}
		synchronized (this) {
			// Starts a logger on its own thread only when none exists yet.
			if (AppLogger.instance == null) {
				new Thread(new AppLogger(this, PrefsManager.getOrCreateUserId())).start();
			}
		}
		documentStore = DocumentStore.getInstance(this);
		if (BiometricHelper.instance == null) {
			synchronized (BiometricHelper.class) {
				if (BiometricHelper.instance == null) {
					BiometricHelper.instance = new BiometricHelper(this);
				}
			}
		}
		appState = FileEncryptionManager.getInstance();
		// Captured once per process, by the first activity created; later activities reuse it. A
		// 1080 by 2340 portrait display yields {2340, 1080}.
		if (FileEncryptionManager.screenSize == null) {
			// Remember the screen size as {height, width}
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			FileEncryptionManager.screenSize = new int[]{metrics.heightPixels, metrics.widthPixels};
		}
		appState.resources = getResources();
		session = AppSession.getInstance();
		// Any RuntimeException from ad setup is dropped without logging; only checked exceptions
		// reach the crash log.
		try {
			MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			interstitialAd.loadAd(new AdRequest.Builder().build());
			rewardedAd = new RewardedAd(this, "YOUR_REWARDED_AD_UNIT_ID");
			rewardedCallback = new ToolbarFragment(this);
			// Build the ad request with the test device and load the rewarded ad
			AdRequest request = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
			rewardedAd.loadAd(request, rewardedCallback);
		} catch (RuntimeException e)		{
			//do nothing

		} catch (Exception e) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Sorting, password generation and settings show only while the tracked screen is
		// DocumentsActivity and the main menu is active.
		if (appState.activity instanceof DocumentsActivity && currentMenu.equals("MAIN_MENU"))	{
			menu.findItem(R.id.action_sorting).setVisible(true);
			menu.findItem(R.id.clipboard_menu_generate_password02).setVisible(true);
			menu.findItem(R.id.action_settings).setVisible(true);
		}else if (currentMenu.equals("MAIN_MENU") )
		{
			menu.findItem(R.id.action_sorting).setVisible(false);
		}
		// With no session, the session actions are hidden and only exit is offered; otherwise exit
		// is hidden, with a null check for menus that lack that item.
		if (!session.active){
			menu.findItem(R.id.action_settings).setVisible(false);
			menu.findItem(R.id.clipboard_menu_generate_password02).setVisible(false);
			menu.findItem(R.id.action_logout).setVisible(false);
			menu.findItem(R.id.action_exit_app).setVisible(true);
			menu.findItem(R.id.action_import).setVisible(false);
		}else if (menu.findItem(R.id.action_exit_app) != null){
			menu.findItem(R.id.action_exit_app).setVisible(false);
		}
		// Tests this activity's own class rather than the tracked one, so search and import appear
		// only when the documents screen itself prepares the menu.
		if (this instanceof DocumentsActivity && currentMenu.equals("MAIN_MENU"))	{
			menu.findItem(R.id.app_bar_search).setVisible(true);
			menu.findItem(R.id.clipboard_menu_generate_password02).setVisible(true);
			menu.findItem(R.id.action_import).setVisible(true);
		}else
		if (menu.findItem(R.id.app_bar_search) != null)
			menu.findItem(R.id.app_bar_search).setVisible(false);

		// Runs after the steps above, so on any other tracked screen it hides logout, import,
		// search and password generation even if earlier steps showed them.
		if (!(appState.activity instanceof DocumentsActivity) && currentMenu.equals("MAIN_MENU") )
		{
			menu.findItem(R.id.action_logout).setVisible(false);
			menu.findItem(R.id.action_import).setVisible(false);
			menu.findItem(R.id.app_bar_search).setVisible(false);
			menu.findItem(R.id.clipboard_menu_generate_password02).setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	public void onResume() {
		// Set before super so menu preparation and the import callbacks act on the screen now in
		// front.
		appState.activity = this;
		super.onResume();
	}

	/**
	 * Builds a new rewarded ad with a no-op load callback and starts loading it; returns that ad,
	 * or null if building or loading threw.
	 */
	public RewardedAd loadRewardedAd()
	{
		try {
			rewardedAd = new RewardedAd(this, "YOUR_REWARDED_AD_UNIT_ID");
			rewardedCallback = new RewardedAdLoadCallback() {
				@Override
				public void onRewardedAdLoaded() {

				}

				@Override
				public void onRewardedAdFailedToLoad(int error) {
				}
			};
			// Build the ad request with the test device and load the rewarded ad
			AdRequest request = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
			rewardedAd.loadAd(request, rewardedCallback);
			return rewardedAd;

		} catch (RuntimeException e)	{
			//do nothing
		}catch (Exception e) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Loads the banner found in the current layout under adViewDocumentActivityBanner, so the
	 * calling layout must contain that view; if it does not, the NullPointerException falls into
	 * the silent RuntimeException branch.
	 */
	public void loadBannerAd(final AdView adView)	{
		try {
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus status) {

				}
			});
			final AdView mAdView;
			mAdView = findViewById(R.id.adViewDocumentActivityBanner);
			mAdView.loadAd(new AdRequest.Builder().build());
		}  catch (RuntimeException e)	{
			//do nothing
		} catch (Exception e) {
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{
		this.menu = menu;
		switch (currentMenu) {
			case "MAIN_MENU":
				getMenuInflater().inflate(R.menu.menu_main, menu);
				break;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		// True only for FAQ and settings; the exit and import cases, and unknown items, fall
		// through to the superclass.
		boolean dealt = false;
		Intent intent;
		switch (item.getItemId())	{
		case R.id.action_exit_app:
			// Checked before the increment, so the interstitial shows on the exit where the stored
			// count reads 3.
			if (PrefsManager.getAdsUsageCounter() == 3)	{
				interstitialAd.show();
			}
			PrefsManager.incrementAdsUsageCounter();
			// Closes this activity and those below it in the same task.
			finishAffinity();
			break;
		case R.id.action_faq:
			PrefsManager.setPausedOrExit(true);
			intent = new Intent(this, FAQ.class);
			dealt = true;
			startActivity(intent);
			break;
		case R.id.action_settings:
			AppSession.restartTimer();
			PrefsManager.setPausedOrExit(true);
			intent = new Intent(this, SettingsActivity.class);
			dealt = true;
			startActivity(intent);
			break;
			case R.id.action_import_csv:
				AppSession.restartTimer();
				PrefsManager.setPausedOrExit(true);
				startImport("get_csv_file_intent");
				break;

			case R.id.action_import_json:
				AppSession.restartTimer();
				PrefsManager.setPausedOrExit(true);
				startImport("get_json_file_intent");
				break;
		}
		if (dealt)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * The picker is started from the tracked activity, not necessarily this one, with request code
	 * 11 for JSON and 12 for CSV, so that activity's result handler must recognise those codes.
	 */
	public void startImport (String type)
	{
		try {
			RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
				// Per-callback flag: closing the ad shows the warning unless a reward was recorded
				// first on this same callback.
				boolean rewardEarned = false;
				@Override
				public void onRewardedAdClosed() {
					if (!rewardEarned) {
						AppUtils.showSnackbar(
								appState.activity,
								"You need to see add in order to use this Pro Only feature",
								"warning",
								R.id.mainDocumentActivityView);
					}
					loadRewardedAd();
				}

				@Override
				public void onUserEarnedReward(RewardItem reward) {
					rewardEarned = true;
					Intent intent;
					// Matched in lower case; a type matching neither key opens no picker, but the
					// ad is still reloaded.
					switch (type.toLowerCase()) {
						case "get_json_file_intent":
							final Activity jsonActivity = appState.activity;
							final Context jsonContext = jsonActivity.getApplicationContext();
							AppSession.restartTimer();
							intent = new Intent(Intent.ACTION_GET_CONTENT);
							// Any MIME type is accepted, so the picker does not filter JSON or CSV
							// files.
							intent.setType("*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							PrefsManager.setPausedOrExit(true);
							try {
								jsonActivity.startActivityForResult(intent, 11);
							} catch (Exception exception) {
								AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(exception));
								AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(exception));
								AppUtils.showSnackbar(
										jsonContext,
										"This file format is not supported. Please try with File manager.",
										"warning",
										R.id.mainDocumentActivityView);
							}
							break;
						case "get_csv_file_intent":
							final Activity csvActivity = appState.activity;
							final Context csvContext = csvActivity.getApplicationContext();
							AppSession.restartTimer();
							intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							PrefsManager.setPausedOrExit(true);
							try {
								csvActivity.startActivityForResult(intent, 12);
							} catch (Exception exception) {
								AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(exception));
								AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(exception));
								AppUtils.showSnackbar(
										csvContext,
										"This file format is not supported. Please try with File manager.",
										"warning",
										R.id.mainDocumentActivityView);
							}
							break;
					}
					loadRewardedAd();
				}

				@Override
				public void onRewardedAdFailedToShow(int error) {
					AppUtils.showSnackbar(
							appState.activity,
							"You need to see add in order to use this Pro Only feature",
							"warning",
							R.id.mainDocumentActivityView);
					loadRewardedAd();
				}

				@Override
				public void onRewardedAdOpened() {

				}
			};
			// If the static ad is null, the NullPointerException lands in the RuntimeException
			// branch and the user sees the warning snackbar.
			rewardedAd.show(this, rewardedAdCallback);
		}catch (RuntimeException e)	{
			AppUtils.showSnackbar(
					appState.activity,
					"Unable to load the add on your device. Operation could not be completed or not supported.",
					"warning",
					R.id.mainDocumentActivityView);
		} catch (Exception e) {
			AppUtils.showSnackbar(
					appState.activity,
					"Unable to load the add on your device. Operation could not be completed or not supported.",
					"warning",
					R.id.mainDocumentActivityView);
			AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
		}
	}
	/**
	 * Invalidating the menu makes the framework rebuild it, and the toolbar lookup needs the
	 * current layout to contain R.id.toolbar, so subclasses call this after setContentView.
	 */
	public void refreshToolbar() {
	    invalidateOptionsMenu();
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
}
