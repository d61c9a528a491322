/*
 * Asks for the app's runtime permissions in one batch through the Dexter library. The outcome goes
 * to a DialogPermissionListener built with a fixed title, message and OK button, and request
 * errors are logged.
 */
package net.qualavik.naturalforms.util;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

public class PermissionUtil
{
    public static void requestAllPermissions(Activity activity)
    {
        DialogPermissionListener dialogPermissionListener =
                DialogPermissionListener.Builder.withContext(activity)
                        .withTitle("Required Permissions")
                        .withMessage("naturalForms requires access to all requested permissions for proper operation. Please restart the app and try again.")
                        .withButtonText(android.R.string.ok)
                        .build();

        // Nothing is requested until check() is called, and results arrive asynchronously through
        // the listeners, not as a return value.
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK)
                .withListener(dialogPermissionListener)
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        // Request errors, such as starting a request while another is still
                        // running, only go to logcat under the Dexter tag.
                        Log.e("Dexter", "There was an error: " + error.toString());
                    }
                })
                .check();
    }
}
