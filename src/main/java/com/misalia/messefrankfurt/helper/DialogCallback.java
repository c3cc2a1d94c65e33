/*
 * Callback a dialog invokes when the user declines.
 */
package com.misalia.messefrankfurt.helper;

public interface DialogCallback {
    void onDeclineClicked();
}
