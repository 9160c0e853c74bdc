/*
 * Robolectric routes every show call on a Material transient bottom bar through this shadow, which
 * appends the real object to the static shown list and then calls the real show. The reflector's
 * Direct method reaches the real implementation, so the call does not loop back into this shadow.
 * The list keeps strong references, so recorded snackbars stay reachable for the test to read.
 */
package com.obtemex.myvaultfree;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Holds each snackbar that is shown until the test ends. Material's snackbar queue holds a waiting
 * snackbar only weakly, so a garbage collection could drop it before a test reads it.
 */
@Implements(className = "com.google.android.material.snackbar.BaseTransientBottomBar", isInAndroidSdk = false)
public class ShadowSnackbar {
    static final List<Object> shown = new ArrayList<>();

    @RealObject
    Object snackbar;

    @Implementation
    protected void show() {
        shown.add(snackbar);
        reflector(SnackbarReflector.class, snackbar).show();
    }

    @ForType(className = "com.google.android.material.snackbar.BaseTransientBottomBar")
    interface SnackbarReflector {
        @Direct
        void show();
    }
}
