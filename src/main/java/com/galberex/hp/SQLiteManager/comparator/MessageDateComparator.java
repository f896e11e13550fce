/*
 * Orders Message entities by comparing their msg_full_date strings.
 */
package com.galberex.hp.SQLiteManager.comparator;

import com.galberex.hp.SQLiteManager.model.Message;

import java.util.Comparator;

/**
 * Orders messages by date ("yyyy-MM-dd HH:mm"): newest first, or oldest first when reverse is
 * set.
 */
public class MessageDateComparator implements Comparator<Message> {

    public static boolean reverse = false;

    @Override
    public int compare(Message lhs, Message rhs) {
        // The arguments are swapped, rhs against lhs, so larger strings come first. In a
        // fixed-width date format those are the later ones; reverse restores ascending order.
        int result = rhs.getMsg_full_date().compareTo(lhs.getMsg_full_date());
        return reverse ? -result : result;
    }
}
