/*
 * Holds one message record as a plain Serializable value object: a Long id plus string fields for
 * the message identifier, name, two dates, details, type, read state, account, and the sending and
 * sharing users, each with its own getter and setter. It also carries a boolean selection flag
 * that no constructor sets and that is changed only through setCheck.
 */
package com.galberex.hp.SQLiteManager.model;

import java.io.Serializable;

public class Message implements Serializable {

    /**
     * Boxed Long, so it can be null, as the no-argument constructor leaves it; callers that unbox
     * it must check first.
     */
    private Long id;
    private String msg_id;
    private String msg_name;
    private String msg_date;
    private String msg_details;
    private String msg_full_date;
    private String msg_type;
    /**
     * Read state is kept as a String, not a boolean, so the values that mean read or unread are
     * set by callers rather than by this class.
     */
    private String msg_read;
    private String msg_account;
    private String msg_from_user;
    private String msg_sharing_user;

    /**
     * Every new Message starts unchecked because no constructor takes this flag; it is not
     * transient, so its value travels with the object when serialized.
     */
    private boolean msg_check = false;

    public Message() {
    }

    /**
     * Sets only the id; every string field stays null until its setter is called.
     */
    public Message(Long id) {
        this.id = id;
    }

    /**
     * Assigns the arguments as given, nulls included, in the same order as the field declarations;
     * the selection flag stays false.
     */
    public Message(Long id, String msg_id, String msg_name,String msg_date,String msg_details,String msg_full_date, String msg_type,String msg_read,String msg_account, String msg_from_user, String msg_sharing_user) {
        this.id = id;
        this.msg_id = msg_id;
        this.msg_name = msg_name;
        this.msg_date = msg_date;
        this.msg_details = msg_details;
        this.msg_full_date = msg_full_date;
        this.msg_type = msg_type;
        this.msg_read = msg_read;
        this.msg_account = msg_account;
        this.msg_from_user = msg_from_user;
        this.msg_sharing_user = msg_sharing_user;
    }

    /**
     * Paired with setCheck despite the different naming; both act on msg_check.
     */
    public boolean getMsgIsCheck() {
        return msg_check;
    }

    public void setCheck(boolean isCheck) {
        this.msg_check = isCheck;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMsg_id() {
        return this.msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getMsg_name() {
        return msg_name;
    }

    public void setMsg_name(String msg_name) {
        this.msg_name = msg_name;
    }

    public String getMsg_date() {
        return msg_date;
    }

    public void setMsg_date(String msg_date) {
        this.msg_date = msg_date;
    }

    public String getMsg_details() {
        return msg_details;
    }

    public void setMsg_details(String msg_details) {
        this.msg_details = msg_details;
    }

    public String getMsg_full_date() {
        return msg_full_date;
    }

    public void setMsg_full_date(String msg_full_date) {
        this.msg_full_date = msg_full_date;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getMsg_read() {
        return msg_read;
    }

    public void setMsg_read(String msg_read) {
        this.msg_read = msg_read;
    }

    public String getMsg_account() {
        return msg_account;
    }

    public void setMsg_account(String msg_account) {
        this.msg_account = msg_account;
    }

    public String getMsg_from_user() {
        return msg_from_user;
    }

    public void setMsg_from_user(String msg_from_user) {
        this.msg_from_user = msg_from_user;
    }

    public String getMsg_sharing_user() {
        return msg_sharing_user;
    }

    public void setMsg_sharing_user(String msg_sharing_user) {
        this.msg_sharing_user = msg_sharing_user;
    }
}
