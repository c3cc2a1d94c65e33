/*
 * Robolectric test of the settings store on the test application: an unset nearby flag reads true
 * and an unset tracking flag reads false, a stored false wins over that default, and a string set
 * starts empty, then keeps a stored value and reports membership.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.misalia.messefrankfurt.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void nearbyFlagsDefaultOnAndSetsAreKept() {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        assertTrue(settings.getNearbyBooleanValue(SettingsManager.KEY_NEARBY_NOTIFICATION));
        assertFalse(settings.getBooleanValue(SettingsManager.KEY_TRACKING_DISABLED));
        // The flag is stored through the plain boolean setter but read back through the nearby
        // getter, so both must use the same key.
        settings.storeBooleanValue(SettingsManager.KEY_NEARBY_NOTIFICATION, false);
        assertFalse(settings.getNearbyBooleanValue(SettingsManager.KEY_NEARBY_NOTIFICATION));

        assertTrue(settings.getStringSet("tags").isEmpty());
        settings.storeStringSet("tags", Collections.singleton("a"));
        assertTrue(settings.isStringValueInSet("tags", "a"));
        assertEquals(1, settings.getStringSet("tags").size());
    }
}
