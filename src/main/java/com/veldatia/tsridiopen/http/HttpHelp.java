/*
 * Sends HTTP requests that carry an API key header and returns the response body as a string.
 * doJsonPost, get and post each build two headers from the current millisecond timestamp:
 * timeStampData holds the timestamp, and apiKeyData holds the middle 16 characters of the enc32
 * hex digest of WEBAPI_KEY followed by that timestamp. They report failure differently: doJsonPost
 * returns an empty string for any status other than 200 and for any exception. get and post return
 * null on an IOException and throw for a status other than 200.
 */
package com.veldatia.tsridiopen.http;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpHelp {
    // Key prefix mixed with the timestamp to build the apiKeyData header
    private static final String WEBAPI_KEY = "YOUR_WEBAPI_KEY";

    /**
     * Sends Json as the request body and returns only the first line of a 200 response. The outer
     * Throwable handler only sees errors that escape the inner Exception handler; it closes the
     * reader and connection before rethrowing.
     */
    public static String doJsonPost(String urlPath, String Json) {
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        String resultData = "";
        try {
            try {
                URL url = new URL(urlPath);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("accept", "application/json");
                // The same timestamp string feeds both the digest and the timeStampData header.
                // enc32 returns 32 hex characters, and substring(8, 24) keeps the 16 in the
                // middle.
                String _ts = "" + System.currentTimeMillis();
                String apiKey = enc32(WEBAPI_KEY + _ts);
                String apiKey2 = apiKey.substring(8, 24);
                conn.setRequestProperty("apiKeyData", apiKey2);
                conn.setRequestProperty("timeStampData", _ts);
                // The body and Content-Length are sent only for non-empty Json. Content-Length
                // counts bytes rather than characters, so a multibyte character adds more than
                // one.
                if (Json != null && !TextUtils.isEmpty(Json)) {
                    conn.setRequestProperty("Content-Length", String.valueOf(Json.getBytes().length));
                    OutputStream outwritestream = conn.getOutputStream();
                    outwritestream.write(Json.getBytes());
                    outwritestream.flush();
                    outwritestream.close();
                }
                // Only one readLine is done, so a body spread over several lines comes back as its
                // first line; a status other than 200 leaves resultData empty.
                if (conn.getResponseCode() == 200) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    resultData = reader.readLine();
                }
                // Cleanup on the normal path. The catch below repeats it because an exception
                // skips these lines.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                }
            }
            return resultData;
        } catch (Throwable th) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e7) {
                    e7.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Issues a request with the connection's default method, GET, and joins every response line
     * without separators, so "a\nb" comes back as "ab". A status other than 200 throws a plain
     * Exception, which the Throwable handler passes on after closing the reader and connection.
     */
    public static String get(String path) throws Exception {
        HttpURLConnection connection = null;
        BufferedReader br = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            String _ts = "" + System.currentTimeMillis();
            String apiKey = enc32(WEBAPI_KEY + _ts);
            String apiKey2 = apiKey.substring(8, 24);
            connection.setRequestProperty("apiKeyData", apiKey2);
            connection.setRequestProperty("timeStampData", _ts);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer();
                while (true) {
                    String temp = br.readLine();
                    if (temp == null) {
                        break;
                    }
                    sb.append(temp);
                }
                String result = sb.toString();
                br.close();
                connection.disconnect();
                return result;
            }
            throw new Exception("请求出现了问题!");
        } catch (IOException e) {
            e.printStackTrace();
            if (br != null) {
                br.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        } catch (Throwable th) {
            if (br != null) {
                br.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
    }

    /**
     * Writes value as the raw request body and reads a 200 response as UTF-8, joining lines
     * without separators as get does. Failure handling also matches get: null on an IOException,
     * and an exception for any other status.
     */
    public static String post(String path, String value) throws Exception {
        HttpURLConnection connection = null;
        BufferedReader br = null;
        PrintWriter writer = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Charset", "utf-8");
            String _ts = "" + System.currentTimeMillis();
            String apiKey = enc32(WEBAPI_KEY + _ts);
            String apiKey2 = apiKey.substring(8, 24);
            connection.setRequestProperty("apiKeyData", apiKey2);
            connection.setRequestProperty("timeStampData", _ts);
            writer = new PrintWriter(connection.getOutputStream());
            writer.print(value);
            // The body must be flushed before getResponseCode, because that call reads the
            // response, and nothing can be written afterwards.
            writer.flush();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuffer sb = new StringBuffer();
                br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                while (true) {
                    String temp = br.readLine();
                    if (temp == null) {
                        break;
                    }
                    sb.append(temp);
                }
                String result = sb.toString();
                br.close();
                writer.close();
                connection.disconnect();
                return result;
            }
            throw new Exception("error!");
        } catch (IOException e) {
            e.printStackTrace();
            if (br != null) {
                br.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        } catch (Throwable th) {
            if (br != null) {
                br.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
    }

    /**
     * Returns the MD5 digest of Input's UTF-8 bytes as 32 lowercase hex characters, two per byte.
     * If MD5 is unavailable, the process ends through System.exit.
     */
    public static String enc32(String Input) {
        MessageDigest mdInst = null;
        try {
            mdInst = MessageDigest.getInstance("MD5");
            mdInst.reset();
            mdInst.update(Input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        byte[] md = mdInst.digest();
        StringBuffer Output = new StringBuffer();
        for (int i = 0; i < md.length; i++) {
            // toHexString drops leading zeros, so byte 0x0a gives "a" and gets a "0" in front to
            // make "0a". Masking with 0xff turns a negative byte such as -1 into 255 ("ff")
            // instead of a sign-extended int.
            if (Integer.toHexString(md[i] & 0xff).length() == 1) {
                Output.append("0");
                Output.append(Integer.toHexString(md[i] & 0xff));
            } else {
                Output.append(Integer.toHexString(md[i] & 0xff));
            }
        }
        return Output.toString();
    }
}
