/*
 * Maps Device entities to rows of the DEVICE table for greenDAO, with a String key held in the
 * DEVICE_CLIENT_ID column. Writing and reading both depend on one fixed column order. The
 * Properties ordinals, the CREATE TABLE column list, the bind indices in bindValues (ordinal plus
 * one) and the cursor offsets in both readEntity methods must all agree, so adding or moving a
 * column means changing all four together. Null fields travel as SQL NULL in both directions, and
 * Booleans are stored as INTEGER 1 or 0.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.model.Device;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DEVICE (Device entities).
 * The key is the client id "deviceUser#deviceId"; attached devices get the session for their
 * to-one pet.
 */
public class DeviceDao extends AbstractDao<Device, String> {

    /**
     * createTable and dropTable both spell 'DEVICE' out in their SQL instead of reading this
     * constant, so renaming the table means editing all three places.
     */
    public static final String TABLENAME = "DEVICE";

    /** Properties of entity Device; ordinals follow the column order of the table. */
    public static class Properties {
        /**
         * Each Property carries its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the column's position: DeviceId at ordinal 0 is bound at index 1
         * and read at cursor offset plus 0.
         */
        public final static Property DeviceId = new Property(0, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property DeviceServerId = new Property(1, String.class, "deviceServerId", false, "DEVICE_SERVER_ID");
        /**
         * The only property with the primary-key flag set, matching the TEXT PRIMARY KEY NOT NULL
         * column. Its ordinal of 2 is why readKey reads offset plus 2.
         */
        public final static Property DeviceClientId = new Property(2, String.class, "deviceClientId", true, "DEVICE_CLIENT_ID");
        public final static Property AdminUserStyle = new Property(3, String.class, "adminUserStyle", false, "ADMIN_USER_STYLE");
        public final static Property DeviceDdns = new Property(4, String.class, "deviceDdns", false, "DEVICE_DDNS");
        public final static Property DeviceName = new Property(5, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property DeviceIcon = new Property(6, String.class, "deviceIcon", false, "DEVICE_ICON");
        public final static Property DeviceUser = new Property(7, String.class, "deviceUser", false, "DEVICE_USER");
        public final static Property DeviceType = new Property(8, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DeviceIntroduce = new Property(9, String.class, "deviceIntroduce", false, "DEVICE_INTRODUCE");
        public final static Property DeviceVersionName = new Property(10, String.class, "deviceVersionName", false, "DEVICE_VERSION_NAME");
        public final static Property DeviceRemoteVersionName = new Property(11, String.class, "deviceRemoteVersionName", false, "DEVICE_REMOTE_VERSION_NAME");
        public final static Property DeviceIpAddress = new Property(12, String.class, "deviceIpAddress", false, "DEVICE_IP_ADDRESS");
        public final static Property DeviceMacAddress = new Property(13, String.class, "deviceMacAddress", false, "DEVICE_MAC_ADDRESS");
        public final static Property DeviceSerialNumber = new Property(14, String.class, "deviceSerialNumber", false, "DEVICE_SERIAL_NUMBER");
        public final static Property DeviceFirmwareVersion = new Property(15, String.class, "deviceFirmwareVersion", false, "DEVICE_FIRMWARE_VERSION");
        public final static Property DeviceModel = new Property(16, String.class, "deviceModel", false, "DEVICE_MODEL");
        public final static Property DeviceLawInfo = new Property(17, String.class, "deviceLawInfo", false, "DEVICE_LAW_INFO");
        public final static Property DeviceDoodlePicture = new Property(18, String.class, "deviceDoodlePicture", false, "DEVICE_DOODLE_PICTURE");
        public final static Property DeviceTimeCity = new Property(19, String.class, "deviceTimeCity", false, "DEVICE_TIME_CITY");
        /**
         * Integer properties map to INTEGER columns and stay nullable, so an absent version code
         * is stored as NULL, not as 0.
         */
        public final static Property DeviceVersionCode = new Property(20, Integer.class, "deviceVersionCode", false, "DEVICE_VERSION_CODE");
        public final static Property DeviceRemoteVersionCode = new Property(21, Integer.class, "deviceRemoteVersionCode", false, "DEVICE_REMOTE_VERSION_CODE");
        /**
         * Ordinal 22 is bound at parameter 23 in bindValues and read at offset plus 22. This is
         * the value DeviceStateComparator sorts on.
         */
        public final static Property DeviceState = new Property(22, Integer.class, "deviceState", false, "DEVICE_STATE");
        public final static Property DeviceAudioType = new Property(23, Integer.class, "deviceAudioType", false, "DEVICE_AUDIO_TYPE");
        public final static Property DeviceAudioVolume = new Property(24, Integer.class, "deviceAudioVolume", false, "DEVICE_AUDIO_VOLUME");
        public final static Property DeviceLed6Status = new Property(25, Integer.class, "deviceLed6Status", false, "DEVICE_LED6_STATUS");
        public final static Property DeviceAudioStatus = new Property(26, Integer.class, "deviceAudioStatus", false, "DEVICE_AUDIO_STATUS");
        /**
         * From here through PhotoPermission the properties are Boolean but their columns are
         * INTEGER. bindValues writes 1 or 0, and both readers turn any non-zero value back into
         * true.
         */
        public final static Property IsSelectedCheckbox = new Property(27, Boolean.class, "isSelectedCheckbox", false, "IS_SELECTED_CHECKBOX");
        public final static Property IsRequestingVersion = new Property(28, Boolean.class, "isRequestingVersion", false, "IS_REQUESTING_VERSION");
        public final static Property IsUpdatingVersion = new Property(29, Boolean.class, "isUpdatingVersion", false, "IS_UPDATING_VERSION");
        public final static Property IsRenewableStatus = new Property(30, Boolean.class, "isRenewableStatus", false, "IS_RENEWABLE_STATUS");
        public final static Property IsNeedUpdateApp = new Property(31, Boolean.class, "isNeedUpdateApp", false, "IS_NEED_UPDATE_APP");
        public final static Property IsNeedUpdateFirmware = new Property(32, Boolean.class, "isNeedUpdateFirmware", false, "IS_NEED_UPDATE_FIRMWARE");
        public final static Property IsRebootingDevice = new Property(33, Boolean.class, "isRebootingDevice", false, "IS_REBOOTING_DEVICE");
        /**
         * These four field names start with a capital letter, unlike the rest. This class binds
         * and reads by position only, so the casing changes nothing here.
         */
        public final static Property OpenStatus = new Property(34, Boolean.class, "OpenStatus", false, "OPEN_STATUS");
        public final static Property VideoPermission = new Property(35, Boolean.class, "VideoPermission", false, "VIDEO_PERMISSION");
        public final static Property FeedPermission = new Property(36, Boolean.class, "FeedPermission", false, "FEED_PERMISSION");
        public final static Property CallPermission = new Property(37, Boolean.class, "CallPermission", false, "CALL_PERMISSION");
        public final static Property PhotoPermission = new Property(38, Boolean.class, "PhotoPermission", false, "PHOTO_PERMISSION");
        public final static Property LastFeedingTime = new Property(39, String.class, "lastFeedingTime", false, "LAST_FEEDING_TIME");
        public final static Property NextFeedingTime = new Property(40, String.class, "nextFeedingTime", false, "NEXT_FEEDING_TIME");
        /**
         * The feeding copies are kept as TEXT, not INTEGER, so they are stored and read back as
         * the exact strings set on the entity.
         */
        public final static Property LastFeedingCopies = new Property(41, String.class, "lastFeedingCopies", false, "LAST_FEEDING_COPIES");
        public final static Property NextFeedingCopies = new Property(42, String.class, "nextFeedingCopies", false, "NEXT_FEEDING_COPIES");
        public final static Property CaptureLastFrameTime = new Property(43, String.class, "captureLastFrameTime", false, "CAPTURE_LAST_FRAME_TIME");
        public final static Property DeviceAlbumIcon = new Property(44, String.class, "deviceAlbumIcon", false, "DEVICE_ALBUM_ICON");
        public final static Property StopVideoTime = new Property(45, String.class, "stopVideoTime", false, "STOP_VIDEO_TIME");
        public final static Property WeightSensorStatus = new Property(46, Integer.class, "weightSensorStatus", false, "WEIGHT_SENSOR_STATUS");
        public final static Property IndicateLightStatus = new Property(47, Integer.class, "indicateLightStatus", false, "INDICATE_LIGHT_STATUS");
        public final static Property LeftFood = new Property(48, Integer.class, "leftFood", false, "LEFT_FOOD");
        /**
         * The only Long property. Its INTEGER column is bound with bindLong and read with getLong,
         * so the full 64-bit range round-trips, unlike the Integer columns, which are read through
         * getInt.
         */
        public final static Property DeviceIdentifer = new Property(49, Long.class, "deviceIdentifer", false, "DEVICE_IDENTIFER");
    }

    /**
     * Stays null when the one-argument constructor is used, and in that case attachEntity hands
     * every entity a null session.
     */
    private DaoSession daoSession;

    /**
     * Leaves daoSession null, so entities attached through this DAO get no session.
     */
    public DeviceDao(DaoConfig config) {
        super(config);
    }

    /**
     * Passes the session to the base class and also keeps it here, because attachEntity needs this
     * copy to give to each Device.
     */
    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'DEVICE' (...),
        // so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here must equal the property ordinals: DEVICE_ID is column 0,
        // DEVICE_CLIENT_ID column 2 and DEVICE_IDENTIFER column 49. Boolean fields use INTEGER
        // because SQLite has no boolean type. Only DEVICE_CLIENT_ID is NOT NULL, so inserting a
        // Device whose client id is null fails that constraint.
        db.execSQL("CREATE TABLE " + constraint + "'DEVICE' (" + //
                "'DEVICE_ID' TEXT," + //
                "'DEVICE_SERVER_ID' TEXT," + //
                "'DEVICE_CLIENT_ID' TEXT PRIMARY KEY NOT NULL," + //
                "'ADMIN_USER_STYLE' TEXT," + //
                "'DEVICE_DDNS' TEXT," + //
                "'DEVICE_NAME' TEXT," + //
                "'DEVICE_ICON' TEXT," + //
                "'DEVICE_USER' TEXT," + //
                "'DEVICE_TYPE' TEXT," + //
                "'DEVICE_INTRODUCE' TEXT," + //
                "'DEVICE_VERSION_NAME' TEXT," + //
                "'DEVICE_REMOTE_VERSION_NAME' TEXT," + //
                "'DEVICE_IP_ADDRESS' TEXT," + //
                "'DEVICE_MAC_ADDRESS' TEXT," + //
                "'DEVICE_SERIAL_NUMBER' TEXT," + //
                "'DEVICE_FIRMWARE_VERSION' TEXT," + //
                "'DEVICE_MODEL' TEXT," + //
                "'DEVICE_LAW_INFO' TEXT," + //
                "'DEVICE_DOODLE_PICTURE' TEXT," + //
                "'DEVICE_TIME_CITY' TEXT," + //
                "'DEVICE_VERSION_CODE' INTEGER," + //
                "'DEVICE_REMOTE_VERSION_CODE' INTEGER," + //
                "'DEVICE_STATE' INTEGER," + //
                "'DEVICE_AUDIO_TYPE' INTEGER," + //
                "'DEVICE_AUDIO_VOLUME' INTEGER," + //
                "'DEVICE_LED6_STATUS' INTEGER," + //
                "'DEVICE_AUDIO_STATUS' INTEGER," + //
                "'IS_SELECTED_CHECKBOX' INTEGER," + //
                "'IS_REQUESTING_VERSION' INTEGER," + //
                "'IS_UPDATING_VERSION' INTEGER," + //
                "'IS_RENEWABLE_STATUS' INTEGER," + //
                "'IS_NEED_UPDATE_APP' INTEGER," + //
                "'IS_NEED_UPDATE_FIRMWARE' INTEGER," + //
                "'IS_REBOOTING_DEVICE' INTEGER," + //
                "'OPEN_STATUS' INTEGER," + //
                "'VIDEO_PERMISSION' INTEGER," + //
                "'FEED_PERMISSION' INTEGER," + //
                "'CALL_PERMISSION' INTEGER," + //
                "'PHOTO_PERMISSION' INTEGER," + //
                "'LAST_FEEDING_TIME' TEXT," + //
                "'NEXT_FEEDING_TIME' TEXT," + //
                "'LAST_FEEDING_COPIES' TEXT," + //
                "'NEXT_FEEDING_COPIES' TEXT," + //
                "'CAPTURE_LAST_FRAME_TIME' TEXT," + //
                "'DEVICE_ALBUM_ICON' TEXT," + //
                "'STOP_VIDEO_TIME' TEXT," + //
                "'WEIGHT_SENSOR_STATUS' INTEGER," + //
                "'INDICATE_LIGHT_STATUS' INTEGER," + //
                "'LEFT_FOOD' INTEGER," + //
                "'DEVICE_IDENTIFER' INTEGER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw. Passing
        // true makes the call harmless when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DEVICE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Device entity) {
        // The statement is reused from one entity to the next, so old bindings are cleared first.
        // Without this, a field that is now null would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();

        // Every field follows one pattern. A null value is skipped, leaving its parameter unbound,
        // which SQLite reads as NULL. The index is the property ordinal plus one, because SQLite
        // parameters start at 1.
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }

        String deviceServerId = entity.getDeviceServerId();
        if (deviceServerId != null) {
            stmt.bindString(2, deviceServerId);
        }

        // The key is bound like any other field. If getDeviceClientId returns null, parameter 3
        // stays NULL and the NOT NULL primary key rejects the insert.
        String deviceClientId = entity.getDeviceClientId();
        if (deviceClientId != null) {
            stmt.bindString(3, deviceClientId);
        }

        String adminUserStyle = entity.getAdminUserStyle();
        if (adminUserStyle != null) {
            stmt.bindString(4, adminUserStyle);
        }

        String deviceDdns = entity.getDeviceDdns();
        if (deviceDdns != null) {
            stmt.bindString(5, deviceDdns);
        }

        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(6, deviceName);
        }

        String deviceIcon = entity.getDeviceIcon();
        if (deviceIcon != null) {
            stmt.bindString(7, deviceIcon);
        }

        String deviceUser = entity.getDeviceUser();
        if (deviceUser != null) {
            stmt.bindString(8, deviceUser);
        }

        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(9, deviceType);
        }

