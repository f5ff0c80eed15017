/*
 * Receives a WebapiOperTask outcome: a response string, or a failure.
 */
package com.veldatia.tsridiopen.http;

public interface OnDataFinishedListener {
    void onDataFailed();

    void onDataSuccessfully(String data);
}
