/*
 * Shows the live video of one stored P2P camera full screen and turns touches and a tool panel
 * into camera commands: resolution, brightness, contrast, flip, LED, snapshot, recording, talk and
 * pan/tilt swipes. Stream callbacks such as onFrameReceived, onStreamEvent, onAlarm and the device
 * online/offline hooks update counters and pass UI work to uiHandler as numbered messages. A
 * one-second timer posts code 3 to drive onTick, which computes fps and traffic, resyncs the
 * resolution controls, hides the tool panel and escalates reconnect steps while no data arrives.
 * Counters such as idleTicks, frameCount, toolHideCounter and the recording flags are shared
 * between the callbacks and onTick. onCreate must find the camera first, or the screen finishes at
 * once.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.Muchun.R;
import com.zenvonia.p2pComm.CamZoomView;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.StreamHelper;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CamLiveActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, CamZoomView.ZoomGestureListener, GLESMyCamView.GestureListener {
    public static boolean sLiveFlag = false;
    public static boolean sPaused = false;
    /**
     * Set in onStart and cleared in onStop and onDestroy, so getInstance returns null whenever
     * this screen is stopped.
     */
    private static CamLiveActivity sInstance = null;
    /**
     * Cleared in onCreate, and again in finishSnapshotScan once a decoder snapshot has been handed
     * to the media scanner.
     */
    public static boolean sSnapshotPending = false;
    private RadioButton recTimeLabel = null;
    private TextView titleLabel;
    private TextView liveTimeLabel;
    private TextView liveFpsLabel;
    private GLESMyCamView liveView;
    private boolean isResumed;
    private P2PCam camera;
    /**
     * Counts onProgressChanged calls since the last value sent to the camera, so only every sixth
     * change goes out while a slider is dragged; onStartTrackingTouch resets it.
     */
    private int progressThrottle = 0;
    String[] resolutionLabels;
    /**
     * Set while code itself changes the spinner or sliders, so the sliders' listeners do not echo
     * values back to the camera.
     */
    private boolean suppressListener = false;
    /**
     * The spinner position last set from the camera or picked by the user. The spinner reports a
     * position later, so a report of this one is not sent back to the camera.
     */
    private int syncedPosition = -1;
    /**
     * Ticks left before syncResolutionSelection may move the spinner again. A user pick sets it to
     * 10, onTick counts it down, and the resync runs when it reaches 0, so the camera has time to
     * apply the new mode before the spinner follows its reported size.
     */
    private int resolutionSetDelay = 0;
    /**
     * Built with this activity as its listener; onTouch feeds it every event, and long presses are
     * enabled in initViews.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Daemon timer that runs frameTimerTask once per second; onDestroy cancels it.
     */
    private Timer frameTimer;
    /**
     * Bytes received in the current stats window; resetFrameStats clears it together with
     * frameCount, elapsedSeconds and firstFrameTime.
     */
    private int byteCount;
    private int frameCount;
    /**
     * Resumed ticks in the current stats window; onTick closes the window once this exceeds 2.
     */
    private int elapsedSeconds;
    /**
     * Wall-clock time of the first frame in the current window, or 0 until one arrives; getFps
     * measures its duration from here.
     */
    private long firstFrameTime;
    /**
     * Becomes true once updateRecordTimer sees the camera recording. While it is true, a record
     * writer that is no longer alive is restarted rather than treated as stopped.
     */
    private boolean recordTimerActive = false;
    private Date recordStartTime;
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
    /**
     * Seconds with no data, counted in onTick and reset by frames and addTraffic. It drives the
     * escalation: lower resolution, relay, reconnect and finally leaving the screen.
     */
    private int idleTicks;
    /**
     * False until the first non-null frame after onStart. Until then a packet does not reset
     * idleTicks, and ticks 8 and 10 drop to the lowest resolution.
     */
    private boolean hasFrame = false;
    private int screenWidth;
    private int screenHeight;
    /**
     * Running byte total for the whole visit; resetFrameStats leaves it alone, and onTick shows it
     * in megabytes.
     */
    private int totalByteCount;
    private SimpleDateFormat dateTimeFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
    Toast toast = null;
    /**
     * Frame size captured when a recording starts, or when handleRecordRestart reopens one.
     */
    int recordWidth = 0;
    int recordHeight = 0;
    /**
     * Set by updateRecordState when an active recording's writer has died. The next real frame in
     * onFrameReceived clears it and posts code 10 with the frame size, so the restarted file opens
     * at the current size.
     */
    volatile boolean restartPending = false;
    private String recordFilePath;
    private SDCardTool sdCardTool;
    private FrameLayout toolPanel = null;
    private Spinner resolutionSpinner = null;
    private ImageView brightnessIcon = null;
    private ImageView contrastIcon = null;
    private SeekBar brightnessSeek = null;
    private SeekBar contrastSeek = null;
    private ImageView snapshotButton = null;
    private ImageView recordButton = null;
    private ImageView flipVButton = null;
    private ImageView flipHButton = null;
    /**
     * Seconds the tool panel stays up. Interactions set it to 10, and onTick counts it down and
     * hides the panel at 0. A value of 0 from a tap hides the panel at once.
     */
    private int toolHideCounter = 0;
    /**
     * Stays 0 until getFps derives it from the current window; then it is kept and clamped to 25.
     */
    private int realFps = 0;
    private ImageView ledIcon = null;
    private ImageView talkButton = null;
    private LinearLayout ledToolLayout = null;
    private ImageView ledCtlIcon = null;
    private SeekBar ledSeek = null;
    private LinearLayout brightnessToolLayout = null;
    private LinearLayout contrastToolLayout = null;
    private ImageView brightnessToolIcon = null;
    private ImageView contrastToolIcon = null;
    private ImageView ledToolIcon = null;
    private ArrayAdapter resolutionAdapter;
    final int retryLimit = 6;
    /**
     * Consecutive stats windows below 10 fps on an HD H264 device; the third one triggers
     * switchToLowerResolution when the spinner already shows its last entry.
     */
    private int lowFpsCounter = 0;
    private byte[] lastFrameData = null;
    private int lastFrameLength = 0;
    /**
     * Bitmap built by handleFrameMessage. The previous one is recycled before it is replaced, and
     * it is dropped in onStart and onDestroy.
     */
    Bitmap frameBitmap = null;
    int frameHeight = 0;
    int frameWidth = 0;
    /**
     * Decode mode reported with the last frame. A value of 2 makes handleFrameMessage copy raw
     * pixels instead of decoding JPEG, and allows MP4 recording.
     */
    int decodeMode = 0;
    /**
     * Time of the last single tap; handleSingleTap treats a second tap within 400 ms as a double
     * tap.
     */
    long lastTapTime = 0;
    /**
     * Joined for up to one second in onDestroy when set.
     */
    private Thread frameThread = null;
    private int statusBarTop;
    /**
     * Connect mode read in onStart; on the final timeout onTick sets useRelay when it equals 2
     * before reconnecting.
     */
    int connectMode = 0;
    /**
     * True only while the talk button is held. A release clears it before stopTalk runs 1500 ms
     * later, so a press in between keeps the talk open.
     */
    volatile boolean talking = false;
    /**
     * Set when message 11 forced landscape because the screen was not already in landscape; onStop
     * uses it to request portrait again.
     */
    boolean restartOnOrientation = false;
    private ProgressDialog progressDialog = null;
    /**
     * Shared debounce clock for alarm values 2 and 3 in onAlarm; a repeat within 2500 ms is
     * skipped unless the alarm Tag differs.
     */
    long lastAlarmTime = 0;
    private int lastToggleTag;
    private int lastSnapshotTag;
    /**
     * Toggled by alarm value 2. While true, onFrameReceived counts frames without drawing them,
     * and snapshot requests copy the logo file through takeSnapshot instead.
     */
    boolean alarmActive = false;
    /**
     * Records which path the last saveSnapshot used, so a manual save knows whether to report now
     * or poll the renderer first.
     */
    private boolean snapshotViaDecoder = false;
    /**
     * False from onPause until onResume. onFrameReceived and handleFrameMessage do nothing while
     * it is false.
     */
    private volatile boolean isAlive;
    private StreamHelper streamHelper;
    /**
     * Decoder-made snapshot that finishSnapshotScan still has to hand to the media scanner once
     * rendering finishes.
     */
    File snapshotFile = null;
    /**
     * Runs on the timer's own thread, so it only posts code 3. onTick then runs on uiHandler's
     * thread, where views may be touched.
     */
    TimerTask frameTimerTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 3;
            uiHandler.sendMessage(msg);
        }
    };
    /**
     * Returns the activity while it is between onStart and onStop, and null otherwise.
     */
    public static CamLiveActivity getInstance() {
        return sInstance;
    }
    /**
     * Runs UI work posted from timers and stream callbacks. Codes: 1 frame or dialog dismissal, 3
     * tick, 4 control resync, 5 record state, 6 LED icons, 7 tap, 8 delayed talk stop, 10 record
     * restart, 11 forced rotation, 12 snapshot scan poll, 13 manual frame snapshot, 14 logo
     * capture, 15 snapshot copied from the logo. Other codes are ignored.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleFrameMessage(msg);
                    return;
                case 3:
                    onTick();
                    return;
                case 4:
                    syncResolutionSelection();
                    return;
                case 5:
                    updateRecordState();
                    return;
                case 6:
                    updateLedState();
                    return;
                case 7:
                    onSingleTapUp(null);
                    return;
                case 8:
                    stopTalk();
                    return;
                case 10:
                    handleRecordRestart(msg);
                    return;
                case 11:
                    toggleOrientation();
                    // Remembers the forced rotation so onStop can request portrait again.
                    restartOnOrientation = true;
                    return;
                case 12:
                    finishSnapshotScan();
                    return;
                case 13:
                    takeSnapshotDelayed();
                    return;
                case 14:
                    updateCameraLogo();
                    return;
                case 15:
                    takeSnapshot();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Cancelling any progress dialog, by touch outside or by back, leaves the live screen rather
     * than only closing the dialog.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            finishActivity();
        }
    };

    /**
     * Sets up a no-title, full-screen window that stays on. It looks up the camera whose ID comes
     * in the "cam" extra and finishes at once when none is found. Otherwise it asks the camera to
     * prepare live view and refresh its status and parameters, makes its SD-card folder, builds
     * the controls, and starts the one-second tick. An ID of 0 is treated as no camera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cam_live_meiboyi);
        sdCardTool = new SDCardTool(this);
        BeanCam beanCam = (BeanCam) getIntent().getSerializableExtra("cam");
        if (beanCam.getID() == 0) {
            camera = null;
        } else {
            camera = P2PCamManager.getInstance().getCamera(beanCam.getID());
        }
        if (camera != null) {
            camera.initLive();
            camera.refreshStatus();
            camera.refreshVideoParams();
            sdCardTool.makeCamFolder(camera.getDevUID());
            // HD H264 devices get four resolution labels and the rest three. selectResolution and
            // syncResolutionSelection shift positions by one when there are three.
            if (camera.videoProps.ISHDH264Device()) {
                resolutionLabels = new String[]{getString(R.string.str_resu_HD), getString(R.string.str_resu_High), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
            } else {
                resolutionLabels = new String[]{getString(R.string.str_resu_HD), getString(R.string.str_resu_Middle), getString(R.string.str_resu_Low)};
            }
        } else {
            // Without a stored camera there is nothing to show.
            finish();
            return;
        }
        recordTimerActive = false;
        totalByteCount = 0;
        sSnapshotPending = false;
        // Must run after resolutionLabels is filled, because initViews builds the spinner adapter
        // from it.
        initViews();
        frameTimer = new Timer(true);
        // The first tick comes one second after creation, then one every second.
        frameTimer.schedule(frameTimerTask, 1000, 1000);
        idleTicks = 0;
        liveView.setLowResMode(!camera.videoProps.ISHDH264Device());
        streamHelper = new StreamHelper();
        isAlive = true;
    }

    /**
     * Opens an indeterminate, cancelable dialog titled with the camera name and stores it in
     * progressDialog. Cancelling it runs cancelListener, which finishes the screen.
     */
    void showProgress(String msg) {
        progressDialog = ProgressDialog.show(this, titleLabel.getText(), msg, true, true, cancelListener);
    }

    void showLoadingDialog() {
        showProgress(getString(R.string.str_live_loading));
    }

    /**
     * Resets the per-visit state and shows the loading dialog, which handleFrameMessage dismisses
     * once a frame is shown. When the screen is not in landscape, message 11 rotates it and marks
     * the rotation for onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        System.gc();
        restartOnOrientation = false;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            Message msg = Message.obtain();
            msg.what = 11;
            uiHandler.sendMessage(msg);
        }
        frameBitmap = null;
        sInstance = this;
        idleTicks = 0;
        lastTapTime = 0;
        refreshLayoutMetrics();
        connectMode = this.camera.getConnectMode();
        resolutionSetDelay = 0;
        isAlive = true;
        isResumed = true;
        hasFrame = false;
        updateRecordButton();
        if (camera != null) {
            nvcP2PComm.setP2PDecoderWorkMode(1, camera.getHandle());
        }
        showLoadingDialog();
    }

    /**
     * Starts a new stats window, refreshes the recording indicator and clears the requested
     * orientation lock before frame handling is enabled again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resetFrameStats();
        updateRecordState();
        refreshLayoutMetrics();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        camera.refreshStatus();
        isAlive = true;
        isResumed = true;
    }

    /**
     * Stops frame handling and the tick logic; onResume turns both back on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isAlive = false;
        isResumed = false;
    }

    /**
     * Stops any recording and rendering and closes the dialog. If onStart forced landscape, it
     * requests portrait, since toggleOrientation flips from landscape. The list screen is flagged
     * to refresh.
     */
    @Override
    protected void onStop() {
        isAlive = false;
        isResumed = false;
        stopRecording();
        liveView.stopRender();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (restartOnOrientation && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleOrientation();
            restartOnOrientation = false;
        }
        System.gc();
        sInstance = null;
        CamShow4Activity_Meiboyi.sNeedRefresh = true;
        super.onStop();
    }

    /**
     * Teardown order matters: the tick timer is cancelled and the frame thread joined before the
     * stream helper is released. The current frame is then saved as the camera logo with isManual
     * false, so no media record or toast is made. On success the logo path is passed to the camera
     * and the list screen is asked to refresh it.
     */
    @Override
    protected void onDestroy() {
        isAlive = false;
        isResumed = false;
        // onCreate returned before the views, the timer and the stream helper were made.
        if (camera == null) {
            super.onDestroy();
            return;
        }
        frameTimer.cancel();
        if (frameThread != null) {
            try {
                frameThread.join(1000);
            } catch (Exception e) {
            }
            frameThread = null;
        }
        streamHelper.release();
        if (sdCardTool.isSDCardReady() && this.camera != null) {
            String snapshotPath = sdCardTool.getCamLogoPath(camera.getDevUID());
            if (saveSnapshot(snapshotPath, false)) {
                Log.d("GLESSnapshotMaker", "m_Cam.UpdateCameraLogo");
                camera.updateCameraLogo(snapshotPath);
                CamListActivity listActivity = CamListActivity.getInstance();
                if (listActivity != null) {
                    listActivity.postCameraUpdate(2000, camera);
                }
            }
        }
        liveView.stopRender();
        frameBitmap = null;
        sInstance = null;
        System.gc();
        CamShow4Activity_Meiboyi.sNeedRefresh = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a dialog is up, back closes the screen instead of only the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (progressDialog != null) {
                finishActivity();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Remeasures the screen and the status bar offset after starts, resumes and configuration
     * changes.
     */
    void refreshLayoutMetrics() {
        measureScreen();
    }

    /**
     * Exceptions from the base call or from measuring are swallowed, so a failed remeasure keeps
     * the old metrics.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            refreshLayoutMetrics();
        } catch (Exception e) {
        }
    }

    /**
     * Requests the other orientation. Any state that is not landscape, including an undefined one,
     * goes to landscape.
     */
    void toggleOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Captures the current picture to filePath and returns whether a capture started. With global
     * decode mode 2 the GL view makes the file and refuses while one is pending; a manual refusal
     * shows a "too fast" toast. Otherwise the camera writes it. A manual success adds a media
     * record. Camera files are registered and reported at once, but decoder files are polled every
     * 200 ms by message 12 until written.
     */
    boolean saveSnapshot(String filePath, boolean isManual) {
        boolean success;
        if (nvcP2PComm.m_nDecodeMode == 2) {
            if (liveView.getPendingSnapshots() > 0) {
                if (isManual) {
                    showToast(getResources().getString(R.string.str_FastOperations));
                }
                return false;
            }
            success = liveView.saveSnapshot(filePath);
            snapshotViaDecoder = true;
        } else if (camera != null) {
            success = camera.takeSnapshot(filePath);
            snapshotViaDecoder = false;
        } else {
            success = false;
        }
        if (success) {
            if (isManual) {
                BeanMediaRec mediaRec = new BeanMediaRec();
                mediaRec.SetupNewImageSnapshotJPG(filePath, camera.getCamID());
                DBCamStore.getInstance(this).addMediaRec(mediaRec);
                if (!snapshotViaDecoder) {
                    sdCardTool.addMediaFile(filePath, camera.getDevUID(), BeanMediaRec.KIND_IMAGE);
                    showToast(getResources().getString(R.string.strinfo_SnapshotSave));
                } else {
                    snapshotFile = new File(filePath);
                    Message msg = Message.obtain();
                    msg.what = 12;
                    uiHandler.sendMessageDelayed(msg, 200);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs from message 12 and reposts itself every 200 ms until the GL view has no pending
     * snapshots. It then broadcasts a media-scan request for snapshotFile, shows the saved toast
     * and clears the pending flags. If no file is waiting, a finished poll does nothing.
     */
    private void finishSnapshotScan() {
        if (liveView.getPendingSnapshots() == 0) {
            if (snapshotFile != null) {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(snapshotFile));
                sendBroadcast(scanIntent);
                showToast(getResources().getString(R.string.strinfo_SnapshotSave));
                snapshotFile = null;
                sSnapshotPending = false;
            }
        } else {
            Message msg = Message.obtain();
            msg.what = 12;
            uiHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Stores display width and height and the top of the visible window frame, which is the status
     * bar height when one is shown.
     */
    void measureScreen() {
        WindowManager wm = getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        Rect statusBarRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);
        statusBarTop = statusBarRect.top;
    }

    /**
     * Looks up and wires every control, then hides the optional parts: title, talk button, LED and
     * brightness/contrast sub-panels. It ends by applying toolHideCounter to the panel and loading
     * the spinner and sliders from the camera. With resolutionSetDelay still 0, that resync runs
     * at once.
     */
    void initViews() {
        titleLabel = findViewById(R.id.lbMoveDetLevel);
        liveTimeLabel = findViewById(R.id.lbLiveTime);
        liveFpsLabel = findViewById(R.id.lbLiveFps);
        liveView = findViewById(R.id.liveImgView);
        // Taps on the video reach onClick, which toggles the tool panel.
        liveView.setOnClickListener(this);
        liveView.setLongClickable(true);
        liveView.setRenderIndex(0);
        recTimeLabel = findViewById(R.id.rdRecing);
        recTimeLabel.setVisibility(View.GONE);
        WindowManager wm = getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        // Sends the view's gesture callbacks, such as onGestureScroll and onRequestRotate, to this
        // activity.
        liveView.viewListener = this;
        liveView.setBackGrdColor(Color.BLACK);
        gestureDetector.setIsLongpressEnabled(true);
        toolPanel = findViewById(R.id.frmLiveTool);
        resolutionSpinner = findViewById(R.id.selLiveResolution);
        brightnessIcon = findViewById(R.id.imgLiveBrt);
        brightnessSeek = findViewById(R.id.sekLiveBrt);
        contrastIcon = findViewById(R.id.imgLiveCst);
        contrastSeek = findViewById(R.id.sekLiveCst);
        snapshotButton = findViewById(R.id.imgLiveSnapshot);
        recordButton = findViewById(R.id.imgLiveRec);
        flipHButton = findViewById(R.id.imgLiveFlipH);
        flipVButton = findViewById(R.id.imgLiveFlipV);
        ledIcon = findViewById(R.id.imgLed);
        brightnessIcon.setOnClickListener(this);
        contrastIcon.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        flipHButton.setOnClickListener(this);
        flipVButton.setOnClickListener(this);
        ledIcon.setOnClickListener(this);
        talkButton =  findViewById(R.id.btnChat);
        // Returning false leaves the event to the button's own touch handling after the talk logic
        // has seen it.
        talkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                handleTalkTouch(event);
                return false;
            }
        });
        // The talk button starts hidden; while it is visible, onTick does not count the tool panel
        // down.
        talkButton.setVisibility(View.GONE);
        resolutionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, resolutionLabels);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(this);
        brightnessSeek.setOnSeekBarChangeListener(this);
        contrastSeek.setOnSeekBarChangeListener(this);
        ledToolLayout =  findViewById(R.id.layLedCtl);
        ledCtlIcon = findViewById(R.id.imgLedCtl);
        ledCtlIcon.setOnClickListener(this);
        ledSeek = findViewById(R.id.sekLed);
        ledSeek.setOnSeekBarChangeListener(this);
        ledToolLayout.setVisibility(View.GONE);
        brightnessToolLayout = findViewById(R.id.layToolBrt);
        contrastToolLayout = findViewById(R.id.layToolCst);
        brightnessToolLayout.setVisibility(View.GONE);
        contrastToolLayout.setVisibility(View.GONE);
        brightnessToolIcon = findViewById(R.id.imgLiveToolBrt);
        contrastToolIcon = findViewById(R.id.imgLiveToolCst);
        ledToolIcon = findViewById(R.id.imgLedToolCtl);
        ledToolIcon.setVisibility(View.GONE);
        brightnessToolIcon.setOnClickListener(this);
        contrastToolIcon.setOnClickListener(this);
        ledToolIcon.setOnClickListener(this);
        titleLabel.setVisibility(View.GONE);
        if (camera != null) {
            titleLabel.setText(camera.getName());
            camera.loadDevStatus();
        } else {
            titleLabel.setText("");
        }
        liveFpsLabel.setText("");
        updateTimeLabel();
        updateToolPanel();
        syncResolutionSelection();
    }

    /**
     * Shows one sub-panel and hides the others. Ids 1, 2 and 3 toggle brightness, contrast and
     * LED, so picking the open one closes it; any other id, as 0, hides all three. Example: id 1
     * while brightness is shown hides brightness, and contrast and LED stay hidden.
     */
    void setToolPanelVisibility(int panelId) {
        if (panelId == 1 && !brightnessToolLayout.isShown()) {
            brightnessToolLayout.setVisibility(View.VISIBLE);
        } else {
            brightnessToolLayout.setVisibility(View.GONE);
        }
        if (panelId == 2 && !contrastToolLayout.isShown()) {
            contrastToolLayout.setVisibility(View.VISIBLE);
        } else {
            contrastToolLayout.setVisibility(View.GONE);
        }
        if (panelId == 3 && !ledToolLayout.isShown()) {
            ledToolLayout.setVisibility(View.VISIBLE);
        } else {
            ledToolLayout.setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_DOWN opens talk on the camera, switches the comm service to talk mode and shows the
     * active icon; a refusal shows the camera's last error. Every other action, moves included,
     * clears talking and posts the delayed stop.
     */
    public void handleTalkTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!camera.setTalking(true)) {
                showToast(camera.getLastErrInfo());
            } else {
                P2PCommSev commServer = P2PCommSev.getInstance();
                if (commServer != null) {
                    commServer.setTalkMode(true);
                }
                talking = true;
                talkButton.setImageResource(R.drawable.btn_talk1);
            }
        } else {
            scheduleTalkStop();
        }
    }

    /**
     * Runs from message 8 and acts only when no new press set talking again. It closes talk on the
     * camera if open, leaves talk mode in the comm service and restores the idle icon.
     */
    void stopTalk() {
        if (!talking) {
            if (camera.isTalking()) {
                camera.setTalking(false);
            }
            P2PCommSev commServer = P2PCommSev.getInstance();
            if (commServer != null) {
                commServer.setTalkMode(false);
            }
            talkButton.setImageResource(R.drawable.btn_talk0);
        }
    }

    /**
     * Clears talking first, then posts code 8 for 1500 ms later, so stopTalk sees the release
     * unless a new press happens in between.
     */
    void scheduleTalkStop() {
        talking = false;
        Message msg = Message.obtain();
        msg.what = 8;
        uiHandler.sendMessageDelayed(msg, 1500);
    }

    /**
     * Clears recordTimerActive before stopping, so updateRecordState sees a stopped recording
     * rather than a dead one that must be restarted.
     */
    void stopRecording() {
        recordTimerActive = false;
        camera.stopRecord();
    }

    /**
     * Handles every clickable control by comparing identity with the stored views. Most branches
     * set toolHideCounter to 10, keeping the panel up for ten more ticks.
     */
    @Override
    public void onClick(View view) {
        if (view == liveView) {
            // Toggles the panel: a counter of 0 becomes 10 and shows it, any other value becomes 0
            // and hides it.
            if (toolHideCounter == 0) {
                toolHideCounter = 10;
            } else {
                toolHideCounter = 0;
            }
            updateToolPanel();
        } else if (view == flipHButton) {
            if (camera != null) {
                camera.flipImage(false, true);
                toolHideCounter = 10;
            }
        } else if (view == flipVButton) {
            if (camera != null) {
                camera.flipImage(true, false);
                toolHideCounter = 10;
            }
        } else if (view == snapshotButton) {
            if (sdCardTool.isSDCardReady() && camera != null) {
                // While the alarm is active no frames are drawn, so code 15 copies the stored logo
                // image as the snapshot instead.
                if (alarmActive) {
                    Message msg = Message.obtain();
                    msg.what = 15;
                    uiHandler.sendMessage(msg);
                } else {
                    saveSnapshot(sdCardTool.getSnapshotPath(camera.getDevUID()), true);
                }
                toolHideCounter = 10;
            }
        } else if (view == recordButton) {
            if (camera != null) {
                toolHideCounter = 10;
                if (camera.recording) {
                    stopRecording();
                    showToast(getResources().getString(R.string.strinfo_RecStop));
                } else {
                    // Type 1 writes .avi and is used when the camera forces AVI or the frames are
                    // not raw pixels (decodeMode other than 2); otherwise type 2 writes .mp4.
                    int recordType;
                    if (camera.forceAviRecord() || decodeMode != 2) {
                        recordType = 1;
                    } else {
                        recordType = 2;
                    }
                    if (recordType == 2) {
                        recordFilePath = sdCardTool.getRecordPath(camera.getDevUID(), ".mp4");
                    } else if (recordType == 1) {
                        recordFilePath = sdCardTool.getRecordPath(camera.getDevUID(), ".avi");
                    } else {
                        recordFilePath = sdCardTool.getAsfRecordPath(camera.getDevUID());
                    }
                    // A thumbnail is saved next to the recording with ".jpg" appended, as
                    // "clip.mp4" giving "clip.mp4.jpg"; it is not manual, so no separate media
                    // record is made.
                    String jpegPath = recordFilePath + ".jpg";
                    // The frame rate for the file comes from getFps, which estimates it from the
                    // current stats window.
                    if (camera.startRecord(recordFilePath, recordType, getFps())) {
                        recordWidth = frameWidth;
                        recordHeight = frameHeight;
                        BeanMediaRec mediaRec = new BeanMediaRec();
                        mediaRec.SetupNewRecordAsf(recordFilePath, camera.getCamID());
                        DBCamStore.getInstance(this).addMediaRec(mediaRec);
                        saveSnapshot(jpegPath, false);
                        showToast(getResources().getString(R.string.strinfo_RecStart));
                    }
                }
                // After a stop, and whenever no recording is running, the file at recordFilePath
                // is registered with the media list as a video.
                if (!camera.recording && !recordTimerActive) {
                    sdCardTool.addMediaFile(recordFilePath, camera.getDevUID(), BeanMediaRec.KIND_VIDEO);
                }
                updateRecordButton();
            }
        } else if (view == ledIcon) {
            // IR LED on/off follows IRLED_Opened: 0 switches it on, any other value switches it
            // off, and the icon follows.
            if (camera.ledStatus.IRLED_Opened == 0) {
                camera.setIRLed(1);
                ledIcon.setImageResource(R.drawable.led_on);
            } else {
                camera.setIRLed(0);
                ledIcon.setImageResource(R.drawable.led_off);
            }
        } else if (view == ledCtlIcon) {
            // When PWM channel 0 is open it is closed with its current level kept. Otherwise it
            // opens at the stored level, or 90 when that is below 1, and the slider moves to it.
            // Example: a stored level of 0 opens at 90.
            if (camera.ledStatus.isLedPwm0Opened()) {
                camera.setLedPwm(0, camera.ledStatus.getLedPwm0Value());
                ledCtlIcon.setImageResource(R.drawable.btn_led_c);
                ledToolIcon.setImageResource(R.drawable.btn_led_c);
            } else {
                ledCtlIcon.setImageResource(R.drawable.btn_led_o);
                ledToolIcon.setImageResource(R.drawable.btn_led_o);
                int value = camera.ledStatus.getLedPwm0Value();
                if (value < 1) {
                    value = 90;
                }
                camera.setLedPwm(1, value);
                ledSeek.setProgress(value);
            }
        } else if (view == brightnessToolIcon) {
            setToolPanelVisibility(1);
        } else if (view == contrastToolIcon) {
            setToolPanelVisibility(2);
        } else if (view == ledToolIcon) {
            // Devices with an all-LED switch send 1 when the switch reports open and 0 when it
            // reports closed, then redraw the icons; others open the LED slider panel.
            if (camera.ledStatus.SupportLedAllSwitch()) {
                camera.setLedAllSwitch(!camera.ledStatus.LEDAllSwitchIsClosed() ? 1 : 0);
                updateLedState();
            } else {
                setToolPanelVisibility(3);
            }
        }
    }

    /**
     * Estimates fps for a new recording as frameCount*1000/ms since firstFrameTime + 1, capped at
     * 25; both restart with each stats window. Example: 100 frames over 5000 ms gives 21. The
     * estimate is accepted only above 3; otherwise the code falls back to realFps when it is above
     * 10, else to 20.
     */
    public int getFps() {
        long fps = 25;
        if (firstFrameTime != 0 && frameCount > 0) {
            long duration = System.currentTimeMillis() - firstFrameTime;
            if (duration > 100) {
                // Integer division before the +1: 5 frames in 2000 ms gives 2 + 1 = 3, which fails
                // the "above 3" test and falls through to realFps.
                fps = (frameCount * 1000) / duration + 1;
                Log.i("CamLive", "Before.Fps--->fps:" + fps);
                if (fps > 25) {
                    fps = 25;
                }
                if (fps > 3 && fps < 31) {
                    Log.i("CamLive", "Fps--->fps:" + fps);
                    return (int) fps;
                }
            }
        }
        // realFps is derived only once, from the current window; 30 frames over 2 seconds gives 30
        // / 2 + 1 = 16, which passes the above-10 test.
        if (realFps == 0 && elapsedSeconds > 0) {
            realFps = frameCount / elapsedSeconds + 1;
        }
        if (realFps > 25) {
            realFps = 25;
        }
        if (realFps > 10 && realFps < 31) {
            Log.i("CamLive", "Real Fps--->m_nRealFps:" + realFps);
            return realFps;
        }
        Log.i("CamLive", "Real Fps--->return 20!");
        return 20;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // setSelection fires this listener at the spinner's next layout, after suppressListener is
        // cleared, so a report of syncedPosition is ignored. A user pick delays the next resync by
        // 10 ticks.
        if (adapterView == resolutionSpinner && !suppressListener && position != syncedPosition) {
            syncedPosition = position;
            selectResolution(position);
            resolutionSetDelay = 10;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Sends brightness or contrast while dragging, but only on every sixth change, to limit
     * commands. Calls made while suppressListener is set, and changes of the LED slider, are not
     * sent from here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (camera != null && !suppressListener) {
            toolHideCounter = 10;
            if (progressThrottle < 5) {
                progressThrottle++;
            } else {
                progressThrottle = 0;
                if (seekBar == brightnessSeek) {
                    camera.setBrightness(progress);
                } else if (seekBar == contrastSeek) {
                    camera.setContrast(progress);
                }
            }
        }
    }

    /**
     * A new drag starts the throttle count over, so its sixth change is the first one sent.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        progressThrottle = 0;
        toolHideCounter = 10;
    }

    /**
     * The final slider value is always sent, whatever the throttle skipped. For the LED slider, an
     * accepted level switches the LED icon to its open state.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (camera != null) {
            toolHideCounter = 10;
            if (seekBar == brightnessSeek) {
                camera.setBrightness(seekBar.getProgress());
            } else if (seekBar == contrastSeek) {
                camera.setContrast(seekBar.getProgress());
            } else if (seekBar == ledSeek && camera.setLedPwm(1, seekBar.getProgress())) {
                ledCtlIcon.setImageResource(R.drawable.btn_led_o);
            }
        }
    }

    /**
     * Only HD H264 devices are asked for 320x240 in encode mode 4; on others this returns false
     * and sends nothing.
     */
    boolean switchToLowerResolution() {
        if (camera.videoProps.ISHDH264Device()) {
            Log.d("CamLiveActivity", "--->SetVideoResluLower");
            return camera.setVideoResolution(320, 240, 4);
        }
        return false;
    }

    /**
     * Maps a spinner position to a camera video request; out-of-range positions or no camera
     * return false. HD and Full HD devices use index 0 for their full size, 1 and 2 for 640x480 in
     * modes 1 and 3, and 3 for 320x240. Three-label lists shift by one, so position 0 asks 640x480
     * mode 1. Other devices map 0, 1 and the rest to 640x480, 320x240 and 160x120.
     */
    public boolean selectResolution(int position) {
        if (position < 0 || position >= resolutionLabels.length || camera == null) {
            return false;
        }
        Log.d("CamLiveActivity", "SelectrVideoResultion :" + position);
        if (camera.videoProps.ISHDDevice()) {
            int resIndex = position;
            if (resolutionLabels.length == 3) {
                resIndex = position + 1;
            }
            switch (resIndex) {
                case 0:
                    return camera.setVideoResolution(1280, 720, 2);
                case 1:
                    return camera.setVideoResolution(640, 480, 1);
                case 2:
                    return camera.setVideoResolution(640, 480, 3);
                case 3:
                    return camera.setVideoSize(320, 240);
                default:
                    return false;
            }
        } else if (camera.videoProps.ISFullHDDevice()) {
            int resIndex = position;
            if (resolutionLabels.length == 3) {
                resIndex = position + 1;
            }
            switch (resIndex) {
                case 0:
                    return camera.setVideoResolution(1920, 1080, 2);
                case 1:
                    return camera.setVideoResolution(640, 480, 1);
                case 2:
                    return camera.setVideoResolution(640, 480, 3);
                case 3:
                    return camera.setVideoSize(320, 240);
                default:
                    return false;
            }
        } else {
            int width;
            int height;
            switch (position) {
                case 0:
                    width = 640;
                    height = 480;
                    break;
                case 1:
                    width = 320;
                    height = 240;
                    break;
                default:
                    width = 160;
                    height = 120;
                    break;
            }
            return camera.setVideoSize(width, height);
        }
    }

    /**
     * Reuses one Toast and replaces its text, so a new message does not wait behind the previous
     * one.
     */
    void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * Shows the hidden panel when the counter is above 0, refreshing the record and LED icons
     * first. It hides a visible panel and all its sub-panels once the counter is 0 or below;
     * otherwise it changes nothing.
     */
    void updateToolPanel() {
        if (toolPanel.getVisibility() == View.GONE) {
            if (toolHideCounter > 0) {
                updateRecordButton();
                toolPanel.setVisibility(View.VISIBLE);
            }
        } else if (toolHideCounter < 1) {
            toolPanel.setVisibility(View.GONE);
            setToolPanelVisibility(0);
        }
    }

    /**
     * Redraws the LED controls from ledStatus. The IR icon shows only when LED control is
     * supported. For the tool icon, PWM channel 0 support wins over the all-switch, and with
     * neither the icon is hidden.
     */
    void updateLedState() {
        if (camera != null) {
            if (camera.ledStatus.SupportLedCtl()) {
                if (camera.ledStatus.IRLED_Opened == 0) {
                    ledIcon.setImageResource(R.drawable.led_off);
                } else {
                    ledIcon.setImageResource(R.drawable.led_on);
                }
                ledIcon.setVisibility(View.VISIBLE);
            } else {
                ledIcon.setVisibility(View.GONE);
            }
            if (camera.ledStatus.SupportLedPwm0()) {
                ledToolIcon.setVisibility(View.VISIBLE);
                ledSeek.setProgress(camera.ledStatus.getLedPwm0Value());
                ledCtlIcon.setImageResource(camera.ledStatus.isLedPwm0Opened() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
                ledToolIcon.setImageResource(camera.ledStatus.isLedPwm0Opened() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
            } else if (camera.ledStatus.SupportLedAllSwitch()) {
                ledToolIcon.setVisibility(View.VISIBLE);
                ledToolIcon.setImageResource(camera.ledStatus.LEDAllSwitchIsClosed() ? R.drawable.btn_led_c : R.drawable.btn_led_o);
            } else {
                ledToolIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the recording or idle icon from camera.recording and also refreshes the LED controls.
     */
    void updateRecordButton() {
        if (camera != null) {
            if (camera.recording) {
                recordButton.setImageResource(R.drawable.live_recing);
            } else {
                recordButton.setImageResource(R.drawable.live_rec);
            }
            updateLedState();
        }
    }

    /**
     * Shows the current time in the device's default date-time format; onTick calls it every
     * second.
     */
    void updateTimeLabel() {
        liveTimeLabel.setText(dateTimeFormat.format(new Date()));
    }

    /**
     * Decodes one JPEG frame at full size, or returns null when decoding throws or the data is not
     * a readable image. The stream is closed in either case.
     */
    Bitmap decodeJpeg(byte[] jpegData) {
        Bitmap bitmap;
        InputStream inputStream=null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inInputShareable = true;
            options.inPurgeable = true;
            inputStream = new ByteArrayInputStream(jpegData);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception err) {
            err.printStackTrace();
            bitmap = null;
        }
        if(inputStream!=null) {
            try {
                inputStream.close();
            } catch (IOException err1) {
                err1.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Makes a snapshot by copying the stored logo image to a new snapshot path; code 15 uses it
     * while the alarm is active or when an alarm event asks for one. On a successful copy it adds
     * a media record, has the file scanned (global decode mode 2) or registered through the
     * SD-card tool, and shows the saved toast.
     */
    void takeSnapshot() {
        String snapshotPath = this.sdCardTool.getSnapshotPath(this.camera.getDevUID());
        String logoPath = this.sdCardTool.getCamLogoPath(this.camera.getDevUID());
        if (this.sdCardTool.copyFile(logoPath, snapshotPath)) {
            File newFile = new File(snapshotPath);
            BeanMediaRec mediaRec = new BeanMediaRec();
            mediaRec.SetupNewImageSnapshotJPG(snapshotPath, this.camera.getCamID());
            DBCamStore.getInstance(this).addMediaRec(mediaRec);
            if (nvcP2PComm.m_nDecodeMode == 2) {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(newFile));
                sendBroadcast(scanIntent);
            } else {
                this.sdCardTool.addMediaFile(snapshotPath, this.camera.getDevUID(), BeanMediaRec.KIND_IMAGE);
            }
            showToast(getResources().getString(R.string.strinfo_SnapshotSave));
        }
    }
    /**
     * Code 14: saves the current frame to the logo path when the SD card is ready and passes that
     * path to the camera.
     */
    void updateCameraLogo() {
        if (this.sdCardTool.isSDCardReady() && this.camera != null) {
            String logoPath = this.sdCardTool.getCamLogoPath(this.camera.getDevUID());
            saveSnapshot(logoPath, false);
            this.camera.updateCameraLogo(logoPath);
        }
    }
    /**
     * Code 13: a manual frame snapshot, with the media record, toast and scan of saveSnapshot.
     */
    void takeSnapshotDelayed() {
        String snapshotPath = sdCardTool.getSnapshotPath(camera.getDevUID());
        saveSnapshot(snapshotPath, true);
    }
    /**
     * Handles code 1. A size of 0x0 only means a frame was shown: it dismisses the loading dialog
     * and redraws. Otherwise msg.obj holds one frame of arg1 x arg2. Decode mode 2 copies raw
     * ARGB_8888 pixels into a bitmap that is reused while the size stays the same, and other modes
     * decode JPEG into a new bitmap.
     */
    public void handleFrameMessage(Message msg) {
        if (this.isAlive) {
            // Any frame message while resumed ends the loading dialog.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            if (msg.arg1 == 0 && msg.arg2 == 0) {
                this.liveView.invalidate();
            } else {
                boolean bitmapChanged;
                byte[] frameData = (byte[]) msg.obj;
                this.lastFrameLength = frameData.length;
                if (this.decodeMode == 2) {
                    if (this.frameBitmap == null || msg.arg1 != this.frameWidth || msg.arg2 != this.frameHeight) {
                        if (this.frameBitmap != null) {
                            if (!this.frameBitmap.isRecycled()) {
                                this.frameBitmap.recycle();
                            }
                            this.frameBitmap = null;
                        }
                        this.frameWidth = msg.arg1;
                        this.frameHeight = msg.arg2;
                        // A new size needs width*height*4 bytes: 640x480 takes 1,228,800, and
                        // copyPixelsFromBuffer throws when the buffer holds fewer.
                        this.frameBitmap = Bitmap.createBitmap(this.frameWidth, this.frameHeight, Bitmap.Config.ARGB_8888);
                        Log.d("CamLiveActivity", String.format("Create Bitmap %d x %d", this.frameWidth, this.frameHeight));
                        bitmapChanged = true;
                    } else {
                        bitmapChanged = false;
                    }
                    this.frameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frameData));
                } else {
                    if (this.frameBitmap != null) {
                        if (!this.frameBitmap.isRecycled()) {
                            this.frameBitmap.recycle();
                        }
                        this.frameBitmap = null;
                    }
                    this.frameWidth = msg.arg1;
                    this.frameHeight = msg.arg2;
                    this.frameBitmap = decodeJpeg(frameData);
                    bitmapChanged = true;
                }
                if (this.frameBitmap != null) {
                    // Only a reused bitmap triggers a redraw here; a new one is not drawn by this
                    // method.
                    if (!bitmapChanged) {
                        this.liveView.invalidate();
                    }
                } else {
                    Log.d("CamLiveActivity", String.format("Decode Frame Error, FrmID %d, Len: %d", msg.arg1, this.lastFrameLength));
                }
            }
        }
    }

    /**
     * Code 10: reopens a recording whose writer stopped. It stops the old one and clears both
     * flags so the record button's click starts a new file, which then takes the current frame
     * size. restartPending is cleared even when nothing was recording.
     */
    void handleRecordRestart(Message msg) {
        if (this.recordTimerActive) {
            this.recordHeight = msg.arg2;
            this.recordWidth = msg.arg1;
            this.camera.stopRecord();
            this.camera.recording = false;
            this.recordTimerActive = false;
            onClick(this.recordButton);
        }
        this.restartPending = false;
    }

    /**
     * This is the per-frame stream callback and always returns false. Frames for another session
     * handle are ignored. dataLength is counted as received bytes even when frameData is null. UI
     * widget changes from here go through uiHandler.
     */
    public boolean onFrameReceived(long sessionId, int frameType, int channel, int width, int height, int decodeMode, byte[] frameData, int dataLength, byte[] dataListA, byte[] dataListB) {
        if (isAlive) {
            if (this.camera != null) {
                if (this.camera.getHandle() != sessionId) {
                    return false;
                }
                this.byteCount += dataLength;
                this.totalByteCount += dataLength;
                this.decodeMode = decodeMode;
                // Packets before the first frame leave idleTicks counting, so the watchdog still
                // escalates while only empty data arrives.
                if (hasFrame) {
                    this.idleTicks = 0;
                }
                if (frameData == null) {
                    return false;
                }
                this.hasFrame = true;
                this.idleTicks = 0;
                // A dead recording is restarted only once a real frame arrives, so the new file
                // can take that frame's size.
                if (this.recordTimerActive && this.restartPending) {
                    this.restartPending = false;
                    Message msg = Message.obtain();
                    msg.what = 10;
                    msg.arg1 = width;
                    msg.arg2 = height;
                    this.uiHandler.sendMessage(msg);
                }
                this.frameCount++;
                if (this.firstFrameTime == 0) {
                    this.firstFrameTime = System.currentTimeMillis();
                }
                boolean frameShown = true;
                // During an alarm frames are counted for stats but the view is left unchanged.
                if (!this.alarmActive) {
                    if (!(width == this.frameWidth && height == this.frameHeight)) {
                        this.liveView.setFrameSize(width, height);
                        this.frameWidth = width;
                        this.frameHeight = height;
                    }
                    if (this.decodeMode == 1) {
                        this.lastFrameLength = frameData.length;
                        this.lastFrameData = frameData;
                        this.liveView.drawFrame(frameData);
                    }
                    // An empty frame, or one with data in dataListA, makes the view's render frame
                    // go to the camera and clears it, and nothing new is drawn.
                    if (frameData.length == 0 || (dataListA != null && dataListA.length > 0)) {
                        this.camera.updateRenderFrame(this.liveView.getRenderFrame());
                        this.liveView.clearRenderFrame();
                    } else if (frameData != null && frameData.length > 0) {
                        // With global decode mode 2 the view decodes the frame itself and
                        // frameShown reports whether anything has rendered yet; other modes draw
                        // the bytes directly.
                        if (nvcP2PComm.m_nDecodeMode == 2) {
                            this.liveView.decodeFrame(frameData, channel, sessionId);
                            frameShown = this.liveView.hasFrameRendered();
                        } else {
                            this.lastFrameLength = frameData.length;
                            this.lastFrameData = frameData;
                            this.liveView.drawFrame(frameData);
                        }
                    }
                    // Posts a 0x0 frame message so the main thread dismisses the loading dialog
                    // once a picture is visible.
                    if (this.progressDialog != null && frameShown) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.arg1 = 0;
                        msg.arg2 = 0;
                        msg.obj = null;
                        this.uiHandler.sendMessage(msg);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Inverse of selectResolution: picks the spinner entry from the reported frame width and
     * encode mode. suppressListener stops the setProgress calls, and syncedPosition the spinner's
     * later report, from being sent back to the camera. The finally block always re-enables the
     * listeners.
     */
    public void syncResolutionSelection() {
        if (camera != null) {
            suppressListener = true;
            try {
                // Skipped while a user pick is settling, so the spinner is not moved back before
                // the camera reports the new mode.
                if (resolutionSetDelay == 0) {
                    if (camera.videoProps.ISHDDevice()) {
                        if (camera.videoProps.vdFrame_Width >= 1280) {
                            resolutionSpinner.setSelection(0);
                        } else if (camera.videoProps.vdFrame_Width == 640) {
                            // With four labels, width 640 and encode index 2 or more gives
                            // position 2, which selectResolution maps back to 640x480 mode 3.
                            if (resolutionLabels.length == 3) {
                                if (camera.videoProps.vdFrame_EncodeModeIdx < 2) {
                                    resolutionSpinner.setSelection(0);
                                } else {
                                    resolutionSpinner.setSelection(1);
                                }
                            } else if (camera.videoProps.vdFrame_EncodeModeIdx < 2) {
                                resolutionSpinner.setSelection(1);
                            } else {
                                resolutionSpinner.setSelection(2);
                            }
                        } else if (camera.videoProps.vdFrame_Width == 320) {
                            if (resolutionLabels.length == 3) {
                                resolutionSpinner.setSelection(2);
                            } else {
                                resolutionSpinner.setSelection(3);
                            }
                        } else {
                            // Widths other than full size, 640 and 320 fall back to position 1.
                            resolutionSpinner.setSelection(1);
                        }
                    } else if (camera.videoProps.ISFullHDDevice()) {
                        if (camera.videoProps.vdFrame_Width >= 1920) {
                            resolutionSpinner.setSelection(0);
                        } else if (camera.videoProps.vdFrame_Width == 640) {
                            if (resolutionLabels.length == 3) {
                                if (camera.videoProps.vdFrame_EncodeModeIdx < 2) {
                                    resolutionSpinner.setSelection(0);
                                } else {
                                    resolutionSpinner.setSelection(1);
                                }
                            } else if (camera.videoProps.vdFrame_EncodeModeIdx < 2) {
                                resolutionSpinner.setSelection(1);
                            } else {
                                resolutionSpinner.setSelection(2);
                            }
                        } else if (camera.videoProps.vdFrame_Width == 320) {
                            if (resolutionLabels.length == 3) {
                                resolutionSpinner.setSelection(2);
                            } else {
                                resolutionSpinner.setSelection(3);
                            }
                        } else {
                            resolutionSpinner.setSelection(1);
                        }
                    } else if (camera.videoProps.vdFrame_Width >= 640) {
                        resolutionSpinner.setSelection(0);
                    } else if (camera.videoProps.vdFrame_Width >= 320) {
                        resolutionSpinner.setSelection(1);
                    } else {
                        resolutionSpinner.setSelection(2);
                    }
                    syncedPosition = resolutionSpinner.getSelectedItemPosition();
                }
                // Values outside 0 to 100 leave the sliders where they are.
                if (camera.videoProps.vdFrame_Brightness >= 0 && camera.videoProps.vdFrame_Brightness <= 100) {
                    brightnessSeek.setProgress(camera.videoProps.vdFrame_Brightness);
                }
                if (camera.videoProps.vdFrame_Contrast >= 0 && camera.videoProps.vdFrame_Contrast <= 100) {
                    contrastSeek.setProgress(camera.videoProps.vdFrame_Contrast);
                }
            } finally {
                suppressListener = false;
            }
        }
    }

    /**
     * Event type 4 for this camera refreshes its video parameters, then code 4 updates the spinner
     * and sliders on the main thread.
     */
    public void onStreamEvent(long sessionId, int eventType) {
        if (this.camera != null && this.camera.getHandle() == sessionId && eventType == 4) {
            this.camera.refreshVideoParams();
            Message msg = Message.obtain();
            msg.what = 4;
            this.uiHandler.sendMessage(msg);
        }
    }

    public void onStreamData(long sessionId, int dataType, byte[] dataListA, int valueA, int valueB, int valueC, byte[] dataB, byte[] dataListB, int valueD, int valueE, int valueF, int valueG) {
    }

    /**
     * Starts a new stats window. totalByteCount and realFps are kept.
     */
    public void resetFrameStats() {
        this.byteCount = 0;
        this.frameCount = 0;
        this.elapsedSeconds = 0;
        this.firstFrameTime = 0;
    }

    /**
     * Counts traffic that is not a frame and also resets the idle watchdog, so any incoming data
     * counts as life.
     */
    public void addTraffic(int byteCount) {
        this.byteCount += byteCount;
        this.totalByteCount += byteCount;
        this.idleTicks = 0;
    }

    public void onDeviceReady(long sessionId) {
    }

    public void onDeviceError(long sessionId) {
    }

    public void onDeviceIdle(long sessionId) {
    }

    public void onTimeSync(Date timestamp) {
    }
    /**
     * Used by back key handling and by cancelListener to close the screen.
     */
    void finishActivity() {
        finish();
    }
    public void onTick() {
        // Ticks only count while the screen is resumed, so a paused screen never escalates or
        // reconnects.
        if (this.isResumed) {
            this.elapsedSeconds++;
            this.idleTicks++;
            Log.d("CamLiveActivity", "Time Cnt!" + this.idleTicks);
            // The dialogs only open when none is showing. From 7 ticks on, the connecting text
            // appears while disconnected; past 10 ticks the loading text appears while connected.
            if (this.idleTicks > 6) {
                if (this.progressDialog == null || !this.progressDialog.isShowing()) {
                    if (!this.camera.isConnected()) {
                        showProgress(getString(R.string.str_Cnnting));
                    } else if (this.idleTicks > 10) {
                        showProgress(getString(R.string.str_live_loading));
                    }
                }
            }
            // Ticks 8 and 10 without a first frame request the last spinner entry, the lowest
            // quality: position 3 with four labels and 2 with three.
            if ((this.idleTicks == 8 || this.idleTicks == 10) && !this.hasFrame) {
                Log.d("CamLiveActivity", "DEVP2P Switch To Lowbaund!");
                selectResolution(this.resolutionLabels.length - 1);
            } else if (this.idleTicks == 15) {
                this.camera.switchToRelay();
                if (!this.camera.isConnected()) {
                    if (this.progressDialog != null) {
                        this.progressDialog.dismiss();
                        this.progressDialog = null;
                    }
                    showProgress(getString(R.string.str_Cnnting));
                }
                Log.d("CamLiveActivity", "DEVP2P Switch Link Mode To Relay!");
            } else if (this.idleTicks == 25) {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
                this.camera.reconnect();
                showProgress(getString(R.string.str_Cnnting));
            } else if (this.idleTicks > 70) {
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
                showToast(getString(R.string.stralm_network_timeout));
                this.camera.useRelay = this.connectMode == 2;
                this.camera.reconnect();
                this.idleTicks = 0;
                finish();
                return;
            }
            if (this.resolutionSetDelay > 0) {
                this.resolutionSetDelay--;
                if (this.resolutionSetDelay == 0) {
                    syncResolutionSelection();
                }
            }
            // A window closes after 3 ticks. Example: 75 frames and 307,200 bytes give 25.0 fps
            // and 300 KB over 3 s, or 100.0 KB/s, and the camera is told 26.
            if (this.elapsedSeconds > 2) {
                int kiloBytes = this.byteCount / 1024;
                float fps = (float) this.frameCount / this.elapsedSeconds;
                float kiloBytesPerSecond = (float) kiloBytes / this.elapsedSeconds;
                resetFrameStats();
                float totalMB = this.totalByteCount / 1048576.0f;
                if (this.camera != null) {
                    this.camera.setLiveFps((int) (1.0f + fps));
                    // Three windows in a row under 10 fps on an HD H264 device, with the spinner
                    // already on its last entry, ask for 320x240. The count then starts over.
                    if (fps < 10.0f && this.camera.videoProps.ISHDH264Device()) {
                        this.lowFpsCounter++;
                        if (this.lowFpsCounter > 2) {
                            this.lowFpsCounter = 0;
                            if (this.resolutionSpinner.getSelectedItemPosition() == this.resolutionLabels.length - 1) {
                                switchToLowerResolution();
                            }
                        }
                    } else {
                        this.lowFpsCounter = 0;
                    }
                }
                this.liveFpsLabel.setText(String.format(getResources().getString(R.string.strinfo_PlayFpsInfor), fps, kiloBytesPerSecond, totalMB));
            }
            updateTimeLabel();
            updateRecordTimer();
            // The panel countdown pauses while the talk button is visible.
            if (this.toolHideCounter > 0 && this.talkButton.getVisibility() != View.VISIBLE) {
                this.toolHideCounter--;
                if (this.toolHideCounter == 0) {
                    updateToolPanel();
                }
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Converts a swipe length in pixels to a pan/tilt step of one per 20 px, at least 2. Example:
     * 150 px gives 7; 30 px gives 1, raised to 2.
     */
    int computeScrollStep(float distance) {
        int step = (int) (Math.abs(distance) / 20.0f);
        return step < 2 ? 2 : step;
    }

    /**
     * When checkTap is set, a move under 10 px on both axes is a tap, posted as code 7. Anything
     * else first ends an open talk, then sends one pan/tilt command along the longer axis:
     * leftward 4, rightward 5, upward 2, downward 3. Equal distances count as vertical.
     */
    void handleGesture(int startX, int startY, int endX, int endY, boolean checkTap) {
        int dx = Math.abs(startX - endX);
        int dy = Math.abs(startY - endY);
        if (dx < 10 && dy < 10 && checkTap) {
            Message msg = Message.obtain();
            msg.what = 7;
            this.uiHandler.sendMessage(msg);
        } else {
            if (this.talkButton.getVisibility() == View.VISIBLE && this.camera.isTalking()) {
                scheduleTalkStop();
            }
            // Move the camera along the dominant axis of the gesture
            if (dx > dy) {
                int step = computeScrollStep(dx);
                if (startX > endX) {
                    this.camera.ptzControl(4, step);
                } else {
                    this.camera.ptzControl(5, step);
                }
            } else {
                int step = computeScrollStep(dy);
                if (startY > endY) {
                    this.camera.ptzControl(2, step);
                } else {
                    this.camera.ptzControl(3, step);
                }
            }
        }
    }

    /**
     * The view asks for rotation; the request is always accepted.
     */
    @Override
    public boolean onRequestRotate() {
        toggleOrientation();
        return true;
    }

    /**
     * Flings never count as taps, because checkTap is false.
     */
    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        handleGesture((int) motionEvent.getX(), (int) motionEvent.getY(), (int) motionEvent2.getX(), (int) motionEvent2.getY(), false);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onGestureTap(int x, int y) {
        return false;
    }

    /**
     * Scroll gestures from the GL view pass checkTap, so very short ones count as taps.
     */
    @Override
    public boolean onGestureScroll(int x1, int y1, int x2, int y2) {
        handleGesture(x1, y1, x2, y2, true);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    /**
     * Also reached through code 7 with a null event. A tap while talking ends the talk; otherwise
     * it checks for a double tap and toggles the tool panel like a tap on the video.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (this.talkButton.getVisibility() == View.VISIBLE && this.camera.isTalking()) {
            scheduleTalkStop();
        } else {
            handleSingleTap();
            if (this.toolHideCounter == 0) {
                this.toolHideCounter = 10;
            } else {
                this.toolHideCounter = 0;
            }
            updateToolPanel();
        }
        return false;
    }

    /**
     * Every event goes to the gesture detector, and returning true consumes it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * A tap within 400 ms of the stored one rotates the screen and leaves lastTapTime unchanged;
     * any other tap stores its time. Example: taps at 1000 and 1300 ms rotate on the second. The
     * result is always false.
     */
    boolean handleSingleTap() {
        long now = System.currentTimeMillis();
        if (now - this.lastTapTime < 400) {
            toggleOrientation();
            return false;
        }
        this.lastTapTime = now;
        return false;
    }

    /**
     * Starts the clock the first time it sees the camera recording, so the shown time runs from
     * that tick. Example: 3725 s shows 01:02:05.
     */
    public void updateRecordTimer() {
        if (this.camera != null && this.camera.recording) {
            if (!this.recordTimerActive) {
                this.recordTimerActive = true;
                this.recordStartTime = new Date();
            }
            long elapsed = (new Date().getTime() - this.recordStartTime.getTime()) / 1000;
            int hours = (int) (elapsed / 3600);
            long remainder = elapsed % 3600;
            int minutes = (int) (remainder / 60);
            int seconds = (int) (remainder % 60);
            this.recTimeLabel.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }
    }
    /**
     * If a recording that was running has a dead writer, it marks it for restart by the next
     * frame. Otherwise it shows the running clock while recording, or hides it and clears the
     * active flag.
     */
    public void updateRecordState() {
        if (this.recordTimerActive && !this.camera.isRecordAlive()) {
            this.restartPending = true;
        } else if (this.camera.recording) {
            this.recTimeLabel.setVisibility(View.VISIBLE);
            updateRecordTimer();
        } else {
            this.recTimeLabel.setVisibility(View.GONE);
            this.recordTimerActive = false;
        }
    }
    /**
     * This camera coming online refreshes the recording state through code 5.
     */
    public void onDeviceOnline(long sessionId) {
        if (this.camera != null && sessionId == this.camera.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 5;
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * This camera going offline redraws the LED controls through code 6.
     */
    public void onDeviceOffline(long sessionId) {
        if (this.camera != null && sessionId == this.camera.getHandle()) {
            Message msg = Message.obtain();
            msg.what = 6;
            this.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Handles only type-4 alarms for this camera. Value 2 toggles alarmActive, and entering the
     * alarm captures the logo. Value 3 takes a snapshot: a frame snapshot (code 13) outside the
     * alarm, or a logo copy (code 15) during it. Example: two value-2 events 1000 ms apart with
     * the same Tag toggle only once.
     */
    public void onAlarm(long sessionId) {
        long now;
        if (this.camera != null && sessionId == this.camera.getHandle()) {
            this.camera.refreshStatus();
            if (this.camera.alarmInfo.ALMTYPE == 4) {
                if (this.camera.alarmInfo.ALMValue == 2) {
                    now = System.currentTimeMillis();
                    if (now - this.lastAlarmTime > 2500 || this.lastToggleTag != this.camera.alarmInfo.Tag) {
                        this.lastToggleTag = this.camera.alarmInfo.Tag;
                        this.lastAlarmTime = now;
                        // On entering the alarm state, the current frame is captured as the logo
                        // (message 14). Its Tag is stored in lastSnapshotTag so a following value-3
                        // event with the same Tag within 2500 ms is skipped.
                        this.alarmActive = !this.alarmActive;
                        if (this.alarmActive) {
                            this.lastSnapshotTag = this.camera.alarmInfo.Tag;
                            Message msg = Message.obtain();
                            msg.what = 14;
                            this.uiHandler.sendMessage(msg);
                        }
                    }
                } else if (this.camera.alarmInfo.ALMValue == 3) {
                    now = System.currentTimeMillis();
                    if (now - this.lastAlarmTime > 2500 || this.lastSnapshotTag != this.camera.alarmInfo.Tag) {
                        this.lastAlarmTime = now;
                        this.lastSnapshotTag = this.camera.alarmInfo.Tag;
                        if (!this.alarmActive) {
                            Message msg = Message.obtain();
                            msg.what = 13;
                            this.uiHandler.sendMessage(msg);
                            return;
                        }
                        Message msg = Message.obtain();
                        msg.what = 15;
                        this.uiHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    public void onSizeChanged(int width, int height) {

    }
}
