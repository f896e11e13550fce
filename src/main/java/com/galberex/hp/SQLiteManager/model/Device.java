/*
 * Holds the state of one device for the app: identity, network and version data, audio and LED
 * values, permission flags, feeding times and amounts, and a to-one link to a Pet row keyed by
 * deviceIdentifer. Most accessors are plain, but a few derive their result: the client id is
 * rebuilt from the owner and the device id on every read, the user and device id are read back
 * lowercased, and the renewable flag is recomputed from the two update flags. Persistence goes
 * through greenDAO: __setDaoSession attaches a session and its DeviceDao, and only after that do
 * delete, update and refresh work, while getPet can also fall back to the application-wide session
 * when none is attached.
 */
package com.galberex.hp.SQLiteManager.model;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.DaoSession;
import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.util.timer.TimeFormatUtils;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * Serializable so a whole Device can be passed between components; the session and DAO fields are
 * transient, so a deserialized copy comes back detached and must be attached again before delete,
 * update or refresh.
 */
public class Device implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes objects serialized under the old
	 * id fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/** 客户端唯一标识, 格式为deviceUser+"#"+deviceId */
	private String deviceClientId;
	/** 设备ID */
	private String deviceId = "";
	/** 服务器端编号 */
	private String deviceServerId = "";
	/** admin用户编码 */
	private String adminUserStyle = "0";
	/**默认DDNS服务地址*/
	private String deviceDdns = "";
	/** 设备名称 */
	private String deviceName = "";
	/** 设备头像 */
	private String deviceIcon = "";
	/** 设备所属用户 */
	private String deviceUser = "";
	/** 设备类型 */
	private String deviceType = "";
	/** 设备简介 */
	private String deviceIntroduce = "";
	/** 设备本地版本 */
	private String deviceVersionName = "";
	/** 设备最新版本 */
	private String deviceRemoteVersionName;
	/** 设备IP地址 */
	private String deviceIpAddress = "";
	/** 设备MAC地址 */
	private String deviceMacAddress = "";
	/** 设备系列号 */
	private String deviceSerialNumber = "";
	/** 设备固件版本 */
	private String deviceFirmwareVersion = "";
	/** 设备型号 */
	private String deviceModel;
	/** 法律信息 */
	private String deviceLawInfo = "";
	/** 涂鸦图片 */
	private String deviceDoodlePicture = "";
	/** device time city */
	private String deviceTimeCity = "Asia/Shanghai"; // default is Shanghai
	/** 设备本地版本号 */
	private Integer deviceVersionCode = 1;
	/** 设备远程版本号 */
	private Integer deviceRemoteVersionCode = 1;
	/** 设备上线状态 */
	private Integer deviceState = 0;
	/** 播放铃声的方式 */
	private Integer deviceAudioType = 0;
	/** 音量的大小 */
	private Integer deviceAudioVolume = 0;
	/** 设备LED6端口状态 */
	private Integer deviceLed6Status = 0;
	/** 设备音频状态 */
	private Integer deviceAudioStatus = 0;
	/** 是否选中 */
	private Boolean isSelectedCheckbox = false;
	/** 是否正在请求设备版本 */
	private Boolean isRequestingVersion = false;
	/** 是否正在请求设备升级 */
	private Boolean isUpdatingVersion = false;
	/** 是否需要升级 */
	private Boolean isRenewableStatus = false;
	/** 是否需要升级APP */
	private Boolean isNeedUpdateApp = false;
	/** 是否需要升级FIRMWARE */
	private Boolean isNeedUpdateFirmware = false;
	/** 是否正在重启 */
	private Boolean isRebootingDevice = false;
	/** 是否获取设备信息 */
	private boolean isObtainedDeviceInfo = false;
	/** 是否获取设备信息描述 */
	private int isObtainedDeviceInfoDescFlag = 0;
	/** 开关的状态 */
	private Boolean OpenStatus = true;
	/** 视频的权限 */
	private Boolean VideoPermission = true;
	/** 喂食的权限 */
	private Boolean FeedPermission = true;
	/** 对讲的权限 */
	private Boolean CallPermission = true;
	/** 拍照的权限 */
	private Boolean PhotoPermission = true;
	/** 上次喂食时间 */
	private String lastFeedingTime;
	/** 下次喂食时间 */
	private String nextFeedingTime;
	/** 上次喂食份数 */
	private String lastFeedingCopies;
	/** 下次喂食份数 */
	private String nextFeedingCopies;
	/** 截取视频最后一帧图片的时间戳 */
	private String captureLastFrameTime = "";
	/** 设备相册图标 */
	private String deviceAlbumIcon = "";
	/** 停止视频的时间 */
	private String stopVideoTime;
	/** 重量传感器的状态 */
	private Integer weightSensorStatus = 1;
	/** 指示灯的状态 */
	private Integer indicateLightStatus = 1;
	/** 剩余食物的状态 */
	private Integer leftFood = 0;
	/** 关联宠物的Table的主键Id */
	private Long deviceIdentifer = 0L;

	/** Used to resolve relations */
	private transient DaoSession daoSession;
	/**
	 * Key used for the last Pet resolution, whether loaded or set; getPet reloads whenever it
	 * differs from deviceIdentifer, and null means nothing has been resolved yet.
	 */
	private Long pet__resolvedKey;
	/** Used for active entity operations. */
	private transient DeviceDao myDao;
	/**
	 * Cached Pet matching pet__resolvedKey; read it through getPet so the cache is checked against
	 * the current key.
	 */
	private Pet pet;

	public String getDeviceClientId() {
		// The stored value is ignored and rebuilt on every call from the lowercased owner, a '#',
		// and deviceId as stored (not lowercased as getDeviceId returns it), e.g. owner "Owner"
		// and id "Cam01" give "owner#Cam01"; anything passed to the setter or constructor is
		// overwritten here.
		deviceClientId = deviceUser.toLowerCase() + "#" + deviceId;
		return deviceClientId;
	}

	/**
	 * Only affects the field until the next getDeviceClientId call recomputes it.
	 */
	public void setDeviceClientId(String deviceClientId) {
		this.deviceClientId = deviceClientId;
	}

	public String getDeviceServerId() {
		return this.deviceServerId;
	}

	public void setDeviceServerId(String deviceServerId) {
		this.deviceServerId = deviceServerId;
	}

	public String getDeviceId() {
		// Lowercased on every read because the setter and the full constructor keep the caller's
		// case.
		return deviceId.toLowerCase();
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAdminUserStyle() {
		return this.adminUserStyle;
	}

	public void setAdminUserStyle(String adminUserStyle) {
		this.adminUserStyle = adminUserStyle;
	}

	public String getDeviceDdns() {
		return this.deviceDdns;
	}

	public void setDeviceDdns(String deviceDdns) {
		this.deviceDdns = deviceDdns;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceIcon() {
		return this.deviceIcon;
	}

	public void setDeviceIcon(String deviceIcon) {
		this.deviceIcon = deviceIcon;
	}

	public String getDeviceUser() {
		// Lowercased again on read because the full constructor stores deviceUser without the
		// setter's lowercasing, so reads are lowercase either way.
		return deviceUser.toLowerCase();
	}

	public void setDeviceUser(String deviceUser) {
		// Normalised at write time so the field itself is lowercase too, not just what the getter
		// returns.
		this.deviceUser = deviceUser.toLowerCase();
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceIntroduce() {
		return this.deviceIntroduce;
	}

	public void setDeviceIntroduce(String deviceIntroduce) {
		this.deviceIntroduce = deviceIntroduce;
	}

	public String getDeviceVersionName() {
		return this.deviceVersionName;
	}

	public void setDeviceVersionName(String deviceVersionName) {
		this.deviceVersionName = deviceVersionName;
	}

	public String getDeviceRemoteVersionName() {
		return this.deviceRemoteVersionName;
	}

	public void setDeviceRemoteVersionName(String deviceRemoteVersionName) {
		this.deviceRemoteVersionName = deviceRemoteVersionName;
	}

	public String getDeviceIpAddress() {
		return this.deviceIpAddress;
	}

	public void setDeviceIpAddress(String deviceIpAddress) {
		this.deviceIpAddress = deviceIpAddress;
	}

	public String getDeviceMacAddress() {
		return this.deviceMacAddress;
	}

	public void setDeviceMacAddress(String deviceMacAddress) {
		this.deviceMacAddress = deviceMacAddress;
	}

	public String getDeviceSerialNumber() {
		return this.deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getDeviceFirmwareVersion() {
		return this.deviceFirmwareVersion;
	}

	public void setDeviceFirmwareVersion(String deviceFirmwareVersion) {
		this.deviceFirmwareVersion = deviceFirmwareVersion;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceLawInfo() {
		return this.deviceLawInfo;
	}

	public void setDeviceLawInfo(String deviceLawInfo) {
		this.deviceLawInfo = deviceLawInfo;
	}

	public String getDeviceDoodlePicture() {
		return this.deviceDoodlePicture;
	}

	public void setDeviceDoodlePicture(String deviceDoodlePicture) {
		this.deviceDoodlePicture = deviceDoodlePicture;
	}

	public String getDeviceTimeCity() {
		// A null zone, for example one passed through the full constructor, is replaced by the
		// default and written back to the field, so later reads see "Asia/Shanghai" rather than
		// null.
		if (deviceTimeCity == null) {
			deviceTimeCity = "Asia/Shanghai"; // default is Shanghai
		}
		return this.deviceTimeCity;
	}

	public void setDeviceTimeCity(String deviceTimeCity) {
		this.deviceTimeCity = deviceTimeCity;
	}

	public Integer getDeviceVersionCode() {
		return this.deviceVersionCode;
	}

	public void setDeviceVersionCode(Integer deviceVersionCode) {
		this.deviceVersionCode = deviceVersionCode;
	}

	public Integer getDeviceRemoteVersionCode() {
		return this.deviceRemoteVersionCode;
	}

	public void setDeviceRemoteVersionCode(Integer deviceRemoteVersionCode) {
		this.deviceRemoteVersionCode = deviceRemoteVersionCode;
	}

	public Integer getDeviceState() {
		return this.deviceState;
	}

	public void setDeviceState(Integer deviceState) {
		this.deviceState = deviceState;
	}

	public Integer getDeviceAudioType() {
		return this.deviceAudioType;
	}

	public void setDeviceAudioType(Integer deviceAudioType) {
		this.deviceAudioType = deviceAudioType;
	}

	public Integer getDeviceAudioVolume() {
		return this.deviceAudioVolume;
	}

	public void setDeviceAudioVolume(Integer deviceAudioVolume) {
		this.deviceAudioVolume = deviceAudioVolume;
	}

	public Integer getDeviceLed6Status() {
		return this.deviceLed6Status;
	}

	public void setDeviceLed6Status(Integer deviceLed6Status) {
		this.deviceLed6Status = deviceLed6Status;
	}

	public Integer getDeviceAudioStatus() {
		return this.deviceAudioStatus;
	}

	public void setDeviceAudioStatus(Integer deviceAudioStatus) {
		this.deviceAudioStatus = deviceAudioStatus;
	}

	public Boolean getIsSelectedCheckbox() {
		return this.isSelectedCheckbox;
	}

	public void setIsSelectedCheckbox(Boolean isSelectedCheckbox) {
		this.isSelectedCheckbox = isSelectedCheckbox;
	}

	public Boolean getIsRequestingVersion() {
		return this.isRequestingVersion;
	}

	public void setIsRequestingVersion(Boolean isRequestingVersion) {
		this.isRequestingVersion = isRequestingVersion;
	}

	public Boolean getIsUpdatingVersion() {
		return this.isUpdatingVersion;
	}

	public void setIsUpdatingVersion(Boolean isUpdatingVersion) {
		this.isUpdatingVersion = isUpdatingVersion;
	}

	public Boolean getIsRenewableStatus() {
		// The stored flag is overwritten on every read: true when either the app or the firmware
		// needs an update, e.g. app false and firmware true gives true, while both false gives
		// false.
		if (isNeedUpdateApp || isNeedUpdateFirmware) {
			isRenewableStatus = true;
		} else {
			isRenewableStatus = false;
		}
		return isRenewableStatus;
	}

	/**
	 * Has no lasting effect, because getIsRenewableStatus recomputes the value from the two update
	 * flags on every read.
	 */
	public void setIsRenewableStatus(Boolean isRenewableStatus) {
		this.isRenewableStatus = isRenewableStatus;
	}

	public Boolean getIsNeedUpdateApp() {
		return this.isNeedUpdateApp;
	}

	public void setIsNeedUpdateApp(Boolean isNeedUpdateApp) {
		this.isNeedUpdateApp = isNeedUpdateApp;
	}

	public Boolean getIsNeedUpdateFirmware() {
		return this.isNeedUpdateFirmware;
	}

	public void setIsNeedUpdateFirmware(Boolean isNeedUpdateFirmware) {
		this.isNeedUpdateFirmware = isNeedUpdateFirmware;
	}

	public Boolean getIsRebootingDevice() {
		return this.isRebootingDevice;
	}

	public void setIsRebootingDevice(Boolean isRebootingDevice) {
		this.isRebootingDevice = isRebootingDevice;
		// Only a true value asks AccountManager to schedule a reboot timeout, passing deviceId in
		// its stored case; setting false schedules nothing and does not touch any pending timeout
		// from this method.
		if (isRebootingDevice) {
			AccountManager.getInstance().scheduleRebootTimeout(deviceId);
		}
	}

	public Boolean getOpenStatus() {
		return OpenStatus;
	}

	public void setOpenStatus(Boolean openStatus) {
		OpenStatus = openStatus;
	}

	public Boolean getVideoPermission() {
		return VideoPermission;
	}

	public void setVideoPermission(Boolean videoPermission) {
		VideoPermission = videoPermission;
	}

	public Boolean getFeedPermission() {
		return FeedPermission;
	}

	public void setFeedPermission(Boolean feedPermission) {
		FeedPermission = feedPermission;
	}

	public Boolean getCallPermission() {
		return CallPermission;
	}

	public void setCallPermission(Boolean callPermission) {
		CallPermission = callPermission;
	}

	public Boolean getPhotoPermission() {
		return PhotoPermission;
	}

	public void setPhotoPermission(Boolean photoPermission) {
		PhotoPermission = photoPermission;
	}

	public Boolean getIsObtainedDeviceInfo() {
		return this.isObtainedDeviceInfo;
	}

	public void setIsObtainedDeviceInfo(Boolean isObtainedDeviceInfo) {
		// The field is a primitive boolean, so the Boolean argument is unboxed on assignment.
		this.isObtainedDeviceInfo = isObtainedDeviceInfo;
	}

	public int getIsObtainedDeviceInfoDescFlag() {
		return this.isObtainedDeviceInfoDescFlag;
	}

	public void setIsObtainedDeviceInfoDescFlag(int isObtainedDeviceInfoDescFlag) {
		this.isObtainedDeviceInfoDescFlag = isObtainedDeviceInfoDescFlag;
	}

	/** 空字符串视为没有上次喂食时间 */
	public String getLastFeedingTime() {
		return "".equals(lastFeedingTime) ? null : lastFeedingTime;
	}

	public void setLastFeedingTime(String lastFeedingTime) {
		this.lastFeedingTime = lastFeedingTime;
	}

	public String getNextFeedingTime() {
		// Same rule as getLastFeedingTime: an empty string reads as null so callers need to test
		// only for null, while the stored value stays unchanged.
		return "".equals(nextFeedingTime) ? null : nextFeedingTime;
	}

	public void setNextFeedingTime(String nextFeedingTime) {
		this.nextFeedingTime = nextFeedingTime;
	}

	public String getLastFeedingCopies() {
		return this.lastFeedingCopies;
	}

	public void setLastFeedingCopies(String lastFeedingCopies) {
		this.lastFeedingCopies = lastFeedingCopies;
	}

	public String getNextFeedingCopies() {
		return this.nextFeedingCopies;
	}

	public void setNextFeedingCopies(String nextFeedingCopies) {
		this.nextFeedingCopies = nextFeedingCopies;
	}

	public String getCaptureLastFrameTime() {
		return this.captureLastFrameTime;
	}

	public void setCaptureLastFrameTime(String captureLastFrameTime) {
		this.captureLastFrameTime = captureLastFrameTime;
	}

	public String getDeviceAlbumIcon() {
		return this.deviceAlbumIcon;
	}

	public void setDeviceAlbumIcon(String deviceAlbumIcon) {
		this.deviceAlbumIcon = deviceAlbumIcon;
	}

    /**
     * 停止视频的时间, 未设置时返回当前时间
     */
    public String getStopVideoTime() {
        // The fallback is computed, not stored, so each call while unset returns a fresh current
        // time in the "yyyy-MM-dd HH:mm:ss" pattern and the field stays null.
        if (stopVideoTime == null) {
            return TimeFormatUtils.formatTimestamp(null , Long.valueOf(System.currentTimeMillis()) , "yyyy-MM-dd HH:mm:ss");
        }
        return this.stopVideoTime;
    }

    public void setStopVideoTime(String stopVideoTime) {
        this.stopVideoTime = stopVideoTime;
    }

	public Integer getWeightSensorStatus() {
		return this.weightSensorStatus;
	}

	public void setWeightSensorStatus(Integer weightSensorStatus) {
		this.weightSensorStatus = weightSensorStatus;
	}

	public Integer getIndicateLightStatus() {
		return this.indicateLightStatus;
	}

	public void setIndicateLightStatus(Integer indicateLightStatus) {
		this.indicateLightStatus = indicateLightStatus;
	}

	public Integer getLeftFood() {
		return this.leftFood;
	}

	public void setLeftFood(Integer leftFood) {
		this.leftFood = leftFood;
	}

	public Long getDeviceIdentifer() {
		return this.deviceIdentifer;
	}

	public void setDeviceIdentifer(Long deviceIdentifer) {
		this.deviceIdentifer = deviceIdentifer;
	}

	/** To-one relationship, resolved on first access. */
	public Pet getPet() {
		// Resolution is keyed by the current deviceIdentifer, so changing that id through
		// setDeviceIdentifer makes the next call load again; e.g. with resolved key 5 and id now 7
		// it loads 7, while an id still at 5 returns the cached pet.
		Long __key = this.deviceIdentifer;
		if (pet__resolvedKey == null || !pet__resolvedKey.equals(__key)) {
			// A detached entity, whether new or restored from serialization, borrows the
			// application's session so the lookup still works; the borrowed session is kept for
			// later calls, but myDao stays unset.
			if (daoSession == null) {
				daoSession = O2obApplication.getInstance().getDaoSession();
			}
			// The load runs outside the lock, and then the pet and its key are assigned together
			// under this object's lock, the same lock setPet uses.
			Pet petNew = (Pet) daoSession.getPetDao().load(__key);
			synchronized (this) {
				pet = petNew;
				pet__resolvedKey = __key;
				if (pet == null) {
					// A missing row is replaced by an empty Pet keyed by deviceIdentifer, so callers get
					// a non-null result after any load and a save stores it where load finds it.
					pet = new Pet(__key);
				}
			}
		}
		return pet;
	}

	public void setPet(Pet pet) {
		// Takes the same lock as getPet and sets deviceIdentifer and the resolved key to the new
		// pet's id, so the next getPet returns this pet without a load; a null pet sets both to
		// null.
		synchronized (this) {
			this.pet = pet;
			deviceIdentifer = pet == null ? null : pet.getId();
			pet__resolvedKey = deviceIdentifer;
		}
	}

	/** Delete yourself from the internal database. */
	public void delete() {
		// myDao is set only by __setDaoSession, so a Device built with a constructor or
		// deserialized throws DaoException here until it is attached.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/** update yourself to the internal database. */
	// 更新保存设备信息
	public void update() {
		// Same attach rule as delete; the object is passed to DeviceDao.update to store its
		// current values.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/** refresh yourself from the internal database. */
	public void refresh() {
		// Reloads this object's fields from the stored row through DeviceDao, and it needs an
		// attached session just as delete and update do.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}

	/** Attaches this entity to a DAO session. */
	public void __setDaoSession(DaoSession daoSession) {
		// The session and its DeviceDao are always replaced together; passing null detaches the
		// entity, after which delete, update and refresh throw while getPet falls back to the
		// application session.
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getDeviceDao() : null;
	}

	/**
	 * Copies every argument as given, overriding the field defaults, with no lowercasing or null
	 * checks; deviceClientId is stored but getDeviceClientId recomputes it, and a null
	 * deviceTimeCity is replaced on first read.
	 */
	public Device(String deviceId, String deviceServerId, String deviceClientId,
			String adminUserStyle, String deviceDdns, String deviceName,
			String deviceIcon, String deviceUser, String deviceType,
			String deviceIntroduce, String deviceVersionName,
			String deviceRemoteVersionName, String deviceIpAddress,
			String deviceMacAddress, String deviceSerialNumber,
			String deviceFirmwareVersion, String deviceModel,
			String deviceLawInfo, String deviceDoodlePicture,
			String deviceTimeCity, Integer deviceVersionCode,
			Integer deviceRemoteVersionCode, Integer deviceState,
			Integer deviceAudioType, Integer deviceAudioVolume,
			Integer deviceLed6Status, Integer deviceAudioStatus,
			Boolean isSelectedCheckbox, Boolean isRequestingVersion,
			Boolean isUpdatingVersion, Boolean isRenewableStatus,
			Boolean isNeedUpdateApp, Boolean isNeedUpdateFirmware,
			Boolean isRebootingDevice, Boolean OpenStatus,
			Boolean VideoPermission, Boolean FeedPermission,
			Boolean CallPermission, Boolean PhotoPermission,
			String lastFeedingTime, String nextFeedingTime,
			String lastFeedingCopies, String nextFeedingCopies,
			String captureLastFrameTime, String deviceAlbumIcon,
			String stopVideoTime, Integer weightSensorStatus,
			Integer indicateLightStatus, Integer leftFood, Long deviceIdentifer) {
		this.deviceClientId = deviceClientId;
		this.deviceId = deviceId;
		this.deviceServerId = deviceServerId;
		this.adminUserStyle = adminUserStyle;
		this.deviceDdns = deviceDdns;
		this.deviceName = deviceName;
		this.deviceIcon = deviceIcon;
		this.deviceUser = deviceUser;
		this.deviceType = deviceType;
		this.deviceIntroduce = deviceIntroduce;
		this.deviceVersionName = deviceVersionName;
		this.deviceRemoteVersionName = deviceRemoteVersionName;
		this.deviceIpAddress = deviceIpAddress;
		this.deviceMacAddress = deviceMacAddress;
		this.deviceSerialNumber = deviceSerialNumber;
		this.deviceFirmwareVersion = deviceFirmwareVersion;
		this.deviceModel = deviceModel;
		this.deviceLawInfo = deviceLawInfo;
		this.deviceDoodlePicture = deviceDoodlePicture;
		this.deviceTimeCity = deviceTimeCity;
		this.deviceVersionCode = deviceVersionCode;
		this.deviceRemoteVersionCode = deviceRemoteVersionCode;
		this.deviceState = deviceState;
		this.deviceAudioType = deviceAudioType;
		this.deviceAudioVolume = deviceAudioVolume;
		this.deviceLed6Status = deviceLed6Status;
		this.deviceAudioStatus = deviceAudioStatus;
		this.isSelectedCheckbox = isSelectedCheckbox;
		this.isRequestingVersion = isRequestingVersion;
		this.isUpdatingVersion = isUpdatingVersion;
		this.isRenewableStatus = isRenewableStatus;
		this.isNeedUpdateApp = isNeedUpdateApp;
		this.isNeedUpdateFirmware = isNeedUpdateFirmware;
		this.isRebootingDevice = isRebootingDevice;
		this.OpenStatus = OpenStatus;
		this.VideoPermission = VideoPermission;
		this.FeedPermission = FeedPermission;
		this.CallPermission = CallPermission;
		this.PhotoPermission = PhotoPermission;
		this.lastFeedingTime = lastFeedingTime;
		this.nextFeedingTime = nextFeedingTime;
		this.lastFeedingCopies = lastFeedingCopies;
		this.nextFeedingCopies = nextFeedingCopies;
		this.captureLastFrameTime = captureLastFrameTime;
		this.deviceAlbumIcon = deviceAlbumIcon;
		this.stopVideoTime = stopVideoTime;
		this.weightSensorStatus = weightSensorStatus;
		this.indicateLightStatus = indicateLightStatus;
		this.leftFood = leftFood;
		this.deviceIdentifer = deviceIdentifer;
	}

	/**
	 * Keeps every field default, e.g. empty strings, admin style "0", version codes of 1 and all
	 * permission flags true.
	 */
	public Device() {
	}

	/**
	 * Only the client id is set, and getDeviceClientId replaces it from deviceUser and deviceId on
	 * the first read.
	 */
	public Device(String deviceClientId) {
		this.deviceClientId = deviceClientId;
	}
}
