/*
 * Models one account a device is shared with: the recipient's username and account type, the
 * sharer's identity, and five on/off permissions. formart builds an instance from a JSON reply,
 * reading the username, nickname and permission flags. setUserType turns numeric type codes into
 * the names that getUserTypeName and isThirdParty then interpret.
 */
package com.galberex.hp.bean;

import com.galberex.hp.R;
import com.galberex.hp.core.ContextHolder;
import com.galberex.hp.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述 分享的账号
 */
public class SharingAccount {

	private static final String TAG = "SharingAccount";

	/**
	 * Null until set; setUserType with code 0 reads it, so the username must be set first.
	 */
	private String username = null;	// 该条记录的username（分享给某个人）
	private String userType = "";  // 该条记录的账户类型
	private String sharer = "";  // 实际账号
	private String sharerNickname = ""; // 分享昵称
	private String userPass = "";  // 账号密码
	private String sharingPasswd = null;   // 密码
	/**
	 * Boxed Booleans: the full constructor stores whatever it is passed, so a null argument leaves
	 * a null flag in place of the false default.
	 */
	private Boolean OpenStatus = false;   // 分享开关
	private Boolean VideoPermission = false;  // 视频权限
	private Boolean FeedPermission = false;  // 喂食权限
	private Boolean CallPermission = false;  // 报警权限
	private Boolean PhotoPermission = false; // 抓拍权限

	
	public SharingAccount() {}

	
	public SharingAccount(String username) { // 手机号码
		this.username = username;
	}
	
	/**
	 * userPass is not among the arguments and keeps its empty default.
	 */
	public SharingAccount(String username, String userType, String sharer,
			String sharerNickname, String sharingPasswd, Boolean openStatus,
			Boolean videoPermission, Boolean feedPermission,
			Boolean callPermission, Boolean photoPermission) {
		super();
		this.username = username;
		this.userType = userType;
		this.sharer = sharer;
		this.sharerNickname = sharerNickname;
		this.sharingPasswd = sharingPasswd;
		OpenStatus = openStatus;
		VideoPermission = videoPermission;
		FeedPermission = feedPermission;
		CallPermission = callPermission;
		PhotoPermission = photoPermission;
	}


	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUserType() {
		return userType;
	}
	
	/**
	 * 按照对应的编号设置账户类型，未知编号不修改
	 */
	public void setUserType(String type) {
      // A switch on a null String throws NullPointerException. Code 0 chooses by the username: a
      // username containing @ becomes EMAIL and any other becomes PHONE. Codes 1 to 5 map to fixed
      // names, and any other code leaves userType unchanged.
      switch(type){
        case "0":  //phone email

           if(this.username.contains("@")) {
           	this.userType = "EMAIL";
           }else {
          	this.userType = "PHONE";
          }
           break;
       case "1":  
         this.userType = "SinaWeibo";
           break;
       case "2": 
         this.userType = "QQ";
           break;
       case "3":  
           this.userType = "WeChat";
             break;
       case "4":  
    	   this.userType = "Facebook";
    	   break;
       case "5":
       	this.userType = "Twitter";
       	break;
         default:
           break;
       }//end switch

      
	}
	/**
	 * Only the five third-party types have a display name; PHONE, EMAIL and the empty default all
	 * give an empty string.
	 */
	public String getUserTypeName() {
		
		String typeName;
		
	      switch(this.userType){  
	        case "QQ":  
	            typeName=ContextHolder.getString(R.string.account_manager_type_qq);
	            break;
	        case "SinaWeibo":  
	            typeName=ContextHolder.getString(R.string.account_manager_type_sina);
	            break;
	        case "WeChat":  
	            typeName=ContextHolder.getString(R.string.account_manager_type_weixin);
	              break;
	        case "Facebook":  
		        typeName=ContextHolder.getString(R.string.account_manager_type_facebook);
		        break;
	        case "Twitter":  
		        typeName=ContextHolder.getString(R.string.account_manager_twitter_account);
		          break;		          
	          default:  
	        	  typeName = "";
	              break;  
	        }//end switch
		
		return typeName;
		
	}
	

// 是否是第三方的账户
	public boolean isThirdParty() {
		
			// True for anything but PHONE or EMAIL, including the empty default, so an account
			// whose type was never set counts as third-party.
			return !(this.userType.equals("PHONE") || this.userType.equals("EMAIL"));
			
	}
	
	
	public String getUserPass() {
		return userPass;
	}
	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}
	public String getSharer() {
		return sharer;
	}
	public void setSharer(String sharer) {
		this.sharer = sharer;
	}
	public String getSharerNickname() {
		return sharerNickname;
	}
	public void setSharerNickname(String sharerNickname) {
		this.sharerNickname = sharerNickname;
	}
	public String getSharingPasswd() {
		return sharingPasswd;
	}
	public void setSharingPasswd(String sharingPasswd) {
		this.sharingPasswd = sharingPasswd;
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

	
	/**
	 * Returns an instance even when parsing fails. getString and getBoolean throw JSONException
	 * for a missing or mistyped key; the exception is only logged, fields set before it keep their
	 * values and later ones keep their defaults. For example, a reply missing CallPermission keeps
	 * username, nickname, OpenStatus and PhotoPermission but leaves call, feed and video
	 * permission false.
	 */
	public static SharingAccount formart(String resultm){
		SharingAccount info = new SharingAccount();
		
		JSONObject resultObj;
		try {
			resultObj = new JSONObject(resultm);
			
		    // The escape made of a backslash followed by 40 is turned back into @, so an escaped
		    // email address reads as a normal one.
		    info.setUsername(resultObj.getString("username").replace("\\40", "@"));

		    // 下面是可能为空的情况
		    info.setSharerNickname(resultObj.optString("cuNickname"));
		    
		    info.setOpenStatus(resultObj.getBoolean("OpenStatus"));
		    info.setPhotoPermission(resultObj.getBoolean("PhotoPermission"));
		    info.setCallPermission(resultObj.getBoolean("CallPermission"));
		    info.setFeedPermission(resultObj.getBoolean("FeedPermission"));
		    info.setVideoPermission(resultObj.getBoolean("VideoPermission"));
		    
		} catch (JSONException e) {
			 Logger.logThrowable(TAG, e);
		}
		
		// userType is never set here, so it stays empty and isThirdParty returns true until
		// setUserType runs.
		return info;
	}

}//end class
