/*
 * Records one call from start to end, keeping its progress in the mycallrecord table and telling
 * the app through local broadcasts. onStartCommand inserts a 'prep' row, announces it with
 * NEW_CALL, registers a receiver for STATE_OFFHOOK and STATE_IDLE and goes foreground. Off-hook
 * while ringing starts a MediaRecorder and moves the row to 'recording'. Idle closes it as
 * 'complete', or as MISS if the call was never answered, then sends VIEW_REFRESH and stops the
 * service. The call's number, direction, row id, state and recorder sit in static fields shared by
 * these steps, and a new start overwrites them.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhoneRecordService extends Service {
    /**
     * Actions of the local broadcasts this service sends: NEW_CALL on each start, REC_FILE once
     * recording has begun, VIEW_REFRESH when the call ends.
     */
    private static final String ACTION_NEWCALL = "NEW_CALL";
    private static final String ACTION_RECFILE = "REC_FILE";
    private static final String ACTION_REFRESH= "VIEW_REFRESH";

    private static MyDatabaseHelper dbHelper;
    private static SQLiteDatabase db;

    /**
     * Call progress held in callstate. setforeground also takes these values to pick its text, and
     * there TRK_CONNECT means a failed recorder start, not a connected call.
     */
    public static final int TRK_FREE = 0;
    public static final int TRK_RINGING = 1;
    public static final int TRK_CONNECT = 2;


    Context mycontext;
    BroadcastReceiver mReceiver;
    /**
     * Row id read back right after the insert; the off-hook update and the REC_FILE broadcast use
     * it to name this call's row.
     */
    private static  int recordid;
    private static  String telnumber;
    private static  String calldirection;
    /**
     * Copied from curtime, so it is the service's creation time rather than each start's time; it
     * is stored in the row and forms part of the recording file name.
     */
    private static  String calldate;

    private static int callstate;
    private static MediaRecorder recorder;
    private static String recfilename;
    /**
     * Formatted once in onCreate as yyyy-MM-dd HH:mm:ss; every onStartCommand on the same service
     * instance reuses it.
     */
    String curtime;

    public PhoneRecordService() {
    }
    @Override
    //这个方法是必须实现的，用来在Activity和Service之间传递数据。
    public IBinder onBind(Intent intent) {
        // Any bind attempt throws; the service is only usable when started, as PhoneReceiver does.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    //在Service启动时回调
    @Override
    public void onCreate() {

        mycontext=getApplicationContext();
        curtime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        // Opens User.db, the same database ReindexActivity fills; this handle stays open until
        // onDestroy closes it.
        dbHelper = new MyDatabaseHelper(mycontext, "User.db", null, MyDatabaseHelper.DatabaseVersion);
        db = dbHelper.getWritableDatabase();
        super.onCreate();
    }
    //这个方法传递了启动服务时传来的参数
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the system killed the service brings no intent and no call.
        if (intent == null) {
            stopSelf();
            // Not sticky, so an empty restart does not ask to be repeated.
            return START_NOT_STICKY;
        }
        //启动服务时传过来的参数：电话号码和呼叫方向
        telnumber = intent.getExtras().getString("telnumber","00000");
        calldirection = intent.getExtras().getString("calldirection","OUT");
        callstate=TRK_RINGING;
        calldate=curtime;
        // Rows start as 'prep' with recfilename 'notexist'. Later updates find the row by
        // callstate rather than by id, except the one that sets the file name.
        String strCmd = "insert into mycallrecord(telnumber,calldate,calldirection,callstate,recfilename) values(?,?,?,'prep','notexist')";
        //在数据库中插入新来电记录，返回id
        db.execSQL(strCmd, new Object[]{telnumber, curtime, calldirection});
        // last_insert_rowid belongs to this connection and gives the same value on each row of the
        // table, so reading the first row yields the id of the insert just made on db.
        Cursor cursor = db.rawQuery("select last_insert_rowid() from mycallrecord", null);
        cursor.moveToFirst();
        recordid = cursor.getInt(0); //返回行id
        //发送广播到主进程
        Intent msgintent = new Intent(ACTION_NEWCALL);
        msgintent.putExtra("recordid",recordid);
        msgintent.putExtra("telnumber",telnumber);
        // Unlike the string stored in the row, this extra carries the current time in
        // milliseconds.
        msgintent.putExtra("calldate",System.currentTimeMillis());
        msgintent.putExtra("calldirection",calldirection);
        LocalBroadcastManager.getInstance(mycontext).sendBroadcast(msgintent);
        //关闭Cursor
        cursor.close();
        //初始化广播接受器，接受录音进程传递的消息，主要是接通、挂断电话
        mReceiver = new MyReceiver();
        // One receiver instance takes both actions; onDestroy unregisters the instance held in
        // mReceiver.
        LocalBroadcastManager.getInstance(mycontext).registerReceiver(mReceiver, new IntentFilter("STATE_OFFHOOK"));
        LocalBroadcastManager.getInstance(mycontext).registerReceiver(mReceiver, new IntentFilter("STATE_IDLE"));
        //提升优先级，防止录音服务被回收
        setforeground(telnumber,TRK_RINGING);

        // The default result asks for a sticky restart; such a restart arrives with a null intent
        // and is stopped at the top of this method.
        return super.onStartCommand(intent, flags, startId);
    }

    //在Service结束时回调
    @Override
    public void onDestroy() {
        // Teardown after stopSelf: close the database, stop listening for call states, then remove
        // the notification with TRK_FREE.
        db.close();
        LocalBroadcastManager.getInstance(mycontext).unregisterReceiver(mReceiver);
        setforeground(null,TRK_FREE);
        super.onDestroy();
    }

    /**
     * Builds the recording path, configures and starts the recorder, and returns the path, or null
     * after showing the error, updating the notification and releasing the recorder. The name is
     * number_date_time_direction.mp4 under SimpleCallRecorder, on external storage when it is
     * mounted and in the app's files dir otherwise.
     */
    private String startrecord(Context context)
    {
        //如果存在外部存储，则使用外部存储/SimpleCallRecorder,如果不存在外部存储，则改成内存
        String recfilepath;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // Spaces become '_' and colons '-', so yyyy-MM-dd HH:mm:ss turns into
            // yyyy-MM-dd_HH-mm-ss and the name splits on '_' into the four fields ReindexActivity
            // parses back.
            recfilepath = externalStorageDirectory.getPath()+"/SimpleCallRecorder/"+telnumber+"_"+calldate.replace(" ", "_").replace(":","-") + "_"+calldirection+".mp4";
        }else
        {
            //名字一样的文件会被后面的覆盖，文件名没有使用数据库自增记录ID保证唯一性
            File filesDir = context.getFilesDir();
            recfilepath = filesDir.getPath()+"/SimpleCallRecorder/"+ telnumber+"_"+calldate.replace(" ", "_").replace(":","-") + "_"+calldirection+".mp4";
        }
        System.out.println("录音文件路径:"+ recfilepath );
        //读取preference的参数配置中是否选择高音质，默认否
        SharedPreferences SP = context.getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",MODE_PRIVATE);
        boolean Key2 = SP.getBoolean("key2",false);
        System.out.println("录音音质是否是高音质:"+Key2);
        //以录音文件名初始化File对象，在我们传入路径的时候，没有这个文件夹，所以先建一个文件夹
        File outputfile = new File( recfilepath );
        File parentfile = outputfile.getParentFile();
        // mkdir creates only the last directory level, so this needs the storage root to exist.
        parentfile.mkdir();
        recorder = new MediaRecorder();
        //读取录音来源配置
        String Key3 = SP.getString("key3","voice_call");
        System.out.println("录音来源:"+ Key3);
        try{
            //正式开始录制

            if(Key3.equals("voice_call"))recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
            else if(Key3.equals("mic"))recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            else if(Key3.equals("VOICE_COMMUNICATION"))recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            else if(Key3.equals("VOICE_RECOGNITION"))recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            else recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            // The container is 3GPP, whatever the .mp4 name says.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            // key2 false gives 8 kHz AMR-NB; true gives 16 kHz AAC.
            if(!Key2)
            {
                recorder.setAudioSamplingRate(8000);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            else
            {
                recorder.setAudioSamplingRate(16000);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOutputFile(outputfile.getAbsolutePath());
            // MediaRecorder requires source, format, encoder settings and output file to be set
            // before prepare, and prepare before start.
            recorder.prepare();
            recorder.start();
            System.out.println("开始录音："+recfilepath);
            return (recfilepath);
        }
        catch (IOException e) {
            Toast.makeText(context,"录音失败！错误:"+e.getMessage(),Toast.LENGTH_LONG).show();
            e.printStackTrace();
            // Passing TRK_CONNECT makes setforeground show the error text as a failed recording
            // start.
            setforeground(e.getMessage(),TRK_CONNECT);
            recorder.release();
            return null;
        }
        catch (RuntimeException exception) {
            Toast.makeText(context,"录音失败！错误:"+exception.getMessage(),Toast.LENGTH_LONG).show();
            exception.printStackTrace();
            setforeground(exception.getMessage(),TRK_CONNECT);
            recorder.release();
            return null;

        }
    }
    private  void stoprecord( )
    {
        // stop throws when nothing was recorded, as when the call ends at once; the recorder is
        // released all the same.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // After release the recorder cannot be used again; the next call's startrecord creates a
        // new one.
        recorder.reset();
        recorder.release();
        System.out.println("结束录音");


    }
    /**
     * Drives the call through its states. Off-hook is acted on only while TRK_RINGING, so a
     * repeated off-hook never starts a second recording.
     */
    class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("PhoneRecordService", "PhoneRecordService.MyReceiver Receive:" + intent.getAction());
            if(intent.getAction().equals("STATE_OFFHOOK") && callstate==TRK_RINGING)
            {
                //生成文件名，开始录音
                callstate=TRK_CONNECT;
                recfilename=startrecord(mycontext);
                if(recfilename != null) {
                    // On success the notification goes back to showing the number.
                    setforeground(telnumber, TRK_RINGING);
                    // Only this call's row gets the file name.
                    String sql = "update mycallrecord set callstate = 'recording' , recfilename = ? where recordid = ?";
                    db.execSQL(sql, new Object[]{recfilename, recordid});
                    Intent msgintent = new Intent(ACTION_RECFILE);
                    msgintent.putExtra("recordid",recordid);
                    msgintent.putExtra("recfilename",recfilename);
                    LocalBroadcastManager.getInstance(mycontext).sendBroadcast(msgintent);
                }
                else
                {
                    // Without a file the row keeps recfilename 'notexist' but still moves to
                    // 'recording', so idle can complete it; every row still in 'prep' is matched,
                    // not just this id.
                    String sql = "update mycallrecord set callstate = 'recording' where callstate = 'prep'";
                    db.execSQL(sql);
                }

            }
            if(intent.getAction().equals("STATE_IDLE"))
            {
                if(callstate==TRK_CONNECT) {
                    // Setting TRK_FREE here keeps the ringing branch below from running on the
                    // same idle.
                    callstate=TRK_FREE;
                    String sql = "update mycallrecord set callstate = 'complete' where callstate = 'recording'";
                    db.execSQL(sql);
                    // The recorder is stopped only when startrecord returned a path, since a
                    // failed start has already released it.
                    if(recfilename != null) stoprecord();
                }
                // Idle while still ringing means off-hook never came, so the 'prep' row is closed
                // with its direction rewritten to MISS.
                if(callstate==TRK_RINGING) {
                    callstate=TRK_FREE;
                    String sql = "update mycallrecord set callstate = 'complete', calldirection = 'MISS' where callstate = 'prep'";
                    db.execSQL(sql);
                }
                //通知界面刷新列表
                Intent msgintent = new Intent(ACTION_REFRESH);
                LocalBroadcastManager.getInstance(mycontext).sendBroadcast(msgintent);

                //任务完成，退出后台服务
                stopSelf();
            }
        }
    }
    /**
     * Shows or removes the service's foreground notification. type picks the text: TRK_RINGING
     * shows info as the number, TRK_CONNECT shows info as an error, 3 shows a waiting text,
     * anything else a finished text. TRK_FREE removes the channel on Android 8 and later, or
     * cancels notification 222 below that. Tapping the notification opens MainActivity.
     */
    private  void setforeground(String info,int type)
    {
        //提升服务优先级，弹出悬浮通知，防止被安卓系统回收
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); // 得到NotificationManager对象
        Intent intent = new Intent(this, MainActivity.class); // 通过Intent打开一个Activity
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT); // 得到pendingIntent对象，点击Notification后转入MainActivity

        String entitle;
        String entext;
        if(type==TRK_RINGING)
        {
            entitle = "正在电话录音";
            entext = "对方号码：" + info;
        }
        else if(type==TRK_CONNECT)
        {
            entitle = "启动录音失败";
            entext = "错误信息：" + info;
        }
        else if(type==3)
        {
            entitle = "正在启动录音";
            entext = "等待电话接通";
        }
        else
        {
            entitle = "电话录音结束";
            entext = "录音已完成" ;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(type==TRK_FREE)
            {
                mNM.deleteNotificationChannel("SCRChannelID");
                Log.i("NOTIFY","deleteNotificationChannel");
            }else
            {
                // The channel is created only when missing, with low importance and no sound, so
                // repeated calls reuse it.
                if (mNM.getNotificationChannel("SCRChannelID") == null)
                {
                    /*
                     *  创建通知渠道
                     */
                    NotificationChannel notificationChannel = new NotificationChannel("SCRChannelID", "SCRChannelName", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setSound(null, null); // 设置铃声为空
                    mNM.createNotificationChannel(notificationChannel);
                    Log.i("NOTIFY", "createNotificationChannel");
                }
                // Calling startForeground again with the same id 111 replaces the text shown.
                startForeground(111, new Notification.Builder(this, "SCRChannelID")
                        .setChannelId("SCRChannelID")
                        .setContentTitle(entitle)
                        .setContentText(entext)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_mic_notify)
                        .build());
                Log.i("NOTIFY", entext);
            }
        }else
        {
            if(type==TRK_FREE) {
                mNM.cancel(222);
                Log.i("NOTIFY", "notificationManager.cancel");
            }else
            {
                // Before Android 8 the notification uses id 222, the same id the TRK_FREE branch
                // cancels.
                startForeground(222, new NotificationCompat.Builder(this)
                                .setContentTitle(entitle)
                                .setContentText(entext)
                                .setSmallIcon(R.drawable.ic_mic_notify)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .build());

                Log.i("NOTIFY", entext);
            }
        }
    }

}
