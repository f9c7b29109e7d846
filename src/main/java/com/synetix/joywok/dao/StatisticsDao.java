/*
 * Inserts, lists and clears Statistics rows through an ORMLite Dao that getInstance fetches from
 * DbHelper the first time it succeeds. Each method logs an error and returns false, null or 0 when
 * the Dao is missing, and prints SQL errors instead of throwing them.
 */
package com.synetix.joywok.dao;

import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.Statistics;
import com.synetix.joywok.util.Lg;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class StatisticsDao {
    public static StatisticsDao mInstance = new StatisticsDao();

    private Dao<Statistics, Integer> statisticsOpn;

    private StatisticsDao() {
    }

    /**
     * Calls init again on every use until the Dao is present.
     */
    public static StatisticsDao getInstance() {
        if (!mInstance.initialized()) {
            mInstance.init();
        }
        return mInstance;
    }

    private void init() {
        try {
            statisticsOpn = DbHelper.getInstance().getStatisticsDao();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initialized() {
        return statisticsOpn != null;
    }

    /**
     * True only when the insert reports exactly one new row.
     */
    public boolean addDStatistics(Statistics statistics) {
        boolean added = false;
        if (!initialized()) {
            Lg.e("StatisticsDao not initialized !");
        } else {
            try {
                int count = statisticsOpn.create(statistics);
                added = count == 1 ? true : false;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return added;
    }

    /**
     * Returns every stored row, or null when the Dao is missing or the query fails.
     */
    public List<Statistics> queryAll() {
        List<Statistics> list = null;
        if (!initialized()) {
            Lg.e("StatisticsDao not initialized !");
        } else {
            try {
                list = statisticsOpn.queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Deletes all rows with no filter and returns the deleted count, or 0 on failure.
     */
    public int cleanAllData() {
        int count = 0;
        if (!initialized()) {
            Lg.e("StatisticsDao not initialized !");
        } else {
            try {
                count = statisticsOpn.deleteBuilder().delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
