/*
 * Callback through which a Flutter data channel asks the host to open a URL.
 */
package com.misalia.messefrankfurt.helper;

public interface FlutterDataChannelCallback {

    void openUrl(String url);
}
