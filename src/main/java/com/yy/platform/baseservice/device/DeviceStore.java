package com.yy.platform.baseservice.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * What the SDK keeps on the device, in the app's SharedPreferences: the device id (hdid) and
 * the last good access addresses; and the sdk type that reports carry.
 */
public enum DeviceStore {
    /**
     * One store per process. init must run before the other calls, since until then mPrefs is
     * null.
     */
    INSTANCE;

    private static final String KEY_HDID = "hdid";
    private static final String KEY_DNS = "dns_store";

    private SharedPreferences mPrefs = null;
    private String mSdkType = "";

    public synchronized void init(Context context, long appId) {
        // One file per appId, e.g. appId 123 gives "yyservice_123". Each appId keeps its own hdid
        // and addresses.
        mPrefs = context.getSharedPreferences("yyservice_" + appId, Context.MODE_PRIVATE);
    }

    /**
     * Made once, then the same on every call and start.
     */
    public synchronized String getHdid() {
        String hdid = mPrefs.getString(KEY_HDID, null);
        if (hdid == null) {
            // 32 hex characters: a random UUID with its four dashes removed.
            hdid = UUID.randomUUID().toString().replace("-", "");
            // commit writes before returning, so the id is stored once getHdid returns.
            mPrefs.edit().putString(KEY_HDID, hdid).commit();
        }
        return hdid;
    }

    /**
     * @return the addresses last flushed, empty when none
     */
    public synchronized String[] loadDnsStore() {
        String ips = mPrefs.getString(KEY_DNS, "");
        // Without the empty check, "".split(",") would give one empty address rather than none.
        return ips.isEmpty() ? new String[0] : ips.split(",");
    }

    /**
     * @return 0 when saved, -1 otherwise
     */
    public synchronized int flushDnsStore(String[] ips) {
        // Joined by commas, so an address that holds a comma loads back as two.
        return mPrefs.edit().putString(KEY_DNS, String.join(",", ips)).commit() ? 0 : -1;
    }

    public synchronized void setSdkType(String sdkType) {
        // null is kept as "", so reports never carry "null" as the sdk type.
        mSdkType = (sdkType == null) ? "" : sdkType;
    }

    public synchronized String getSdkType() {
        return mSdkType;
    }
}
