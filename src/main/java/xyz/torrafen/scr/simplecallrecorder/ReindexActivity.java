/*
 * Rebuilds call rows from recording files found in SimpleCallRecorder on external storage. The
 * start button disables itself and starts a background thread that lists the directory, parses
 * each file name back into number, date, time and direction, and inserts a 'complete' row for any
 * number and date pair not yet in mycallrecord. Progress counters are fields written by that
 * thread, and it posts empty messages to a handler that redraws them. runflag lets back navigation
 * or onDestroy stop the loop; at the end the thread closes the database, broadcasts VIEW_REFRESH
 * and finishes the activity.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class ReindexActivity extends AppCompatActivity {

    Handler handler;
    Context mycontext;
    /**
     * Written by the scan thread and read by the handler, so the text shows whatever counts are
     * current when a message is handled.
     */
    int totalfilenumber;
    int filecount;
    /**
     * True once a scan starts; cleared by confirming back or by onDestroy, and checked after each
     * file.
     */
    boolean runflag;
    private static final String ACTION_REFRESH= "VIEW_REFRESH";


    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reindex);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("重建数据库");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mycontext= getApplicationContext();

        final TextView tv_filecount=findViewById(R.id.tv_filecount);
        // Created in onCreate, so handleMessage runs on the UI thread and may touch the TextView;
        // the message content is ignored.
        handler = new Handler(){
            public void handleMessage(Message msg){
                String str = "已处理文件数：" + filecount + "  共有文件数：" + totalfilenumber ;
                tv_filecount.setText(str);
            }
        };


        final Button btn_start = findViewById(R.id.btn_startreindex);

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_start.setEnabled(false);
                setTitle("正在读取，请稍候");
                runflag=true;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("FileScanThread", "Start.");
                        String recfilepath;
                        File externalStorageDirectory = Environment.getExternalStorageDirectory();
                        // Only the external path is scanned, so recordings that startrecord saved
                        // into the app's files dir are not found here.
                        recfilepath = externalStorageDirectory.getPath() + "/SimpleCallRecorder";
                        File recfiledir = new File(recfilepath);
                        File[] files = recfiledir.listFiles();
                        //打开数据库查询是否已存在
                        MyDatabaseHelper dbHelper = new MyDatabaseHelper(getApplicationContext(), "User.db", null, MyDatabaseHelper.DatabaseVersion);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // listFiles returns null when the directory is missing or unreadable; then
                        // nothing is inserted, but the refresh and finish below still happen.
                        if(files != null)
                        {
                            Cursor cursor;
                            totalfilenumber=files.length;
                            for(File f: files)
                            {
                                //文件名格式：号码_日期_时间_方向.扩展名
                                String fname = f.getName();
                                // For example, "555_yyyy-MM-dd_HH-mm-ss_in.mp4" gives [555,
                                // yyyy-MM-dd, HH-mm-ss, in]. A name without '.' or with fewer than
                                // four fields is counted and passed over.
                                String[] fields = fname.substring(0,Math.max(fname.lastIndexOf("."),0)).split("\\_");
                                if (fields.length < 4) { filecount++; continue; }

                                String telnumber=fields[0];
                                // Restores the form PhoneRecordService stores: yyyy-MM-dd plus
                                // HH-mm-ss becomes yyyy-MM-dd HH:mm:ss, so the duplicate check can
                                // match existing rows.
                                String calldate = fields[1] + " " + fields[2].replace("-",":");
                                // Uppercasing makes in or out match the IN and OUT the service
                                // writes.
                                String calldirection = fields[3].toUpperCase();

                                // A row counts as existing by number and date alone; direction and
                                // file path are not compared.
                                String sql = "select count(*) from mycallrecord where telnumber=? and calldate = ?";
                                cursor = db.rawQuery(sql,new String[]{telnumber, calldate});
                                cursor.moveToFirst();
                                int iexist=cursor.getInt(0);
                                cursor.close();
                                if(iexist == 0)
                                {
                                    String strCmd = "insert into mycallrecord(telnumber,calldate,calldirection,callstate,recfilename) values(?,?,?,'complete',?)";
                                    // The stored recfilename is the full path, as startrecord
                                    // stores it.
                                    db.execSQL(strCmd, new Object[]{telnumber, calldate, calldirection, f.getPath()});
                                }
                                filecount++;
                                // One message per file; since the text reads the counters when
                                // handled, shown counts can skip values.
                                if(handler != null) handler.sendEmptyMessage(0);
                                // The stop request is seen only after the current file is done.
                                if (!runflag) break;
                            }
                        }
                        db.close();
                        Intent msgintent = new Intent(ACTION_REFRESH);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgintent);

                        finish();
                        Log.d("FileScanThread", "Exit.");

                    }
                });
                thread.start();
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed()
    {
        // While scanning, back only asks for confirmation; confirming clears runflag, and the
        // thread then finishes the activity itself after its current file.
        if(runflag)
            new AlertDialog.Builder(ReindexActivity.this)
                    .setTitle("正在读取，是否确认退出？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runflag = false;
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        else super.onBackPressed();
    }
    @Override
    protected void onDestroy()
    {
        // Stops the scan loop and drops pending messages so the handler no longer updates the
        // view.
        runflag=false;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
