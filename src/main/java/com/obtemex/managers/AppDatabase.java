package com.obtemex.managers;

import app.history.HistoryDao;
import c.v.i_2;

public abstract class AppDatabase extends i_2 {

    /**
     * AppDatabase_Impl creates one HistoryDaoImpl on the first call and returns it afterwards.
     */
    public abstract HistoryDao getHistoryDao();
}
