/*
 * Passes both permission callbacks, unchanged, to a listener built by Dexter's dialog-on-denial
 * builder. The nested Builder forwards the title, message and button text to that builder and
 * wraps its result when build() is called.
 */
package net.qualavik.naturalforms.util;

import android.content.Context;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Multi-permission listener that shows a dialog (title, message, one button) when any of the
 * requested permissions is denied. A thin wrapper around Dexter's
 * {@link DialogOnAnyDeniedMultiplePermissionsListener}, which has the same builder.
 */
public class DialogPermissionListener implements MultiplePermissionsListener {
    /**
     * Every callback is handed to this listener, and it is set only through Builder.build().
     */
    private final MultiplePermissionsListener dexterListener;

    /**
     * The constructor is private, so instances come only from Builder.
     */
    private DialogPermissionListener(MultiplePermissionsListener dexterListener) {
        this.dexterListener = dexterListener;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        dexterListener.onPermissionsChecked(report);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        dexterListener.onPermissionRationaleShouldBeShown(permissions, token);
    }

    public static class Builder {
        /**
         * Each with... call changes this Dexter builder and returns this Builder for chaining, so
         * the calls may come in any order before build().
         */
        private final DialogOnAnyDeniedMultiplePermissionsListener.Builder builder;

        private Builder(Context context) {
            builder = DialogOnAnyDeniedMultiplePermissionsListener.Builder.withContext(context);
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder withTitle(String title) {
            builder.withTitle(title);
            return this;
        }

        public Builder withMessage(String message) {
            builder.withMessage(message);
            return this;
        }

        /**
         * The button text is a string resource id, while the title and the message are plain
         * strings.
         */
        public Builder withButtonText(int buttonTextResId) {
            builder.withButtonText(buttonTextResId);
            return this;
        }

        public DialogPermissionListener build() {
            // Wraps whatever the Dexter builder produces from the settings given so far.
            return new DialogPermissionListener(builder.build());
        }
    }
}
