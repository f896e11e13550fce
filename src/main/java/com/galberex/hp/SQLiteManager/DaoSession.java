/*
 * Builds one DAO object per entity for a single session and indexes the DAOs by entity class. Each
 * DAO gets a private clone of the master's DaoConfig, with its identity scope set to the requested
 * type, so sessions do not share entity caches. The constructor also registers every entity class
 * against its DAO. That lets the inherited generic methods find the right DAO, while the getters
 * give callers the typed DAOs directly.
 */
package com.galberex.hp.SQLiteManager;

import android.database.sqlite.SQLiteDatabase;

import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.SQLiteManager.dao.DownloadInfoDao;
import com.galberex.hp.SQLiteManager.dao.FeedHistoryDao;
import com.galberex.hp.SQLiteManager.dao.FeedPlanDao;
import com.galberex.hp.SQLiteManager.dao.MessageDao;
import com.galberex.hp.SQLiteManager.dao.O2obUserDao;
import com.galberex.hp.SQLiteManager.dao.PetDao;
import com.galberex.hp.SQLiteManager.dao.UnreadMessageDao;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.SQLiteManager.model.UnreadMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One cloned config per entity. Each holds its table's statements and this session's identity
     * scope, and backs the DAO of the same entity.
     */
    private final DaoConfig feedPlanConfig;
    private final DaoConfig deviceConfig;
    private final DaoConfig messageConfig;
    private final DaoConfig feedHistoryConfig;
    private final DaoConfig o2obUserConfig;
    private final DaoConfig unreadMessageConfig;
    private final DaoConfig downloadInfoConfig;
    private final DaoConfig petConfig;

    /**
     * Each DAO is built once in the constructor and kept for the session's lifetime, so every
     * caller of a getter shares the same DAO and its identity scope.
     */
    private final FeedPlanDao feedPlanDao;
    private final DeviceDao deviceDao;
    private final MessageDao messageDao;
    private final FeedHistoryDao feedHistoryDao;
    private final O2obUserDao o2obUserDao;
    private final UnreadMessageDao unreadMessageDao;
    private final DownloadInfoDao downloadInfoDao;
    private final PetDao petDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the scope on this session's copy; otherwise
        // sessions from the same DaoMaster would write their scopes into the shared map entries. A
        // class missing from the map makes get return null and the clone call throw, so DaoMaster
        // must have registered every DAO class.
        feedPlanConfig = daoConfigMap.get(FeedPlanDao.class).clone();
        feedPlanConfig.initIdentityScope(type);

        deviceConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceConfig.initIdentityScope(type);

        messageConfig = daoConfigMap.get(MessageDao.class).clone();
        messageConfig.initIdentityScope(type);

        feedHistoryConfig = daoConfigMap.get(FeedHistoryDao.class).clone();
        feedHistoryConfig.initIdentityScope(type);

        o2obUserConfig = daoConfigMap.get(O2obUserDao.class).clone();
        o2obUserConfig.initIdentityScope(type);

        petConfig = daoConfigMap.get(PetDao.class).clone();
        petConfig.initIdentityScope(type);

        unreadMessageConfig = daoConfigMap.get(UnreadMessageDao.class).clone();
        unreadMessageConfig.initIdentityScope(type);

        downloadInfoConfig = daoConfigMap.get(DownloadInfoDao.class).clone();
        downloadInfoConfig.initIdentityScope(type);

        // The configs have to be ready before this point, because each DAO is constructed from its
        // config together with this session.
        feedPlanDao = new FeedPlanDao(feedPlanConfig, this);
        deviceDao = new DeviceDao(deviceConfig, this);
        messageDao = new MessageDao(messageConfig, this);
        feedHistoryDao = new FeedHistoryDao(feedHistoryConfig, this);
        o2obUserDao = new O2obUserDao(o2obUserConfig, this);

        unreadMessageDao = new UnreadMessageDao(unreadMessageConfig, this);

        downloadInfoDao = new DownloadInfoDao(downloadInfoConfig, this);
        petDao = new PetDao(petConfig, this);

        // Maps each model class to its DAO, so the inherited methods that take an entity argument,
        // such as insert or delete, can dispatch on the entity's class.
        registerDao(FeedPlan.class, feedPlanDao);
        registerDao(Device.class, deviceDao);
        registerDao(Message.class, messageDao);
        registerDao(FeedHistory.class, feedHistoryDao);
        registerDao(O2obUser.class, o2obUserDao);
        registerDao(UnreadMessage.class, unreadMessageDao);
        registerDao(DownloadInfo.class, downloadInfoDao);
        registerDao(Pet.class, petDao);
    }

    /**
     * The getters return the instances created in the constructor, so none of them returns null.
     */
    public FeedPlanDao getFeedPlanDao() {
        return feedPlanDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public O2obUserDao getO2obUserDao() {
        return o2obUserDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public FeedHistoryDao getFeedHistoryDao() {
        return feedHistoryDao;
    }

    public UnreadMessageDao getUnreadMessageDao() {
        return unreadMessageDao;
    }

    public DownloadInfoDao getDownloadInfoDao() {
        return downloadInfoDao;
    }

    public PetDao getPetDao() {
        return petDao;
    }
}
