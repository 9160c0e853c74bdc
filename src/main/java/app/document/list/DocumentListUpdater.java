/*
 * Runs on the main thread after DocumentLoader finishes. It copies the loaded documents into
 * parallel arrays on the loader and binds them to the history list view. It reads the static
 * DocumentLoader.documents and writes listView, the arrays and adapter back onto the loader. With
 * no documents it sets the empty view and removes the adapter. Otherwise it builds a
 * DocumentsAdapter, turns on multiple choice, and sets the list's height to the sum of measured
 * row heights plus the dividers between them.
 */
package app.document.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtemex.document.Document;
import com.obtemex.myvaultfree.R;

import app.history.DocumentsAdapter;
import app.logging.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class DocumentListUpdater implements Runnable {

    @Override
    public final void run() {
        DocumentLoader loader = this.loader;
        Activity activity = loader.activity;
        // The view is looked up on every run and stored on the loader for the steps below.
        loader.listView = activity.findViewById(R.id.documentListHISTORY);
        final LinkedList<Document> documents = DocumentLoader.documents;
        if (documents == null || documents.size() == 0) {
            // Replacing a null list with an empty one means later readers of documents see an
            // empty list rather than null.
            DocumentLoader.documents = new LinkedList<Document>();

            final ListView lv = loader.listView;
            final View emptyListView = activity.findViewById(R.id.emptyElementHISTORY);
            lv.setEmptyView(emptyListView);
            loader.listView.clearChoices();
            loader.listView.setAdapter(null);
        } else {

            // The arrays are sized by the list, but null entries are skipped without advancing n.
            // For example, [doc, null, doc] fills slots 0 and 1 and leaves slot 2 null or false.
            final int size = DocumentLoader.documents.size();
            loader.documentIds = new String[size];
            loader.documentLabels = new String[size];
            loader.documentTimestamps = new String[size];
            loader.checkedStatuses = new boolean[size];
            int n = 0;
            for (Document doc : DocumentLoader.documents) {
                if (doc != null) {
                    loader.documentIds[n] = doc.documentId;
                    loader.documentLabels[n] = doc.documentLabel;
                    loader.checkedStatuses[n] = doc.checkedStatus;
                    try {
                        // Reformats dd-MM-yyyy HH:mm:ss into dd-MMM-yyyy-hh-mm-a. The output uses
                        // the default locale, so month names and AM/PM follow it. A failed parse
                        // leaves this slot null.
                        loader.documentTimestamps[n] = new SimpleDateFormat("dd-MMM-yyyy-hh-mm-a").format(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).parse(doc.getDocumentTimeStamp()));
                    } catch (ParseException e) {
                        AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
                    }
                    ++n;
                }
            }
            loader.adapter = new DocumentsAdapter(activity, loader.documentIds, loader.documentLabels, loader.documentTimestamps, loader.checkedStatuses);
            loader.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            loader.listView.setItemsCanFocus(true);
            loader.listView.setAdapter(loader.adapter);
            ListView listView = loader.listView;
            ListAdapter listAdapter = listView.getAdapter();
            // Size the list view so that all rows fit without scrolling
            if (listAdapter != null) {
                int i = 0;
                int totalHeight = 0;
                for (int count = listAdapter.getCount(); i < count; ++i) {
                    View item = listAdapter.getView(i, null, listView);
                    // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports
                    // its natural height.
                    item.measure(0, 0);
                    totalHeight += item.getMeasuredHeight();
                }
                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                // Example: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px, because
                // there is one divider between each pair of rows.
                layoutParams.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
                listView.setLayoutParams(layoutParams);
            }
            loader.adapter.notifyDataSetChanged();
        }
    }

    public DocumentListUpdater(final DocumentLoader loader) {
        this.loader = loader;
    }

    /**
     * This is the same loader object whose fields the loader thread filled. It is read here on the
     * main thread.
     */
    public final DocumentLoader loader;

}
