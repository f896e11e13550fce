/*
 * Maps DownloadInfo objects to rows of the DOWNLOAD_INFO table for greenDAO's AbstractDao, keyed
 * by the text THREAD_ID. createTable and dropTable manage the schema. bindValues writes an
 * entity's five fields into a reused insert or update statement. The two readEntity methods turn a
 * cursor row back into an entity, using the same column order as the Properties ordinals. Keys
 * come from the entity itself and never from SQLite's row id, so a thread id must be set before
 * insert.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DOWNLOAD_INFO (DownloadInfo entities).
 * Column order matters: DownloadInfoManager reads SELECT * rows through readDownloadInfo.
 */
public class DownloadInfoDao extends AbstractDao<DownloadInfo, String> {

    /**
     * Table name shared with createTable and dropTable, which spell it out again inside their SQL,
     * so a rename must change all three.
     */
    public static final String TABLENAME = "DOWNLOAD_INFO";

    /** Properties of entity DownloadInfo; ordinals follow the column order of the table. */
    public static class Properties {
        /**
         * Primary key property: the true flag marks it, and its ordinal 0 is why readKey reads
         * column offset + 0.
         */
        public final static Property ThreadId = new Property(0, String.class, "threadId", true, "THREAD_ID");
        public final static Property StartPos = new Property(1, Integer.class, "startPos", false, "START_POS");
        public final static Property EndPos = new Property(2, Integer.class, "endPos", false, "END_POS");
        public final static Property CompeleteSize = new Property(3, Integer.class, "compeleteSize", false, "COMPELETE_SIZE");
        public final static Property DownloadUrl = new Property(4, String.class, "downloadUrl", false, "DOWNLOAD_URL");
    }

    public DownloadInfoDao(DaoConfig config) {
        super(config);
    }

    public DownloadInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that is already present does nothing; with
        // false, SQLite raises an error on a second CREATE.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD_INFO' (" + //
                "'THREAD_ID' TEXT PRIMARY KEY NOT NULL," + //
                "'START_POS' INTEGER," + //
                "'END_POS' INTEGER," + //
                "'COMPELETE_SIZE' INTEGER," + //
                "'DOWNLOAD_URL' TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOWNLOAD_INFO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DownloadInfo entity) {
        // The statement is reused between entities, so every slot is cleared first; a null field
        // then skips its bind and the slot stays SQL NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();

        String threadId = entity.getThreadId();
        if (threadId != null) {
            // A null threadId leaves slot 1 NULL, which the NOT NULL key column rejects on insert.
            stmt.bindString(1, threadId);
        }

        Integer startPos = entity.getStartPos();
        if (startPos != null) {
            // Bind slots are 1-based, one more than the property ordinal: startPos has ordinal 1
            // and goes to slot 2.
            stmt.bindLong(2, startPos);
        }

        Integer endPos = entity.getEndPos();
        if (endPos != null) {
            stmt.bindLong(3, endPos);
        }

        Integer compeleteSize = entity.getCompeleteSize();
        if (compeleteSize != null) {
            stmt.bindLong(4, compeleteSize);
        }

        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(5, downloadUrl);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected DownloadInfo readEntity(Cursor cursor, int offset) {
        DownloadInfo entity = new DownloadInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // threadId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // startPos
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // endPos
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // compeleteSize
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // downloadUrl
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, DownloadInfo entity, int offset) {
        entity.setThreadId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setStartPos(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setEndPos(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCompeleteSize(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDownloadUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected String updateKeyAfterInsert(DownloadInfo entity, long rowId) {
        // The key is the thread id already held by the entity, so the SQLite row id passed in is
        // ignored.
        return entity.getThreadId();
    }

    @Override
    protected String getKey(DownloadInfo entity) {
        if (entity != null) {
            return entity.getThreadId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True declares the entity mutable to AbstractDao, which it checks before setting keys
        // after insert; here updateKeyAfterInsert changes nothing.
        return true;
    }

    /** Reads a row whose columns start at offset, in table order. */
    public DownloadInfo readDownloadInfo(Cursor cursor, int offset) {
        // Exposes the protected readEntity. offset is the cursor column where THREAD_ID sits, for
        // example 0 for SELECT * on this table, and the other four columns are read from offset +
        // 1 to offset + 4.
        return readEntity(cursor, offset);
    }

}
