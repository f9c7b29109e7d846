/*
 * Opens the map display screen with one shared place, then the place picker, and checks that each
 * shows its expected label. No map is drawn, so only the screens' texts can be checked. The stub
 * server is started inside the test, and AppStart.reset runs after each test.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMGeography;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map screens on AMap's own map and search packages (no native renderer on the JVM, so no map is drawn). */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    @After
    public void reset() throws Exception {
        AppStart.reset();
    }

    @Test
    public void aSharedLocationOpensOnTheMapAndThePlacePickerOpens() throws Exception {
        AppStart.server();
        JMGeography office = new JMGeography();
        office.latitude = 31.2;
        office.longitude = 121.5;
        office.name = "Office";
        // The place travels as the SHARED_LOCATION extra, and the isFinishing check fails if the
        // screen closes itself on receiving it.
        MapShowActivity show = AppStart.open(MapShowActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MapShowActivity.class).putExtra(MapShowActivity.SHARED_LOCATION, office));
        assertFalse(show.isFinishing());
        assertTrue(AppStart.texts(show).contains(show.getString(R.string.map_show_location)));

        // The picker takes no extras; its search action label shows that its layout was built.
        MapSelectActivity select = AppStart.open(MapSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapSelectActivity.class));
        assertTrue(AppStart.texts(select).contains(select.getString(R.string.action_search)));
    }
}
