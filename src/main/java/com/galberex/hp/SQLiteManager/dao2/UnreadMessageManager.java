package com.galberex.hp.SQLiteManager.dao2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.UnreadMessageDao;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.UnreadMessage;

import java.util.List;

/**
 * Singleton over the UnreadMessageDao of the application's shared DaoSession: per-account unread
 * counters, one per device and one for the service messages.
 */
public class UnreadMessageManager {
    private static final String TAG = UnreadMessageManager.class.getSimpleName();
    /** fromUser of the service-message counter */
    public static final String SYSTEM = "system";
    private static UnreadMessageManager instance;
    private DaoSession session;
    private UnreadMessageDao unreadMessageDao;

    private UnreadMessageManager() {

    }

    public static UnreadMessageManager getInstance() {
        if (instance == null) {
            instance = new UnreadMessageManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.unreadMessageDao = instance.session.getUnreadMessageDao();
        }

        return instance;
    }

    public UnreadMessage findUnreadMessage(String account, String fromUser) {
        String sql = "where ACCOUNT=? and FROM_USER=?";
        List<UnreadMessage> messages = unreadMessageDao.queryRaw(sql, account, fromUser);
        if (messages == null || messages.size() == 0) {
            return null;
        }
        return messages.get(0);
    }

    /**
     * Replaces the account's device counters with a zero counter for each given device, in one
     * transaction; the service-message counter is kept.
     */
    public void resetUnreadMessages(final String account, final List<Device> devices) {
        Runnable txRunnable = new Runnable() {
            @Override
            public void run() {
                unreadMessageDao.queryBuilder().where(UnreadMessageDao.Properties.Account.eq(account))
                        .where(UnreadMessageDao.Properties.FromUser.notEq(SYSTEM)).buildDelete().executeDeleteWithoutDetachingEntities();
                for (Device device : devices) {
                    unreadMessageDao.insert(new UnreadMessage(null, account, device.getDeviceId(), 0));
                }
            }
        };
        unreadMessageDao.getSession().runInTx(txRunnable);
    }

    /**
     * One service message of the account was read: its counter goes down by one, never below 0.
     */
    public void decrementSystemUnreadCount(String account) {
        UnreadMessage message = findUnreadMessage(account, SYSTEM);
        if (message != null && message.getUnreadCount() > 0) {
            message.setUnreadCount(message.getUnreadCount() - 1);
            unreadMessageDao.update(message);
        }
    }
}