        String deviceIntroduce = entity.getDeviceIntroduce();
        if (deviceIntroduce != null) {
            stmt.bindString(10, deviceIntroduce);
        }

        String deviceVersionName = entity.getDeviceVersionName();
        if (deviceVersionName != null) {
            stmt.bindString(11, deviceVersionName);
        }

        String deviceRemoteVersionName = entity.getDeviceRemoteVersionName();
        if (deviceRemoteVersionName != null) {
            stmt.bindString(12, deviceRemoteVersionName);
        }

        String deviceIpAddress = entity.getDeviceIpAddress();
        if (deviceIpAddress != null) {
            stmt.bindString(13, deviceIpAddress);
        }

        String deviceMacAddress = entity.getDeviceMacAddress();
        if (deviceMacAddress != null) {
            stmt.bindString(14, deviceMacAddress);
        }

        String deviceSerialNumber = entity.getDeviceSerialNumber();
        if (deviceSerialNumber != null) {
            stmt.bindString(15, deviceSerialNumber);
        }

        String deviceFirmwareVersion = entity.getDeviceFirmwareVersion();
        if (deviceFirmwareVersion != null) {
            stmt.bindString(16, deviceFirmwareVersion);
        }

        String deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindString(17, deviceModel);
        }

        String deviceLawInfo = entity.getDeviceLawInfo();
        if (deviceLawInfo != null) {
            stmt.bindString(18, deviceLawInfo);
        }

