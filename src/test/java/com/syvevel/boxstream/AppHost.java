/*
 * Starts the app the way Android would, but in Robolectric and against a LocalDropboxServer
 * serving a folder on disk. linkAccount goes from the launcher activity through the sign-in
 * screen; start passes its result on to DonateActivity and then to openBoxStream, which creates
 * the player service, binds it and opens BoxStream. The controllers are kept in public fields so
 * that tests can move the lifecycle forward and reach the service. waitFor is the common way to
 * let background work finish: it drains the main looper between checks of the condition. The
 * reflection helpers read and set private fields of the app.
 */
package com.syvevel.boxstream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;
import com.syvevel.boxstream.stubs.DropboxSignIn;
import com.syvevel.boxstream.stubs.LocalDropboxServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does what Android does to start the app, with the stand-ins of stubs/ in place of Dropbox: the
 * launcher from the manifest, sign-in, the screens the app starts, and the service bound.
 */
public class AppHost {
    /**
     * The Robolectric application; its shadow records every activity, service and broadcast the
     * app starts or sends.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final LocalDropboxServer server;
    /**
     * Set by openBoxStream and null before it, which stop checks for.
     */
    public ServiceController<BackgroundPlayerService> serviceController;
    public ActivityController<BoxStream> boxStreamController;

    /**
     * AuthActivity.result, LinkActivity's client and BoxStream's client are static and persist
     * across tests in the same process, so each is reset before anything runs.
     */
    public AppHost(File dropboxFolder) {
        server = new LocalDropboxServer(dropboxFolder);
        AuthActivity.result = null;
        setStatic(LinkActivity.class, "m_api", null);
        BoxStream.setDropboxApi(null);
    }

    /** Launcher, link button, sign-in, back to LinkActivity; returns what it started next. */
    public Intent linkAccount() throws Exception {
        // Resolves the launcher activity from the manifest and loads it by name, so the test
        // follows whatever activity the manifest declares as the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> link = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        link.get().findViewById(R.id.auth_button).performClick();
        Intent auth = shadowOf(app).getNextStartedActivity();
        // Fails fast with the intent in the message when the link button does not open the Dropbox
        // sign-in activity.
        if (!AuthActivity.class.getName().equals(auth.getComponent().getClassName()))
            throw new AssertionError("Sign-in not started: " + auth);
        DropboxSignIn.complete(server);
        // Replays the lifecycle of coming back from another activity, so LinkActivity handles the
        // sign-in result on resume, the same way it would on a device.
        link.pause().stop().restart().start().resume();
        // Returns the activity LinkActivity started once signed in; in AccountTest this is
        // DonateActivity.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the app from its launcher to BoxStream, bound to its service, with the folder listed. */
    public BoxStream start() throws Exception {
        // Each step passes on the intent the previous screen started, so the extras the app puts
        // on them reach the next screen unchanged.
        Intent donate = linkAccount();
        Robolectric.buildActivity(DonateActivity.class, donate).setup();
        return openBoxStream(shadowOf(app).getNextStartedActivity());
    }

    public String storedToken() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ACCESS_SECRET", null);
    }

    public BoxStream openBoxStream(Intent intent) {
        // BoxStream gets a client for the stored token, so it lists the local folder; the token
        // must already be stored when this runs.
        BoxStream.setDropboxApi(server.client(storedToken()));
        Intent serviceIntent = new Intent(app, BackgroundPlayerService.class);
        // Only created, not started; start commands are delivered to the service by tests through
        // serviceController.
        serviceController = Robolectric.buildService(BackgroundPlayerService.class, serviceIntent).create();
        // Robolectric binds nothing by itself, so bindService calls for this component are
        // answered with the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundPlayerService.class), serviceController.get().onBind(serviceIntent));
        boxStreamController = Robolectric.buildActivity(BoxStream.class, intent).setup();
        BoxStream boxStream = boxStreamController.get();
        // The adapter is set only after the first listing completes, so returning earlier would
        // hand tests an empty screen.
        waitFor(() -> boxStream.getListAdapter() != null);
        return boxStream;
    }

    public BackgroundPlayerService service() {
        return serviceController.get();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds from the first call; on timeout an AssertionError is thrown
        // instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task posted to the main looper, including results that background
            // tasks post through a Handler, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting");
            try {
                // The short sleep gives background threads time to finish and post their results
                // before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void stop() {
        if (serviceController != null)
            serviceController.destroy();
    }

    /** The file names of the rows BoxStream lists, in its order. */
    public static List<String> rows(BoxStream boxStream) {
        // Casts to DropboxEntriesAdapter, so a screen showing any other adapter fails here with a
        // ClassCastException.
        DropboxEntriesAdapter adapter = (DropboxEntriesAdapter) boxStream.getListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); ++i)
            names.add(adapter.getFilename(i));
        return names;
    }

    /** Reads a private field of the app, as the host sees the object. */
    static Object read(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class of the owner, so a field declared
            // in a superclass is not found and an AssertionError is thrown.
            return field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> cls, String name, Object value) {
        try {
            // A null target is allowed because the field is static.
            field(cls, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
