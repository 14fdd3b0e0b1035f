package com.pribebex.guard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribebex.guard.service.GuardService;
import com.pribebex.guard.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start as Android does it, and no more: Robolectric creates App from the manifest,
 * GuardService is created and started if App asked for it, MainActivity is launched. Writes a
 * picture of the window to target/launch.png and prints the texts on screen.
 * Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (svc != null && GuardService.class.getName().equals(svc.getComponent().getClassName())) {
            Robolectric.buildService(GuardService.class, svc).create().startCommand(0, 1);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("GuardService running: " + GuardService.running());
        print(root);
    }

    private static void print(View v) {
        if (v instanceof TextView && v.isShown()) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
