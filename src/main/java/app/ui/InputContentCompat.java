/*
 * Holds a content URI, its ClipDescription and a link URI behind one interface, and picks the
 * backing object when the class is built. On API 25 and above, a framework InputContentInfo holds
 * the data, so requestPermission reaches the platform and unwrap returns that object. Below API
 * 25, a plain holder keeps the three values, requestPermission does nothing and unwrap returns
 * null. The outer class only stores the chosen implementation in impl.
 */
package app.ui;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class InputContentCompat {
    public final InputContentInfoImpl impl;

    public static final class InputContentInfoApi25 implements InputContentInfoImpl {
        public final InputContentInfo info;

        public InputContentInfoApi25(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.info = new InputContentInfo(contentUri, description, linkUri);
        }

        /**
         * The argument must be a framework InputContentInfo, or the cast throws
         * ClassCastException.
         */
        public InputContentInfoApi25(Object inputContentInfo) {
            this.info = (InputContentInfo) inputContentInfo;
        }

        @Override
        public final ClipDescription getDescription() {
            return this.info.getDescription();
        }

        @Override
        public final void requestPermission() {
            // Hands permission granting to the platform object, which owns the grant.
            this.info.requestPermission();
        }

        @Override
        public final Object unwrap() {
            return this.info;
        }

        @Override
        public final Uri getContentUri() {
            return this.info.getContentUri();
        }

        @Override
        public final Uri getLinkUri() {
            return this.info.getLinkUri();
        }
    }

    public static final class InputContentInfoBase implements InputContentInfoImpl {
        public final Uri contentUri;
        public final ClipDescription description;
        public final Uri linkUri;

        public InputContentInfoBase(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override
        public final ClipDescription getDescription() {
            return this.description;
        }

        /**
         * Left empty because below API 25 there is no platform object to ask for permission.
         */
        @Override
        public final void requestPermission() {
        }

        @Override
        public final Object unwrap() {
            // Null marks that no platform object backs this holder.
            return null;
        }

        @Override
        public final Uri getContentUri() {
            return this.contentUri;
        }

        @Override
        public final Uri getLinkUri() {
            return this.linkUri;
        }
    }

    public interface InputContentInfoImpl {
        ClipDescription getDescription();

        Uri getContentUri();

        Uri getLinkUri();

        void requestPermission();

        Object unwrap();
    }

    /**
     * Takes an implementation as given, with no API-level check.
     */
    public InputContentCompat(InputContentInfoImpl inputContentInfoImpl) {
        this.impl = inputContentInfoImpl;
    }

    public InputContentCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
        InputContentInfoImpl inputContentInfoImpl;
        // InputContentInfo exists only from API 25, so older devices get the plain holder instead.
        if (Build.VERSION.SDK_INT >= 25) {
            inputContentInfoImpl = new InputContentInfoApi25(contentUri, description, linkUri);
        } else {
            inputContentInfoImpl = new InputContentInfoBase(contentUri, description, linkUri);
        }
        this.impl = inputContentInfoImpl;
    }
}
