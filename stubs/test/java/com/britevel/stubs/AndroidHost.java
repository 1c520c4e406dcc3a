// Stand-in for what Android does to start the app: it creates the bound SenderService, hands its binder
// to MainActivity's bindService and launches MainActivity, all inside Robolectric.
package com.britevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;

import com.britevel.sender.MainActivity;
import com.britevel.sender.SenderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android does.
 */
public class AndroidHost {
    /**
     * Creates SenderService, registers its binder for bindService, then creates, starts and resumes
     * MainActivity.
     */
    public static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        SenderService service = Robolectric.buildService(SenderService.class).create().get();
        IBinder binder = service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SenderService.class), binder);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
