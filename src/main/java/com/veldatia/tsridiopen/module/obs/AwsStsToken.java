/*
 * Holds the temporary credentials, expiration, bucket and region read from the token API's data
 * object. Keys are read in order and any failure is swallowed, so a missing key leaves that field
 * and all later fields as empty strings.
 */
package com.veldatia.tsridiopen.module.obs;

import org.json.JSONObject;

/**
 * Obs上传授权接口格式数据类
 */
class AwsStsToken {
    String	AccessKeyId="";
    String	SecretAccessKey="";
    String	SessionToken="";
    String	Expiration="";
    String  Bucket = "";
    String  region = "";

    AwsStsToken(JSONObject json){
        try {
            AccessKeyId =  json.getString("accessKeyId");
            SecretAccessKey = json.getString("secretAccessKey");
            SessionToken = json.getString("sessionToken");
            Expiration = json.getString("expiration");
            Bucket=  json.getString("bucket");
            region = json.getString("region");
        } catch (Exception e) {
        }
    }
}