        String deviceDoodlePicture = entity.getDeviceDoodlePicture();
        if (deviceDoodlePicture != null) {
            stmt.bindString(19, deviceDoodlePicture);
        }

        String deviceTimeCity = entity.getDeviceTimeCity();
        if (deviceTimeCity != null) {
            stmt.bindString(20, deviceTimeCity);
        }

        // Integer fields are widened to long for bindLong, and SQLite stores them as INTEGER
        // without loss.
        Integer deviceVersionCode = entity.getDeviceVersionCode();
        if (deviceVersionCode != null) {
            stmt.bindLong(21, deviceVersionCode);
        }

        Integer deviceRemoteVersionCode = entity.getDeviceRemoteVersionCode();
        if (deviceRemoteVersionCode != null) {
            stmt.bindLong(22, deviceRemoteVersionCode);
        }

        Integer deviceState = entity.getDeviceState();
        if (deviceState != null) {
            stmt.bindLong(23, deviceState);
        }

        Integer deviceAudioType = entity.getDeviceAudioType();
        if (deviceAudioType != null) {
            stmt.bindLong(24, deviceAudioType);
        }

        Integer deviceAudioVolume = entity.getDeviceAudioVolume();
        if (deviceAudioVolume != null) {
            stmt.bindLong(25, deviceAudioVolume);
        }

