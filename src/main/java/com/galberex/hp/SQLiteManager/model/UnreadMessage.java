package com.galberex.hp.SQLiteManager.model;

/**
 * greenDAO entity for an unread-message counter of an account: one row per device (fromUser is
 * the device id) and one for the service messages (fromUser "system").
 */
public class UnreadMessage {

    private Long id;
    private String account;
    private String fromUser;
    private Integer unreadCount = 0;

    public UnreadMessage() {
    }

    public UnreadMessage(Long id) {
        this.id = id;
    }

    public UnreadMessage(Long id, String account, String fromUser, Integer unreadCount) {
        this.id = id;
        this.account = account;
        this.fromUser = fromUser;
        this.unreadCount = unreadCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }
}
