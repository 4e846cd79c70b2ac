package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app here, and nothing more: Robolectric creates the Application
 * from the manifest, this starts the manifest's launcher activity, runs the main looper and the
 * background work until the app settles, follows the activities the app starts (answering their
 * permission requests as the user would, granting them), then prints the visible texts of the
 * screen it ends on and saves a screenshot to target/screenshot.png. The build has started the
 * stand-in bank server. Run by the start command: mvn -ntp test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private static final long SETTLE_MS = 3000;
    private static final long LIMIT_MS = 60000;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Deque<Activity> stack = new ArrayDeque<>();
        Map<Activity, Intent> startedWith = new HashMap<>();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        push(stack, startedWith, launch);
        ShadowActivity.PermissionsRequest answered = null;
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + LIMIT_MS;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < SETTLE_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            Activity top = stack.peek();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                quietSince = System.currentTimeMillis();
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // An intent for another app (browser, settings): nothing here opens it.
                System.out.println("launcher: outside the app: " + next.getAction() + " " + next.getData());
            } else if (next != null) {
                push(stack, startedWith, next);
                quietSince = System.currentTimeMillis();
            } else if (top.isFinishing() && stack.size() > 1) {
                stack.pop();
                Activity below = stack.peek();
                if (!below.isFinishing()) {
                    // Hands the finished screen's result back, as the system does for startActivityForResult.
                    try {
                        shadowOf(below).receiveResult(startedWith.get(top), shadow.getResultCode(), shadow.getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started with startActivity: no result to hand back
                    }
                }
                quietSince = System.currentTimeMillis();
            }
        }
        Activity activity = stack.peek();
        System.out.println("launcher: screen " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("launcher: text: " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("launcher: screenshot target/screenshot.png");
    }

    private static void push(Deque<Activity> stack, Map<Activity, Intent> startedWith, Intent intent) throws Exception {
        System.out.println("launcher: starts " + intent.getComponent().getClassName());
        Activity activity = start(intent);
        startedWith.put(activity, intent);
        stack.push(activity);
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
