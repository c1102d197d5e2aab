package com.teldebex.allplay.soundstage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Zone;

import com.teldebex.allplay.soundstage.manager.PlayToManager;
import com.teldebex.allplay.soundstage.manager.WebServerManager;
import com.teldebex.allplay.soundstage.service.ApplicationService;
import com.teldebex.allplay.soundstage.upnp.skifta.UPnPManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part of a run under Robolectric: what the phone and a process start give the app (a
 * signed package, Wi-Fi, started services, the main looper), and what a process end takes away.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A signed package, Wi-Fi on, and the phone's web server on loopback at a free port. */
    public static void start() throws Exception {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[] { new Signature("0a0b0c") };
        System.setProperty(WebServerManager.HOST_PROPERTY, "127.0.0.1");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(WebServerManager.PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
        }
        wifi(true);
    }

    /** Turns Wi-Fi on or off and tells the app, as the system's connectivity broadcast does. */
    public static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Runs the services the app asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Loads the app as StartActivity does, through ApplicationService command 1, and gives its
     * answer (3 done, -1 failed).
     */
    public static int load() throws Exception {
        final int[] answer = { 0 };
        Intent intent = new Intent(Intent.ACTION_SYNC, null, app(), ApplicationService.class);
        intent.putExtra("receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultCode;
            }
        });
        intent.putExtra("command", 1);
        app().startService(intent);
        runServices();
        waitFor(() -> answer[0] != 0);
        return answer[0];
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets threads work and the main looper run until the condition holds (10 s at most). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** What a process end does: the managers' threads and servers stop and their singletons go. */
    public static void stop() throws Exception {
        PlayToManager.getInstance().stopManager();
        WebServerManager.getInstance().stop();
        UPnPManager upnp = UPnPManager.getInstance(app());
        if (upnp.isRunning()) {
            upnp.stop();
        }
        for (String name : new String[] { "manager.PlayToManager", "manager.WebServerManager", "manager.PlaylistManager",
                "manager.ImageManager", "manager.BrowserManager", "upnp.skifta.UPnPManager", "upnp.UPnPProvider",
                "provider.LocalProvider", "provider.InputModeProvider", "provider.PlaylistProvider",
                "service.ConnectionChangeReceiver", "activity.PreferenceActivity" }) {
            Field field = Class.forName("com.teldebex.allplay.soundstage." + name).getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The speaker stand-in's zone with this display name, null when there is none. */
    public static Zone zone(String name) {
        for (Zone zone : PlayToManager.getInstance().getAvailableZones()) {
            if (zone.getDisplayName().equals(name)) {
                return zone;
            }
        }
        return null;
    }

    /** The main screen's browse level: its title, then its rows. */
    public static List<String> rows(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.main_browse_list);
        List<String> rows = new ArrayList<String>();
        rows.add(((TextView) main.findViewById(R.id.main_browse_title)).getText().toString());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.main_row_title)).getText().toString());
        }
        return rows;
    }

    /** Taps the main screen's browse row with this title and waits for what it opens. */
    public static void tap(Activity main, String title) throws Exception {
        int position = rows(main).indexOf(title) - 1;
        if (position < 0) {
            throw new AssertionError(title + " in " + rows(main));
        }
        ((ListView) main.findViewById(R.id.main_browse_list)).performItemClick(null, position, position);
        View progress = main.findViewById(R.id.main_browse_progress);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** The screen's name, the texts shown on it, and those of the dialog on top. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder("Screen: ").append(activity.getClass().getSimpleName()).append('\n');
        texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Lets an ActivityGroup (PreferenceActivity) start its tabs through LocalActivityManager: on a
     * phone the platform answers that the app's own activities are no SDK-sandbox ones, which
     * Robolectric's package manager cannot, so that check is left out.
     */
    public static void allowActivityGroups() throws Exception {
        Field field = Class.forName("com.android.sdksandbox.flags.Flags").getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        final Object flags = field.get(null);
        Class<?> type = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        if (!java.lang.reflect.Proxy.isProxyClass(flags.getClass())) {
            field.set(null, java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                    (proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE
                            : method.invoke(flags, args)));
        }
    }
}
