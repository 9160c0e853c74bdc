package app.files;

import com.obtemex.document.Document;

import java.util.LinkedList;

public final class DocumentListTypeToken extends d.c.f.b0.a<LinkedList<Document>> {
}
