/*
 * Runs the SDK with LoadLibraryUtils.loadLibrary shadowed to report failure, so init goes ahead
 * with no native side. The test checks that deInit still returns 0 and replaces the instance. It
 * also checks that a later init builds a new channel instead of handing back the torn-down one,
 * and that deInit succeeds again.
 */
package com.yy.platform.baseservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;

import com.yy.gslbsdk.HttpDnsService;
import com.yy.platform.baseservice.utils.LoadLibraryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The SDK on a device where its native libraries fail to load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoNativeLibrariesTest.LoadingFails.class)
public class NoNativeLibrariesTest {

    /**
     * Robolectric swaps this in for the real loadLibrary in every test of this class, so neither
     * load path is tried.
     */
    @Implements(LoadLibraryUtils.class)
    public static class LoadingFails {
        @Implementation
        protected static boolean loadLibrary(Context ctx, String name) {
            return false;
        }
    }

    @Test
    public void deInitTearsDownAChannelWithoutNativeSide() {
        Context context = RuntimeEnvironment.getApplication();
        // The DNS service is obtained before init, as SdkTestBase does for the other tests.
        HttpDnsService.getService(context, "test", null, "", "");
        IChannel channel = YYServiceCore.init(context, 1001, "key", null, null);

        assertEquals(0, YYServiceCore.deInit());
        assertNotSame(channel, YYServiceCore.getInstance());
        assertNotSame(channel, YYServiceCore.init(context, 1001, "key", null, null));
        assertEquals(0, YYServiceCore.deInit());
    }
}
