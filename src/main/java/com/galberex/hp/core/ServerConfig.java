/*
 * Holds server endpoints for the app in one lazily created singleton. The XMPP, HTTP and push
 * ports and hosts are fixed in the constructor, while serverHost and serverPort stay mutable and
 * feed every URL builder. API paths are built by appending an action name to a servlet prefix
 * ending in "?method=", giving relative paths resolved against getBaseUrl. The icon URL helpers
 * combine the base URL with image query parameters, and one of them asks AppConfig for the current
 * avatar file name.
 */
package com.galberex.hp.core;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {

    /**
     * Created on the first getInstance call; the constructor is public, so separate instances can
     * also be made.
     */
    private static ServerConfig instance;

    public final int xmppPort;
    public final int xmppSslPort;
    public final String xmppHost;
    public final String domain;
    public final int httpPort;
    public final int httpAltPort;
    public final String ipAddress;
    public final int pushPort;
    public final int socketPort;

    /**
     * Not final: changing serverHost or serverPort redirects every URL built by getBaseUrl,
     * getReportUrl, getHttpRoot and the icon helpers.
     */
    public boolean useProxy;
    public String serverHost;
    public int serverPort;
    public int serverSocketPort;

    /**
     * API
     */
    public final String userApiPath;

    public final String deviceApiPath;

    public final String petApiPath;

    public final String audioApiPath;

    public final String imageApiPath;

    public final String versionApiPath;

    public final String pushApiPath;

    public final String smsApiPath;

    public final String emailApiPath;

    public final String userPreferenceApiPath;

    public final String putApiPath;

    public final String pushLoadPath;

    public final String setPushPath;

    public final String getPushPath;

    public final String loadPushPath;

    public final String deletePushPath;

    public final String readPushPath;

    public final String unreadPushPath;

    public final String syncDataPath;

    public final String setManagePath;

    public final String petLoadPath;

    public final String petUpdatePath;

    public final String versionGetPath;

    public final String loadDeviceInfoPath;

    public final String uploadDeviceIconPath;

    public final String uploadUserIconPath;

    public final String uploadShareImagePath;

    public final String getImagePath;

    public final String deleteDevicePath;

    public final String updateDevicePath;

    public final String feedBackPath;

    public final String uploadFeedAudioPath;

    public final String downloadFeedAudioPath;

    public final String uploadVoiceAudioPath;

    public final String registerPath;

    public final String getUserInfoPath;

    public final String changePasswordPath;

    public final String setPasswordPath;

    public final String updateNicknamePath;

    public final String pushMessagePath;

    public final String bindUserPath;

    public final String unbindUserPath;

    public final String sendSmsPath;

    public final String sendEmailPath;

    /**
     * Unlike the other paths, this and userOperationPath are not final.
     */
    public String clientDataPath;

    public String userOperationPath;

    public ServerConfig(){
        xmppPort = 5222;
        xmppSslPort = 6222;
        xmppHost = "usa.server.example";
        domain = "server.example";
        httpPort = 80;
        httpAltPort = 8080;
        ipAddress = "203.0.113.65";
        pushPort = 9090;
        socketPort = 5222;
        useProxy = false;
        serverHost = "usa.server.example";
        serverPort = 80;
        serverSocketPort = 5222;

        userApiPath = "user?method=";
        deviceApiPath = "device?method=";
        petApiPath = "petinfo?method=";
        audioApiPath = "audio?method=";
        imageApiPath = "image?method=";
        versionApiPath = "versioninfo?method=";
        pushApiPath = "pushmessage?method=";
        smsApiPath = "sms?method=";
        emailApiPath = "email?method=";
        userPreferenceApiPath = "userpreference?method=";
        putApiPath = "put?method=";

        // pushLoadPath and loadPushPath end up with the same value, "pushmessage?method=load".
        pushLoadPath = pushApiPath + "load";
        setPushPath = userPreferenceApiPath + "setPushMessage";
        getPushPath = userPreferenceApiPath + "getPushMessage";
        loadPushPath = pushApiPath + "load";
        deletePushPath = pushApiPath + "delete";
        readPushPath = pushApiPath + "read";
        unreadPushPath = pushApiPath +"unreadAmount";
        syncDataPath = userApiPath + "syncData";
        setManagePath = deviceApiPath+"setManage";
        petLoadPath = petApiPath + "load";
        petUpdatePath = petApiPath + "update";
        versionGetPath = versionApiPath + "get";
        loadDeviceInfoPath = deviceApiPath + "loadDeviceInfo";
        uploadDeviceIconPath = imageApiPath + "uploadDeviceIcon";
        uploadUserIconPath = imageApiPath + "uploadUserIcon";
        uploadShareImagePath = imageApiPath+"uploadShareImage";
        getImagePath = imageApiPath + "getImage";
        deleteDevicePath = deviceApiPath + "delete";
        updateDevicePath = deviceApiPath + "update";
        feedBackPath = userApiPath + "feedBack";
        uploadFeedAudioPath = audioApiPath + "uploadFeedAudio";
        downloadFeedAudioPath = audioApiPath + "downloadFeedAudio";
        uploadVoiceAudioPath = audioApiPath + "uploadVoiceAudio";
        registerPath = userApiPath + "register";
        getUserInfoPath = userApiPath + "getUserInfo";
        changePasswordPath = userApiPath+"changePassword";
        setPasswordPath = userApiPath + "setPassword";
        updateNicknamePath = userApiPath + "updateNickname";
        // The only path not built from a servlet prefix.
        pushMessagePath = "pushMessage.do";
        bindUserPath = userApiPath+"bindUser";
        unbindUserPath = userApiPath+"unbindUser";
        sendSmsPath = smsApiPath + "send";
        sendEmailPath = emailApiPath + "send";
        clientDataPath = putApiPath + "clientData";
        userOperationPath = putApiPath + "userOperation";
    }

    public static ServerConfig getInstance(){
        if (null == instance){
            instance = new ServerConfig();
        }
        return instance;
    }

    /**
     * Uses the literal port 8080 instead of serverPort, e.g. "usa.server.example:8080".
     */
    public String getServerAddress(){
        return serverHost+":"+8080;
    }

    public String getBaseUrl(){
        return "http://"+serverHost+":"+serverPort+"/plugins/ams/";
    }

    public String getReportUrl(){
        return "http://"+serverHost+":"+serverPort+"/plugins/report/";
    }

    public String getHttpRoot(){
        return "http://"+serverHost+":"+serverPort;
    }

    /**
     * Builds a new list on every call; the first entry equals sendEmailPath.
     */
    public List<String> getNoEncryptPaths(){
        List<String> paths = new ArrayList<>();
        paths.add(emailApiPath + "send");
        paths.add(registerPath);
        paths.add(setPasswordPath);
        return paths;
    }

    /**
     * If getAvatarFileName returns null, string concatenation appends the text "null" as the file
     * name.
     */
    public String getCurrentUserIconUrl(){
        return getBaseUrl() + "image?method=getImage&type=userIcon&imageFileName=" +AppConfig.getInstance().getAvatarFileName();
    }

    /**
     * Uses userName as the complete file name with no suffix added, unlike getDeviceIconUrl.
     */
    public String getUserIconUrl(String userName){
        return getBaseUrl() + "image?method=getImage&type=userIcon&imageFileName=" +userName;
    }

    /**
     * For example, deviceNum "A1" ends the URL with "imageFileName=deviceIcon_A1.png".
     */
    public String getDeviceIconUrl(String deviceNum){
        return getBaseUrl() + "image?method=getImage&type=deviceIcon&imageFileName=deviceIcon_"+deviceNum+".png";
    }

    public String getAdvertUrl(String advertNum){
        return getBaseUrl() + "image?method=getImage&type=advert&imageFileName="+advertNum;
    }
}
