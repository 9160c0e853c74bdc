/*
 * Lists the FAQ questions from a string-array resource and opens faqAnswer with the tapped
 * position as "questionNumber". The list view, adapter and question array are static fields set in
 * onCreate and used by the click listener attached in onStart, so onCreate must run first. Storage
 * is decrypted in onResume and encrypted in onPause, and logout starts a backup, asks for
 * confirmation and then runs the encryption task, as on the document screen.
 */
package com.obtemex.myvaultfree;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.auth.AppSession;
import app.auth.PrefsManager;
import app.files.AppUtils;
import app.history.FaqAdapter;
import app.backup.auto.AutomatedBackupThread;
import app.task.EncryptionTask;

import java.util.LinkedList;

public class FAQ extends ToolbarActivity {

    /**
     * These are static, so they are shared by every FAQ instance and the most recently created
     * screen overwrites them.
     */
    public static ListView faqListView;
    public static FaqAdapter faqAdapter;

    public static String questionList[];
    private static LinkedList<Integer> openedQuestions = new LinkedList<>();

    @Override
    public void onBackPressed() {
        PrefsManager.setPausedOrExit(true);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        refreshToolbar();


        faqListView = findViewById(R.id.faqList);
        faqListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        faqListView.setItemsCanFocus(false);

        // Questions come from the faq_question_list resource; the list position is the index
        // passed on to faqAnswer.
        questionList = getResources().getStringArray(R.array.faq_question_list);

        faqAdapter = new FaqAdapter(this, questionList);

        faqListView.setAdapter(faqAdapter);

        // The pause flag is cleared once setup finishes.
        PrefsManager.setPausedOrExit(false);

        loadBannerAd(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            // The backup thread starts before the user confirms, so it still runs when logout is
            // cancelled.
            new AutomatedBackupThread(getApplicationContext(), AppSession.getInstance().getPassword()).start();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm Logout?");
            builder.setMessage("Do you really want to logout?");
            builder.setIcon(R.drawable.logout_icon_red_foreground);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // The interstitial shows only when the counter is exactly 3; the counter is
                    // incremented on every confirmed logout.
                    if (PrefsManager.getAdsUsageCounter() == 3){
                        interstitialAd.show();
                    }
                    PrefsManager.incrementAdsUsageCounter();
                    PrefsManager.setPausedOrExit(false);
                    PrefsManager.setLogoutFlag(true);
                    encryptTask = new EncryptionTask(FAQ.this, "encrypt");
                    encryptTask.execute("encrypt");
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // hide app menu items when not logged in
        if (!AppSession.getInstance().active){
            menu.findItem(R.id.app_bar_search).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_import).setVisible(false);
            menu.findItem(R.id.action_sorting).setVisible(false);
            menu.findItem(R.id.action_logout).setVisible(false);
        }
        return true;
    }

    @Override
    public void onResume(){
        appState.activity = this;
        AppUtils.decryptStorage(this);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppUtils.encryptStorage(documentStore, this);
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
        // A new listener is set on every onStart and replaces the previous one.
        faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(view.getContext(), faqAnswer.class);
                intent.putExtra("questionNumber", position);
                // The pause flag is set before the answer screen opens, as it is when going back.
                PrefsManager.setPausedOrExit(true);
                FAQ.this.startActivity(intent);
            }
        });
    }
}