        Integer deviceLed6Status = entity.getDeviceLed6Status();
        if (deviceLed6Status != null) {
            stmt.bindLong(26, deviceLed6Status);
        }

        Integer deviceAudioStatus = entity.getDeviceAudioStatus();
        if (deviceAudioStatus != null) {
            stmt.bindLong(27, deviceAudioStatus);
        }

        // Booleans become 1L or 0L. A null Boolean is skipped like any other type, so the column
        // keeps a third state, NULL, which is distinct from false.
        Boolean isSelectedCheckbox = entity.getIsSelectedCheckbox();
        if (isSelectedCheckbox != null) {
            stmt.bindLong(28, isSelectedCheckbox ? 1L : 0L);
        }

        Boolean isRequestingVersion = entity.getIsRequestingVersion();
        if (isRequestingVersion != null) {
            stmt.bindLong(29, isRequestingVersion ? 1L : 0L);
        }

        Boolean isUpdatingVersion = entity.getIsUpdatingVersion();
        if (isUpdatingVersion != null) {
            stmt.bindLong(30, isUpdatingVersion ? 1L : 0L);
        }

        Boolean isRenewableStatus = entity.getIsRenewableStatus();
        if (isRenewableStatus != null) {
            stmt.bindLong(31, isRenewableStatus ? 1L : 0L);
        }

