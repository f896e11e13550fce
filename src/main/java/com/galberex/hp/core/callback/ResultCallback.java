/*
 * Listener that receives either a cancellation or a result carried as a string.
 */
package com.galberex.hp.core.callback;

public interface ResultCallback {
    void onCancel();
    void onResult(String content);
}
