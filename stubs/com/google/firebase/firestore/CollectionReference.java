// Stand-in for Cloud Firestore's CollectionReference (not served here): added documents are kept
// in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    public final List<Map<String, Object>> documents = new ArrayList<>();

    public synchronized Task<DocumentReference> add(Map<String, Object> data) {
        documents.add(new HashMap<>(data));
        // Ids count up from "1", while Firestore makes random ones.
        return Tasks.forResult(new DocumentReference(String.valueOf(documents.size())));
    }
}
