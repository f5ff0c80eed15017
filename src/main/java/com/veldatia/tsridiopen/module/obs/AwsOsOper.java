/*
 * Uploads a registered file to S3 with temporary credentials. NewUpload checks the cached token's
 * expiry. If the token is still valid it uploads directly; otherwise it calls IniteAwsOs, which
 * fetches new credentials from the web API, rebuilds the S3 client and transfer configuration, and
 * then uploads. doNewUpload finds the file by ID in OsUploadConfig, stores it under a randomised
 * key and writes progress onto the shared obsFileInfo. Success and failure both end in
 * doNewUploadResult, which signals the ViewActivity with the file ID. The singleton's token,
 * client and configuration are reused by later uploads until the token expires.
 */
package com.veldatia.tsridiopen.module.obs;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.veldatia.tsridiopen.activity.ViewActivity;
import com.veldatia.tsridiopen.common.TimeUtil;
import com.veldatia.tsridiopen.data.ConfigInfo;
import com.veldatia.tsridiopen.http.OnDataFinishedListener;
import com.veldatia.tsridiopen.http.WebapiOperTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

/**
 * AWSObs操作类
 */
public class AwsOsOper {
    private static  final  AwsOsOper instance = new AwsOsOper();
    public  static AwsOsOper getInstance() {
        return instance;
    }
    //默认区域 us-east-1
    public  static final Region REGION = Region.getRegion(Regions.US_EAST_1);
    AWSConfiguration configuration = null;
    AWSSessionCredentials credentials = null;
    private  AmazonS3Client sS3Client = null;
    private  AWSCredentialsProvider sMobileClient;
    /**
     * Last token returned by the web API. It stays null until the first successful fetch, and
     * NewUpload reuses it, together with the sS3Client and configuration built from it, until its
     * expiration passes.
     */
    private AwsStsToken stsToken = null;

