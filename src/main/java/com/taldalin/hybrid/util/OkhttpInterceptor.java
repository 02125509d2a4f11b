/*
 * OkHttp interceptor that retries a failing request. intercept starts retry at count 0, and each
 * exception from proceed triggers a recursive call with a higher count until the count reaches
 * maxRetry.
 */
package com.taldalin.hybrid.util;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * http请求失败时重试拦截器
 */
class OkhttpInterceptor implements Interceptor {
    private final int maxRetry;

    public OkhttpInterceptor(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {
        return retry(chain, 0);
    }

    Response retry(Interceptor.Chain chain, int retryCount) {
        Request request = chain.request();
        Response response = null;

        try {
            try {
                System.out.println("第" + (retryCount + 1) + "次执行发http请求.");
                response = chain.proceed(request);
            } catch (Exception e) {
                // With maxRetry 2 the request runs at most three times. Once the attempts are used
                // up, the response stays null and is returned.
                if (maxRetry > retryCount) {
                    response = retry(chain, ++retryCount);
                }
            }
        } catch (Throwable throwable) {
        }

        return response;
    }
}
