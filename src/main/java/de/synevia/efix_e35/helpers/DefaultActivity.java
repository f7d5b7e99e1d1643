/*
 * Base activity that runs runtime permission requests and reports their outcome to caller-supplied
 * callbacks. For a single permission, checkPermission stores the callback and permission in fields
 * and returns true at once when the permission is already granted. Otherwise it starts the request
 * through the launcher registered in onCreate, optionally after a hint dialog, and the answer
 * arrives later through that launcher. Several permissions go through
 * ActivityCompat.requestPermissions and come back in onRequestPermissionsResult under
 * REQUEST_ID_MULTIPLE_PERMISSIONS. Each path keeps one pending callback, so a second request
 * before the first answer replaces it.
 */
package de.synevia.efix_e35.helpers;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class DefaultActivity extends AppCompatActivity
                             implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Tags the multi-permission request so onRequestPermissionsResult handles only its own answer.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    RequestPermissionCallback callback = null;
    String requestedPermission = "";

    ActivityResultLauncher<String> requestPermissionLauncher;
    RequestMultiplePermissionsCallback callbackMultiplePermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register the permissions callback once, while the activity is created; androidx refuses
        // a registration once the activity is started. It reports to the callback stored by the
        // most recent checkPermission call.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    callback.onRequestPermissionFinished(requestedPermission, isGranted);
                });
    }

    public boolean checkPermission(String permission, String hint, RequestPermissionCallback callback) {

        // Set before the check so the launcher's result reports this permission to this callback;
        // they are stored even when the permission is already granted.
        this.callback = callback;
        this.requestedPermission = permission;

        // Here, this is the current activity
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // A null or empty hint skips the dialog and requests directly.
            if (hint != null && hint.length() > 0) {
                // Both branches post to the UI thread, so checkPermission can be called from a
                // background thread.
                runOnUiThread(() -> {
                    HintDialog.show(this, hint,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The system request starts only when this listener fires.
                                    requestPermissionLauncher.launch(permission);
                                }
                            }
                    );
                });
            } else {
                runOnUiThread(() -> {
                    requestPermissionLauncher.launch(permission);
                });
            }
            // false means the answer comes later through the callback; when true is returned the
            // callback is not called at all.
            return false;
        } else {
            // Permission is granted
            return true;
        }
    }

    public interface RequestPermissionCallback {
        void onRequestPermissionFinished(final String permission, final boolean granted);
    }

    public interface RequestMultiplePermissionsCallback {
        void onRequestMultiplePermissionFinished(final String[] permissions, final boolean allGranted);
    }

    public boolean checkMultiplePermissions(String[] permissions,
                                         RequestMultiplePermissionsCallback callbackMultiplePermissions) {
        this.callbackMultiplePermissions = callbackMultiplePermissions;
        boolean permissionAllGranted = true;

        // Checks every permission but requests the whole array, granted ones included; an empty
        // array counts as all granted and returns true without a request.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionAllGranted = false;
            }
        }

        if(permissionAllGranted) {
            return true;
        } else {
            // Request the permissions that are not granted yet
            if (permissions.length>0) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes fall through without calling the callback.
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // If request is cancelled, the result arrays are empty, and nothing is granted.
                boolean allGranted = grantResults.length > 0;

                // Any single non-granted result clears the flag, so {GRANTED, DENIED} reports
                // false.
                if (permissions.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                        }
                    }
                }
                callbackMultiplePermissions.onRequestMultiplePermissionFinished(
                        permissions, allGranted);
        }
    }
}