        Boolean isNeedUpdateApp = entity.getIsNeedUpdateApp();
        if (isNeedUpdateApp != null) {
            stmt.bindLong(32, isNeedUpdateApp ? 1L : 0L);
        }

        Boolean isNeedUpdateFirmware = entity.getIsNeedUpdateFirmware();
        if (isNeedUpdateFirmware != null) {
            stmt.bindLong(33, isNeedUpdateFirmware ? 1L : 0L);
        }

        Boolean isRebootingDevice = entity.getIsRebootingDevice();
        if (isRebootingDevice != null) {
            stmt.bindLong(34, isRebootingDevice ? 1L : 0L);
        }

        Boolean openStatus = entity.getOpenStatus();
        if (openStatus != null) {
            stmt.bindLong(35, openStatus ? 1L : 0L);
        }

        Boolean videoPermission = entity.getVideoPermission();
        if (videoPermission != null) {
            stmt.bindLong(36, videoPermission ? 1L : 0L);
        }

        Boolean feedPermission = entity.getFeedPermission();
        if (feedPermission != null) {
            stmt.bindLong(37, feedPermission ? 1L : 0L);
        }

        Boolean callPermission = entity.getCallPermission();
        if (callPermission != null) {
            stmt.bindLong(38, callPermission ? 1L : 0L);
        }

