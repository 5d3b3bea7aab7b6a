/*
 * Stand-in for the part of Android that runs the app, under Robolectric: it launches activities
 * the app starts (keeping a back stack, honouring CLEAR_TOP and finish()), creates and starts the
 * services the app starts or stops, and runs the main thread's queue while the app's background
 * threads work.
 */
package com.valtenor.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AndroidHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private final ShadowApplication application;

    public AndroidHost() {
        Application app = RuntimeEnvironment.getApplication();
        application = shadowOf(app);
    }

    /** Starts the app as the launcher does: action MAIN, category LAUNCHER. */
    public Activity launch(Class<? extends Activity> activityClass) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), activityClass);
        push(activityClass, intent);
        step();
        return current();
    }

    /** The activity on top, or null when every activity has finished. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private long lastStep = System.currentTimeMillis();

    /**
     * Moves the main thread's clock on by the real time that passed, runs what became due, and
     * hands on what the app asked for since the last step.
     */
    public void step() {
        // What the app asked for starts first, as on a device, before the clock moves on.
        while (handOn()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        while (handOn()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts and stops what the app asked for; false when it asked for nothing. */
    private boolean handOn() {
        boolean any = false;
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            startService(intent);
            any = true;
        }
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
            any = true;
        }
        while ((intent = application.getNextStartedActivity()) != null) {
            startActivity(intent);
            any = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                // The finished activity is stopped and destroyed here before the one below it
                // resumes, while Android resumes the one below first and stops and destroys the
                // finished one after.
                if (top) {
                    controller.pause().stop();
                }
                controller.destroy();
                stack.remove(i);
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                any = true;
            }
        }
        return any;
    }

    /** Steps until the condition holds; false when the time runs out first. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        step();
        return condition.getAsBoolean();
    }

    /** Waits until an activity of the class is on top, and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForActivity(Class<T> activityClass, long timeoutMillis) {
        if (!waitFor(() -> activityClass.isInstance(current()), timeoutMillis)) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + " on top, found " + current());
        }
        return (T) current();
    }

    /** Presses the device's back button. */
    public void back() {
        current().onBackPressed();
        step();
    }

    /**
     * Android's own Activity.onBackPressed (the fragment back stack is popped first), where
     * Robolectric's shadow only finishes the activity. Named in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class BackButton extends ShadowActivity {

        @ForType(Activity.class)
        interface ActivityBack {
            @Direct
            void onBackPressed();
        }

        @Implementation
        @Override
        protected void onBackPressed() {
            reflector(ActivityBack.class, realActivity).onBackPressed();
        }
    }

    /** Stops every activity and service, as when the process ends. */
    public void shutDown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (i == stack.size() - 1) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        stack.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        step();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The start id is always 1 here, while Android gives each start of a service a new, rising
        // id.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (activityClass.isInstance(stack.get(i).get())) {
                    ActivityController<? extends Activity> target = stack.get(i);
                    boolean onTop = i == stack.size() - 1;
                    if (onTop) {
                        target.pause();
                    }
                    for (int j = stack.size() - 1; j > i; j--) {
                        ActivityController<? extends Activity> above = stack.remove(j);
                        if (j == stack.size()) {
                            above.pause();
                        }
                        above.stop().destroy();
                    }
                    // The intent always goes to the existing activity here, while Android finishes
                    // a standard activity started without FLAG_ACTIVITY_SINGLE_TOP and creates it
                    // anew.
                    target.newIntent(intent);
                    if (!onTop) {
                        target.restart();
                    }
                    target.resume();
                    return;
                }
            }
        }
        push(activityClass, intent);
    }

    private void push(Class<? extends Activity> activityClass, Intent intent) {
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(controller);
        controller.setup();
        if (previous != null) {
            previous.stop();
        }
    }
}
