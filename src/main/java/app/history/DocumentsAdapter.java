/*
 * Fills list rows from four parallel arrays indexed by row position. A row view is inflated once,
 * and its view lookups are cached in a holder stored in the view's tag; recycled views reuse that
 * holder. The hidden flag for a row chooses which of two ID views shows, and the label and date
 * are set either way.
 */
package app.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.auth.FileEncryptionManager;
import app.logging.AppLogger;

import com.obtemex.myvaultfree.R;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DocumentsAdapter extends ArrayAdapter<String> {

    /**
     * All four arrays are read at the same index, and names backs the ArrayAdapter, so its length
     * sets the row count. Labels and dates need at least that many entries, or binding throws an
     * out-of-bounds error that the handler below does not catch.
     */
    public String[] names;
    public String[] labels;
    public String[] dates;
    public boolean[] hiddenFlags;
    public Activity activity;


    public DocumentsAdapter(Activity activity, String[] names, String[] labels, String[] dates, boolean[] hiddenFlags) {
        super(activity, R.layout.doc_list, names);
        this.activity = activity;
        this.names = names;
        this.labels = labels;
        this.dates = dates;
        this.hiddenFlags = hiddenFlags;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DocumentsViewHolder viewHolder;
        LayoutInflater inflater;

        if (view == null) {
            inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.doc_list, null, true);
            viewHolder = new DocumentsViewHolder(view);
            view.setTag(viewHolder);

        } else {
            viewHolder = (DocumentsViewHolder) view.getTag();
        }

        try {
            // With no flags, or a position past the end of the flags array, the view is returned
            // without binding anything.
            if (hiddenFlags != null && hiddenFlags.length != 0) {
                if (position < hiddenFlags.length) {
                    if (hiddenFlags[position]) {
                        viewHolder.idView.setVisibility(View.INVISIBLE);
                        viewHolder.secondaryIdView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.idView.setVisibility(View.VISIBLE);
                        viewHolder.secondaryIdView.setVisibility(View.INVISIBLE);
                        // Show at most the first four characters of the ID
                        if (names[position].length() > 4) {
                            // For example, "ABCDEFG" shows as "ABCD".
                            viewHolder.idView.setText(names[position].substring(0,4));
                        } else {
                            viewHolder.idView.setText(names[position]);
                        }
                    }
                    String label = labels[position];
                    viewHolder.labelView.setText(label);
                    String date = dates[position];
                    viewHolder.dateView.setText(date);
                }
            }
        }
        catch(NullPointerException e){
            // Logging the exception
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));

            // The caught exception's stack trace is logged first, then it is replaced by one whose
            // message is only "Invalid Adapter".
            throw new NullPointerException("Invalid Adapter");
        }
        return view;
    }

    public class DocumentsViewHolder {
        public TextView idView;
        public TextView secondaryIdView;
        public TextView labelView;
        public TextView dateView;

        /**
         * Runs once per inflated layout, so recycled rows keep the label width set here.
         */
        public DocumentsViewHolder(View v) {
            idView = v.findViewById(R.id.documentId);
            labelView = v.findViewById(R.id.docLabel);
            // Width uses integer division: screenSize[1] = 1081 gives 540 + 3 = 543.
            labelView.setWidth((FileEncryptionManager.screenSize[1] / 2) + 3);
            dateView = v.findViewById(R.id.docDate);
            secondaryIdView = v.findViewById(R.id.documentId2);
        }
    }
}
