/*
 * Drives PhoneRecordService through simulated telephony broadcasts, then checks the call rows, the
 * foreground notification, the main screen's number list and the recorder's settings. Each
 * broadcast goes through send(), which delivers it, lets receivers run, and builds any service
 * start it queued into the shared service field, so later assertions and destroy calls act on the
 * most recent service. Rows are read back as pipe-joined strings of number, direction, state and
 * file name. Two shadow recorders stand in for MediaRecorder and make start or stop throw, to
 * exercise the failure paths.
 */
package xyz.torrafen.scr.simplecallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class PhoneRecordTest extends AppTest {
    /** A recorder that cannot start, as when the phone refuses the call's audio. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Throwing here drives the service's failure branch, which the test marks with the 启动录音失败
         * notification title and a row left at notexist.
         */
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    /** A recorder that captured nothing before the hang-up, so that its stop fails. */
    @Implements(MediaRecorder.class)
    public static class NoDataRecorder extends ShadowMediaRecorder {
        /**
         * Throwing on stop makes hang-up go through the error path, which must still release the
         * recorder and complete the row.
         */
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * The service started by the latest broadcast; JUnit makes a new instance per test, so it
     * stays null whenever no broadcast asked for a start.
     */
    private ServiceController<PhoneRecordService> service;

    /**
     * Robolectric only records a startService intent, so the test builds the service from that
     * intent itself. getNextStartedService removes the intent it returns, so each start is built
     * once; startCommand passes flags 0 and start id 1.
     */
    private void send(Intent i) {
        app.sendBroadcast(i);
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) service = Robolectric.buildService(PhoneRecordService.class, start).create().startCommand(0, 1);
    }

    /**
     * A null number leaves out the incoming_number extra entirely rather than sending an empty
     * one.
     */
    private void state(String state, String number) {
        Intent i = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
        send(number == null ? i : i.putExtra("incoming_number", number));
    }

    private void outgoing(String number) {
        send(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra("android.intent.extra.PHONE_NUMBER", number));
    }

    private String notificationTitle() {
        return shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title");
    }

    private List<String> calls() {
        return query("select telnumber, calldirection, callstate, recfilename from mycallrecord");
    }

    /**
     * The recorder is a static field, hence get(null); reflection lets the test inspect the live
     * MediaRecorder's shadow for source, rate and encoder.
     */
    private static ShadowMediaRecorder recorder() throws ReflectiveOperationException {
        Field f = PhoneRecordService.class.getDeclaredField("recorder");
        f.setAccessible(true);
        return shadowOf((MediaRecorder) f.get(null));
    }

    @Test
    public void outgoingCallIsRecorded() {
        MainActivity a = main();
        outgoing("10086");
        assertEquals(Arrays.asList("10086|OUT|prep|notexist"), calls());
        assertEquals(Arrays.asList("10086"), numbers(a));
        assertEquals("正在电话录音", notificationTitle());
        // an outgoing call's phone states carry no number
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Fields by index: r[2] is the call state, r[3] the recording path.
        String[] r = calls().get(0).split("\\|");
        assertEquals("recording", r[2]);
        // A matching path looks like .../SimpleCallRecorder/10086_2024-05-01_08-00-00_OUT.mp4: the
        // number, the start time with dashes, then the direction.
        assertTrue(r[3], r[3].matches(".*/SimpleCallRecorder/10086_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_OUT\\.mp4"));
        assertTrue(new File(r[3]).getParentFile().isDirectory());
        assertEquals(Arrays.asList("10086-正在录音"), numbers(a));
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("10086|OUT|complete|" + r[3], calls().get(0));
        assertEquals(Arrays.asList("10086"), numbers(a));
        // On IDLE the service stops itself; destroying it then removes the SCRChannelID
        // notification channel.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("SCRChannelID"));
    }

    @Test
    public void incomingCallAnsweredOrMissed() {
        state(TelephonyManager.EXTRA_STATE_RINGING, "10010");
        assertEquals(Arrays.asList("10010|IN|prep|notexist"), calls());
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, "10010");
        state(TelephonyManager.EXTRA_STATE_IDLE, "10010");
        assertTrue(calls().get(0).matches("10010\\|IN\\|complete\\|.*_IN\\.mp4"));
        service.destroy();
        // the finished call's service no longer answers phone states
        int[] refreshes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { refreshes[0]++; }
        }, new IntentFilter("VIEW_REFRESH"));
        // Any VIEW_REFRESH here would mean the destroyed service still reacted to phone states.
        state(TelephonyManager.EXTRA_STATE_IDLE, "10010");
        assertEquals(0, refreshes[0]);
        // Ringing straight to IDLE with no OFFHOOK is stored as MISS, and no file is ever named.
        state(TelephonyManager.EXTRA_STATE_RINGING, "10000");
        state(TelephonyManager.EXTRA_STATE_IDLE, "10000");
        assertEquals("10000|MISS|complete|notexist", calls().get(1));
    }

    @Test
    public void ringingWithoutANumberIsIgnored() {
        // Without a number nothing is started, so service stays null and no row is written.
        state(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertNull(service);
        assertTrue(calls().isEmpty());
    }

    @Test
    public void restartWithoutAnIntentStops() {
        PhoneRecordService s = Robolectric.buildService(PhoneRecordService.class).create().get();
        // A null intent is what the system passes when it restarts a service; the service must
        // stop without writing a row.
        s.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(calls().isEmpty());
    }

    @Test
    public void key2AndKey3ChooseQualityAndSource() throws Exception {
        // Each key3 string maps to the matching AudioSource. key2 is true on odd i, which selects
        // 16000 Hz AAC instead of 8000 Hz AMR_NB; for example, i = 1 uses "mic", key2 true, so the
        // checks expect MIC, 16000 and AAC.
        String[] sources = {"voice_call", "mic", "VOICE_COMMUNICATION", "VOICE_RECOGNITION", "default"};
        int[] expected = {MediaRecorder.AudioSource.VOICE_CALL, MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.DEFAULT};
        for (int i = 0; i < sources.length; i++) {
            // commit writes synchronously, so the service reads the new values when the call
            // starts.
            prefs().edit().putString("key3", sources[i]).putBoolean("key2", i % 2 == 1).commit();
            outgoing("1" + i);
            state(TelephonyManager.EXTRA_STATE_OFFHOOK, "1" + i);
            assertEquals(expected[i], recorder().getAudioSource());
            assertEquals(i % 2 == 1 ? 16000 : 8000, recorder().getAudioSamplingRate());
            assertEquals(i % 2 == 1 ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB, recorder().getAudioEncoder());
            state(TelephonyManager.EXTRA_STATE_IDLE, "1" + i);
            // Destroying each finished service keeps the next iteration's send() building a fresh
            // one.
            service.destroy();
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void recorderFailureStillCompletesTheRow() {
        outgoing("10086");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, "10086");
        assertEquals("启动录音失败", notificationTitle());
        state(TelephonyManager.EXTRA_STATE_IDLE, "10086");
        assertEquals(Arrays.asList("10086|OUT|complete|notexist"), calls());
    }

    @Test
    @Config(shadows = NoDataRecorder.class)
    public void hangUpBeforeAnyAudioStillCompletes() throws Exception {
        outgoing("10086");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The shadow is taken while off-hook, so the release check below applies to the recorder
        // that served this call.
        ShadowMediaRecorder r = recorder();
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
        assertTrue(calls().get(0).startsWith("10086|OUT|complete|/"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void reindexAddsRowsForFilesWithoutOne() throws Exception {
        // An existing row for 10086 matches the second file's number and time, so that file must
        // not get a second row.
        row("10086", "2024-05-01 08:00:00", "IN", "complete", "notexist", null);
        // The lower-case "out" suffix still yields direction OUT, and the file's time becomes the
        // calldate 2024-05-02 09:30:00.
        File f = recFile("10010_2024-05-02_09-30-00_out.mp4");
        recFile("10086_2024-05-01_08-00-00_IN.mp4");
        // files not named as recordings are passed over
        recFile("readme");
        recFile("10010_notes.txt");
        MainActivity a = main();
        ReindexActivity r = Robolectric.buildActivity(ReindexActivity.class).setup().get();
        r.findViewById(R.id.btn_startreindex).performClick();
        // The reindex runs in the background; the activity starts finishing when it is done.
        waitFor(r::isFinishing);
        // All four files count as processed, though only one of them adds a row.
        assertEquals("已处理文件数：4  共有文件数：4", text(r.getWindow().getDecorView(), R.id.tv_filecount));
        assertEquals(Arrays.asList("10086|IN|complete|notexist", "10010|OUT|complete|" + f.getPath()), calls());
        assertEquals("2024-05-02 09:30:00", query("select calldate from mycallrecord where telnumber='10010'").get(0));
        assertEquals(Arrays.asList("10010", "10086"), numbers(a));
        // back while it reads asks first, and confirming stops it
        r.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(r.runflag);
    }
}
