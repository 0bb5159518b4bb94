/*
 * Answers runtime-permission questions for the host activity and starts a proxy activity to
 * request permissions. fbnPermissionsProxy maps integer permission codes to manifest permission
 * strings.
 */
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galreto.extensions.fbnPermissions.fbnPermissionsProxy;
import com.ideaworks3d.marmalade.LoaderAPI;

public class fbnPermissions {

    private static final String TAG = "fbnPermissions";

    // func checking whether we got all necessary permissions.
    public int fbnPermissions_GotAllNecessary() {
        Log.d(TAG, "fbnPermissions_GotAllNecessary called.");
        // Below Android 6.0 (API 23), permissions are granted at install, so 1 is returned without
        // checking. From API 23 on, only the write-external-storage permission decides the result.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || CheckPermission(fbnPermissionsProxy.MY_WRITE_EXTERNAL_STORAGE)) ? 1 : 0;
    }

    // starts the proxy activity that requests the permissions
    public void fbnPermissions_RequestPermission(int permission) {
        Log.d(TAG, "fbnPermissions_RequestPermission called.");
        Intent intent = new Intent(LoaderAPI.getActivity(), fbnPermissionsProxy.class);
        LoaderAPI.getActivity().startActivity(intent);
    }

    // returns 1 if we already have the permission, 0 otherwise
    public int fbnPermissions_CheckPermission(int permission) {
        Log.d(TAG, "fbnPermissions_CheckPermission called1.");
        return CheckPermission(permission) ? 1 : 0;
    }

    /**
     * An integer code the proxy cannot map to a manifest string counts as not granted and never
     * reaches checkSelfPermission.
     */
    private static boolean CheckPermission(int permission) {
        String permStr = fbnPermissionsProxy.GetManifestPermission(permission);
        if (permStr == null) {
            return false;
        }
        int res = ContextCompat.checkSelfPermission(LoaderAPI.getActivity(), permStr);
        return res == PackageManager.PERMISSION_GRANTED;
    }
}
