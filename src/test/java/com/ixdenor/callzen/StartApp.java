package com.ixdenor.callzen;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.ixdenor.callzen.service.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host does: the stand-in server, then the manifest's LAUNCHER activity,
 * the main looper run until the screen settles (the app's own screens it starts are launched in
 * turn); prints what the screen shows and writes target/start-app.png. Run by the README command
 * `mvn -q test -Dtest=StartApp -Dstart=1`; without -Dstart it is skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        assumeTrue(System.getProperty("start") != null);
        TestSupport.server();
        hostServices();
        Activity activity = settle(launch(), 40);
        print(activity);
        File png = new File("target/start-app.png");
        png(activity, png);
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /**
     * The binds the host answers: ResourceManager, bound by the splash screen. Its onCreate is left
     * out: it starts a download worker that nothing here needs and that would outlive the test.
     */
    public static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceManager service = Robolectric.buildService(ResourceManager.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ResourceManager.class),
                service.onBind(new Intent(app, ResourceManager.class)));
    }

    /** The manifest's LAUNCHER activity, created, started and resumed. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    private static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper (clock included) until nothing has changed for `quiet` rounds of 100 ms;
     * an app screen the activity starts is launched and followed. Returns the screen shown last.
     */
    public static Activity settle(Activity activity, int quiet) {
        String last = "";
        for (int still = 0; still < quiet; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                activity = start(next);
                still = 0;
                continue;
            }
            String now = describe(activity);
            still = now.equals(last) ? still + 1 : 0;
            last = now;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    /** The screen as text: the activity, its texts and buttons (with enabled state), any dialog. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        views(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            views(dialog.getWindow().getDecorView(), out, "  ");
        }
        return out.toString();
    }

    private static void views(View v, StringBuilder out, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof Button) {
            out.append(indent).append("[").append(((Button) v).getText()).append("]")
                    .append(v.isEnabled() ? "" : " (disabled)").append("\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(indent).append(((TextView) v).getText()).append("\n");
        }
        if (v instanceof ViewGroup) {
            if (v instanceof AbsListView)
                indent += "- ";
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views(((ViewGroup) v).getChildAt(i), out, indent);
        }
    }

    private static void print(Activity activity) {
        System.out.print(describe(activity));
    }

    /** Draws the activity's window, and a showing dialog's window centred over it, into a PNG. */
    public static void png(Activity activity, File file) throws IOException {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            windows.add(dialog.getWindow().getDecorView());
        View root = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (windows.size() > 1) {
            View d = windows.get(1);
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
