/*
 * Wraps the shared session's DeviceDao in a lazily created singleton for per-account device
 * lookups, bulk saves and deletes. Lookups bind the account in lowercase. Batch writes run inside
 * one session transaction. Deleting a device also clears two per-device flags in AccountManager.
 */
package com.galberex.hp.SQLiteManager.dao2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.core.device.AccountManager;

import java.util.List;

public class DeviceManager
{
    private static final String TAG = DeviceManager.class.getSimpleName();
    private static DeviceManager instance;
    private DaoSession session;
    private DeviceDao deviceDao;

    private DeviceManager()
    {

    }

    /**
     * The first call takes the session from O2obApplication, so the application instance and its
     * session must already exist.
     */
    public static DeviceManager getInstance()
    {
        if(instance == null)
        {
            instance = new DeviceManager();
            instance.session = O2obApplication.getInstance().getDaoSession();
            instance.deviceDao = instance.session.getDeviceDao();
        }

        return instance;
    }

    /**
     * The account is lowercased before binding, so it must not be null; device_id is bound
     * unchanged. When several rows match, the first one returned is used. Null means no row
     * matched.
     */
    public Device findDevice(String account, String device_id)
    {
        String sql = "where DEVICE_USER=? and DEVICE_ID=?";
        List<Device> plans = deviceDao.queryRaw(sql, account.toLowerCase(), device_id);
        if(plans == null || plans.size() == 0)
        {
            return null;
        }
        return plans.get(0);
    }

    public List<Device> findDevicesByUser(String account)
    {
        String sql = "where DEVICE_USER=?";
        List<Device> plans = deviceDao.queryRaw(sql, account.toLowerCase());
        return plans;
    }

    /**
     * sql is appended after the DAO's SELECT, so it must be a clause such as "where ...". Its ?
     * placeholders are filled from appendFunc in order.
     */
    public List<Device> queryDevices(String sql, String... appendFunc)
    {
        List<Device> plans = deviceDao.queryRaw(sql, appendFunc);
        return plans;
    }

    public void saveDevices(List<Device> devices)
    {
        insertOrReplaceAll(devices);
    }

    /**
     * Stores every device of the account as offline (state 0), as shown when there is no network.
     */
    public void saveDevicesOffline(String account)
    {
        List<Device> devices = findDevicesByUser(account);
        for (Device device : devices) {
            device.setDeviceState(0);
        }
        saveDevices(devices);
    }

    public void updateDevice(Device device)
    {

        deviceDao.update(device);

    }

    /**
     * A null or empty list returns early. Otherwise all rows are written in one runInTx
     * transaction, so an exception from any row ends the transaction without committing the batch.
     */
    public void insertOrReplaceAll(final List<Device> devices)
    {
        if(devices == null || devices.isEmpty())
        {
            return;
        }
        Runnable txRunnable = new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<devices.size(); i++)
                {
                    Device device = devices.get(i);
                    deviceDao.insertOrReplace(device);
                }
            }
        };
        deviceDao.getSession().runInTx(txRunnable);
    }

    public void deleteAll()
    {
        deviceDao.deleteAll();
    }

    /**
     * findDevice returns null when no row matches, so this name lookup needs a device that exists.
     */
    public String getDeviceName(String account, String deviceId)
    {
        return findDevice(account, deviceId).getDeviceName();
    }

    public Device getDevice(String account, String deviceId)
    {
        return findDevice(account, deviceId);
    }

    public void deleteDevice(String account, String device_id)
    {
        // The bulk delete skips the identity scope, so Device objects already loaded in this
        // session stay cached after their rows are gone.
        deviceDao.queryBuilder().where(DeviceDao.Properties.DeviceUser.eq(account.toLowerCase()))
                .where(DeviceDao.Properties.DeviceId.eq(device_id)).buildDelete().executeDeleteWithoutDetachingEntities();

        // Both per-device flags are set to false once the row has been removed.
        AccountManager.getInstance().setNoShowUpdatePrompt(device_id,false);
        AccountManager.getInstance().setDeviceProcessing(device_id, false);
    }
}
