// Stand-in for what Android does to start the app: it creates the bound SenderService, hands its binder
// to MainActivity's bindService and launches MainActivity, all inside Robolectric. Like a phone that runs
// one copy of the app at a time, it ends the copies a test started when the test is over.
package com.britevel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.britevel.sender.MainActivity;
import com.britevel.sender.R;
import com.britevel.sender.RoomListAdapter;
import com.britevel.sender.SenderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does.
 */
public class AndroidHost {
    private static final List<ServiceController<SenderService>> sServices = new ArrayList<>();
    private static final List<ActivityController<MainActivity>> sActivities = new ArrayList<>();

    /**
     * Creates SenderService, registers its binder for bindService, then creates, starts and resumes
     * MainActivity.
     */
    public static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SenderService> service = Robolectric.buildService(SenderService.class).create();
        sServices.add(service);
        // Android hands onBind the Intent used to bind; here it gets null.
        IBinder binder = service.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SenderService.class), binder);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        sActivities.add(activity);
        return activity;
    }

    /**
     * Ends the copies of the app that were started: the connection is closed as the user would, then
     * the activity and the service are destroyed. Tests call it when they are over.
     */
    public static void stopApps() {
        for (ServiceController<SenderService> service : sServices) {
            ((SenderService.SenderBinder) service.get().onBind(null)).disconnect();
        }
        for (ActivityController<MainActivity> activity : sActivities) {
            if (!activity.get().isDestroyed()) {
                destroy(activity);
            }
        }
        for (ServiceController<SenderService> service : sServices) {
            service.destroy();
        }
        sServices.clear();
        sActivities.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Destroys the activity, waking the room scan thread from its sleep so that it ends at once.
     */
    private static void destroy(ActivityController<MainActivity> activity) {
        Thread scanThread;
        try {
            RecyclerView list = activity.get().findViewById(R.id.main_room_list);
            Field field = RoomListAdapter.class.getDeclaredField("mUpdateThread");
            field.setAccessible(true);
            scanThread = (Thread) field.get(list.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Android does not interrupt app threads on destroy; this waker does, so the scan thread
        // ends with the activity.
        Thread waker = new Thread(() -> {
            while (scanThread.isAlive()) {
                scanThread.interrupt();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        waker.start();
        activity.pause().stop().destroy();
        try {
            waker.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
