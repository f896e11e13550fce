/*
 * A singleton over the shared session's MessageDao that loads an account's messages sorted by
 * MessageDateComparator, and writes or deletes messages.
 */
package com.galberex.hp.SQLiteManager.dao2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.comparator.MessageDateComparator;
import com.galberex.hp.SQLiteManager.dao.MessageDao;
import com.galberex.hp.SQLiteManager.model.Message;

import java.util.Collections;
import java.util.List;

public class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();
    private static MessageManager instance;
    private DaoSession session;
    private MessageDao messageDao;

    private MessageManager() {

    }

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.messageDao = instance.session.getMessageDao();
        }

        return instance;
    }

    public List<Message> findByAccount(String account)
    {
        // The account is bound exactly as given, with no lowercasing.
        String sql = "where MSG_ACCOUNT=?";
        List<Message> plans = messageDao.queryRaw(sql, account);
        return sortMessages(plans);
    }

    /**
     * Sorts the given list in place and returns the same list. The comparator's reverse flag is
     * static, so setting it to false here overrides any earlier value, and it stays false for
     * later users of the class.
     */
    public static List<Message> sortMessages(List<Message> messages)
    {
        MessageDateComparator comparator = new MessageDateComparator();
        MessageDateComparator.reverse = false;
        Collections.sort(messages, comparator);
        return messages;
    }


    public void updateMessage(Message message)
    {

        messageDao.update(message);

    }

    /**
     * A null or empty list returns early. Otherwise every message is inserted or replaced in one
     * runInTx transaction.
     */
    public void insertOrReplaceAll(final List<Message> messages)
    {
        if(messages == null || messages.isEmpty())
        {
            return;
        }
        Runnable txRunnable = new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<messages.size(); i++)
                {
                    Message message = messages.get(i);
                    messageDao.insertOrReplace(message);
                }
            }
        };
        messageDao.getSession().runInTx(txRunnable);
    }

    public void deleteAll()
    {
        messageDao.deleteAll();
    }


    public void deleteMessage(Message message)
    {
        // Deletes the row whose key matches this entity.
        messageDao.delete(message);
    }

}
