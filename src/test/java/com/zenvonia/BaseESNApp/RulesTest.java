/*
 * Checks the live screen against a camera set up per test through Live; each test builds its own
 * Live, so static state starts empty. Most tests first run the looper so the session connects and
 * frames arrive. They then tick the screen's timer, raise power or alarm changes on the camera
 * side, or act on views. Finally they check the camera's state line, dialogs, toasts, media rows
 * or the recorded AVI.
 */
package com.zenvonia.BaseESNApp;

import static com.zenvonia.BaseESNApp.Live.UID;
import static com.zenvonia.BaseESNApp.Live.dialog;
import static com.zenvonia.BaseESNApp.Live.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.zenvonia.Muchun.R;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * HD alone allows 1280x720, FULL_HD 1920x1080 and neither 640x480; H264 is added on top of
     * either.
     */
    private static final int HD = nvcP2PComm.TYPE_HD, FULL_HD = nvcP2PComm.TYPE_FULLHD, H264 = nvcP2PComm.TYPE_H264;

    /** Each kind: its number of labels, what a pick sets, and the resync back to the same pick. */
    @Test
    public void resolutionLabelsPicksAndResyncForEachCameraKind() {
        // Types with H264 show four labels and the others three; on a VGA camera (type 0),
        // position 2 gives 160x120.
        pick(0, 3, 2, "160x120");
        pick(HD, 3, 1, "640x480 mode 3");
        pick(FULL_HD, 3, 2, "320x240");
        pick(FULL_HD | H264, 4, 0, "1920x1080 mode 2");
        pick(HD | H264, 4, 1, "640x480 mode 1");
    }

    private void pick(int type, int labels, int position, String resolution) {
        // Caps 0 and 15 fps; a run and ten ticks let the screen connect and settle before the
        // spinner is read.
        Live live = new Live(type, 0, 15, Live.PWD).open();
        live.run(200);
        live.ticks(10);
        Spinner spinner = live.view(R.id.selLiveResolution);
        assertEquals(labels, spinner.getCount());
        spinner.setSelection(position);
        live.run(200);
        // state() is also the failure message, so a wrong pick shows the whole state line.
        assertTrue(state(), state().startsWith(resolution));
        // Ten more ticks let the screen resync from the camera, and the pick must survive that.
        live.ticks(10);
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    @Test
    public void aStallAfterFramesKeepsTheResolutionAndShowsConnectingWhileOffline() {
        Live live = new Live().open();
        live.run(1000);
        live.ticks(10);
        assertTrue(state().startsWith("1280x720"));
        assertFalse(dialog().isShowing());
        // The looper has stayed still, so no new frame has come in over these ticks; on the
        // eleventh, the screen shows the loading message.
        live.ticks(1);
        assertEquals("Loading video…", shadowOf(dialog()).getMessage().toString());
        // Power off ends the camera-side session; four more frameless ticks turn the message to
        // connecting.
        nvcP2PComm.setPower(UID, false);
        live.ticks(4);
        assertFalse(live.camera.isConnected());
        assertEquals("Connecting…", shadowOf(dialog()).getMessage().toString());
        // A new Live empties the camera table, so the camera is added again, powered on.
        Live dropped = new Live().open();
        dropped.run(1000);
        dropped.ticks(10);
        nvcP2PComm.setPower(UID, false);
        // Counted before the tick, so the check proves that the first tick after going offline
        // shows one new dialog that already says connecting.
        int shown = ShadowDialog.getShownDialogs().size();
        dropped.ticks(1);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Connecting…", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void anAlarmRepeatedWithin2500msIsIgnored() {
        Live live = new Live().open();
        live.run(1000);
        // Type 4, value 2, tag 7; the repeat 100 ms later falls inside 2500 ms and leaves
        // alarmActive set.
        nvcP2PComm.raiseAlarm(UID, 4, 2, 7);
        live.run(100);
        nvcP2PComm.raiseAlarm(UID, 4, 2, 7);
        live.run(100);
        assertTrue(live.screen.alarmActive);
        // Moving the last alarm time back 3000 ms puts the next alarm past the window without
        // waiting; that same alarm then clears alarmActive.
        live.screen.lastAlarmTime -= 3000;
        nvcP2PComm.raiseAlarm(UID, 4, 2, 7);
        live.run(100);
        assertFalse(live.screen.alarmActive);
        // Inside the window again, alarms with other values or tags add no kind 1 row.
        nvcP2PComm.raiseAlarm(UID, 4, 3, 7);
        live.run(100);
        assertEquals(0, live.media(1));
        nvcP2PComm.raiseAlarm(UID, 4, 5, 9);
        live.run(100);
        assertEquals(0, live.media(1));
        // Past the window, the value 3 alarm adds exactly one row.
        live.screen.lastAlarmTime -= 3000;
        nvcP2PComm.raiseAlarm(UID, 4, 3, 7);
        live.run(100);
        assertEquals(1, live.media(1));
    }

    /** The estimate is capped at 25 and restarts with each stats window; with no figure it is 20. */
    @Test
    public void theRecordingFrameRateIsEstimatedPerWindowAndCappedAt25() throws Exception {
        // A VGA camera at 100 fps sends a frame every 10 ms, so a simulated second brings 100
        // frames, well over the cap.
        Live live = new Live(0, 0, 100, Live.PWD).open();
        // Position 2 on a VGA camera is 160x120, as the pick test shows.
        live.<Spinner>view(R.id.selLiveResolution).setSelection(2);
        live.run(1000);
        Thread.sleep(200); // the estimate runs on the wall clock and needs more than 100 ms of it
        assertEquals(25, recordedRate(live));
        Field firstFrameTime = CamLiveActivity.class.getDeclaredField("firstFrameTime");
        firstFrameTime.setAccessible(true);
        // After this, three ticks with no frames leave the new window without a figure.
        firstFrameTime.setLong(live.screen, firstFrameTime.getLong(live.screen) - 60000); // a minute of live view
        live.ticks(3);
        assertEquals(20, recordedRate(live));
        live.run(1000);
        Thread.sleep(200);
        assertEquals(25, recordedRate(live));
    }

    private static int recordedRate(Live live) throws IOException {
        ShadowMediaScannerConnection.reset(); // so the recording made here is the one scanned
        // The first click starts a recording and the second stops it, which finishes the AVI that
        // scanned then finds.
        live.view(R.id.imgLiveRec).performClick();
        live.view(R.id.imgLiveRec).performClick();
        try (RandomAccessFile avi = new RandomAccessFile(Live.scanned(".avi"), "r")) {
            // Byte 132 is the strh rate field, where AviWriter writes the fps given to startRecord
            // (at least 1); RandomAccessFile reads big-endian but AVI is little-endian, hence
            // reverseBytes.
            avi.seek(132);
            return Integer.reverseBytes(avi.readInt());
        }
    }

    @Test
    public void aRefusedTalkShowsTheCamerasError() {
        // Caps 0 leaves out CAP_TALK, so setTalk returns ERR_REFUSED.
        Live live = new Live(HD, 0, 15, Live.PWD).open();
        live.run(1000);
        // A press alone is enough for the refusal to show.
        live.view(R.id.btnChat).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("Refused by the camera", ShadowToast.getTextOfLatestToast());
        assertFalse(live.camera.isTalking());
    }

    @Test
    public void aWrongPasswordNeverConnects() {
        // The app stores "wrong" while the camera expects PWD, so connect returns ERR_PASSWORD.
        Live live = new Live(HD, 0, 15, "wrong").open();
        live.run(1000);
        assertEquals("Wrong camera password", live.camera.getLastErrInfo());
        assertFalse(live.<GLESMyCamView>view(R.id.liveImgView).hasFrameRendered());
        live.ticks(15);
        assertEquals("Connecting…", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void aSnapshotThatCannotBeWrittenIsNotRecorded() {
        Live live = new Live().open();
        live.run(1000);
        // With the parent folder of the camera logo path gone, writing the snapshot file fails and
        // nvcP2PComm.snapshot returns ERR_IO; delete() succeeds only on an empty folder.
        File folder = new File(new SDCardTool(live.app).getCamLogoPath(UID)).getParentFile();
        assertTrue(folder.delete());
        live.view(R.id.imgLiveSnapshot).performClick();
        // A failed write brings neither a toast nor a media row.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, live.media(1));
    }

    @Test
    public void framesOfAnotherSessionAreIgnored() {
        Live live = new Live().open();
        live.run(1000);
        GLESMyCamView video = live.view(R.id.liveImgView);
        // Kept so the check below is by identity: the rendered frame object must not be replaced.
        byte[] shown = video.getRenderFrame();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // Handle plus one belongs to no session of this screen; the JPEG is valid, so only the
        // handle can make the frame be dropped.
        live.screen.onFrameReceived(live.camera.getHandle() + 1, 0, 0, 320, 240, 1, jpeg.toByteArray(), jpeg.size(), null, null);
        assertSame(shown, video.getRenderFrame());
    }
}
