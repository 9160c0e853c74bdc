/*
 * Launches the main screen with no registered user and checks that the first screen it starts is
 * registration.
 */
package com.obtemex.myvaultfree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends VaultTest {
    @Test
    public void freshAppOpensRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RegisterActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }
}
