/*
 * Records microphone audio to a file under SimpleCallRecorder on external storage and enters it in
 * mycallrecord, so it lists alongside call recordings. Inside the service, the recorder field
 * doubles as the recording flag. A non-null recorder turns later start commands into no-ops and
 * makes onDestroy do the bookkeeping: mark the row complete, mark the plan done, clear the
 * preference and broadcast. The start command must therefore go foreground first, then start the
 * recorder, and only then write the row and flag. A failed start releases the recorder before
 * anything is written.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records from the microphone into a mycallrecord row with telnumber 99999 and direction LO. It
 * keeps "IsRecording" in the preferences and sends Record_Start and Record_Stop for the main
 * screen. Extras "planlength" (minutes) and "planid" make it stop by itself and mark that
 * recordplan row done. stopService ends a recording.
 */
public class LocalRecordService extends Service {
    private SQLiteDatabase db;
    private MediaRecorder recorder;
    /**
     * Holds the row id that db.insert returned for the current recording; onDestroy uses it to
     * mark that row complete.
     */
    private long recordid = -1;
    /**
     * Stays -1 unless a start command carried a positive planlength; only then does onDestroy
     * update recordplan.
     */
    private int planid = -1;
    /**
     * Built while the service is created on the main thread, so the auto-stop Runnable also runs
     * on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened once for each service instance and closed in onDestroy.
        db = new MyDatabaseHelper(getApplicationContext(), "User.db", null, MyDatabaseHelper.DatabaseVersion).getWritableDatabase();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String calldate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        // Called before the early return, so every start command, including a repeat while
        // recording, makes the startForeground call that a startForegroundService start needs.
        setforeground(calldate);
        //正在录音时忽略
        if (recorder != null) {
            return START_NOT_STICKY;
        }
        //文件名与通话录音相同格式：号码_日期_时间_方向.mp4
        File outputfile = new File(Environment.getExternalStorageDirectory().getPath() + "/SimpleCallRecorder/99999_" + calldate.replace(" ", "_").replace(":", "-") + "_LO.mp4");
        // mkdir creates only the last folder level and does nothing when the folder already
        // exists.
        outputfile.getParentFile().mkdir();
        SharedPreferences SP = getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences", MODE_PRIVATE);
        boolean Key2 = SP.getBoolean("key2", false);
        recorder = new MediaRecorder();
        try {
            // The setters run in the order MediaRecorder needs: source, output format, sampling
            // rate and encoder, output file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            if (!Key2) {
                recorder.setAudioSamplingRate(8000);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            } else {
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOutputFile(outputfile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On failure there is no row, no IsRecording flag and no Record_Start. Nulling the
            // recorder makes onDestroy, reached through stopSelf, skip all of its bookkeeping.
            Toast.makeText(this, "录音失败！错误:" + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            recorder.release();
            recorder = null;
            stopSelf();
            return START_NOT_STICKY;
        }
        ContentValues values = new ContentValues();
        values.put("telnumber", "99999");
        values.put("calldate", calldate);
        values.put("calldirection", "LO");
        values.put("callstate", "recording");
        values.put("recfilename", outputfile.getPath());
        // insert returns -1 if the row cannot be written; the later complete update then matches
        // no row.
        recordid = db.insert("mycallrecord", null, values);
        SP.edit().putBoolean("IsRecording", true).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Record_Start"));
        //录音计划：到时长后自动停止
        int planlength = intent == null ? 0 : intent.getIntExtra("planlength", 0);
        if (planlength > 0) {
            planid = intent.getIntExtra("planid", -1);
            // The long literal keeps the product in long: 30 minutes gives 1,800,000 ms. Repeat
            // start commands return before this point, so at most one auto-stop is posted for each
            // recording.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, planlength * 60000L);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops a pending auto-stop Runnable, since the recording may end earlier through
        // stopService.
        handler.removeCallbacksAndMessages(null);
        // Null here after a failed start, so rows, preferences and listeners are touched only for
        // a recording that actually began.
        if (recorder != null) {
            try {
                // stop can throw a RuntimeException, for example when no audio has been captured
                // yet. Catching it lets release and the bookkeeping still run.
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            db.execSQL("update mycallrecord set callstate = 'complete' where recordid = ?", new Object[]{recordid});
            if (planid >= 0) {
                db.execSQL("update recordplan set planstatus = 1 where planid = ?", new Object[]{planid});
            }
            getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences", MODE_PRIVATE).edit().putBoolean("IsRecording", false).apply();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Record_Stop"));
        }
        db.close();
        // true also removes the notification that setforeground showed.
        stopForeground(true);
        super.onDestroy();
    }

    //前台通知，防止录音服务被回收
    private void setforeground(String calldate) {
        // The channel is created only once, and only on Android O and later; NotificationCompat
        // ignores the channel id on older versions. Tapping the notification opens
        // LocalRecordActivity. A repeat call with the same id 333 updates the shown notification
        // instead of adding a second one.
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNM.getNotificationChannel("SCRChannelID") == null) {
            NotificationChannel notificationChannel = new NotificationChannel("SCRChannelID", "SCRChannelName", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            mNM.createNotificationChannel(notificationChannel);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LocalRecordActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(333, new NotificationCompat.Builder(this, "SCRChannelID")
                .setContentTitle("正在本地录音")
                .setContentText("开始时间：" + calldate)
                .setSmallIcon(R.drawable.ic_mic_notify)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
    }
}
