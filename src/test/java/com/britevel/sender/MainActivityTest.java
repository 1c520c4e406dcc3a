package com.britevel.sender;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.britevel.stubs.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts on the main page with the service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stops the app after each test, so the next test starts a fresh activity.
     */
    @After
    public void stopApp() {
        AndroidHost.stopApps();
    }

    @Test
    public void startsOnMainPageWithServiceBound() {
        MainActivity activity = AndroidHost.startApp().get();

        assertTrue(activity.findViewById(R.id.main_room_list).isShown());
        assertTrue(activity.findViewById(R.id.main_ip_edit_text).isShown());
        // A non-null binder shows the service is bound.
        assertNotNull(activity.getSenderBinder());
    }
}
