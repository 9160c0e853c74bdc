/*
 * Holds the shared enums for kinds of change and for background-task life cycle, plus the two
 * storage permissions that are requested together.
 */
package app.constants;

import android.Manifest;

public interface AppConstants {


    enum ChangeType {
        ADDED, UPDATED, DELETED, NONE

    }

    enum TaskState {
        NOT_STARTED, STARTED, RUNNING, FINISHED
    }

    String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

}
