package com.taldalin.hybridwork.android;

import com.taldalin.hybrid.android.NativeBaseMethod;

/**
 * 内置页面使用的本地方法类，即基础方法
 */
public class ProjectNativeMethod extends NativeBaseMethod {
}
