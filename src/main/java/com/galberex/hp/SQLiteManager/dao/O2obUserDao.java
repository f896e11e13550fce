/*
 * Persists O2obUser records, which hold login, profile, third-party account and remote app version
 * data, in O2OB_USER through greenDAO's AbstractDao. The text APP_NAME column is the primary key,
 * so there is one row per distinct app_name, and a second insert of the same app_name conflicts
 * with the first. bindValues writes the twenty fields by position into a reused statement,
 * converting the three Boolean fields to 1 or 0. The readEntity pair reads them back from a cursor
 * at a given column offset. The key is always taken from the entity, never from SQLite's row id.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.model.O2obUser;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table O2OB_USER (O2obUser entities).
 * The key is the application name, so the table holds one user row.
 */
public class O2obUserDao extends AbstractDao<O2obUser, String> {

    /**
     * Kept in step with the literal table name in createTable and dropTable.
     */
    public static final String TABLENAME = "O2OB_USER";

    /** Properties of entity O2obUser; ordinals follow the column order of the table. */
    public static class Properties {
        /**
         * Key property at ordinal 0; readKey and getKey both rely on it.
         */
        public final static Property App_name = new Property(0, String.class, "app_name", true, "APP_NAME");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        /**
         * nickname, usericon and usertype are plain text, read and written with no conversion.
         */
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property Usericon = new Property(4, String.class, "usericon", false, "USERICON");
        public final static Property Usertype = new Property(5, String.class, "usertype", false, "USERTYPE");
        /**
         * userPass is a separate column from password (ordinal 2); both are String properties
         * stored as TEXT.
         */
        public final static Property UserPass = new Property(6, String.class, "userPass", false, "USER_PASS");
        public final static Property DeviceToken = new Property(7, String.class, "deviceToken", false, "DEVICE_TOKEN");
        public final static Property ThirdPartyUsername = new Property(8, String.class, "thirdPartyUsername", false, "THIRD_PARTY_USERNAME");
        public final static Property ThirdPartyPassword = new Property(9, String.class, "thirdPartyPassword", false, "THIRD_PARTY_PASSWORD");
        public final static Property ThirdPartyUserType = new Property(10, String.class, "thirdPartyUserType", false, "THIRD_PARTY_USER_TYPE");
        public final static Property Telephone = new Property(11, String.class, "telephone", false, "TELEPHONE");
        public final static Property UserDescription = new Property(12, String.class, "userDescription", false, "USER_DESCRIPTION");
        public final static Property UserBindInfo = new Property(13, String.class, "userBindInfo", false, "USER_BIND_INFO");
        /**
         * First of three Boolean properties, at ordinals 14 to 16, each stored as INTEGER 1 or 0.
         */
        public final static Property MainAccountLoginStatus = new Property(14, Boolean.class, "mainAccountLoginStatus", false, "MAIN_ACCOUNT_LOGIN_STATUS");
        public final static Property LoginedFirst = new Property(15, Boolean.class, "loginedFirst", false, "LOGINED_FIRST");
        public final static Property IsLogined = new Property(16, Boolean.class, "isLogined", false, "IS_LOGINED");
        /**
         * The only Integer property, placed between Boolean and String ones; it is bound with
         * bindLong and read with getInt.
         */
        public final static Property RemoteAppVersionCode = new Property(17, Integer.class, "remoteAppVersionCode", false, "REMOTE_APP_VERSION_CODE");
        public final static Property RemoteAppVersionName = new Property(18, String.class, "remoteAppVersionName", false, "REMOTE_APP_VERSION_NAME");
        public final static Property AppDownloadAddress = new Property(19, String.class, "appDownloadAddress", false, "APP_DOWNLOAD_ADDRESS");
    }

    /**
     * Constructor that takes only a DaoConfig, without a DaoSession.
     */
    public O2obUserDao(DaoConfig config) {
        super(config);
    }