        Boolean photoPermission = entity.getPhotoPermission();
        if (photoPermission != null) {
            stmt.bindLong(39, photoPermission ? 1L : 0L);
        }

        // String binding resumes at parameter 40, right after PhotoPermission at 39, so each
        // position stays ordinal plus one.
        String lastFeedingTime = entity.getLastFeedingTime();
        if (lastFeedingTime != null) {
            stmt.bindString(40, lastFeedingTime);
        }

        String nextFeedingTime = entity.getNextFeedingTime();
        if (nextFeedingTime != null) {
            stmt.bindString(41, nextFeedingTime);
        }

        String lastFeedingCopies = entity.getLastFeedingCopies();
        if (lastFeedingCopies != null) {
            stmt.bindString(42, lastFeedingCopies);
        }

        String nextFeedingCopies = entity.getNextFeedingCopies();
        if (nextFeedingCopies != null) {
            stmt.bindString(43, nextFeedingCopies);
        }

        String captureLastFrameTime = entity.getCaptureLastFrameTime();
        if (captureLastFrameTime != null) {
            stmt.bindString(44, captureLastFrameTime);
        }

        String deviceAlbumIcon = entity.getDeviceAlbumIcon();
        if (deviceAlbumIcon != null) {
            stmt.bindString(45, deviceAlbumIcon);
        }

        String stopVideoTime = entity.getStopVideoTime();
        if (stopVideoTime != null) {
            stmt.bindString(46, stopVideoTime);
        }

        // Integer binding again, at parameters 47 to 49 for ordinals 46 to 48.
        Integer weightSensorStatus = entity.getWeightSensorStatus();
        if (weightSensorStatus != null) {
            stmt.bindLong(47, weightSensorStatus);
        }

        Integer indicateLightStatus = entity.getIndicateLightStatus();
        if (indicateLightStatus != null) {
            stmt.bindLong(48, indicateLightStatus);
        }

        Integer leftFood = entity.getLeftFood();
        if (leftFood != null) {
            stmt.bindLong(49, leftFood);
        }

        Long deviceIdentifer = entity.getDeviceIdentifer();
        if (deviceIdentifer != null) {
            // Parameter 50 is the last one bound, matching DEVICE_IDENTIFER at ordinal 49, the
            // last column of the table.
            stmt.bindLong(50, deviceIdentifer);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Reads only the key column, position 2 counted from offset, where offset is the index of
        // this entity's first column in the cursor. With offset 0 it reads column 2; with these
        // columns placed after 50 others it reads column 52. A NULL there yields a null key.
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }

