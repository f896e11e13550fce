/*
 * Persists FeedHistory rows (device id, date, value, count) in FEED_HISTORY through greenDAO's
 * AbstractDao, keyed by a Long that lives in SQLite's _id column. bindValues fills a reused
 * statement in column order, and readEntity builds or refills an entity from a cursor at a given
 * column offset. updateKeyAfterInsert copies the id SQLite generates back into the entity, so an
 * entity inserted with a null id comes out with its row id set.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.model.FeedHistory;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table FEED_HISTORY (FeedHistory entities).
 */
public class FeedHistoryDao extends AbstractDao<FeedHistory, Long> {

    public static final String TABLENAME = "FEED_HISTORY";

    /** Properties of entity FeedHistory; ordinals follow the column order of the table. */
    public static class Properties {
        /**
         * _id is declared INTEGER PRIMARY KEY, which makes it SQLite's rowid: a NULL bound on
         * insert gets the next row id assigned.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property Date = new Property(2, String.class, "date", false, "DATE");
        public final static Property Value = new Property(3, Integer.class, "value", false, "VALUE");
        public final static Property Count = new Property(4, Integer.class, "count", false, "COUNT");
    }

    public FeedHistoryDao(DaoConfig config) {
        super(config);
    }

    public FeedHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false the statement is a plain CREATE TABLE, which throws if
        // FEED_HISTORY is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'FEED_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY," + //
                "'DEVICE_ID' TEXT," + //
                "'DATE' TEXT," + //
                "'VALUE' INTEGER," + //
                "'COUNT' INTEGER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FEED_HISTORY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FeedHistory entity) {
        // Clearing first matters because slots skipped for null fields must read as NULL, not as
        // the previous row's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Leaving a null id unbound lets SQLite pick the row id; a non-null id is stored as
            // given.
            stmt.bindLong(1, id);
        }

        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }

        Integer value = entity.getValue();
        if (value != null) {
            // Integer fields go through bindLong, widening for example 42 to 42L; readEntity
            // narrows them back with getInt.
            stmt.bindLong(4, value);
        }

        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(5, count);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The isNull check keeps a NULL key as null instead of reading it as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected FeedHistory readEntity(Cursor cursor, int offset) {
        FeedHistory entity = new FeedHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // count
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, FeedHistory entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(FeedHistory entity, long rowId) {
        // Example: inserting an entity with id null that SQLite stores as row 5 sets its id to 5
        // and returns 5, so the same object can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(FeedHistory entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
