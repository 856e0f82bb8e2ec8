/*
 * Builds Config with initInstance on the Robolectric application and checks the settings shipped
 * with the app and the defaults kept for keys it leaves out. The locale set on the returned
 * instance is then read back through Config.getInstance().
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void readsTheShippedSettingsAndKeepsDefaultsForTheRest() {
        Config config = Config.initInstance(RuntimeEnvironment.getApplication());
        assertEquals("@plaza", config.getPublicId());
        assertEquals(Color.parseColor("#1E6FA8"), config.getBaseColor());
        assertEquals(Config.MenuPosition.left, config.getMenuPosition());
        assertTrue(config.hasDefaultMenuItemPosition());
        assertEquals(1, config.getDefaultMenuItemPosition());
        assertTrue(config.appInApp());
        assertFalse(config.closeOnBack());
        assertFalse(config.hasAgent());
        // The menu button background is transparent because no colour is set for it.
        assertEquals(Color.TRANSPARENT, config.menuButtonBackgroundColor());

        config.setSelectedLocale("es");
        assertEquals("es", Config.getInstance().getSelectedLocale());
    }
}
