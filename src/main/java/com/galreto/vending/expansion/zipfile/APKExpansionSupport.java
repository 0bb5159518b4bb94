package com.galreto.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Finds the app's expansion file where the store puts it:
 * {@code <external storage>/Android/obb/<package>/main.<version>.<package>.obb}.
 */
public class APKExpansionSupport {

    /**
     * Returns the main expansion file as a zip, or null when there is none. The patch file is not
     * looked for.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
                + "/main." + mainVersion + "." + packageName + ".obb");
        // isFile is false for a missing file or a directory, which gives null rather than an
        // exception.
        return obb.isFile() ? new ZipResourceFile(obb.getPath()) : null;
    }
}
