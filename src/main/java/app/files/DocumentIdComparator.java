/*
 * Orders documents ascending by documentId's natural order; both arguments must be Document
 * instances or the casts throw.
 */
package app.files;

import com.obtemex.document.Document;

import java.util.Comparator;

/**
 * Document id comparator.
 */
public final class DocumentIdComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        Document d1 = (Document) o1;
        Document d2 = (Document) o2;
        return d1.documentId.compareTo(d2.documentId);
    }
}
