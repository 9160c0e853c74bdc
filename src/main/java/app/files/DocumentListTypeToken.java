/*
 * Gives Gson the full LinkedList<Document> type for deserializing stored lists.
 */
package app.files;

import com.google.gson.reflect.TypeToken;

import com.obtemex.document.Document;

import java.util.LinkedList;

public final class DocumentListTypeToken extends TypeToken<LinkedList<Document>> {
}
