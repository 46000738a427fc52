/*
 * Tests Ball against StandInBall devices hosted in a Robolectric Activity and an UpdateServer that
 * serves version.html and firmware files. Downloads go through the FetchingDownloadManager shadow.
 * setUp builds fresh instances for each test and drains startup events. The listener records each
 * callback as a string in heard, which tests clear and then compare with expected sequences.
 * idle() runs queued main-looper work, and awaitUntil also waits for asynchronous work.
 */
package com.dalvirio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvirio.sdk.adapters.LeDeviceListAdapter;
import com.dalvirio.sdk.services.BluetoothLeService;
import com.dalvirio.sdk.services.DfuService;
import com.dalvirio.stubs.FetchingDownloadManager;
import com.dalvirio.stubs.StandInBall;
import com.dalvirio.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchingDownloadManager.class)
public class BallTest {
    /**
     * The addresses given to ballA and ballB in setUp.
     */
    private static final String A = "C0:FF:EE:00:00:01";
    private static final String B = "C0:FF:EE:00:00:02";
    /**
     * Entries read "bounce <type> <sum>", "fifo <count>" or "<state> <address>"; a state with no
     * address still ends in a space.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private BluetoothLeService service;
    private Ball ball;
    private StandInBall ballA;
    private StandInBall ballB;
    private File firmwareFolder;
    private UpdateServer server;

    private final Ball.Listener listener = new Ball.Listener() {
        @Override public void onBounce(int bounceType, float sumG) { heard.add("bounce " + bounceType + " " + sumG); }
        @Override public void onShake(float gValue) { }
        @Override public void onFifoData(Ball.FifoDataHelper fifoData) { heard.add("fifo " + fifoData.FifoData.length); }
        @Override public void onConnectionStateChange(int state, String address) { heard.add(state + " " + address); }
    };

    @Before
    public void setUp() throws IOException {
        firmwareFolder = Files.createTempDirectory("firmware").toFile();
        server = new UpdateServer(firmwareFolder, "1.0", "ball-1.0.zip");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = StandInBall.host(activity);
        ballA = new StandInBall(activity, "Ball-A", A, -40, "1.0", 87);
        ballB = new StandInBall(activity, "Ball-B", B, -70, "1.0", 50);
        // Ball is built after the service is hosted, and the update URL is set before any
        // connection triggers a version check.
        ball = new Ball(activity, listener);
        ball.setUpdateServerUrl(server.url());
        // Lets Ball's startup states reach heard before each test begins.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The balls advertise only after the scan has started, so both are found; the picker is the
     * latest dialog.
     */
    private AlertDialog scanTwoBalls() {
        ball.scanForDevices();
        idle();
        ballA.advertise(activity);
        ballB.advertise(activity);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void connect(StandInBall standIn) {
        ball.connectDevice(standIn.device.getAddress());
        idle();
        // Cleared so a test sees only the events that follow the connection.
        heard.clear();
    }

    private void awaitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 1000 rounds of 5 ms, about 5 s, and returns quietly on timeout, so the
        // following assertion is what reports it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle();
        }
    }

    @Test
    public void startsTheServiceAndLetsItGo() {
        assertEquals(List.of(Ball.BLE_SERVICE_STARTING + " ", Ball.BLE_SERVICE_READY + " "), heard);
        // After destroy, a disconnect broadcast must add nothing, so heard has to stay at the two
        // startup events.
        ball.destroy();
        activity.sendBroadcast(new Intent(BluetoothLeService.ACTION_GATT_DISCONNECTED));
        idle();
        assertEquals(2, heard.size());
    }

    @Test
    public void pickerListsTheBallsFoundUntilTheScanEnds() {
        heard.clear();
        AlertDialog dialog = scanTwoBalls();
        assertEquals(List.of(Ball.START_SCANNING + " "), heard);
        // The positive button stays disabled while scanning and is enabled once the 10 s scan
        // period ends the scan.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        View row = dialog.getListView().getAdapter().getView(1, null, dialog.getListView());
        // The view with id address shows the ball's name.
        assertEquals("Ball-B", ((TextView) row.findViewById(R.id.address)).getText().toString());
        assertEquals("RSSI -70", ((TextView) row.findViewById(R.id.rssi)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(Ball.START_SCANNING + " ", Ball.END_SCANNING + " "), heard);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void pickerFiltersByNameAndStops() {
        // Only Ball-B contains "-B", so the picker lists one row. The neutral button and
        // stopScanningForDevices are then expected to give END_SCANNING and ABORT_SCANNING in that
        // order.
        ball.setDeviceNameFilter("-B");
        heard.clear();
        AlertDialog dialog = scanTwoBalls();
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ball.stopScanningForDevices();
        assertEquals(List.of(Ball.START_SCANNING + " ", Ball.END_SCANNING + " ", Ball.ABORT_SCANNING + " "), heard);
    }

    @Test
    public void pickingABallConnectsIt() {
        scanTwoBalls();
        // Row 1 is Ball-B, the second ball to advertise.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(Ball.CONNECTED, ball.getConnectionState());
        assertEquals(B, ball.getDeviceAddress());
    }

    @Test
    public void listsTheAddressesFound() {
        scanTwoBalls();
        // Addresses come in the order the balls were found.
        assertEquals(List.of(A, B), ball.getDeviceList());
    }

    @Test
    public void connectsAndDisconnects() {
        heard.clear();
        ball.connectDevice(A);
        assertEquals(Ball.CONNECTING, ball.getConnectionState());
        idle();
        assertEquals(Ball.CONNECTED, ball.getConnectionState());
        ball.disconnectDevice();
        assertEquals(Ball.DISCONNECTING, ball.getConnectionState());
        idle();
        // DISCONNECTED carries an empty address, and the address getter returns null afterwards.
        assertEquals(List.of(Ball.CONNECTING + " ", Ball.CONNECTED + " " + A, Ball.DISCONNECTING + " ",
                Ball.DISCONNECTED + " "), heard);
        assertEquals(null, ball.getDeviceAddress());

        // A ball that never brings the link up leaves the service's mConnected false, so Ball
        // reports CONNECTION_FAILED.
        ballB.refusesLink = true;
        connect(ballB);
        assertEquals(Ball.CONNECTION_FAILED, ball.getConnectionState());
    }

    @Test
    public void tellsTheConnectedBallsDetailsAndRenamesIt() {
        connect(ballA);
        // One second covers RSSI_PERIOD, so the first RSSI poll has run before the RSSI is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ball-A", ball.getDeviceName());
        assertEquals(A, ball.getDeviceAddress());
        assertEquals(87, ball.getBatteryLevel());
        assertEquals(-40f, ball.getRssiLevel(), 0);

        assertTrue(ball.setDeviceName("Sixteen chars ok"));
        assertEquals("Sixteen chars ok", ballA.deviceName.getStringValue(0));
        // Sixteen characters are accepted; seventeen are refused, and the ball's name stays as it
        // was.
        assertFalse(ball.setDeviceName("Seventeen chars!!"));
        assertEquals("Sixteen chars ok", ballA.deviceName.getStringValue(0));
    }

    @Test
    public void reportsBouncesBySumAgainstTheThresholds() throws InterruptedException {
        connect(ballA);
        // Sums 25, 45 and 75 are expected as types 0, 1 and 2, each followed by a fifo entry of 3
        // samples.
        float[][] bounces = {{10, 10, 5}, {10, 20, 15}, {30, 30, 15}};
        for (float[] samples : bounces) {
            int before = heard.size();
            ballA.bounce(samples);
            // Each bounce adds two entries, the bounce and its fifo, so the wait is for both.
            awaitUntil(() -> heard.size() == before + 2);
        }
        ball.setLowThreshold(10);
        ball.setHighThreshold(20);
        // With thresholds 10 and 20, the sum 25 is above the high one and expected as type 2, with
        // a fifo of 2 samples; 8 entries in all.
        ballA.bounce(10, 15);
        awaitUntil(() -> heard.size() == 8);
        assertEquals(List.of("bounce 0 25.0", "fifo 3", "bounce 1 45.0", "fifo 3", "bounce 2 75.0", "fifo 3",
                "bounce 2 25.0", "fifo 2"), heard);
    }

    @Test
    public void deviceListDropsNamelessBallsAndUpdatesKnownOnes() {
        LeDeviceListAdapter devices = service.mLeDeviceListAdapter;
        devices.addDevice(activity.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:FF:EE:00:00:03"), -50);
        devices.addDevice(ballA.device, -40);
        devices.addDevice(ballB.device, -70);
        devices.addDevice(ballA.device, -55);
        assertEquals(2, devices.getCount());
        assertEquals(A, devices.getDevice(0).getAddress());
        assertEquals(-55, devices.getItem(0).rssi);
    }

    private AlertDialog connectForFirmware(String version, String filename) throws InterruptedException {
        // Sets what version.html announces; connecting then triggers the check, and the wait is
        // for the dialog it raises.
        server.version = version;
        server.filename = filename;
        connect(ballA);
        awaitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private TextView firmwareMessage(AlertDialog dialog) {
        // The message is child 0 of the dialog's custom view; the progress bar is child 1.
        return (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
    }

    private void sendDfuBroadcast(String action, String extra, int value) {
        // DFU events go through LocalBroadcastManager, carrying ballA's address.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, A).putExtra(extra, value));
        idle();
    }

    @Test
    public void updatesTheFirmwareOfTheConnectedBall() throws Exception {
        byte[] zip = "firmware 1.1".getBytes();
        Files.write(new File(firmwareFolder, "ball-1.1.zip").toPath(), zip);
        // The server offers 1.1 while the ball reports 1.0, so an update dialog with the 1.1
        // message appears.
        AlertDialog dialog = connectForFirmware("1.1", "ball-1.1.zip");
        assertEquals(activity.getString(R.string.new_firmware_available, "1.1"), firmwareMessage(dialog).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<Intent> started = new ArrayList<>();
        // Polls started services until the DfuService intent shows up, skipping any other service
        // started on the way.
        awaitUntil(() -> {
            Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                started.add(intent);
            }
            return !started.isEmpty();
        });
        File downloaded = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ball-1.1.zip");
        // The file must land in the app's external Downloads folder with exactly the bytes served,
        // and DFU must be started on that path for ballA.
        assertArrayEquals(zip, Files.readAllBytes(downloaded.toPath()));
        assertEquals(A, started.get(0).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(downloaded.getPath(), started.get(0).getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        Thread.sleep(50);  // the download's last progress post
        idle();
        sendDfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA, 42);
        ProgressBar progress = (ProgressBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        assertEquals(42, progress.getProgress());
        ballA.firmwareRevision.setValue("1.1");
        // After the ball's revision changes and the link drops, a completed-progress event must
        // close the dialog, and Ball is expected back in CONNECTED.
        ballA.dropLink();  // the DFU service takes the ball over
        idle();
        sendDfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED);
        assertFalse(dialog.isShowing());
        assertEquals(Ball.CONNECTED, ball.getConnectionState());
    }

    @Test
    public void stopsWatchingAFailedDownload() throws InterruptedException {
        // The server has no such file, so the download fails.
        AlertDialog dialog = connectForFirmware("1.1", "ball-1.1.zip");  // not on the server
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitUntil(() -> server.requested.contains("ball-1.1.zip"));
        Thread.sleep(100);
        idle();
        Thread.sleep(50);
        // An idle looper after the waits means nothing is still posted to watch the failed
        // download.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void stopsWatchingADownloadThatTheUserCancels() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AtomicBoolean fetchEnded = new AtomicBoolean();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { fetchEnded.set(true); }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A loopback socket with backlog 1 that never answers, so the fetch hangs until the socket
        // closes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AlertDialog dialog = connectForFirmware("1.1", "ball-1.1.zip");
            ball.setUpdateServerUrl("http://127.0.0.1:" + silent.getLocalPort() + "/dfu/");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(1, activity.getSystemService(DownloadManager.class).remove(0));  // from its notification
            Thread.sleep(100);
            // Removing the download while it runs must not throw on any thread; the default
            // handler is reset in finally.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // the fetch gives up once the socket closes; its broadcast is not to reach the next test
        awaitUntil(fetchEnded::get);
    }

    @Test
    public void offersNoUpdateForTheSameVersion() throws InterruptedException {
        connect(ballA);
        // The server's default version is 1.0, the same as ballA's, so no dialog may appear once
        // version.html has been fetched and handled.
        awaitUntil(() -> server.requested.contains("version.html"));
        Thread.sleep(200);
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusesAFileOutsideTheDownloadsFolder() throws InterruptedException {
        // A filename that climbs out of the Downloads folder must be refused before any download:
        // a toast appears, only version.html is requested, and no download request is made.
        AlertDialog dialog = connectForFirmware("1.1", "../x.zip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.firmware_checkfail), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("version.html"), server.requested);
        assertEquals(0, ((ShadowDownloadManager) Shadow.extract(activity.getSystemService(DownloadManager.class))).getRequestCount());
    }

    @Test
    public void toastsWhenTheServerIsDown() throws InterruptedException {
        // With the server stopped, the version check fails, and the failure is shown as a toast.
        server.stop();
        connect(ballA);
        awaitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.firmware_checkfail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsADfuErrorAndLetsTheUserCancel() throws InterruptedException {
        AlertDialog dialog = connectForFirmware("1.1", "ball-1.1.zip");
        sendDfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_STARTING);
        // The neutral button is expected disabled once DFU starts. An error shows "Uh oh!" plus
        // GattError's text for the code and enables the button again.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        sendDfuBroadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_NOT_FOUND);
        assertEquals("Uh oh!\n" + GattError.parse(DfuBaseService.ERROR_FILE_NOT_FOUND), firmwareMessage(dialog).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    }
}
