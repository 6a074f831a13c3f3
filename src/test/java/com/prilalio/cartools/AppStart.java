package com.prilalio.cartools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The README's start command: starts the stand-ins, launches the app's launcher activity in Robolectric, runs the
 * main looper for some seconds, prints the visible texts of the screen in front and writes it as a PNG
 * (-Dstart.png). The app's preferences and database are kept in target/start-state between starts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStart.StartApplication.class)
public class AppStart extends AppTestBase {

    private static final File STATE = new File("target/start-state");

    /** The app, with the state of the last start put back before it starts. */
    public static class StartApplication extends CartoolsApplication {
        @Override
        public void onCreate() {
            try {
                copyDir(STATE, getDataDir());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // the car's host points at this machine from the start, never at the device address the code names
            com.prilalio.cartools.util.WifiUtils.setCarHostAddress("127.0.0.1");
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        standin.BackendServer.start();
        standin.DashcamServer.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        front = follow(front);
        String tap = System.getProperty("start.tap");
        if (tap != null) {
            // -Dstart.tap=ID taps the view of that id name on the screen in front, as a user would
            findShown(front.getWindow().getDecorView(), front.getResources().getIdentifier(tap, "id", front.getPackageName()))
                    .performClick();
            front = follow(front);
        }
        // the phone joins the dashcam's Wi-Fi, whose gateway is this machine
        joinCarWifi();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        front = follow(front);
        System.out.println("Screen in front: " + front.getClass().getName());
        View root = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        printTexts(root);
        String png = System.getProperty("start.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + new File(png).getAbsolutePath());
        copyDir(app.getDataDir(), STATE);
    }

    /** Runs the main looper for some seconds, moving on to each activity that the one in front starts as it ends. */
    private static Activity follow(Activity front) throws Exception {
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next != null && front.isFinishing())
                front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            for (int s = 0; s < 10; s++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }
        return front;
    }

    private static View findShown(View view, int id) {
        if (view.getId() == id && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // a pager shows only the page it has scrolled to
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX())
                    printTexts(child);
            }
    }

    private static void copyDir(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files == null)
            return;
        to.mkdirs();
        for (File f : files) {
            if (f.isDirectory())
                copyDir(f, new File(to, f.getName()));
            else
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
