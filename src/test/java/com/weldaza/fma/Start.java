package com.weldaza.fma;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start (README): runs the stand-in, launches the launcher activity as the
 * phone does and each activity the app starts after it, lets the screen settle, prints the texts
 * of the open screens (the top one last) and writes the top one to target/screen.png. With
 * -Dstart.studio=ID it starts as a returning user who chose that studio.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Screens.startServer();
        String studio = System.getProperty("start.studio");
        if (studio != null) {
            Application.getInstance().setTutorialViewed();
            CredentialsManager.getInstance().setGymId(studio);
        }
        // Same action and category a launcher sends, so the splash sees the intent a phone would
        // give it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.weldaza.fma", SplashActivity.class.getName());
        List<Activity> open = new ArrayList<>();
        open.add(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
        // A fixed four-second settle window. It must stay under waitFor's ten-second limit, or the
        // run fails.
        long settle = System.currentTimeMillis() + 4000;
        Screens.waitFor(() -> {
            // Each pass takes at most one newly started activity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                open.add(Robolectric.buildActivity(activityClass(next), next).setup().get());
            }
            // Finished activities are dropped, so the list keeps the open ones in start order,
            // with the top one last.
            open.removeIf(Activity::isFinishing);
            return System.currentTimeMillis() > settle;
        });
        for (Activity activity : open) {
            System.out.println("screen: [" + activity.getClass().getSimpleName() + "]");
            for (String text : Screens.texts(activity)) {
                System.out.println("screen: " + text);
            }
        }
        // At least one activity must still be open here.
        View root = open.get(open.size() - 1).getWindow().getDecorView();
        // The root must have been laid out, because createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name its component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
