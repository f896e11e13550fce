/*
 * Defines the greenDAO schema for eight entity tables and the ways to open it. createAllTables and
 * dropAllTables run each DAO's static table statements in one fixed order. The OpenHelper
 * subclasses hook those two methods into SQLiteOpenHelper's create and upgrade callbacks. A
 * DaoMaster built on an open database registers all eight DAO classes, so newSession can hand
 * their configs to a DaoSession. The database therefore has to be opened, for example through one
 * of the helpers, before a DaoMaster is constructed.
 */
package com.galberex.hp.SQLiteManager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.SQLiteManager.dao.DownloadInfoDao;
import com.galberex.hp.SQLiteManager.dao.FeedHistoryDao;
import com.galberex.hp.SQLiteManager.dao.FeedPlanDao;
import com.galberex.hp.SQLiteManager.dao.MessageDao;
import com.galberex.hp.SQLiteManager.dao.O2obUserDao;
import com.galberex.hp.SQLiteManager.dao.PetDao;
import com.galberex.hp.SQLiteManager.dao.UnreadMessageDao;
import com.galberex.hp.util.Logger;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/***
 * Master of DAO (schema version 68): knows all DAOs.
*/ 
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This number is passed both to SQLiteOpenHelper and to AbstractDaoMaster. When a stored
     * database has a lower number, Android calls onUpgrade with the stored value as oldVersion and
     * this value as newVersion.
     */
    public static final int SCHEMA_VERSION = 68;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, each create statement fails if its table already exists.
        // onCreate passes false because it only runs on a new database file.
        FeedPlanDao.createTable(db, ifNotExists);
        DeviceDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        FeedHistoryDao.createTable(db, ifNotExists);
        O2obUserDao.createTable(db, ifNotExists);
        UnreadMessageDao.createTable(db, ifNotExists);
        DownloadInfoDao.createTable(db, ifNotExists);
        PetDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FeedPlanDao.dropTable(db, ifExists);
        DeviceDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        FeedHistoryDao.dropTable(db, ifExists);
        O2obUserDao.dropTable(db, ifExists);
        UnreadMessageDao.dropTable(db, ifExists);
        DownloadInfoDao.dropTable(db, ifExists);
        PetDao.dropTable(db, ifExists);
    }
    
    /**
     * This class is abstract because it leaves onUpgrade to subclasses. Its onCreate builds every
     * table at SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Logger.logInfo("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables when upgrading to a newer schema version. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Logger.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // All data in the eight tables is discarded and onCreate rebuilds them empty at the
            // new version. For example, an upgrade from 67 to 68 ends with empty tables.
            if (newVersion > oldVersion) {
                dropAllTables(db, true);
                onCreate(db);
            }
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig entry to daoConfigMap. DaoSession looks up every DAO
        // class in that map and cannot build a DAO for a class that was not registered here.
        registerDaoClass(FeedPlanDao.class);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(FeedHistoryDao.class);
        registerDaoClass(O2obUserDao.class);
        registerDaoClass(UnreadMessageDao.class);
        registerDaoClass(DownloadInfoDao.class);
        registerDaoClass(PetDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Uses the Session identity scope, so within one session, loading the same key twice
        // returns the same cached entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