    @Override
    protected Device readEntity(Cursor cursor, int offset) {
        // Builds a new Device from 50 consecutive columns starting at offset and passes them to
        // the constructor in column order. Arguments are matched by position only, so the
        // constructor's parameters must keep this same order. Each column is checked with isNull
        // first, so a NULL becomes a null wrapper instead of whatever value the typed getter would
        // return.
        Device entity = new Device( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceServerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceClientId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // adminUserStyle
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // deviceDdns
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // deviceName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // deviceIcon
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deviceUser
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // deviceType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // deviceIntroduce
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // deviceVersionName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // deviceRemoteVersionName
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // deviceIpAddress
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // deviceMacAddress
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // deviceSerialNumber
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // deviceFirmwareVersion
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // deviceModel
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // deviceLawInfo
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // deviceDoodlePicture
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // deviceTimeCity
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // deviceVersionCode
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // deviceRemoteVersionCode
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // deviceState
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // deviceAudioType
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // deviceAudioVolume
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // deviceLed6Status
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // deviceAudioStatus
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // isSelectedCheckbox
            cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // isRequestingVersion
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // isUpdatingVersion
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // isRenewableStatus
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // isNeedUpdateApp
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // isNeedUpdateFirmware
            cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0, // isRebootingDevice
            cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0, // OpenStatus
            cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0, // VideoPermission
            cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0, // FeedPermission
            cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0, // CallPermission
            cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0, // PhotoPermission
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39), // lastFeedingTime
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40), // nextFeedingTime
            cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41), // lastFeedingCopies
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // nextFeedingCopies
            cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43), // captureLastFrameTime
            cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44), // deviceAlbumIcon
            cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45), // stopVideoTime
            cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46), // weightSensorStatus
            cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47), // indicateLightStatus
            cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48), // leftFood
            cursor.isNull(offset + 49) ? null : cursor.getLong(offset + 49) // deviceIdentifer
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Device entity, int offset) {
        // Refreshes an existing Device in place, using the same offsets and conversions as the
        // constructor path. Every field is overwritten, and a NULL column sets its field to null
        // rather than leaving the old value.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDeviceServerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // The key field is rewritten too, so the entity takes whatever client id the row holds.
        entity.setDeviceClientId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAdminUserStyle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDeviceDdns(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDeviceName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDeviceIcon(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeviceUser(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDeviceType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDeviceIntroduce(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceVersionName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDeviceRemoteVersionName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDeviceIpAddress(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDeviceMacAddress(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDeviceSerialNumber(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDeviceFirmwareVersion(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDeviceModel(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setDeviceLawInfo(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDeviceDoodlePicture(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setDeviceTimeCity(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setDeviceVersionCode(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setDeviceRemoteVersionCode(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setDeviceState(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setDeviceAudioType(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setDeviceAudioVolume(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setDeviceLed6Status(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setDeviceAudioStatus(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        // A stored 1 reads back as true and 0 as false. Any other non-zero value, such as 2, also
        // becomes true, since the only test is against 0.
        entity.setIsSelectedCheckbox(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setIsRequestingVersion(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setIsUpdatingVersion(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setIsRenewableStatus(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setIsNeedUpdateApp(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setIsNeedUpdateFirmware(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setIsRebootingDevice(cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0);
        entity.setOpenStatus(cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0);
        entity.setVideoPermission(cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0);
        entity.setFeedPermission(cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0);
        entity.setCallPermission(cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0);
        entity.setPhotoPermission(cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0);
        entity.setLastFeedingTime(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
        entity.setNextFeedingTime(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
        entity.setLastFeedingCopies(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setNextFeedingCopies(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setCaptureLastFrameTime(cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43));
        entity.setDeviceAlbumIcon(cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44));
        entity.setStopVideoTime(cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45));
        entity.setWeightSensorStatus(cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46));
        entity.setIndicateLightStatus(cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47));
        entity.setLeftFood(cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48));
        // The last column, offset plus 49, is read as a long to match the Long field.
        entity.setDeviceIdentifer(cursor.isNull(offset + 49) ? null : cursor.getLong(offset + 49));
    }

    @Override
    protected String updateKeyAfterInsert(Device entity, long rowId) {
        // The key is the client id already set on the entity, not SQLite's row id. rowId is
        // ignored because the primary key is the TEXT column, so an insert never assigns a key.
        return entity.getDeviceClientId();
    }

    @Override
    protected String getKey(Device entity) {
        // A null entity yields a null key instead of throwing. Otherwise the result is the same
        // client id that updateKeyAfterInsert returns.
        if (entity != null) {
            return entity.getDeviceClientId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true marks Device as updateable, which is the case the in-place readEntity
        // above serves.
        return true;
    }

    @Override
    protected void attachEntity(Device entity) {
        // The base class attachment runs first, then the entity receives this DAO's session. With
        // the one-argument constructor that session is null. A Device that is built but never
        // attached gets no session from here.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

}
