/*
 * Each test opens the live view through the Live helper, advances time with run and ticks, and
 * checks views, toasts, stored media records and the string from state(). Calls such as
 * nvcP2PComm.setPower, raiseAlarm and setResolution change the camera from outside the app, so the
 * screen's reaction to them can be checked. The numbers passed to media match
 * BeanMediaRec.KIND_IMAGE (1) and KIND_VIDEO (2).
 */
package com.zenvonia.BaseESNApp;

import static com.zenvonia.BaseESNApp.Live.UID;
import static com.zenvonia.BaseESNApp.Live.dialog;
import static com.zenvonia.BaseESNApp.Live.drawable;
import static com.zenvonia.BaseESNApp.Live.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.Muchun.R;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

/** One test a job of the live view, through the list, the service and the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Device type with both the HD and H.264 bits, which makes VideoProps.ISHDH264Device true.
     */
    private static final int HD264 = nvcP2PComm.TYPE_HD | nvcP2PComm.TYPE_H264;

    @Test
    public void startListsTheCameraAndOpensItsLiveView() {
        Live live = new Live();
        ListView list = live.list.get().getListView();
        // Row 0's text comes from the stored camera name through the adapter's getView.
        assertEquals("Front door", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        live.open();
        // The loading dialog shows as soon as the screen opens and carries the camera's name as
        // its title.
        assertTrue(dialog().isShowing());
        assertEquals("Front door", shadowOf(dialog()).getTitle().toString());
        live.run(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.screen.getRequestedOrientation());
        // A fresh BeanCam has id 0, which no stored camera has, so the live view finishes during
        // create.
        Intent unstored = new Intent(live.app, CamLiveActivity.class).putExtra("cam", new BeanCam(UID, "Back door", Live.PWD));
        ActivityController<CamLiveActivity> closed = Robolectric.buildActivity(CamLiveActivity.class, unstored).create();
        assertTrue(closed.get().isFinishing());
        closed.destroy();
    }

    @Test
    public void framesShowAndTheLabelsTick() {
        Live live = new Live().open();
        live.run(1000);
        assertFalse(dialog().isShowing());
        assertTrue(live.<GLESMyCamView>view(R.id.liveImgView).hasFrameRendered());
        TextView time = live.view(R.id.lbLiveTime);
        TextView fps = live.view(R.id.lbLiveFps);
        // Clearing the label first proves the later text was written by the ticks, not left over
        // from before.
        time.setText("");
        live.ticks(2);
        assertTrue(time.length() > 0);
        // After two ticks the rate label is still empty; the third tick fills it in a form such as
        // "12.5 fps, 340 KB/s, 1.25 MB", with a non-zero rate.
        assertEquals("", fps.getText().toString());
        live.ticks(1);
        assertTrue(fps.getText().toString().matches("\\d+\\.\\d fps, [1-9][\\d.]* KB/s, \\d+\\.\\d\\d MB"));
    }

    @Test
    public void aTapShowsTheToolPanelAndItsSubPanelsOneAtATime() {
        Live live = new Live().open();
        live.run(1000);
        View panel = live.view(R.id.frmLiveTool);
        live.tap();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel survives nine ticks after a tap and hides on the tenth.
        live.ticks(9);
        assertEquals(View.VISIBLE, panel.getVisibility());
        live.ticks(1);
        assertEquals(View.GONE, panel.getVisibility());
        live.tap();
        View brightness = live.view(R.id.layToolBrt), contrast = live.view(R.id.layToolCst), led = live.view(R.id.layLedCtl);
        live.view(R.id.imgLiveToolBrt).performClick();
        assertTrue(brightness.isShown());
        live.view(R.id.imgLiveToolCst).performClick();
        // Opening one sub-panel hides the one open before, and pressing its button again closes
        // it.
        assertTrue(contrast.isShown() && !brightness.isShown());
        live.view(R.id.imgLedToolCtl).performClick();
        assertTrue(led.isShown() && !contrast.isShown());
        live.view(R.id.imgLedToolCtl).performClick();
        assertFalse(led.isShown());
        // A tap while the panel shows hides it at once.
        live.tap();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void aDoubleTapTogglesOrientation() {
        Live live = new Live().open();
        live.run(1000);
        live.tap();
        // Puts the first tap 500 ms further in the past without a real wait.
        live.screen.lastTapTime -= 500;
        live.tap();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.screen.getRequestedOrientation());
        live.tap();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.screen.getRequestedOrientation());
    }

    @Test
    public void aSwipePansOrTiltsByItsLength() {
        Live live = new Live().open();
        live.run(1000);
        // A mostly horizontal swipe moves pan only: 200 px right gives pan 10, while its 10 px of
        // vertical travel leaves tilt 0.
        live.swipe(100, 100, 300, 110);
        assertTrue(state().contains("pan 10  tilt 0"));
        // Shorter and reversed swipes step less and the other way: 30 px left takes pan from 10 to
        // 8, 150 px up raises tilt to 7, and 20 px down takes it to 5.
        live.swipe(300, 100, 270, 100);
        assertTrue(state().contains("pan 8  tilt 0"));
        live.swipe(100, 300, 110, 150);
        assertTrue(state().contains("pan 8  tilt 7"));
        live.swipe(100, 100, 100, 120);
        assertTrue(state().contains("pan 8  tilt 5"));
    }

    @Test
    public void theFlipButtonsTurnTheImage() {
        Live live = new Live().open();
        live.run(1000);
        live.tap();
        // Each button toggles its own axis: H alone gives H-, adding V gives HV, and H again
        // leaves -V.
        live.view(R.id.imgLiveFlipH).performClick();
        assertTrue(state().contains("flip H-"));
        live.view(R.id.imgLiveFlipV).performClick();
        assertTrue(state().contains("flip HV"));
        live.view(R.id.imgLiveFlipH).performClick();
        assertTrue(state().contains("flip -V"));
    }

    @Test
    public void aSliderSendsEverySixthChangeAndTheFinalValue() {
        Live live = new Live().open();
        live.run(1000);
        live.tap();
        live.view(R.id.imgLiveToolBrt).performClick();
        SeekBar brightness = live.view(R.id.sekLiveBrt);
        // The drag starts with onStartTrackingTouch; values 61 to 65 are only five changes, so
        // none is sent and the camera keeps 50.
        live.screen.onStartTrackingTouch(brightness);
        for (int value = 61; value <= 65; value++) {
            brightness.setProgress(value);
        }
        assertTrue(state().contains("brightness 50"));
        // 66 is the sixth change since the drag began, so it is sent.
        brightness.setProgress(66);
        assertTrue(state().contains("brightness 66"));
        brightness.setProgress(70);
        // Releasing sends the last value, 70, even though it is not a sixth change.
        live.screen.onStopTrackingTouch(brightness);
        assertTrue(state().contains("brightness 70"));
        SeekBar contrast = live.view(R.id.sekLiveCst);
        // The contrast slider is set and released without a drag start; the check is that the
        // release sends 30.
        contrast.setProgress(30);
        live.screen.onStopTrackingTouch(contrast);
        assertTrue(state().contains("contrast 30"));
    }

    @Test
    public void theResolutionSpinnerPicksAndFollowsTheCamera() {
        Live live = new Live().open();
        live.run(1000);
        live.ticks(10);
        Spinner spinner = live.view(R.id.selLiveResolution);
        // Four sizes are offered, with HD first.
        assertEquals(4, spinner.getCount());
        assertEquals("HD", spinner.getItemAtPosition(0));
        // Changing the size through nvcP2PComm, outside the screen, must move the spinner to
        // position 2 within 100 ms.
        nvcP2PComm.setResolution(live.camera.getHandle(), 640, 480, 3);
        live.run(100);
        assertEquals(2, spinner.getSelectedItemPosition());
        // Choosing position 3 sends 320x240, which the camera state then begins with.
        spinner.setSelection(3);
        live.run(100);
        assertTrue(state().startsWith("320x240"));
    }

    @Test
    public void aSnapshotIsSavedRecordedAndScanned() {
        Live live = new Live().open();
        live.run(1000);
        live.tap();
        live.view(R.id.imgLiveSnapshot).performClick();
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        File jpeg = Live.scanned(".jpg");
        // The snapshot lands in the camera's UID folder, the same folder as its logo, and exactly
        // one image record is stored.
        assertEquals(new File(new SDCardTool(live.app).getCamLogoPath(UID)).getParent(), jpeg.getParent());
        assertEquals(1280, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
        assertEquals(1, live.media(1));
    }

    @Test
    public void recordingWritesAnAviOfTheFrames() throws IOException {
        Live live = new Live().open();
        live.run(1000);
        live.tap();
        ImageView record = live.view(R.id.imgLiveRec);
        record.performClick();
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.live_recing, drawable(record));
        live.run(1000);
        live.ticks(1);
        // After about a second the elapsed label shows a value under ten seconds.
        assertTrue(((TextView) live.view(R.id.rdRecing)).getText().toString().matches("00:00:0\\d"));
        record.performClick();
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.live_rec, drawable(record));
        File avi = Live.scanned(".avi");
        // A JPEG named after the recording, with .jpg appended, is written beside it.
        assertTrue(new File(avi + ".jpg").exists());
        assertEquals(1, live.media(2));
        try (RandomAccessFile file = new RandomAccessFile(avi, "r")) {
            byte[] riff = new byte[4];
            file.readFully(riff);
            assertEquals("RIFF", new String(riff));
            // In a standard AVI file, offset 48 holds the main header's total frame count, stored
            // little-endian (hence reverseBytes); at least 10 frames must have been written.
            file.seek(48);
            assertTrue(Integer.reverseBytes(file.readInt()) >= 10);
        }
    }

    @Test
    public void aRecordingThatDiesRestartsInANewFile() {
        Live live = new Live().open();
        live.run(1000);
        live.view(R.id.imgLiveRec).performClick();
        live.ticks(1);
        // Cutting the power kills the running recording, which isRecordAlive reports.
        nvcP2PComm.setPower(UID, false);
        live.run(500);
        assertFalse(live.camera.isRecordAlive());
        nvcP2PComm.setPower(UID, true);
        live.run(1000);
        // When the camera returns, the recording restarts by itself, so two video records exist,
        // one per file.
        assertTrue(live.camera.recording && live.camera.isRecordAlive());
        assertEquals(2, live.media(2));
    }

    @Test
    public void theIrLedButtonSwitchesTheLed() {
        Live live = new Live().open();
        live.run(1000);
        ImageView led = live.view(R.id.imgLed);
        assertEquals(View.VISIBLE, led.getVisibility());
        // Each click flips the IR LED, and the button picture follows the camera's reported state.
        led.performClick();
        assertTrue(state().contains("IR 1"));
        assertEquals(R.drawable.led_on, drawable(led));
        led.performClick();
        assertTrue(state().contains("IR 0"));
        assertEquals(R.drawable.led_off, drawable(led));
    }

    @Test
    public void thePwmLedPanelSwitchesAndDimsTheLed() {
        Live live = new Live().open();
        live.run(1000);
        live.tap();
        live.view(R.id.imgLedToolCtl).performClick();
        ImageView control = live.view(R.id.imgLedCtl);
        SeekBar level = live.view(R.id.sekLed);
        // The first click switches the PWM LED on at level 90 and moves the slider there; the
        // second switches it off but keeps 90.
        control.performClick();
        assertTrue(state().contains("LED 1/90"));
        assertEquals(90, level.getProgress());
        control.performClick();
        assertTrue(state().contains("LED 0/90"));
        assertEquals(R.drawable.btn_led_c, drawable(control));
        // Releasing the slider at 40 both sets the level and switches the LED back on.
        level.setProgress(40);
        live.screen.onStopTrackingTouch(level);
        assertTrue(state().contains("LED 1/40"));
        assertEquals(R.drawable.btn_led_o, drawable(control));
    }

    @Test
    public void theAllLedSwitchTogglesOnCamerasThatHaveIt() {
        // Only CAP_ALLSWITCH is given, so the IR button is hidden and the LED tool button acts as
        // the all-LED switch.
        Live live = new Live(HD264, nvcP2PComm.CAP_ALLSWITCH, 15, Live.PWD).open();
        live.run(1000);
        live.tap();
        ImageView all = live.view(R.id.imgLedToolCtl);
        assertEquals(View.VISIBLE, all.getVisibility());
        assertEquals(View.GONE, live.view(R.id.imgLed).getVisibility());
        // The first click closes all LEDs, and the second opens them again.
        all.performClick();
        assertTrue(state().contains("all off"));
        assertEquals(R.drawable.btn_led_c, drawable(all));
        all.performClick();
        assertTrue(state().contains("all on"));
        assertEquals(R.drawable.btn_led_o, drawable(all));
    }

    @Test
    public void talkRunsWhileTheButtonIsHeldAndStops1500msAfter() {
        Live live = new Live().open();
        live.run(1000);
        ImageView talk = live.view(R.id.btnChat);
        AudioManager audio = live.app.getSystemService(AudioManager.class);
        // Touches are dispatched straight to the button; talking starts on ACTION_DOWN and puts
        // the audio into communication mode.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(state().contains("talking"));
        assertEquals(R.drawable.btn_talk1, drawable(talk));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // After release, talking still runs at 1400 ms and has stopped by 1600 ms, bracketing the
        // 1500 ms delay.
        live.run(1400);
        assertTrue(state().contains("talking"));
        live.run(200);
        assertFalse(state().contains("talking"));
        assertEquals(R.drawable.btn_talk0, drawable(talk));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void alarmsSaveTheLogoAndThenCopyIt() throws IOException {
        Live live = new Live().open();
        live.run(1000);
        // The first alarm marks the alarm active and writes the camera's logo file.
        nvcP2PComm.raiseAlarm(UID, 4, 2, 7);
        live.run(100);
        File logo = new File(new SDCardTool(live.app).getCamLogoPath(UID));
        assertTrue(live.screen.alarmActive && logo.exists());
        // A second alarm makes a snapshot that is a byte-for-byte copy of that logo and stores one
        // image record.
        nvcP2PComm.raiseAlarm(UID, 4, 3, 8);
        live.run(100);
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(logo.toPath()), Files.readAllBytes(Live.scanned(".jpg").toPath()));
        assertEquals(1, live.media(1));
    }

    @Test
    public void onlineAndOfflineEventsRefreshRecordAndLedState() {
        Live live = new Live().open();
        live.run(1000);
        live.view(R.id.imgLiveRec).performClick();
        // The IR LED is switched on through the library and the status is re-read, so the LED
        // button has an on state to keep.
        nvcP2PComm.setIRLed(live.camera.getHandle(), 1);
        live.camera.refreshStatus();
        // Going offline keeps the LED picture on and hides the recording label; coming back online
        // shows the label again.
        nvcP2PComm.setPower(UID, false);
        live.run(100);
        assertEquals(R.drawable.led_on, drawable(live.view(R.id.imgLed)));
        assertEquals(View.GONE, live.view(R.id.rdRecing).getVisibility());
        nvcP2PComm.setPower(UID, true);
        live.run(100);
        assertEquals(View.VISIBLE, live.view(R.id.rdRecing).getVisibility());
    }

    @Test
    public void withoutFramesTheScreenLowersRelaysReconnectsAndGivesUp() {
        Live live = new Live().open();
        // Without frames, counted from open: the loading dialog is still up after 7 ticks, the
        // size drops to 320x240 at tick 8, the relay is in use by tick 15, another reconnect
        // follows by tick 25, and the screen gives up at tick 71 but not at 70.
        live.ticks(7);
        assertTrue(dialog().isShowing());
        live.ticks(1);
        assertTrue(state().startsWith("320x240"));
        live.ticks(7);
        assertEquals(2, live.camera.getConnectMode());
        long relayed = live.camera.getHandle();
        live.ticks(10);
        // A new handle with mode still 2 shows a reconnect over the relay rather than a switch
        // back.
        assertTrue(live.camera.getHandle() != relayed && live.camera.getConnectMode() == 2);
        assertEquals("Connecting…", shadowOf(dialog()).getMessage().toString());
        live.ticks(45);
        assertFalse(live.screen.isFinishing());
        live.ticks(1);
        assertEquals("Network timeout, the camera does not answer", ShadowToast.getTextOfLatestToast());
        assertTrue(live.screen.isFinishing());
        // Giving up leaves the camera's mode reading 1, the mode without the relay.
        assertEquals(1, live.camera.getConnectMode());
    }

    @Test
    public void aLowFrameRateOnHdH264LowersTheResolution() {
        Live live = new Live(HD264, 0, 5, Live.PWD).open();
        live.run(1000);
        live.<Spinner>view(R.id.selLiveResolution).setSelection(3);
        live.run(100);
        // Each pass waits 3000 ms and three ticks; the encode mode stays 2 at the start of all
        // three passes and reads 4 only after the third.
        for (int window = 0; window < 3; window++) {
            assertTrue(state().startsWith("320x240 mode 2"));
            live.run(3000);
            live.ticks(3);
        }
        assertTrue(state().startsWith("320x240 mode 4"));
    }

    @Test
    public void backOrCancelWhileLoadingClosesTheScreen() {
        Live live = new Live().open();
        live.screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(live.screen.isFinishing());
        // With the camera off the dialog stays up, so cancelling it is the second way out, and it
        // too finishes the screen.
        nvcP2PComm.setPower(UID, false);
        live.open();
        dialog().cancel();
        live.run(10);
        assertTrue(live.screen.isFinishing());
    }

    @Test
    public void leavingStopsRecordingAndRefreshesTheThumbnail() throws ReflectiveOperationException {
        // The flag is static and outlives each test, so it is cleared first.
        CamShow4Activity_Meiboyi.sNeedRefresh = false;
        Live live = new Live().open();
        live.run(1000);
        live.view(R.id.imgLiveRec).performClick();
        live.controller.pause().stop().destroy();
        // The timer is private, so reflection reads it; Timer.schedule throws
        // IllegalStateException once the timer is cancelled, which proves destroy cancelled it.
        Field timer = CamLiveActivity.class.getDeclaredField("frameTimer");
        timer.setAccessible(true);
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(live.screen)).schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        assertFalse(live.camera.recording || live.camera.isRecordAlive());
        assertTrue(CamShow4Activity_Meiboyi.sNeedRefresh);
        ListView list = live.list.get().getListView();
        live.run(100);
        // The thumbnail is still absent 100 ms after leaving and present by 2100 ms, so the list
        // redraws after a delay.
        assertNull(((TextView) list.getChildAt(0)).getCompoundDrawables()[0]);
        live.run(2000);
        assertNotNull(((TextView) list.getChildAt(0)).getCompoundDrawables()[0]);
    }
}
