package com.yy.platform.baseservice.utils;

import android.content.Context;

import java.io.File;

/**
 * Loads a native library from the library path, else from the app's native library folder.
 */
public class LoadLibraryUtils {

    /**
     * @return false when neither loads
     */
    public static boolean loadLibrary(Context ctx, String name) {
        // Throwable is caught because a failed load throws UnsatisfiedLinkError, which is an Error
        // and not an Exception.
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            String dir = ctx.getApplicationInfo().nativeLibraryDir;
            if (dir == null) {
                return false;
            }
            try {
                // mapLibraryName gives the platform file name; on Android "foo" becomes
                // "libfoo.so".
                System.load(new File(dir, System.mapLibraryName(name)).getAbsolutePath());
                return true;
            } catch (Throwable e2) {
                return false;
            }
        }
    }
}
