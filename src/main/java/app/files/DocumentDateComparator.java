/*
 * Sorts documents newest first by parsing their timestamps in the pattern
 * AppUtils.currentTimestamp writes.
 */
package app.files;

import com.obtemex.document.Document;

import app.logging.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Date comparator.
 */
public final class DocumentDateComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        Document e1 = (Document) o1;
        Document e2 = (Document) o2;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        try {
            Date theDate = sdf.parse(e1.getDocumentTimeStamp());
            Date theSecondDate = sdf.parse(e2.getDocumentTimeStamp());
            // Comparing the second date to the first reverses natural order, so later timestamps
            // sort earlier; a timestamp that fails to parse makes the pair compare equal.
            return theSecondDate.compareTo(theDate);
        } catch (ParseException exception) {
            AppLogger.recordCrashLog(ExceptionUtils.getStackTrace(exception));
        }
        return 0;
    }

}
