/*
 * Holds temporary storage credentials and a bucket name read from a JSON object; each field stays
 * an empty string until its key is read.
 */
package com.veldatia.tsridiopen.module.obs;

import org.json.JSONObject;

class StsToken {
    String AccessKeyId = "";
    String AccessKeySecret = "";
    String SecurityToken = "";
    String Expiration = "";
    String Bucket = "";


    /**
     * The keys are read in order, and getString throws on a missing key, so every field after the
     * first missing key keeps its empty default.
     */
    StsToken(JSONObject stoken) {
        try {
            AccessKeyId = stoken.getString("accessKeyId");
            AccessKeySecret = stoken.getString("accessKeySecret");
            SecurityToken = stoken.getString("securityToken");
            Expiration = stoken.getString("expiration");
            Bucket = stoken.getString("bucket");
        } catch (Exception e) {
        }
    }
}
