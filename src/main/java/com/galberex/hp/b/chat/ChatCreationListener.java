/*
 * Attaches a new ChatMessageListener to every chat Smack creates, whether it was opened locally or
 * by the remote party.
 */
package com.galberex.hp.b.chat;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

/**
 * 类描述 监听聊天过程
 */
public class ChatCreationListener implements ChatManagerListener {

	@Override
	public void chatCreated(Chat chat, boolean locally) {
		chat.addMessageListener(new ChatMessageListener());
	}
}
