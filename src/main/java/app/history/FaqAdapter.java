/*
 * Shows one string per list row, using the questions array both as the ArrayAdapter's items and as
 * the text source. A row view is inflated once with its holder kept in the view's tag; later calls
 * reuse that view and only reset the label text.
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

public class FaqAdapter extends ArrayAdapter<String> {

    public String[] questions;
    public Activity activity;


    public FaqAdapter(Activity activity, String[] questions) {
        super(activity, R.layout.faq_list, questions);
        this.activity = activity;
        this.questions = questions;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FaqViewHolder viewHolder;
        LayoutInflater inflater;

        if (view == null) {
            inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.faq_list, null, true);
            viewHolder = new FaqViewHolder(view);
            view.setTag(viewHolder);

        } else {
            viewHolder = (FaqViewHolder) view.getTag();
        }

        try {
            // Positions come from the same array given to the superclass, so the position stays
            // below questions.length.
            viewHolder.faqLabel.setText(questions[position]);
        }
        catch(NullPointerException e){
            // Logging the exception
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(e));
            // Rethrown with only the message "Invalid Adapter", after the stack trace has been
            // logged.
            throw new NullPointerException("Invalid Adapter");
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public class FaqViewHolder {
        public TextView faqLabel;

        /**
         * Runs once per inflated layout, so recycled rows keep the width set here.
         */
        public FaqViewHolder(View v) {
            faqLabel = v.findViewById(R.id.faqLabel);
            // Divides as double and then truncates: screenSize[1] = 1300 gives 1000 + 3 = 1003.
            faqLabel.setWidth((int) (FileEncryptionManager.screenSize[1] / 1.3) + 3);
        }
    }
}
