package br.com.lanlelio.smartcanvas.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. Results come back to the caller's onRequestPermissionsResult
 * under the tag given as request code.
 */
public class PermissionUtils {

    /**
     * Calls {@link PermissionCallback#onPermissionsAlreadyGranted()} when every permission is
     * granted. Otherwise asks for the missing ones under {@code tag}, calling
     * {@link PermissionCallback#onPermissionRationale()} first when the system says an explanation
     * should be shown.
     */
    public static void setupPermissions(Activity activity, String[] permissions, int tag, PermissionCallback callback) {
        List<String> missingPermissions = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        if (missingPermissions.isEmpty()) {
            callback.onPermissionsAlreadyGranted();
            return;
        }
        if (showRationale) {
            callback.onPermissionRationale();
        }
        ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), tag);
    }

    /**
     * True when the request under {@code tag} came back with every permission granted (an empty
     * result means the request was cancelled).
     */
    public static boolean isPermissionTagGranted(int tag, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public interface PermissionCallback {

        void onPermissionRationale();

        void onPermissionsAlreadyGranted();
    }
}
