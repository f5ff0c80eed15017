/*
 * Callback taking a force flag, a URL, detail text and a version string.
 */
package com.veldatia.tsridiopen.http;

public interface UpdateCallBack {
    void result(boolean force, String url, String detailText, String version);
}
