/*
 * Shows one FAQ answer, chosen by the questionNumber extra, using the base toolbar, menu and
 * banner ad. Logout starts a backup thread as soon as it is chosen, and on confirmation sets the
 * logout flag and runs an encryption task. Storage is decrypted on resume and encrypted on pause.
 */
package com.obtemex.myvaultfree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.auth.AppSession;
import app.auth.PrefsManager;
import app.backup.auto.AutomatedBackupThread;
import app.task.EncryptionTask;
import app.files.AppUtils;

/** Shows details of a FAQ. */
public class faqAnswer extends ToolbarActivity
{

	/**
	 * Static, so each new instance's onCreate overwrites them.
	 */
	public static Resources resources;
	public static TextView answerView;

	/**
	 * Goes through the back-pressed dispatcher, as super.onBackPressed would; with no callback
	 * registered it falls back to the default handling, which finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		PrefsManager.setPausedOrExit(true);
		getOnBackPressedDispatcher().onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq_answer);
		resources = getResources();
		// Must follow setContentView so the toolbar is found in this layout rather than the base
		// one.
		refreshToolbar();
		PrefsManager.setPausedOrExit(false);
		Intent intent = getIntent();
		// A missing extra gives 0, the first answer; 2 shows the third entry, and an index past
		// the array's end throws ArrayIndexOutOfBoundsException.
		int itemPos = intent.getIntExtra("questionNumber", 0);
		final String[] faqAnswers = resources.getStringArray(R.array.faq_answer_list);
		answerView = findViewById(R.id.faqAnswerTextView);
		answerView.setText(faqAnswers[itemPos]);
		// loadBannerAd looks the banner up by id, so this layout must hold
		// adViewDocumentActivityBanner.
		loadBannerAd(null);
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_logout:
			{
				Context context = getApplicationContext();
				final String password = AppSession.getInstance().getPassword();
				// The backup thread starts when logout is tapped, before the dialog and whether or
				// not the user confirms.
				final AutomatedBackupThread backupThread = new AutomatedBackupThread(context, password);
				backupThread.start();
				AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
				logoutBuilder.setTitle("Confirm Logout?");
				logoutBuilder.setMessage("Do you really want to logout?");
				logoutBuilder.setIcon(R.drawable.logout_icon_red_foreground);
				logoutBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same counter rule as the base exit action: the interstitial appears only
						// when the stored count is 3 before the increment.
						if (PrefsManager.getAdsUsageCounter() == 3) {
							interstitialAd.show();
						}
						PrefsManager.incrementAdsUsageCounter();
						PrefsManager.setPausedOrExit(false);
						PrefsManager.setLogoutFlag(true);
						encryptTask = new EncryptionTask(faqAnswer.this, "encrypt");
						encryptTask.execute("encrypt");
					}
				});
				logoutBuilder.setNegativeButton(android.R.string.no, null);
				logoutBuilder.show();
			}
		}
		// Every item, logout included, also reaches the base handler, which deals with FAQ,
		// settings, exit and import.
		return super.onOptionsItemSelected(item);
	}

	//---------------------------------------------------------------------------------------------

	/** Hides the session-only actions while no session is active. */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Base rules apply first; this adds hiding search and sorting with no session, relying on
		// menu_main containing each of these ids.
		super.onPrepareOptionsMenu(menu);
		if (!AppSession.getInstance().active) {
			menu.findItem(R.id.app_bar_search).setVisible(false);
			menu.findItem(R.id.action_settings).setVisible(false);
			menu.findItem(R.id.action_import).setVisible(false);
			menu.findItem(R.id.action_sorting).setVisible(false);
			menu.findItem(R.id.action_logout).setVisible(false);
		}
		return true;
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public void onResume()
	{
		appState.activity = this;
		// The tracked activity is set before decrypting, and decryption runs before the superclass
		// resume.
		AppUtils.decryptStorage(this);
		super.onResume();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Re-encrypts storage on each pause, pairing with the decrypt done on resume.
		AppUtils.encryptStorage(documentStore, this);
		super.onPause();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
}
