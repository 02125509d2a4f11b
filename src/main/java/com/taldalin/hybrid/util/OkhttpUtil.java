/*
 * Sends POST requests through one shared OkHttp client and returns the response or its body. Every
 * request body passes through body(), which encrypts it when DevConfig turns encryption on.
 * postDownLoad decrypts the answer under DevConfig's own decryption switch, so both settings must
 * match the server. Invalid URLs and the interceptor's all-attempts-failed case are turned into
 * IOException types, so callers handle only those.
 */
package com.taldalin.hybrid.util;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * okhttp请求工具，失败时由OkhttpInterceptor重试
 */
public class OkhttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One static client serves every call and shares its connection pool; an attempt fails after
     * 10 s without a connection or 30 s without data while reading.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new OkhttpInterceptor(2))
            .build();

    public static Response post(String url) throws IOException {
        // The empty body still passes through body(), so with encryption on the server receives
        // the encrypted form of an empty string. The caller owns the returned Response and must
        // close it.
        return execute(request(url).post(body("")).build());
    }

    /**
     * POST body，返回应答内容流；非2xx应答抛出IOException
     */
    public static InputStream postDownLoad(String url, String body) throws IOException {
        Response response = execute(request(url).post(body(body)).build());
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("请求失败，code=" + response.code() + "，" + url);
        }
        if (DevConfig.isDecry()) {
            // string() reads the whole body and closes it, so the decrypted text is held in memory
            // and the caller has no connection left to close.
            String text = RestEncryUtil.decry(response.body().string(), DevConfig.getDecryType(), DevConfig.getDecryKey());
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
        // This stream reads straight from the connection; the caller must close it to release the
        // response.
        return response.body().byteStream();
    }

    /** okhttp rejects a malformed URL (bad port, host) with IllegalArgumentException; callers catch MalformedURLException. */
    private static Request.Builder request(String url) throws MalformedURLException {
        try {
            return new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            throw (MalformedURLException) new MalformedURLException(e.getMessage() + ": " + url).initCause(e);
        }
    }

    private static RequestBody body(String body) throws IOException {
        if (DevConfig.isEncrypt()) {
            try {
                body = RestEncryUtil.encry(body, DevConfig.getEncryptType(), DevConfig.getEncryptKey());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        return RequestBody.create(body, JSON);
    }

    private static Response execute(Request request) throws IOException {
        try {
            return client.newCall(request).execute();
        } catch (NullPointerException e) {
            // 每次尝试都失败时拦截器返回null，okhttp因此抛出NullPointerException
            throw new IOException("请求失败:" + request.url(), e);
        }
    }
}
