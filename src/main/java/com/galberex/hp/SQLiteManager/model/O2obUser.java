/*
 * Holds the profile and session state of the current user: credentials, profile text, third-party
 * login details, login flags and remote app version data, mostly as plain fields with non-null
 * defaults. The first-login flag works differently: setLoginedFirst writes it to the
 * SharedPreferences returned by AppPreferences.getPrefs() under the key "isfirst_" plus an
 * account-type suffix, and getLoginedFirst reads it back from there. Because of this the flag
 * outlives any one instance. usertype must be set before either of those methods is called, since
 * it selects both the key and the early return. clear() resets most fields to their starting
 * values but not all of them.
 */
package com.galberex.hp.SQLiteManager.model;

import android.content.SharedPreferences;

import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.device.AppPreferences;

public class O2obUser {

    private String app_name = "happyPet";       //当前应用
    private String username = "";               //用户名
    private String password = "";               //密码
    private String nickname = "";               //用户昵称
    private String usericon = "";               //用户头像
    private String usertype = "";               //账户类型
    private String userPass = "";               //用户密码
    private String deviceToken = "";            //设备的token
    private String thirdPartyUsername = "";     //第三方登录的用户名
    private String thirdPartyPassword = "";     //第三方登录的密码
    private String thirdPartyUserType = "";     //第三方登录的 用户类型
    private String telephone = "";              //用户的输入的手机号
    private String userDescription = "";        //用户的签名
    /**
     * Starts as "{}", but clear() sets it to an empty string, so code that reads it must handle
     * both.
     */
    private String userBindInfo = "{}";         //账号下的绑定信息
    private Boolean mainAccountLoginStatus = true; // 默认主账号需要重新登录
    /**
     * Only a cached copy for most account types: getLoginedFirst overwrites it from preferences
     * before returning it.
     */
    private Boolean loginedFirst = false;        //用户是否第一次登录，未记录时按首次登录处理
    private Boolean isLogined = false;          //记录当前用户是否已登录
    private Integer remoteAppVersionCode = 1;   //远程应用版本号
    private String remoteAppVersionName = "V1.0"; //远程应用版本名称
    private String appDownloadAddress;          //应用下载地址


    /**
     * Keeps every field default, including app_name "happyPet" and usertype "".
     */
    public O2obUser() {
    }

    /**
     * Only app_name changes; the other fields keep their declared defaults.
     */
    public O2obUser(String app_name) {
        this.app_name = app_name;
    }

