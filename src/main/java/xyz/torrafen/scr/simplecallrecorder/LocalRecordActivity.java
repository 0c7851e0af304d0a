/*
 * Shows one button that starts or stops the local recording service. The stored "IsRecording" flag
 * picks the action on each click and the button text when the screen is created. Later text
 * changes come only from the service's local broadcasts, so the button shows what the service
 * actually did rather than what was clicked.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Starts and stops LocalRecordService. The button follows "IsRecording" and the Record_Start and
 * Record_Stop broadcasts that the service sends.
 */
public class LocalRecordActivity extends AppCompatActivity {
    Button btn_record;
    BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_record);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("本地录音");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        btn_record = findViewById(R.id.btn_record);
        // Starting from the stored flag means a screen opened during a recording already offers to
        // stop it.
        setButton(getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences", MODE_PRIVATE).getBoolean("IsRecording", false));
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click never changes the text itself: if recording fails to start, no
                // Record_Start arrives and the button keeps its start label.
                Intent intent = new Intent(getApplicationContext(), LocalRecordService.class);
                if (getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences", MODE_PRIVATE).getBoolean("IsRecording", false)) {
                    stopService(intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O on, a service started this way must call startForeground soon
                    // after starting, and the service does so at the top of onStartCommand.
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        });
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than Record_Start shows the start label; with the two filters
                // below, that action can only be Record_Stop.
                setButton(intent.getAction().equals("Record_Start"));
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("Record_Start"));
        // One receiver serves both filters, so the single unregisterReceiver call in onDestroy
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("Record_Stop"));
    }

    private void setButton(boolean recording) {
        btn_record.setText(recording ? "停止录音" : "开始录音");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
