package com.cyvibex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Each test starts from a fresh stand-in server that both Server classes point at, and from no
 * singletons: Robolectric keeps static fields from one test to the next, so they are forgotten here.
 */
public final class TestEnvironment {

    private static final String[] SINGLETONS = {
            "com.cyvibex.core.model.AppList", "com.cyvibex.core.model.Config",
            "com.cyvibex.core.model.ActivitiesList", "com.cyvibex.core.model.Server",
            "com.cyvibex.core.model.CategoriesList", "com.cyvibex.core.model.CyvibexCore",
            "com.cyvibex.core.model.ContentCondition", "com.cyvibex.core.base.DataHolder",
            "com.belrenia.core.model.Server", "com.belrenia.core.model.Preferences",
            "com.j256.ormlite.android.apptools.OpenHelperManager", "androidx.core.content.FileProvider",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager"};

    public static StandInServer server;

    public static StandInServer start() throws Exception {
        for (String name : SINGLETONS) {
            forget(name);
        }
        server = StandInServer.start();
        com.cyvibex.core.model.Server.SERVER_APP_URL = server.showcaseUrl();
        com.cyvibex.core.model.Server.BASE_URL = server.showcaseUrl() + "api/v1/";
        set("com.belrenia.core.model.Server", "BASE_URL", server.reportsUrl());
        set("com.belrenia.core.model.Server", "PHOTO_URL", server.photoUrl());
        return server;
    }

    public static void stop() {
        // A reply still on its way to this test's screens must not reach the next test.
        com.koushikdutta.ion.Ion.getDefault(org.robolectric.RuntimeEnvironment.getApplication()).cancelAll();
        if (server != null) {
            server.stop();
        }
        try {
            forget("androidx.core.content.FileProvider"); // its roots name this test's folders, as later tests without start() would meet them
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (Ion answers on its own thread), at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens an app as MainActivity does when appInApp is off, and waits until its first content shows. */
    public static com.cyvibex.core.activity.AppActivity openApp(String id) throws InterruptedException {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.cyvibex.core.activity.AppActivity.class).putExtra("APP_PUBLIC_ID", id);
        com.cyvibex.core.activity.AppActivity activity =
                org.robolectric.Robolectric.buildActivity(com.cyvibex.core.activity.AppActivity.class, intent).setup().get();
        await(() -> activity.getSupportFragmentManager().findFragmentById(com.cyvibex.core.R.id.contentContainer) != null
                || activity.isFinishing());
        return activity;
    }

    private static void forget(String className) throws Exception {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException notInTheBuild) {
            return;
        }
        for (Field field : type.getDeclaredFields()) {
            Class<?> kind = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
                    || Modifier.isPublic(field.getModifiers())
                    || kind == String.class || kind.getSimpleName().endsWith("Logger")
                    || kind.getSimpleName().endsWith("Cursor")) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (kind == Boolean.class || kind == boolean.class) {
                field.set(null, false);
            } else if (kind == int.class) {
                field.setInt(null, 0);
            } else if (!kind.isPrimitive()) {
                field.set(null, null);
            }
        }
    }

    private static void set(String className, String fieldName, String value) throws Exception {
        try {
            Class.forName(className).getField(fieldName).set(null, value);
        } catch (ClassNotFoundException notInTheBuild) {
            // the module is not in the build yet
        }
    }
}
