/*
 * A singleton that keeps one cached user. The user is loaded from O2obUserDao by a fixed key on
 * first use, and the cache is replaced whenever a user is saved or reset.
 */
package com.galberex.hp.SQLiteManager.dao2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.O2obUserDao;
import com.galberex.hp.SQLiteManager.model.O2obUser;

public class O2obUserManager {
    private static final String TAG = O2obUserManager.class.getSimpleName();
    private static O2obUserManager instance;
    private DaoSession session;
    private O2obUserDao o2obUserDao;
    private O2obUser currentUser;

    private O2obUserManager() {
    }

    public static O2obUserManager getInstance() {
        if (instance == null) {
            instance = new O2obUserManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.o2obUserDao = instance.session.getO2obUserDao();
        }

        return instance;
    }


    /**
     * When no row exists, a blank O2obUser is cached but not stored.
     */
    private O2obUser loadUser()
    {
        O2obUser user = o2obUserDao.load("happyPet");
        if (user == null) {
            user = new O2obUser();
        }
        currentUser = user;
        return user;
    }


    public O2obUser getUser()
    {
        if(currentUser == null)
        {
            currentUser = loadUser();
        }


        return currentUser;
    }

    /**
     * Both the cache and the stored row become new blank O2obUser objects, and the two are
     * separate instances.
     */
    public void resetUser()
    {
        currentUser = new O2obUser();
        o2obUserDao.insertOrReplace(new O2obUser());
    }

    /**
     * For the five social login types, the username, password and type are copied into the
     * third-party fields before storing; other types are stored unchanged. The cache is updated
     * before the write, and the row id from insertOrReplace is returned.
     */
    public long saveUser(O2obUser user)
    {
        String usertype = user.getUsertype();

        if( "QQ".equals(usertype)
                || "SinaWeibo".equals(usertype)
                || "Wechat".equals(usertype)
                || "Facebook".equals(usertype)
                || "Twitter".equals(usertype) )
        {
            user.setThirdPartyUsername(user.getUsername());
            user.setThirdPartyPassword(user.getPassword());
            user.setThirdPartyUserType(user.getUsertype());
        }

        currentUser = user;
        return o2obUserDao.insertOrReplace(user);
    }

    public void updatePassword(String passwd)
    {
        // Reads the user through getUser, so when no row is stored, the blank user gets the
        // password and is then saved.
        O2obUser user = getUser();
        user.setPassword(passwd);
        saveUser(user);
    }
}
