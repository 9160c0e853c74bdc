/*
 * Declares the database type that supplies the history DAO.
 */
package com.obtemex.managers;

import app.history.HistoryDao;
import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {

    public abstract HistoryDao getHistoryDao();
}
