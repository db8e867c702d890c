/*
 * Builds the shared fixture for these Robolectric tests. The constructor empties the static state
 * of the P2P and activity classes and stores one camera in DBCamStore. It registers the same UID
 * in nvcP2PComm, then starts CamListActivity and the P2PCommSev it launched. open() must be called
 * before any helper that touches screen, since it taps row 0 and builds the CamLiveActivity the
 * list asked for. The remaining helpers drive that screen: run advances the main looper, where
 * nvcP2PComm posts frames and events, and ticks calls onTick directly.
 */
package com.zenvonia.BaseESNApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvonia.Muchun.R;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;

/** The host's part, shared by the tests and the start: one stored camera, opened as a user would. */
class Live {
    static final String UID = "CAM-000001";
    /**
     * The password nvcP2PComm checks on connect; passing another storedPwd is how a test gets a
     * password refusal.
     */
    static final String PWD = "admin123";
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<CamListActivity> list;
    /**
     * Both stay null until open() is called.
     */
    ActivityController<CamLiveActivity> controller;
    CamLiveActivity screen;
    final P2PCam camera;

    /** type and caps as nvcP2PComm.addCamera takes them; storedPwd is what the app stored. */
    Live(int type, int caps, int fps, String storedPwd) {
        // Statics of these classes outlive a single test in the same JVM, so singletons and the
        // camera and session tables are emptied before anything new is stored; otherwise a camera
        // or session from an earlier test would still answer.
        for (Class<?> c : new Class<?>[]{nvcP2PComm.class, DBCamStore.class, P2PCamManager.class, P2PCommSev.class, CamListActivity.class, CamLiveActivity.class}) {
            resetStatics(c);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BeanCam bean = new BeanCam(UID, "Front door", storedPwd);
        DBCamStore.getInstance(app).addCamera(bean);
        // The camera side always gets PWD whatever storedPwd is; type and caps set its largest
        // size and which LED and talk commands it accepts.
        nvcP2PComm.addCamera(UID, PWD, type, caps, fps);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Started from the package's launch intent, as a launcher would start it; setup() carries
        // it through to resumed.
        list = Robolectric.buildActivity(CamListActivity.class, launch).setup();
        // The list is expected to have started P2PCommSev; its intent is taken from the shadow
        // application and only create() is run.
        Robolectric.buildService(P2PCommSev.class, shadowOf(app).getNextStartedService()).create();
        camera = P2PCamManager.getInstance().getCamera(bean.getID());
    }

    Live() {
        // HD with H.264 (1280x720 at most), IR, PWM LED and talk but no all-LED switch, 15 frames
        // a second and the matching password.
        this(nvcP2PComm.TYPE_HD | nvcP2PComm.TYPE_H264, nvcP2PComm.CAP_IRLED | nvcP2PComm.CAP_PWMLED | nvcP2PComm.CAP_TALK, 15, PWD);
    }

    /** Taps the camera in the list and opens the live view the list asked for. */
    Live open() {
        ListView listView = list.get().getListView();
        // List rows are not created by themselves here; populateItems makes them so row 0 can be
        // clicked.
        shadowOf(listView).populateItems();
        shadowOf(listView).performItemClick(0);
        // Built from the intent the list passed to startActivity, so whatever extras the list
        // added reach the screen.
        controller = Robolectric.buildActivity(CamLiveActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        screen = controller.get();
        // the screen's own one-second timer runs in real time; the tests call onTick instead
        screen.frameTimerTask.cancel();
        return this;
    }

    void run(long ms) {
        // Moves the looper clock by ms and runs what falls due, including nvcP2PComm's frame
        // runnables every 1000/fps ms: at 15 fps, run(1000) delivers about 15 frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void ticks(int n) {
        // The looper is not advanced, so no frame arrives between these ticks.
        for (int i = 0; i < n; i++) {
            screen.onTick();
        }
    }

    <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    static String state() {
        return nvcP2PComm.getCameraState(UID);
    }

    /** A finished touch on the live video, from (x1, y1) to (x2, y2). */
    void swipe(int x1, int y1, int x2, int y2) {
        View video = view(R.id.liveImgView);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x2, y2, 0));
        run(10);
    }

    void tap() {
        // A move of only 2 px and 1 px, sent through the same dispatch path as a swipe.
        swipe(200, 150, 202, 151);
    }

    static int drawable(ImageView image) {
        // Icons are compared by the resource id the drawable shadow recorded when it was loaded.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static ProgressDialog dialog() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    long media(int kind) {
        // Reads the same database DBCamStore writes to.
        return DatabaseUtils.queryNumEntries(DBCamStore.getInstance(app).getReadableDatabase(), "media", "kind = ?", new String[]{String.valueOf(kind)});
    }

    /** The file with that ending that the media scanner was given. */
    static File scanned(String suffix) {
        // The first matching path in scan order wins; null means nothing with that ending was
        // scanned.
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            if (path.endsWith(suffix)) {
                return new File(path);
            }
        }
        return null;
    }

    private static void resetStatics(Class<?> c) {
        try {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Primitive statics are left alone, so counters such as nvcP2PComm's next handle
                // keep rising across tests.
                if (!Modifier.isStatic(mod) || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                if (f.get(null) instanceof AutoCloseable) {
                    ((AutoCloseable) f.get(null)).close();
                }
                // Maps are emptied rather than replaced, which also covers final maps; a non-final
                // map is cleared but not nulled, and other final fields keep their value.
                if (f.get(null) instanceof Map) {
                    ((Map<?, ?>) f.get(null)).clear();
                } else if (!Modifier.isFinal(mod)) {
                    f.set(null, null);
                }
            }
        } catch (Exception e) {
            // A reflection or close failure fails the test at construction instead of leaving
            // stale state behind.
            throw new AssertionError(e);
        }
    }
}
