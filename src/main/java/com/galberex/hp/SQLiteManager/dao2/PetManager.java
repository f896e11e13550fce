/*
 * A singleton over the shared session's PetDao that only stores pets. Each pet is inserted, or
 * replaces the row with the same key, while the instance's monitor is held.
 */
package com.galberex.hp.SQLiteManager.dao2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.PetDao;
import com.galberex.hp.SQLiteManager.model.Pet;

public class PetManager
{
    private static final String TAG = PetManager.class.getSimpleName();
    private static PetManager instance;
    private DaoSession session;
    private PetDao petDao;

    private PetManager()
    {

    }

    /**
     * The first call takes the session from O2obApplication, so the application instance and its
     * session must already exist.
     */
    public static PetManager getInstance()
    {
        if(instance == null)
        {
            instance = new PetManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.petDao = instance.session.getPetDao();
        }

        return instance;
    }

    public void savePet(Pet pet)
    {
        synchronized (this) {
            this.petDao.insertOrReplace(pet);
        }
    }
}
