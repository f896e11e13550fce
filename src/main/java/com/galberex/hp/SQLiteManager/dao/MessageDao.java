/*
 * Saves Message objects in the MESSAGE table through greenDAO's AbstractDao: ten text columns plus
 * a Long key that is SQLite's _id row id. bindValues writes all eleven fields by position into a
 * reused statement. The readEntity pair reads them back by the same positions, starting at a
 * column offset, and updateKeyAfterInsert stores the generated row id in the entity. msg_id is an
 * ordinary text column separate from the key, so several rows may share it.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.model.Message;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MESSAGE (Message entities).
 */
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Same name as in the CREATE and DROP SQL below, which repeat it as literal text.
     */
    public static final String TABLENAME = "MESSAGE";

    /** Properties of entity Message; ordinals follow the column order of the table. */
    public static class Properties {
        /**
         * Key property: a Long id in column _id, the row id alias, at ordinal 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Plain text with no UNIQUE constraint; the table's identity is _id, not this value.
         */
        public final static Property Msg_id = new Property(1, String.class, "msg_id", false, "MSG_ID");
        public final static Property Msg_name = new Property(2, String.class, "msg_name", false, "MSG_NAME");
        public final static Property Msg_date = new Property(3, String.class, "msg_date", false, "MSG_DATE");
        public final static Property Msg_details = new Property(4, String.class, "msg_details", false, "MSG_DETAILS");
        public final static Property Msg_full_date = new Property(5, String.class, "msg_full_date", false, "MSG_FULL_DATE");
        public final static Property Msg_type = new Property(6, String.class, "msg_type", false, "MSG_TYPE");
        /**
         * Held as a String and stored as TEXT, unlike the Boolean columns of the other DAOs, so no
         * 1/0 conversion happens.
         */
        public final static Property Msg_read = new Property(7, String.class, "msg_read", false, "MSG_READ");
        public final static Property Msg_account = new Property(8, String.class, "msg_account", false, "MSG_ACCOUNT");
        public final static Property Msg_from_user = new Property(9, String.class, "msg_from_user", false, "MSG_FROM_USER");
        public final static Property Msg_sharing_user = new Property(10, String.class, "msg_sharing_user", false, "MSG_SHARING_USER");
    }

    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists true makes repeated calls harmless; false makes a second call fail because
        // the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Eleven columns whose order fixes the bind slots 1 to 11 and the cursor offsets 0 to 10.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY," + //
                "'MSG_ID' TEXT," + //
                "'MSG_NAME' TEXT," + //
                "'MSG_DATE' TEXT," + //
                "'MSG_DETAILS' TEXT," + //
                "'MSG_FULL_DATE' TEXT," + //
                "'MSG_TYPE' TEXT," + //
                "'MSG_READ' TEXT," + //
                "'MSG_ACCOUNT' TEXT," + //
                "'MSG_FROM_USER' TEXT," + //
                "'MSG_SHARING_USER' TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping deletes every stored message; with ifExists false the statement throws when the
        // table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Slots are cleared so that each null field below, skipped by its if, binds as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is not bound, letting SQLite assign the next row id on insert.
            stmt.bindLong(1, id);
        }

        String msg_id = entity.getMsg_id();
        if (msg_id != null) {
            stmt.bindString(2, msg_id);
        }

        String msg_name = entity.getMsg_name();
        if (msg_name != null) {
            stmt.bindString(3, msg_name);
        }

        String msg_date = entity.getMsg_date();
        if (msg_date != null) {
            stmt.bindString(4, msg_date);
        }

        String msg_details = entity.getMsg_details();
        if (msg_details != null) {
            stmt.bindString(5, msg_details);
        }

        String msg_full_date = entity.getMsg_full_date();
        if (msg_full_date != null) {
            stmt.bindString(6, msg_full_date);
        }

        String msg_type = entity.getMsg_type();
        if (msg_type != null) {
            stmt.bindString(7, msg_type);
        }

        String msg_read = entity.getMsg_read();
        if (msg_read != null) {
            // Bind slot is ordinal + 1: msg_read has ordinal 7, so it goes to slot 8.
            stmt.bindString(8, msg_read);
        }

        String msg_account = entity.getMsg_account();
        if (msg_account != null) {
            stmt.bindString(9, msg_account);
        }

        String msg_from_user = entity.getMsg_from_user();
        if (msg_from_user != null) {
            stmt.bindString(10, msg_from_user);
        }

        String msg_sharing_user = entity.getMsg_sharing_user();
        if (msg_sharing_user != null) {
            stmt.bindString(11, msg_sharing_user);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key is column offset + 0; with offset 0 on SELECT * from this table, that is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected Message readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset to offset + 10; each NULL column becomes a null
        // field rather than a default value.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // msg_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // msg_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // msg_date
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // msg_details
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msg_full_date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // msg_type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // msg_read
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // msg_account
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // msg_from_user
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // msg_sharing_user
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Message entity, int offset) {
        // Overwrites all eleven fields of the given entity with the row's values, including its
        // id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMsg_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsg_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsg_date(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMsg_details(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMsg_full_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMsg_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMsg_read(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsg_account(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMsg_from_user(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMsg_sharing_user(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Example: a message inserted with id null and given row id 12 gets setId(12), and 12 is
        // returned as its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(Message entity) {
        if (entity != null) {
            // May return null for a message that has not been inserted yet.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True declares Message mutable, which AbstractDao needs before it writes the generated id
        // back through updateKeyAfterInsert.
        return true;
    }

}
