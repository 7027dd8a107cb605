package com.vallevia.droid;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command: the launcher opens Home, the engine comes up, and a screenshot of it lands in target/. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHome() throws Exception {
        Phone phone = new Phone();
        HomeActivity home = phone.launch();
        assertNotNull(phone.find(home, "Starting…"));
        phone.until("Home to show the engine", () -> phone.find(home, "Disconnected") != null);
        assertNotNull(phone.find(home, "No servers"));
        phone.screenshot(home, "home.png");
        // Home's plate buttons and the power button show their art, and every flag ships.
        assertNotNull(Icons.glyph(home, "gear", 0));
        assertNotNull(Icons.glyph(home, "power", 0));
        for (java.lang.reflect.Field flag : R.drawable.class.getFields()) {
            if (flag.getName().startsWith("flag_")) assertNotNull(flag.getName(), Icons.flag(home, flag.getName().substring(5)));
        }
        phone.close();
    }
}
