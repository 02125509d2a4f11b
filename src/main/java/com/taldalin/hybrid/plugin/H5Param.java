/*
 * Serializable intent extra carrying the page URL and the name of the class whose static methods
 * the page may call.
 */
package com.taldalin.hybrid.plugin;

import java.io.Serializable;

/**
 * 页面参数：要打开的H5页面，以及页面可调用的本地方法类的类名
 */
public class H5Param implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form readable when the extra is deserialized.
     */
    private static final long serialVersionUID = 1L;
    private final String url;
    private final String nativeMethod;

    public H5Param(String url, String nativeMethod) {
        this.url = url;
        this.nativeMethod = nativeMethod;
    }

    public String getUrl() {
        return url;
    }

    public String getNativeMethod() {
        return nativeMethod;
    }
}
