package com.veldatia.tsridiopen.http;

public interface UpdateCallBack {
    void result(boolean result, String newVer, String versionName, String hash);
}
