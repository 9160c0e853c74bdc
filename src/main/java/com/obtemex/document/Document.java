/*
 * Holds one stored record (label, user name, password, note and timestamp) and can turn it into an
 * encrypted JSON string using the session password. Equality, hashing and ordering all come from
 * toString(), which joins the label and a per-instance UUID and lowercases the result. Two
 * documents therefore match only when both the label, ignoring case, and the UUID match.
 */
package com.obtemex.document;

import com.google.gson.Gson;

import android.text.TextUtils;

import app.auth.AppSession;
import app.files.AppUtils;
import app.files.CryptoUtils;
import app.logging.AppLogger;

import java.io.Serializable;
import java.util.Objects;

public class Document implements Serializable, Comparable {

    public boolean checkedStatus;

    public String documentId;

    public String documentLabel;
    public String userName;
    public String passwordToStore;
    public String optionalNote;
    public String docUUID = "";
    public String documentTimeStamp;

    /**
     * Sorts by label and then by UUID, both lowercased; passing anything that is not a Document
     * throws ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object another) {
        Document that = (Document) another;
        return this.toString().toLowerCase().compareTo(that.toString().toLowerCase());
    }

    /**
     * Only docId may not be null; a null label, user, password or note becomes an empty string,
     * and a null timestamp becomes the current time.
     */
    public Document(String docId, String label, String user, String password, String note, String timestamp) {

        Objects.requireNonNull(docId, "DocumentId can not be null");

        this.documentId = docId;
        documentLabel = label == null ? "" : label;
        userName = user == null ? "" : user;
        passwordToStore = password == null ? "" : password;
        optionalNote = note == null ? "" : note;

        documentTimeStamp = timestamp == null ? AppUtils.currentTimestamp() : timestamp;

        // The field initializer runs before this body, so docUUID is always empty here and every
        // new instance gets a fresh UUID.
        if (docUUID == null || docUUID.isEmpty())
            docUUID = AppUtils.newUuid();
    }

    @Override
    public boolean equals(Object obj) {
        // Documents with the same label but different UUIDs are not equal, because the UUID is
        // part of the compared string.
        return this.toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals() compares, so equal documents always share a hash.
        return this.toString().hashCode();
    }

    public String getDocumentTimeStamp() {

        // Fills in the current time if the field was cleared or set empty after construction.
        if (documentTimeStamp == null || documentTimeStamp.isEmpty())
            documentTimeStamp = AppUtils.currentTimestamp();

        return documentTimeStamp;
    }

    public String getEncryptedDocument() {

        String encryptedDoc = "";
        // Gson serializes every instance field, including passwordToStore and checkedStatus,
        // before the whole JSON is encrypted.
        try {
            Gson converter = new Gson();
            String json = converter.toJson(this);
            String password = AppSession.getInstance().getPassword();
            encryptedDoc = CryptoUtils.encryptString(json, password);
        } catch (Exception e) {
            // On any failure the message is logged and the method returns an empty string rather
            // than throwing.
            AppLogger.recordCrashLog(e.getMessage());
        }
        return encryptedDoc;
    }

    public boolean isStandardDoc(){

        // A null or empty id gives false; otherwise only "doc", in any letter case, counts as
        // standard.
        if (!TextUtils.isEmpty(documentId))
            return documentId.equalsIgnoreCase("doc");
        return false;
    }

    @Override
    public String toString() {
        return (this.documentLabel + this.docUUID).toLowerCase();
    }
}
