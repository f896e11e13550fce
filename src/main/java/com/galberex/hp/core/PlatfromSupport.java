/*
 * Lists account platforms, each tagged with an integer code kept in i.
 */
package com.galberex.hp.core;

public enum PlatfromSupport{
    PHONE(0), QQ(1), SinaWeibo(2), WeChat(3), MAIN_ACCOUNT(4),
    EMAIL(5),Facebook(6),Twitter(7);
    private int i;

    PlatfromSupport(int i){
        this.i = i;
    }
}