    /**
     * Assigns every argument as given, with no defaults substituted for nulls; a null usertype
     * makes getLoginedFirst throw, since it calls usertype.equals. loginedFirst is set here
     * without being written to preferences, unlike through setLoginedFirst.
     */
    public O2obUser(String app_name,
                    String username,
                    String password,
                    String nickname,
                    String usericon,
                    String usertype,
                    String userPass,
                    String deviceToken,
                    String thirdPartyUsername,
                    String thirdPartyPassword,
                    String thirdPartyUserType,
                    String telephone,
                    String userDescription,
                    String userBindInfo,
                    Boolean mainAccountLoginStatus,
                    Boolean loginedFirst,
                    Boolean isLogined,
                    Integer remoteAppVersionCode,
                    String remoteAppVersionName,
                    String appDownloadAddress){
        this.app_name = app_name;
        this.username = username;
        this.password = password;
        this.nickname = nickname;
        this.usericon = usericon;
        this.usertype = usertype;
        this.userPass = userPass;
        this.deviceToken = deviceToken;
        this.thirdPartyUsername = thirdPartyUsername;
        this.thirdPartyPassword = thirdPartyPassword;
        this.thirdPartyUserType = thirdPartyUserType;
        this.telephone = telephone;
        this.userDescription = userDescription;
        this.userBindInfo = userBindInfo;
        this.mainAccountLoginStatus = mainAccountLoginStatus;
        this.loginedFirst = loginedFirst;
        this.isLogined = isLogined;
        this.remoteAppVersionCode = remoteAppVersionCode;
        this.remoteAppVersionName = remoteAppVersionName;
        this.appDownloadAddress = appDownloadAddress;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsericon() {
        return usericon;
    }

    public void setUsericon(String usericon) {
        this.usericon = usericon;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getThirdPartyUsername() {
        return thirdPartyUsername;
    }

    public void setThirdPartyUsername(String thirdPartyUsername) {
        this.thirdPartyUsername = thirdPartyUsername;
    }

    public String getThirdPartyPassword() {
        return thirdPartyPassword;
    }

    public void setThirdPartyPassword(String thirdPartyPassword) {
        this.thirdPartyPassword = thirdPartyPassword;
    }

    public String getThirdPartyUserType() {
        return thirdPartyUserType;
    }

    public void setThirdPartyUserType(String thirdPartyUserType) {
        this.thirdPartyUserType = thirdPartyUserType;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getUserBindInfo() {
        return userBindInfo;
    }

    public void setUserBindInfo(String userBindInfo) {
        this.userBindInfo = userBindInfo;
    }


    public Boolean getMainAccountLoginStatus() {
        return mainAccountLoginStatus;
    }

    public void setMainAccountLoginStatus(Boolean mainAccountLoginStatus) {
        this.mainAccountLoginStatus = mainAccountLoginStatus;
    }

    public Boolean getLoginedFirst() {
        // Email, phone and main-account users always count as not first-time, and preferences are
        // not read for them.
        if(usertype.equals(PlatfromSupport.EMAIL.toString()) || usertype.equals(PlatfromSupport.PHONE.toString()) || usertype.equals(PlatfromSupport.MAIN_ACCOUNT.toString()) ){
            return false;
        }

        //增加SharedPreference来记录用户是否首次登录

        SharedPreferences preferences = AppPreferences.getPrefs();

        // The key is "isfirst_" plus the raw usertype, matching the key that setLoginedFirst
        // writes for the same non-main type.
        StringBuffer buf = new StringBuffer();
        buf.append("isfirst_");
        //主账号登录情况下
        if(PlatfromSupport.MAIN_ACCOUNT.toString().equals(usertype)){
            return false;
        }else {
            buf.append(usertype);
            // Defaults to true when nothing is stored, so a type never saved counts as a first
            // login: with usertype T and no entry, key "isfirst_T" gives true.
            boolean value = preferences.getBoolean(buf.toString(), true);
            // Refreshes the cached field so it matches the stored value.
            loginedFirst = value;
        }
        return loginedFirst;
    }

    /**
     * Updates the field and stores the value in preferences, so a later getLoginedFirst for the
     * same non-main type returns it even on a new instance.
     */
    public void setLoginedFirst(Boolean loginedFirst) {
        this.loginedFirst = loginedFirst;
        //把值设定到SharedPreference中
        StringBuffer buf = new StringBuffer();
        buf.append("isfirst_");
        //主账号登录情况下
        if(PlatfromSupport.MAIN_ACCOUNT.toString().equals(usertype)){
            // A main-account user is stored under an EMAIL or PHONE suffix instead of its own
            // type: a username containing a backslash followed by "40" gives "isfirst_EMAIL",
            // anything else gives "isfirst_PHONE". A null username throws here.
            if(username.contains("\\40")){
                buf.append("EMAIL");
            }else{
                buf.append("PHONE");
            }
        }else {
            buf.append(usertype);
        }
        SharedPreferences preferences = AppPreferences.getPrefs();
        // commit() writes synchronously and returns whether it succeeded; that result is ignored,
        // so a failed write goes unreported.
        preferences.edit().putBoolean(buf.toString(), loginedFirst).commit();
    }

    public Boolean getIsLogined() {
        return isLogined;
    }

    public void setIsLogined(Boolean isLogined) {
        this.isLogined = isLogined;
    }

    public Integer getRemoteAppVersionCode() {
        return remoteAppVersionCode;
    }

    public void setRemoteAppVersionCode(Integer remoteAppVersionCode) {
        this.remoteAppVersionCode = remoteAppVersionCode;
    }

    public String getRemoteAppVersionName() {
        return remoteAppVersionName;
    }

    public void setRemoteAppVersionName(String remoteAppVersionName) {
        this.remoteAppVersionName = remoteAppVersionName;
    }

    public String getAppDownloadAddress() {
        return appDownloadAddress;
    }

    public void setAppDownloadAddress(String appDownloadAddress) {
        this.appDownloadAddress = appDownloadAddress;
    }

    /**
     * 清理用户信息
     */
    public void clear(){
        // Resets the fields to the values they start with, except that userBindInfo becomes ""
        // rather than "{}". loginedFirst and appDownloadAddress are left unchanged, and nothing
        // stored in preferences is removed.
        app_name = "happyPet";       //当前应用
        username = "";               //用户名
        password = "";               //密码
        nickname = "";               //用户昵称
        usericon = "";               //用户头像
        usertype = "";               //账户类型
        userPass = "";               //用户密码
        deviceToken = "";            //设备的token
        thirdPartyUsername = "";     //第三方登录的用户名
        thirdPartyPassword = "";     //第三方登录的密码
        thirdPartyUserType = "";     //第三方登录的 用户类型
        telephone = "";              //用户的输入的手机号
        userDescription = "";        //用户的签名
        userBindInfo = "";          //账号下的绑定信息
        isLogined = false;          //记录当前用户是否已登录
        mainAccountLoginStatus = true; //默认主账号需要重新登录
        remoteAppVersionCode = 1;   //远程应用版本号
        remoteAppVersionName = "V1.0"; //远程应用版本名称
    }
}
