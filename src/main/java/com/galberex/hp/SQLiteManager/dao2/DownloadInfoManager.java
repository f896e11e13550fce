/*
 * A singleton over the shared session's DownloadInfoDao that records download rows keyed by URL,
 * looks them up, updates their completed size and deletes them. Some methods go through the DAO,
 * and others run SQL directly on the session's database against the DOWNLOAD_INFO table.
 */
package com.galberex.hp.SQLiteManager.dao2;

import android.database.Cursor;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.DownloadInfoDao;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoManager {
    private static final String TAG = DownloadInfoManager.class.getSimpleName();
    private static DownloadInfoManager instance;
    private DaoSession session;
    private DownloadInfoDao downloadInfoDao;

    private DownloadInfoManager() {

    }

    public static DownloadInfoManager getInstance() {
        if (instance == null) {
            instance = new DownloadInfoManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.downloadInfoDao = instance.session.getDownloadInfoDao();
        }

        return instance;
    }

    /**
     * Returns true when at least one row has exactly this URL.
     */
    public boolean hasDownload(String url)
    {
        String sql = "where DOWNLOAD_URL=?";
        List<DownloadInfo> plans = downloadInfoDao.queryRaw(sql, url);
        return plans != null && plans.size()>0;
    }




    /**
     * Rows are inserted one at a time outside any transaction, so a failure partway leaves the
     * earlier rows stored. The list must not be null.
     */
    public void insertAll(List<DownloadInfo> downloadInfos)
    {
        for (DownloadInfo info:downloadInfos)
        {
            instance.downloadInfoDao.insert(info);
        }
    }

    public List<DownloadInfo> findByUrl(String url)
    {
        List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();

        // SELECT * returns the columns in the table's order, which is the order the DAO reads. So
        // readDownloadInfo maps each row starting at column offset 0, and the cursor is closed
        // after the loop.
        Cursor c = instance.session.getDatabase().rawQuery("SELECT * FROM DOWNLOAD_INFO WHERE DOWNLOAD_URL=?",
                new String[]{ url});
        while (c.moveToNext()) {
            downloadInfos.add(instance.downloadInfoDao.readDownloadInfo(c, 0));
        }
        c.close();
        return  downloadInfos;
    }

    public void updateCompleteSize(String threadId, int complete, String url)
    {

        // complete is bound as its decimal string, so 2048 becomes "2048". Only rows matching both
        // the URL and the thread id change.
        instance.session.getDatabase().execSQL("UPDATE DOWNLOAD_INFO SET COMPELETE_SIZE=? WHERE DOWNLOAD_URL=? and THREAD_ID=?",
                new String[] { String.valueOf(complete), url, threadId });

    }
    public void deleteByUrl(String url)
    {

        downloadInfoDao.queryBuilder().where(DownloadInfoDao.Properties.DownloadUrl.eq(url)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

}