    /**
     * 获取obs授权配置并执行上传
     * @param fileID 文件上传id
     * @param context 上下文
     * @param viewActivity Activity容器
     */
    public  void IniteAwsOs(String fileID, final Context context, final ViewActivity viewActivity) {
        try {
             WebapiOperTask task = new WebapiOperTask();
             // The listener is attached before execute so the response reaches it. A good response
             // leads to an upload, and a bad or failed one marks the file as failed.
             task.AddListenDataFinished(new OnDataFinishedListener() {
             @Override
             public void onDataSuccessfully( String strResponse) {
                 try {
                     JSONObject retJson = new JSONObject(strResponse);
                     JSONObject jsonSts = retJson.getJSONObject("status");
                     int code = jsonSts.getInt("code");
                     // Any status code other than 1 fails the file with the server's message.
                     if (code != 1) {
                         doNewUploadResultFaird(OsUploadConfig.getInstance().getObsFile(fileID), viewActivity, jsonSts.optString("msg"));
                         return;
                     }
                     // The data object feeds AwsStsToken, so a missing key there leaves that field
                     // and every later field empty instead of failing here.
                     JSONObject stsData = retJson.getJSONObject("data");
                     stsToken = new AwsStsToken(stsData);
                     // Builds {"S3TransferUtility":{"Region":…,"Bucket":…}} so TransferUtility
                     // takes its default bucket and region from the token.
                     JSONObject cfgJson= new JSONObject();
                     JSONObject s3CfgJson= new JSONObject();
                     s3CfgJson.put("Region",stsToken.region);
                     s3CfgJson.put("Bucket",stsToken.Bucket);
                     cfgJson.putOpt("S3TransferUtility",s3CfgJson);
                     // Each getter reads the stsToken field at call time, so after a later fetch
                     // replaces stsToken the same credentials object returns the new values.
                     credentials  = new AWSSessionCredentials() {
                         @Override
                         public String getSessionToken() {
                             return stsToken.SessionToken;
                         }
                         @Override
                         public String getAWSAccessKeyId() {
                             return stsToken.AccessKeyId;
                         }
                         @Override
                         public String getAWSSecretKey() {
                             return stsToken.SecretAccessKey;
                         }
                     };
                     configuration = new AWSConfiguration(cfgJson);
                     Region region =Region.getRegion(stsToken.region);
                     sS3Client = new AmazonS3Client(credentials , region, getClientConfiguration());
                     // doNewUpload records its own failures on the file, so this catch only logs.
                     try {
                         doNewUpload( fileID,   context,   viewActivity);
                     }
                     catch (Exception e) {
                         Log.e("IniteAwsOs", e.toString());
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                     doNewUploadResultFaird(OsUploadConfig.getInstance().getObsFile(fileID), viewActivity, e.toString());
                 }
             }
             @Override
             public void onDataFailed()
             {
                 Log.e("HwobsOper","webapi获取配置失败");
                 doNewUploadResultFaird(OsUploadConfig.getInstance().getObsFile(fileID), viewActivity, "get token failed");
             }
             });
            // Starts the token request; the answer arrives in the listener above.
            task.execute("get", ConfigInfo.URL_GetOssToken+"?pathType=4");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件上传接口
     * @param fileID 文件上传id
     * @param context 上下文
     * @param viewActivity Activity容器
     */
    public void   NewUpload( String fileID,   final Context context, final ViewActivity viewActivity) {
        // With no token yet, one is fetched, and IniteAwsOs performs the upload once it arrives.
        if (stsToken == null) {
            IniteAwsOs( fileID,   context,   viewActivity);
           return;
        }
        try {
            String strCurrTime  = TimeUtil.getInstance().getCurrentTime(10,new SimpleDateFormat("yyyyMMddHHmm"));
            SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // An expiration with a '+' offset after its first character is parsed with the ISO
            // pattern. SimpleDateFormat supports that pattern's X zone letter only from API 24
            // (N), so older devices and other strings keep the plain pattern.
            int index = stsToken.Expiration.indexOf("+");
            if (index > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
                }
            }
            Date expDate = sdf.parse(stsToken.Expiration);
            String strExpTime = new SimpleDateFormat("yyyyMMddHHmm").format(expDate);
            // Both times are fixed-width yyyyMMddHHmm digits, so numeric order is time order at
            // minute precision. For example, a current 1205 against an expiry 1159 on the same day
            // is greater and forces a new token.
            if (Long.parseLong(strCurrTime) > Long.parseLong(strExpTime)) {
                IniteAwsOs( fileID,   context,   viewActivity);
            } else {
                doNewUpload( fileID,   context,   viewActivity);
            }
        }
        catch  (Exception e) {
            IniteAwsOs( fileID,   context,   viewActivity);
        }
    }

    /**
     * 执行动作
     * @param fileID 文件上传id
     * @param context 上下文
     * @param viewActivity Activity容器
     */
    private void doNewUpload(String fileID,Context context,final  ViewActivity viewActivity){
        // Looked up by ID in the shared registry. If the file is absent, the failure call below
        // returns without notifying anyone, because there is no file to report.
        final  obsFileInfo cfile= OsUploadConfig.getInstance().getObsFile(fileID);
        try {
            if (cfile == null) {
                doNewUploadResultFaird( cfile,   viewActivity, "file not exist");
                return;
            }
            final File file = new File(cfile.filePath);
            if (!file.exists()){
                doNewUploadResultFaird( cfile,   viewActivity, "file not exist");
                return;
            }
            Date date=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
            // The key is temp/upload/, a random prefix from 0 to 999 that is not zero-padded, the
            // timestamp, then the file name. For example, 57 and timestamp T give
            // temp/upload/57T/report.pdf. The key is stored in cfile.url before the upload starts.
            String filePath = "temp/upload/" + new Random().nextInt(1000 ) +  sdf.format(date) + "/" + cfile.fileName;
            cfile.url = filePath;
            // A new TransferUtility is built for each upload from the current sS3Client and
            // configuration, so it always uses the latest token.
            TransferUtility transferUtility = TransferUtility.builder()
                    .context(context)
                    .s3Client(sS3Client)
                    .awsConfiguration(configuration)
                    .build();
            // This key-and-file overload uploads into the default bucket taken from configuration.
            TransferObserver observer = transferUtility.upload(cfile.url,  file);
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED is handled here; errors are reported through onError.
                    if (state == TransferState.COMPLETED){
                        cfile.status =  2; //0 未上传 ; 1 上传中; 2 上传完成; -1 上传失败
                        cfile.progress = "100";
                        doNewUploadResult( cfile,   viewActivity );
                    }
                }
                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Computed in long before the cast, so large files do not overflow. For
                    // example, 512 of 2048 bytes gives 25. An empty file gives 0.
                    int percentage = bytesTotal == 0 ? 0 : (int) (bytesCurrent * 100 / bytesTotal);
                    cfile.status =  1; //0 未上传 ; 1 上传中; 2 上传完成; -1 上传失败
                    cfile.progress = "" + percentage;
                }
                @Override
                public void onError(int id, Exception ex) {
                    doNewUploadResultFaird( cfile,   viewActivity, ex.toString());
                }
            });
        }
        catch (Exception e) {
            doNewUploadResultFaird( cfile,   viewActivity, e.toString());
        }
    }

    /**
     * 失败动作
     * @param cfile obs文件信息
     * @param viewActivity Activity容器
     * @param strMessage 错误信息
     */
    private void doNewUploadResultFaird(obsFileInfo cfile,ViewActivity viewActivity,String strMessage) {
        // Without an obsFileInfo there is no fileID to send, so nothing is reported.
        if (cfile == null) {
            return;
        }
        cfile.setProgress(100L);
        // The key is cleared so a failed file carries no url, and status -1 with the message tells
        // the receiver why it failed.
        cfile.url = "";
        cfile.status =  -1; //0 未上传 ; 1 上传中; 2 上传完成; -1 上传失败
        cfile.message = strMessage;
        doNewUploadResult( cfile,   viewActivity );
    }

    /**
     * 上传结果回调
     * @param cfile obs文件信息
     * @param viewActivity Activity容器
     */
    private void doNewUploadResult(obsFileInfo cfile,ViewActivity viewActivity) {
        // Only the fileID goes to the activity; status, progress, url and message travel on the
        // obsFileInfo object held in OsUploadConfig.
        viewActivity.setObsHand(viewActivity.hand_js_obsUploadFinish, cfile.fileID);
     }

    /**
     * Allows up to 10 pooled connections and a 30 s connect timeout. A zero socket timeout means
     * reads wait without limit.
     */
    ClientConfiguration getClientConfiguration() {
        return new ClientConfiguration()
                .withMaxConnections(10)
                .withConnectionTimeout(30 * 1000)
                .withSocketTimeout(0 * 1000);
    }

}
