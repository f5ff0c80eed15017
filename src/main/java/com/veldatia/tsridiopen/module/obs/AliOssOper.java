/*
 * Uploads a file recorded in OsUploadConfig to Alibaba Cloud OSS and reports the result to a
 * ViewActivity. NewUpload checks the cached STS token. IniteAliOSS fetches a new token through
 * WebapiOperTask and builds or updates the shared OSS client, then calls doNewUpload, which starts
 * an asynchronous put. The client and token live in the singleton and are reused across uploads.
 * Progress and status are written onto the shared obsFileInfo record, and outcomes are reported
 * through doNewUploadResult with the fileID.
 */
package com.veldatia.tsridiopen.module.obs;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.http.OnDataFinishedListener;
import com.veldatia.tsridiopen.http.WebapiOperTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class AliOssOper {
    private static final AliOssOper instance = new AliOssOper();
    /**
     * Shared client. It is created on the first successful token fetch and afterwards only given
     * new credentials.
     */
    private OSS oss = null;
    /**
     * Credentials and bucket from the last token fetch. Its Expiration string decides whether
     * NewUpload can reuse them.
     */
    private StsToken stsToken = null;

    public static AliOssOper getInstance() {
        return instance;
    }

    /**
     * Without a client or token this goes straight to IniteAliOSS, which uploads once the token
     * arrives; otherwise it uploads directly unless the token has expired.
     */
    public void NewUpload(final String fileID, final Context context, final ViewActivity viewActivity) {
        if (this.oss == null || this.stsToken == null) {
            IniteAliOSS(fileID, context, viewActivity);
            return;
        }
        try {
            // Both times are formatted as yyyyMMddHHmm and compared as 12-digit numbers, whose
            // numeric order follows time order to the minute. The token counts as expired only
            // once the current minute is past its expiry minute. Expiration must match yyyy-MM-dd
            // HH:mm:ss, and a parse failure also triggers a refresh.
            String netStamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String expiration = new SimpleDateFormat("yyyyMMddHHmm").format(sdf.parse(this.stsToken.Expiration));
            long exp = Long.parseLong(expiration);
            long cur = Long.parseLong(netStamp);
            if (cur > exp) {
                IniteAliOSS(fileID, context, viewActivity);
                return;
            }
            doNewUpload(fileID, context, viewActivity);
        } catch (Exception e) {
            IniteAliOSS(fileID, context, viewActivity);
        }
    }

    /**
     * Requests a token with pathType=1. When status.code in the response is 1, the data object
     * becomes the token and the upload starts. Any other code, a failed request or a JSON error
     * marks the file as failed. The listener runs on the main thread after the background request.
     */
    public void IniteAliOSS(final String fileID, final Context context, final ViewActivity viewActivity) {
        try {
            WebapiOperTask webapi = new WebapiOperTask();
            webapi.AddListenDataFinished(new OnDataFinishedListener() {
                @Override // com.veldatia.tsridiopen.http.OnDataFinishedListener
                public void onDataSuccessfully(String result) {
                    try {
                        JSONObject jdata = new JSONObject(result);
                        JSONObject jsonSatus = jdata.getJSONObject("status");
                        int code = jsonSatus.getInt("code");
                        if (code != 1) {
                            AliOssOper.this.doNewUploadResultFaird(OsUploadConfig.getInstance().getObsFile(fileID), viewActivity);
                            return;
                        }
                        JSONObject jData = jdata.getJSONObject("data");
                        AliOssOper.this.stsToken = new StsToken(jData);
                        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AliOssOper.this.stsToken.AccessKeyId, AliOssOper.this.stsToken.AccessKeySecret, AliOssOper.this.stsToken.SecurityToken);
                        ClientConfiguration conf = new ClientConfiguration();
                        // Timeouts are 35 seconds for connecting and for the socket, with at most
                        // 5 concurrent requests and 2 retries after an error.
                        conf.setConnectionTimeout(35000);
                        conf.setSocketTimeout(35000);
                        conf.setMaxConcurrentRequest(5);
                        conf.setMaxErrorRetry(2);
                        try {
                            // The client is built once; later refreshes only swap its credential
                            // provider, so its configuration stays as first built.
                            if (AliOssOper.this.oss == null) {
                                AliOssOper.this.oss = new OSSClient(context, ConfigInfo.URL_OssEndpoint, credentialProvider, conf);
                            } else {
                                AliOssOper.this.oss.updateCredentialProvider(new OSSStsTokenCredentialProvider(AliOssOper.this.stsToken.AccessKeyId, AliOssOper.this.stsToken.AccessKeySecret, AliOssOper.this.stsToken.SecurityToken));
                            }
                            if (AliOssOper.this.oss == null) {
                                AliOssOper.this.oss = new OSSClient(context, ConfigInfo.URL_OssEndpoint, credentialProvider, conf);
                            }
                            AliOssOper.this.doNewUpload(fileID, context, viewActivity);
                        } catch (Exception e) {
                            Log.e("IniteAliOSS", e.toString());
                            AliOssOper.this.doNewUploadResultFaird(OsUploadConfig.getInstance().getObsFile(fileID), viewActivity);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        AliOssOper.this.doNewUploadResultFaird(OsUploadConfig.getInstance().getObsFile(fileID), viewActivity);
                    }
                }

                @Override // com.veldatia.tsridiopen.http.OnDataFinishedListener
                public void onDataFailed() {
                    Log.e("HwobsOper", "webapi获取配置失败");
                    AliOssOper.this.doNewUploadResultFaird(OsUploadConfig.getInstance().getObsFile(fileID), viewActivity);
                }
            });
            // execute returns at once; the upload continues in the listener when the response
            // arrives.
            webapi.execute("get", ConfigInfo.URL_GetOssToken + "?pathType=1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the file record, checks that the file exists and that a client is present, then
     * starts an asynchronous put to the token's bucket. Status is 0 when started, 1 while bytes
     * are sent, 2 on success and -1 on failure.
     */
    public void doNewUpload(final String fileID, Context context, final ViewActivity viewActivity) {
        final obsFileInfo cfile = OsUploadConfig.getInstance().getObsFile(fileID);
        try {
            if (cfile == null) {
                doNewUploadResultFaird(cfile, viewActivity);
                return;
            }
            final File file = new File(cfile.filePath);
            if (!file.exists()) {
                doNewUploadResultFaird(cfile, viewActivity);
            } else if (this.oss == null) {
                cfile.setProgress(100L);
                cfile.url = "";
                cfile.status = -1;
                doNewUploadResultFaird(cfile, viewActivity);
            } else {
                cfile.status = 0;
                if (cfile.type == 1) {
                    boolean isdir = file.isDirectory();
                    if (isdir) {
                        cfile.type = 1;
                    }
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String sdir = sdf.format(new Date());
                // Each upload gets its own folder, named by a random number from 0 to 999 followed
                // by the 14-digit local time. For example, random 42 and file a.jpg give
                // temp/upload/42<yyyyMMddHHmmss>/a.jpg, which keeps files with the same name
                // apart.
                String sfilepath = "temp/upload/" + new Random().nextInt(1000) + sdir + "/" + cfile.fileName;
                final PutObjectRequest put = new PutObjectRequest(this.stsToken.Bucket, sfilepath, cfile.filePath);
                // url holds the object key from the start, so it is already set on success; both
                // failure paths clear it.
                cfile.url = sfilepath;
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override // com.alibaba.sdk.android.oss.callback.OSSProgressCallback
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        cfile.status = 1;
                        // Integer percent, multiplied in long before dividing: 512 of 2048 bytes
                        // sent gives 51200 / 2048 = 25.
                        cfile.progress = "" + ((int) ((currentSize * 100) / totalSize));
                    }
                });
                // The callbacks arrive after this method returns; the catch below covers only
                // errors raised while setting up the request.
                this.oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override // com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                        cfile.url = "";
                        cfile.status = -1;
                        AliOssOper.this.doNewUploadResult(cfile, viewActivity);
                        if (clientExcepion != null) {
                            clientExcepion.printStackTrace();
                        }
                    }

                    @Override // com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        cfile.status = 2;
                        AliOssOper.this.doNewUploadResult(cfile, viewActivity);
                    }
                });
            }
        } catch (Exception e) {
            doNewUploadResultFaird(cfile, viewActivity);
        }
    }

    /**
     * Marks the record as failed (progress 100, empty url, status -1) and notifies the activity. A
     * null record, as for an unknown fileID, is dropped without notifying anyone.
     */
    private void doNewUploadResultFaird(obsFileInfo cfile, ViewActivity viewActivity) {
        if (cfile == null) {
            return;
        }
        cfile.setProgress(100L);
        cfile.url = "";
        cfile.status = -1;
        doNewUploadResult(cfile, viewActivity);
    }

    /**
     * Sends only the fileID; the outcome is carried by the status, url and progress fields already
     * set on the record.
     */
    private void doNewUploadResult(obsFileInfo cfile, ViewActivity viewActivity) {
        viewActivity.setObsHand(viewActivity.hand_js_obsUploadFinish, cfile.fileID);
    }
}
