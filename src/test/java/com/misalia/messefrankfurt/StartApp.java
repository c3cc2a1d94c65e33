package com.misalia.messefrankfurt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the local fair server, then the launcher as Android starts it, under
 * Robolectric; prints what the dashboard shows and saves a screenshot to target/start.png.
 * Run with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        print(main, "first start");
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        View screen = print(main, "dashboard");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        AppRunner.stopServer();
    }

    private static View print(MainActivity main, String title) {
        View screen = main.getWindow().getDecorView();
        System.out.println("== " + title + ": " + AppRunner.shownFragment(main).getClass().getSimpleName());
        for (String text : AppRunner.shownTexts(screen)) {
            System.out.println("   " + text);
        }
        return screen;
    }
}
