/*
 * Callback taking a success flag plus any extra values the caller chooses to pass.
 */
package com.veldatia.tsridiopen.http;

public interface CallBack {
    //添加objects参数，可以在该接口方法被调用的地方传值
    void done(boolean result, Object... objects);
}
