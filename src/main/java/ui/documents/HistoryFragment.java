package ui.documents;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import c.b.c.f_2;
import c.m.b.m;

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
import java.util.concurrent.Executors;

public class HistoryFragment extends m {

    public DocumentItemActivity activity;
    public List<HistoryEntry> items;

    public ListView listView;
    public DocumentLoader historyTask;
    public LinkedList<Document> documents = new LinkedList<>();

    @Override
    public void N(Context context) {
        super.N(context);
        this.activity = (DocumentItemActivity) context;
    }

    public HistoryFragment(String[] ids){

    }

    @Override
    public void Q(Bundle bundle) {
        super.Q(bundle);
    }

    @Override
    public View T(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_content_documents, container, false);
        return view;
    }


    @Override
    public void e0() {
        super.e0();
    }

    @Override
    public void g0() {
        super.g0();
        this.historyTask = new DocumentLoader(this, this.activity, new String[]{this.activity.document.docUUID}, j());
        this.listView = (ListView)this.j().findViewById(R.id.documentListHISTORY);
        this.listView.setOnItemClickListener(new HistoryItemClickListener(this));
        this.historyTask.start();
    }

    public class HistoryItemClickListener implements AdapterView.OnItemClickListener {

        public final HistoryFragment fragment;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppSession.restartTimer();
            if(this.fragment.documents != null && this.fragment.documents.size() != 0) {
                Document document = this.fragment.documents.get(position);
                HistoryFragment historyFragment = this.fragment;
                Activity hostActivity = historyFragment.activity;
                Context context = historyFragment.m();
                f_2.a builder = new f_2.a(context);
                View layout = hostActivity.getLayoutInflater().inflate(R.layout.history_item_document_object_layout, null);
                builder.j(layout);
                builder.a_4.n = true;
                f_2 dialog = builder.a();
                // no title bar
                dialog.getWindow().requestFeature(1);
                dialog.g.e(-1, "Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null);
                HistoryDeleteClickListener listener = new HistoryDeleteClickListener(this, position);
                dialog.g.e(-2, "Delete", listener, null, null);
                dialog.setTitle("Your history");
                dialog.show();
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
                Executors.newSingleThreadExecutor().execute(new HistoryDeleteClickListener.HistoryDeleteRunnable(this, dialog));
            }

            public class HistoryDeleteRunnable implements Runnable {

                public final HistoryFragment.HistoryItemClickListener.HistoryDeleteClickListener deleteListener;
                public final DialogInterface dialog;

                @Override
                public void run() {
                    HistoryDao historyDao = DocumentStore.instance.historyDao();
                    historyDao.deleteById(this.deleteListener.itemListener.fragment.items.get(this.deleteListener.position).histId);
                    HistoryFragment fragment = this.deleteListener.itemListener.fragment;
                    // reload the history list
                    fragment.historyTask = new DocumentLoader(fragment, fragment.activity, new String[]{fragment.activity.document.docUUID}, fragment.j());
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
