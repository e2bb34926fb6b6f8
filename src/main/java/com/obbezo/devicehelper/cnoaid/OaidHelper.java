/*
 * Caches device identifiers from OaidSource in static volatile fields, each filled lazily by
 * double-checked locking on the class and returned as an empty string rather than null. init
 * passes the application to OaidSource once. The getters never check initialized, so a call made
 * before init still goes straight to OaidSource. getDeviceId can also start an asynchronous
 * request whose callback later overwrites the cache.
 */
package com.obbezo.devicehelper.cnoaid;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * 设备标识符获取工具类
 */
public final class OaidHelper {

    /**
     * Set only after OaidSource.init returns, so if that call throws, the flag stays false and a
     * later init tries again.
     */
    private static volatile boolean initialized;
    private static volatile String oaid;
    private static volatile String cachedDeviceId;
    private static volatile String secondaryId;
    private static volatile String legacyId;
    private static volatile String fallbackId;
    private static volatile String tertiaryId;

    private OaidHelper() {
    }

    public static String getOaid() {
        return getOaid(false);
    }

    @Deprecated
    public static String getLegacyId() {
        if (legacyId == null) {
            synchronized (OaidHelper.class) {
                if (legacyId == null) {
                    legacyId = OaidSource.fetchLegacyId();
                }
            }
        }
        // The empty-string replacement happens outside the lock; because this getter checks for
        // null, an empty cached value stops any later refetch.
        if (legacyId == null) {
            legacyId = "";
        }
        return legacyId;
    }

    public static String getFallbackId() {
        if (fallbackId == null) {
            synchronized (OaidHelper.class) {
                if (fallbackId == null) {
                    fallbackId = OaidSource.fetchFallbackId();
                }
            }
        }
        // As in getLegacyId, a null fetch result becomes an empty string and is not fetched again.
        if (fallbackId == null) {
            fallbackId = "";
        }
        return fallbackId;
    }

    /**
     * 获取设备标识ID；为空时异步请求，结果写入缓存，
     * 因此本次调用可能返回空字符串。
     *
     * @param context {@link Context} 应用环境上下文
     * @return 设备标识ID
     */
    public static String getDeviceId(Context context) {
        // Unlike the null-checked getters, this one treats an empty value as unfetched, so an
        // earlier error or empty result is retried on every call.
        if (TextUtils.isEmpty(cachedDeviceId)) {
            synchronized (OaidHelper.class) {
                if (TextUtils.isEmpty(cachedDeviceId)) {
                    cachedDeviceId = OaidSource.fetchDeviceId();
                    if (cachedDeviceId == null || cachedDeviceId.isEmpty()) {
                        // The callback may run after this method returns; it writes the volatile
                        // field for later calls, while this call still returns the empty value.
                        OaidSource.requestDeviceId(context, new IdCallback() {
                            @Override
                            public void onError(Exception exception) {
                                // Stores an empty string, which the next call treats as unfetched
                                // and so retries.
                                cachedDeviceId = "";
                            }

                            @Override
                            public void onSuccess(String id) {
                                cachedDeviceId = id;
                            }
                        });
                    }
                }
            }
        }
        // Covers a null from fetchDeviceId when the callback has not yet written a value.
        if (cachedDeviceId == null) {
            cachedDeviceId = "";
        }
        return cachedDeviceId;
    }

    public static String getSecondaryId(Context context) {
        if (secondaryId == null) {
            synchronized (OaidHelper.class) {
                if (secondaryId == null) {
                    secondaryId = OaidSource.fetchSecondaryId(context);
                }
            }
        }
        // A null result is stored as an empty string, so the context passed to later calls is
        // never used again.
        if (secondaryId == null) {
            secondaryId = "";
        }
        return secondaryId;
    }

    public static String getTertiaryId(Context context) {
        if (tertiaryId == null) {
            synchronized (OaidHelper.class) {
                if (tertiaryId == null) {
                    tertiaryId = OaidSource.fetchTertiaryId(context);
                }
            }
        }
        if (tertiaryId == null) {
            tertiaryId = "";
        }
        return tertiaryId;
    }

    /**
     * @param autoUpdate 选择自动更新的获取方式
     * @return oaid ID
     */
    public static String getOaid(boolean autoUpdate) {
        // An empty value is fetched again on the next call; once a non-empty id is cached,
        // autoUpdate no longer changes the result.
        if (TextUtils.isEmpty(oaid)) {
            synchronized (OaidHelper.class) {
                if (TextUtils.isEmpty(oaid)) {
                    oaid = autoUpdate ? OaidSource.fetchAutoUpdatingOaid() : OaidSource.fetchOaid();
                }
            }
        }
        if (oaid == null) {
            oaid = "";
        }
        return oaid;
    }

    /**
     * 初始化设备标识符获取，只执行一次
     *
     * @param application {@link Application} 应用
     */
    public static void init(Application application) {
        init(application, null);
    }

    /**
     * 初始化设备标识符获取，只执行一次
     *
     * @param application              {@link Application} 应用
     * @param oaidInitializationListener OAID初始化监听器
     */
    public static void init(Application application, OaidInitListener oaidInitializationListener) {
        init(application, false, oaidInitializationListener);
    }

    /**
     * 初始化设备标识符获取，只执行一次
     *
     * @param application {@link Application} 应用
     * @param autoUpdate 是否自动更新
     */
    public static void init(Application application, boolean autoUpdate) {
        init(application, autoUpdate, null);
    }

    /**
     * 初始化设备标识符获取，只执行一次
     *
     * @param application              {@link Application} 应用
     * @param autoUpdate               是否自动更新
     * @param oaidInitializationListener OAID初始化监听器 可空
     */
    public static void init(Application application, boolean autoUpdate, OaidInitListener oaidInitializationListener) {
        // Unlocked fast path; the check is repeated inside the lock so that concurrent first calls
        // run OaidSource.init only once.
        if (initialized) return;
        // A null application returns without setting initialized, so a later call with a real
        // application still initializes.
        if (application == null) return;
        synchronized (OaidHelper.class) {
            if (!initialized) {
                OaidSource.init(application, autoUpdate, oaidInitializationListener);
                initialized = true;
            }
        }
    }

}
