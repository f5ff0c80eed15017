/*
 * Serializable order record passed to GooglePayActivity as an intent extra and stored in DataInfo
 * under its productId.
 */
package com.veldatia.tsridiopen.pay;

import java.io.Serializable;

public class payDataInfo implements Serializable {
    public String purchaseToken = "";

    //0刚开始下订单，1已经完成订单，2 已确定支付
    public int status = 0;
    public String tradeNO = "";

    public String productId = "";
    public String orderId = "";
    public String notifyUrl = "";
    public String userId = "";

    public payDataInfo() {

    }
}
