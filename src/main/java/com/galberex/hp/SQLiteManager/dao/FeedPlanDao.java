/*
 * Stores FeedPlan objects in FEED_PLAN through greenDAO's AbstractDao, keyed by the text PLAN_ID,
 * which sits in the second column rather than the first. bindValues writes the nine fields into a
 * reused statement, turning the three Boolean fields into 1 or 0. The readEntity pair reads them
 * back by the same column positions, turning any nonzero value into true. The key is always taken
 * from the entity, so planId must be set before an insert.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.model.FeedPlan;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table FEED_PLAN (FeedPlan entities).
 */
public class FeedPlanDao extends AbstractDao<FeedPlan, String> {

    public static final String TABLENAME = "FEED_PLAN";

    /** Properties of entity FeedPlan; ordinals follow the column order of the table. */
    public static class Properties {
        public final static Property DeviceId = new Property(0, String.class, "deviceId", false, "DEVICE_ID");
        /**
         * The key is ordinal 1, not 0: DEVICE_ID comes first, so anything reading the key must use
         * column offset + 1.
         */
        public final static Property PlanId = new Property(1, String.class, "planId", true, "PLAN_ID");
        public final static Property FeedTime = new Property(2, String.class, "feedTime", false, "FEED_TIME");
        /**
         * Boolean properties are kept in INTEGER columns as 1 or 0, since SQLite has no separate
         * boolean type.
         */
        public final static Property IsDetail = new Property(3, Boolean.class, "isDetail", false, "IS_DETAIL");
        public final static Property IsNeedAdd = new Property(4, Boolean.class, "isNeedAdd", false, "IS_NEED_ADD");
        public final static Property PlanStatus = new Property(5, Integer.class, "planStatus", false, "PLAN_STATUS");
        public final static Property FeedScore = new Property(6, Integer.class, "feedScore", false, "FEED_SCORE");
        public final static Property DeviceIdentifer = new Property(7, Integer.class, "deviceIdentifer", false, "DEVICE_IDENTIFER");
        public final static Property EnableStatus = new Property(8, Boolean.class, "enableStatus", false, "ENABLE_STATUS");
    }

    public FeedPlanDao(DaoConfig config) {
        super(config);
    }

    public FeedPlanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order in this statement must match the Property ordinals, because binding and
        // reading both go by position.
        db.execSQL("CREATE TABLE " + constraint + "'FEED_PLAN' (" + //
                "'DEVICE_ID' TEXT," + //
                "'PLAN_ID' TEXT PRIMARY KEY NOT NULL," + //
                "'FEED_TIME' TEXT," + //
                "'IS_DETAIL' INTEGER," + //
                "'IS_NEED_ADD' INTEGER," + //
                "'PLAN_STATUS' INTEGER," + //
                "'FEED_SCORE' INTEGER," + //
                "'DEVICE_IDENTIFER' INTEGER," + //
                "'ENABLE_STATUS' INTEGER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FEED_PLAN'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FeedPlan entity) {
        // Reset all nine slots, because null fields below skip their bind and must end up NULL
        // instead of holding a value left over from an earlier entity.
        stmt.clearBindings();

        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }

        String planId = entity.getPlanId();
        if (planId != null) {
            // Slot 2 holds the key; a null planId leaves it NULL, and the NOT NULL PLAN_ID column
            // then rejects the insert.
            stmt.bindString(2, planId);
        }

        String feedTime = entity.getFeedTime();
        if (feedTime != null) {
            stmt.bindString(3, feedTime);
        }

        Boolean isDetail = entity.getIsDetail();
        if (isDetail != null) {
            // Example: isDetail true binds 1L and false binds 0L; null binds nothing and stays
            // NULL.
            stmt.bindLong(4, isDetail ? 1L : 0L);
        }

        Boolean isNeedAdd = entity.getIsNeedAdd();
        if (isNeedAdd != null) {
            stmt.bindLong(5, isNeedAdd ? 1L : 0L);
        }

        Integer planStatus = entity.getPlanStatus();
        if (planStatus != null) {
            stmt.bindLong(6, planStatus);
        }

        Integer feedScore = entity.getFeedScore();
        if (feedScore != null) {
            stmt.bindLong(7, feedScore);
        }

        Integer deviceIdentifer = entity.getDeviceIdentifer();
        if (deviceIdentifer != null) {
            stmt.bindLong(8, deviceIdentifer);
        }

        Boolean enableStatus = entity.getEnableStatus();
        if (enableStatus != null) {
            stmt.bindLong(9, enableStatus ? 1L : 0L);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Reads column offset + 1 because PLAN_ID is the second column; offset + 0 would return
        // the device id.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    @Override
    protected FeedPlan readEntity(Cursor cursor, int offset) {
        // Booleans come back as getShort(...) != 0, so a stored 1 gives true, 0 gives false, and
        // NULL stays null.
        FeedPlan entity = new FeedPlan( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // planId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // feedTime
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isDetail
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isNeedAdd
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // planStatus
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // feedScore
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deviceIdentifer
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // enableStatus
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, FeedPlan entity, int offset) {
        // Refills an existing entity in place, overwriting every field from the row, including
        // planId.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPlanId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFeedTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Any nonzero INTEGER, not just 1, reads as true.
        entity.setIsDetail(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setIsNeedAdd(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setPlanStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setFeedScore(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeviceIdentifer(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setEnableStatus(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
    }

    @Override
    protected String updateKeyAfterInsert(FeedPlan entity, long rowId) {
        // PLAN_ID is not SQLite's row id, so the rowId argument is ignored and the entity keeps
        // its own key.
        return entity.getPlanId();
    }

    @Override
    protected String getKey(FeedPlan entity) {
        if (entity != null) {
            // Returns the plan id, which may be null for an entity never given one.
            return entity.getPlanId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True declares the entity mutable, as AbstractDao expects before setting keys after
        // insert; this DAO's updateKeyAfterInsert changes nothing.
        return true;
    }

}
