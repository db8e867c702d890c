/*
 * Runs the app once as a user would and saves what it shows. A Live fixture starts the list, which
 * is drawn to list.png. Then open() shows the live view, which after the chosen seconds is drawn
 * to live.png, and its view tree is written to live-views.txt.
 */
package com.zenvonia.BaseESNApp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Starts the app: one stored camera, the list, the service, a tap on the camera and the live
 * view for a few seconds. Writes target/run/list.png, live.png and live-views.txt.
 * Run: mvn -q test -Dtest=StartApp [-Dseconds=5]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {
    @Test
    public void start() throws IOException {
        File out = new File("target/run");
        out.mkdirs();
        Live live = new Live();
        // Half a second of looper time lets posted work run before the list is drawn.
        live.run(500);
        save(live.list.get().getWindow().getDecorView(), new File(out, "list.png"));
        live.open();
        // The system property seconds, 5 by default, sets how much looper time the live view gets
        // before capture.
        live.run(1000L * Integer.getInteger("seconds", 5));
        View decor = live.screen.getWindow().getDecorView();
        save(decor, new File(out, "live.png"));
        try (PrintWriter tree = new PrintWriter(new File(out, "live-views.txt"))) {
            dump(decor, "", tree);
        }
        System.out.println("Wrote " + out.getAbsolutePath() + ": list.png, live.png, live-views.txt");
    }

    private static void save(View view, File file) throws IOException {
        // The bitmap takes the view's laid-out size, and the view draws itself into it; PNG is
        // lossless, so the quality 100 passed to compress has no effect.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void dump(View view, String indent, PrintWriter tree) {
        // One line per view: class name, resource entry name when the id is positive, (hidden)
        // when not VISIBLE, and quoted text for TextViews; children follow two spaces deeper, in
        // child order.
        tree.println(indent + view.getClass().getSimpleName() + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", tree);
            }
        }
    }
}
