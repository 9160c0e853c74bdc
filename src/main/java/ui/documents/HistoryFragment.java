/*
 * Lists the stored history of the host activity's current document and lets the user open an entry
 * in a dialog or delete it. Each onResume creates and starts a new DocumentLoader for that
 * document's UUID and attaches the item click handler to the list. The click handlers read
 * documents and items by list position, so both lists must hold the rows in the order shown.
 * Deleting runs on a worker thread, which removes the entry through the history DAO, starts a
 * fresh loader and dismisses the dialog.
 */
package ui.documents;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.auth.AppSession;
import app.auth.DocumentStore;
import app.document.list.DocumentLoader;
import app.history.HistoryDao;
import app.history.HistoryEntry;

import com.obtemex.document.Document;
import com.obtemex.myvaultfree.DocumentItemActivity;
import com.obtemex.myvaultfree.R;
import com.google.android.gms.ads.AdView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryFragment extends Fragment {

    public DocumentItemActivity activity;
    public List<HistoryEntry> items;

    public ListView listView;
    public DocumentLoader historyTask;
    public LinkedList<Document> documents = new LinkedList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DocumentItemActivity or this cast throws; onResume and the click
        // handlers depend on it.
        this.activity = (DocumentItemActivity) context;
    }

    public HistoryFragment(String[] ids){

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.history_content_documents, container, false);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader is built on every resume, so returning to this screen reloads the history
        // of the activity's current document.
        this.historyTask = new DocumentLoader(this, this.activity, new String[]{this.activity.document.docUUID}, getActivity());
        // Found through the activity's window, which by resume includes this fragment's inflated
        // layout.
        this.listView = (ListView)this.getActivity().findViewById(R.id.documentListHISTORY);
        this.listView.setOnItemClickListener(new HistoryItemClickListener(this));
        this.historyTask.start();
    }

    public class HistoryItemClickListener implements AdapterView.OnItemClickListener {

        public final HistoryFragment fragment;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any tap restarts the session timer, even when the list is empty and no dialog opens.
            AppSession.restartTimer();
            // position indexes documents directly, so it must match the order the list displays.
            if(this.fragment.documents != null && this.fragment.documents.size() != 0) {
                Document document = this.fragment.documents.get(position);
                HistoryFragment historyFragment = this.fragment;
                Activity hostActivity = historyFragment.activity;
                Context context = historyFragment.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View layout = hostActivity.getLayoutInflater().inflate(R.layout.history_item_document_object_layout, null);
                builder.setView(layout);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                // no title bar
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The delete listener keeps position, which later indexes items rather than
                // documents, so both lists must share one order.
                HistoryDeleteClickListener listener = new HistoryDeleteClickListener(this, position);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Delete", listener);
                dialog.setTitle("Your history");
                dialog.show();
                // These views belong to the dialog's inflated layout and are filled after show();
                // each value gets its own prefix, so a label of Bank appears as Label: Bank.
                TextView documentLabel = (TextView) layout.findViewById(R.id.documentLabel);
                TextView userName = (TextView) layout.findViewById(R.id.userName);
                TextView passwordToStore = (TextView) layout.findViewById(R.id.passwordToStore);
                TextView optionNote = (TextView) layout.findViewById(R.id.optionalNote);
                AdView adView = (AdView) layout.findViewById(R.id.adViewDocumentActivityBanner);
                this.fragment.activity.loadBannerAd(adView);
                documentLabel.setText("Label: " + document.documentLabel);
                userName.setText("userName: " + document.userName);
                passwordToStore.setText("Password: " + document.passwordToStore);
                optionNote.setText("Notes: " + document.optionalNote);
            }
        }

        public HistoryItemClickListener(final HistoryFragment fragment) {
            this.fragment = fragment;
        }
        public class HistoryDeleteClickListener implements DialogInterface.OnClickListener {

            public final HistoryFragment.HistoryItemClickListener itemListener;
            public final int position;

            public HistoryDeleteClickListener(final HistoryFragment.HistoryItemClickListener itemListener, final int position) {
                this.itemListener = itemListener;
                this.position = position;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete runs on a new single-thread executor, off the UI thread; shutdown
                // lets the one queued task finish and then ends the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new HistoryDeleteClickListener.HistoryDeleteRunnable(this, dialog));
                executor.shutdown();
            }

            public class HistoryDeleteRunnable implements Runnable {

                public final HistoryFragment.HistoryItemClickListener.HistoryDeleteClickListener deleteListener;
                public final DialogInterface dialog;

                @Override
                public void run() {
                    HistoryDao historyDao = DocumentStore.roomDatabase.getHistoryDao();
                    // position picks the HistoryEntry from items, and that entry's histId is the
                    // row deleted.
                    historyDao.deleteById(this.deleteListener.itemListener.fragment.items.get(this.deleteListener.position).histId);
                    HistoryFragment fragment = this.deleteListener.itemListener.fragment;
                    // reload the history list
                    fragment.historyTask = new DocumentLoader(fragment, fragment.activity, new String[]{fragment.activity.document.docUUID}, fragment.getActivity());
                    fragment.historyTask.start();
                    this.dialog.dismiss();
                }

                public HistoryDeleteRunnable(final HistoryFragment.HistoryItemClickListener.HistoryDeleteClickListener deleteListener, DialogInterface dialog) {
                    this.deleteListener = deleteListener;
                    this.dialog = dialog;
                }
            }
        }
    }

}