    /**
     * Constructor that also ties the DAO to a DaoSession.
     */
    public O2obUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true allows this to run on every database open without failing on an existing
        // table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Twenty columns in Property ordinal order; adding one means updating the Properties, the
        // bind positions and both readEntity methods together.
        db.execSQL("CREATE TABLE " + constraint + "'O2OB_USER' (" + //
                "'APP_NAME' TEXT PRIMARY KEY NOT NULL," + //
                "'USERNAME' TEXT," + //
                "'PASSWORD' TEXT," + //
                "'NICKNAME' TEXT," + //
                "'USERICON' TEXT," + //
                "'USERTYPE' TEXT," + //
                "'USER_PASS' TEXT," + //
                "'DEVICE_TOKEN' TEXT," + //
                "'THIRD_PARTY_USERNAME' TEXT," + //
                "'THIRD_PARTY_PASSWORD' TEXT," + //
                "'THIRD_PARTY_USER_TYPE' TEXT," + //
                "'TELEPHONE' TEXT," + //
                "'USER_DESCRIPTION' TEXT," + //
                "'USER_BIND_INFO' TEXT," + //
                "'MAIN_ACCOUNT_LOGIN_STATUS' INTEGER," + //
                "'LOGINED_FIRST' INTEGER," + //
                "'IS_LOGINED' INTEGER," + //
                "'REMOTE_APP_VERSION_CODE' INTEGER," + //
                "'REMOTE_APP_VERSION_NAME' TEXT," + //
                "'APP_DOWNLOAD_ADDRESS' TEXT);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Removes the table together with its stored user rows; ifExists true tolerates a missing
        // table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'O2OB_USER'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, O2obUser entity) {
        // Clears all twenty slots of the reused statement; every null field below is skipped, so
        // it binds as NULL only because of this reset.
        stmt.clearBindings();

        String app_name = entity.getApp_name();
        if (app_name != null) {
            // Slot 1 is the key; a null app_name leaves it NULL, which the NOT NULL key column
            // rejects.
            stmt.bindString(1, app_name);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }

        String password = entity.getPassword();
        if (password != null) {
            // Slot numbers run ordinal + 1: password has ordinal 2 and binds at slot 3.
            stmt.bindString(3, password);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }

        String usericon = entity.getUsericon();
        if (usericon != null) {
            stmt.bindString(5, usericon);
        }

        String usertype = entity.getUsertype();
        if (usertype != null) {
            stmt.bindString(6, usertype);
        }

        String userPass = entity.getUserPass();
        if (userPass != null) {
            stmt.bindString(7, userPass);
        }

        String deviceToken = entity.getDeviceToken();
        if (deviceToken != null) {
            stmt.bindString(8, deviceToken);
        }

        String thirdPartyUsername = entity.getThirdPartyUsername();
        if (thirdPartyUsername != null) {
            // Third-party account fields take slots 9 to 11, after the app's own username and
            // password fields.
            stmt.bindString(9, thirdPartyUsername);
        }

        String thirdPartyPassword = entity.getThirdPartyPassword();
        if (thirdPartyPassword != null) {
            stmt.bindString(10, thirdPartyPassword);
        }

        String thirdPartyUserType = entity.getThirdPartyUserType();
        if (thirdPartyUserType != null) {
            stmt.bindString(11, thirdPartyUserType);
        }

        String telephone = entity.getTelephone();
        if (telephone != null) {
            stmt.bindString(12, telephone);
        }

        String userDescription = entity.getUserDescription();
        if (userDescription != null) {
            stmt.bindString(13, userDescription);
        }

        String userBindInfo = entity.getUserBindInfo();
        if (userBindInfo != null) {
            // userBindInfo is the last String before the Boolean block and binds at slot 14.
            stmt.bindString(14, userBindInfo);
        }

        Boolean mainAccountLoginStatus = entity.getMainAccountLoginStatus();
        if (mainAccountLoginStatus != null) {
            // Example: mainAccountLoginStatus true binds 1L at slot 15, false binds 0L, and null
            // binds nothing.
            stmt.bindLong(15, mainAccountLoginStatus ? 1L : 0L);
        }

        Boolean loginedFirst = entity.getLoginedFirst();
        if (loginedFirst != null) {
            stmt.bindLong(16, loginedFirst ? 1L : 0L);
        }

        Boolean isLogined = entity.getIsLogined();
        if (isLogined != null) {
            // isLogined is ordinal 16, so it binds at slot 17; the three Boolean slots are 15, 16
            // and 17.
            stmt.bindLong(17, isLogined ? 1L : 0L);
        }

        Integer remoteAppVersionCode = entity.getRemoteAppVersionCode();
        if (remoteAppVersionCode != null) {
            // The Integer version code is widened to long here, for example 3 becomes 3L, and it
            // is read back with getInt.
            stmt.bindLong(18, remoteAppVersionCode);
        }

        String remoteAppVersionName = entity.getRemoteAppVersionName();
        if (remoteAppVersionName != null) {
            // remoteAppVersionName at slot 19 follows the Integer code at slot 18 but is stored as
            // TEXT.
            stmt.bindString(19, remoteAppVersionName);
        }

        String appDownloadAddress = entity.getAppDownloadAddress();
        if (appDownloadAddress != null) {
            // The last slot, 20, matches the twentieth column APP_DOWNLOAD_ADDRESS.
            stmt.bindString(20, appDownloadAddress);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Reads the key from column offset + 0, leaving it null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected O2obUser readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset to offset + 19; Booleans are read as getShort !=
        // 0, so 1 gives true and 0 gives false.
        O2obUser entity = new O2obUser( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // app_name
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // usericon
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // usertype
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // userPass
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deviceToken
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // thirdPartyUsername
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // thirdPartyPassword
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // thirdPartyUserType
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // telephone
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // userDescription
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // userBindInfo
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // mainAccountLoginStatus
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // loginedFirst
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // isLogined
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // remoteAppVersionCode
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // remoteAppVersionName
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // appDownloadAddress
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, O2obUser entity, int offset) {
        // Refills an existing object in place, overwriting every field including app_name; a NULL
        // column sets the field to null rather than keeping its old value.
        entity.setApp_name(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUsericon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUsertype(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserPass(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeviceToken(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setThirdPartyUsername(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setThirdPartyPassword(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setThirdPartyUserType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTelephone(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUserDescription(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setUserBindInfo(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        // Any nonzero stored value reads back as true.
        entity.setMainAccountLoginStatus(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setLoginedFirst(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setIsLogined(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        // Column offset + 17 is the only Integer column in this table.
        entity.setRemoteAppVersionCode(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        // Reads the version name as text from column offset + 18, right after the Integer version
        // code.
        entity.setRemoteAppVersionName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        // Final column offset + 19; a row read with offset 0 therefore uses columns 0 to 19.
        entity.setAppDownloadAddress(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
    }

    @Override
    protected String updateKeyAfterInsert(O2obUser entity, long rowId) {
        // APP_NAME is a text key, not the row id, so rowId is ignored and the entity's own
        // app_name is returned.
        return entity.getApp_name();
    }

    @Override
    protected String getKey(O2obUser entity) {
        if (entity != null) {
            // Null only when the entity was never given an app_name.
            return entity.getApp_name();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True marks O2obUser as mutable for AbstractDao; since updateKeyAfterInsert changes
        // nothing, inserts leave the entity as it was.
        return true;
    }

}
