/*
 * Implementations answer both queries from their current scroll position; the interface keeps no
 * state.
 */
package com.galberex.hp.view.listview;

/**
 * Tells whether a scrolling list shows its first or its last row in full.
 */
public interface ScrollEdgeListener {

    boolean isAtTop();

    boolean isAtBottom();
}
