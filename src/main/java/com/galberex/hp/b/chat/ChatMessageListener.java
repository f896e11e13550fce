package com.galberex.hp.b.chat;

import android.os.Handler;
import android.os.Looper;

import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.util.Logger;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * 消息监听器
 */
public class ChatMessageListener  implements MessageListener{
	@Override
	public void processMessage(final Chat chat, final Message message) {
		// A device signs in under its own id, so a command counts only from the device its PUID names.
		try {
			if (!StringUtils.parseName(message.getFrom()).equalsIgnoreCase(new JSONObject(message.getBody()).optString("PUID"))) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		
		//子线程提交到主线程运行
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable(){
			@Override
			public void run() {
				Logger.logDebug("OpenfireMessageListener", "来自" + message.getFrom() + "消息:" + message.getBody());
				DeviceCommandDispatcher.handleCommand(message.getBody());
			}}
		);	//end handler
	}

}
