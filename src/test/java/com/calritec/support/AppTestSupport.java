package com.calritec.support;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calritec.uyaniktvbox.ChannelList;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import tv.euroturk.uyaniktvbox.R;

/** What the host does for the app under Robolectric, and the stand-in server's process. */
public final class AppTestSupport {
    public static final int PORT = 18443;

    private AppTestSupport() {
    }

    /** Starts stubs/server as a process of its own before the class's tests and stops it after. */
    public static ExternalResource standInServer() {
        return standInServer("stubs/server/data");
    }

    public static ExternalResource standInServer(String dataDir) {
        return new ExternalResource() {
            private Process process;

            @Override
            protected void before() throws Exception {
                String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                process = new ProcessBuilder(java, "stubs/server/StandInServer.java", dataDir)
                        .redirectErrorStream(true).redirectOutput(new File("target/stand-in-server.log")).start();
                waitFor(() -> {
                    try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }, 30000);
            }

            @Override
            protected void after() {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException ignored) {
                }
            }
        };
    }

    /** A copy of the stand-in's data files under target/, for a test to change; it reads them per request. */
    public static String copyOfData(String name) {
        Path from = Path.of("stubs/server/data");
        Path to = Path.of("target", name);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return to.toString();
    }

    /** A device has an ANDROID_ID; Robolectric's has none until it is given one. */
    public static void giveDeviceAnId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /**
     * The app's singletons outlive a test in Robolectric's sandbox, holding the previous test's
     * context: a new process starts without them.
     */
    public static void newProcess() throws Exception {
        clear("com.calritec.uyaniktvlib.ChannelListManager", "_instance");
        clear("com.calritec.uyaniktvlib.ImageLoader", "_instance");
        clear("com.calritec.uyaniktvlib.UtilsManager", "_instance");
        clear("com.calritec.uyaniktvlib.TVGuideManager", "_instance");
        clear("com.calritec.uyaniktvbox.GooglePurchaseManager", "_manager");
    }

    private static void clear(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Opens the launcher activity and waits until it shows the channel grid. */
    public static ActivityController<ChannelList> openGrid() {
        ActivityController<ChannelList> controller = Robolectric.buildActivity(ChannelList.class).setup();
        GridView grid = controller.get().findViewById(R.id.gridview);
        waitUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null);
        return controller;
    }

    /** The message of the dialog shown last, or null. */
    public static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper, its clock keeping pace with the real one, until the condition holds:
     * the app's worker threads post to it.
     */
    public static void waitUntil(BooleanSupplier condition) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 20000);
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
