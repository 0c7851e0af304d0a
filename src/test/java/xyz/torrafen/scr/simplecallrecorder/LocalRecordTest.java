/*
 * Tests one local recording from end to end. It opens the recording screen from the main screen's
 * button and runs LocalRecordService by hand, because Robolectric only records service start and
 * stop requests. It then checks the button text, the IsRecording flag, the main screen's FAB
 * colour and list row, and the mycallrecord row with its file path. A second main screen is
 * destroyed during the recording to show that a closed screen stops reacting to the broadcasts.
 */
package xyz.torrafen.scr.simplecallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;

public class LocalRecordTest extends AppTest {
    private static int fabColor(MainActivity a) {
        // Reads the colour from the FAB background tint's default colour.
        return ((FloatingActionButton) a.findViewById(R.id.fab)).getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void buttonStartsAndStopsALocalRecording() {
        MainActivity a = main();
        a.findViewById(R.id.fab).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        LocalRecordActivity l = Robolectric.buildActivity(LocalRecordActivity.class, open).setup().get();
        Button button = l.findViewById(R.id.btn_record);
        assertEquals("开始录音", button.getText().toString());
        button.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocalRecordService.class.getName(), start.getComponent().getClassName());
        // Builds the service from the recorded intent and runs onCreate and onStartCommand with
        // flags 0 and start id 1.
        ServiceController<LocalRecordService> service = Robolectric.buildService(LocalRecordService.class, start).create().startCommand(0, 1);
        assertEquals("正在本地录音", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals("停止录音", button.getText().toString());
        assertTrue(prefs().getBoolean("IsRecording", false));
        assertEquals(a.getResources().getColor(R.color.red), fabColor(a));
        // the main screen opened again while it records shows the red FAB too
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(a.getResources().getColor(R.color.red), fabColor(again.get()));
        again.pause().stop().destroy();
        // While recording, the row shows the local label with the recording suffix.
        assertEquals(Arrays.asList("本地录音-正在录音"), numbers(a));
        button.performClick();
        assertEquals(LocalRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stopService is only recorded, so destroy runs onDestroy, which marks the row complete
        // and sends Record_Stop.
        service.destroy();
        assertEquals("开始录音", button.getText().toString());
        assertFalse(prefs().getBoolean("IsRecording", true));
        assertEquals(a.getResources().getColor(R.color.colorPrimary), fabColor(a));
        // the closed main screen no longer listens
        assertEquals(a.getResources().getColor(R.color.red), fabColor(again.get()));
        String[] r = query("select telnumber, calldirection, callstate, calldate, recfilename from mycallrecord").get(0).split("\\|");
        assertEquals(Arrays.asList("99999", "LO", "complete"), Arrays.asList(r).subList(0, 3));
        // Rebuilds the expected name from the stored calldate, so "2024-05-06 10:11:12" gives
        // 99999_2024-05-06_10-11-12_LO.mp4.
        File expected = new File(Environment.getExternalStorageDirectory(), "SimpleCallRecorder/99999_" + r[3].replace(" ", "_").replace(":", "-") + "_LO.mp4");
        assertEquals(expected.getPath(), r[4]);
        assertEquals(1, query("select * from mycallrecord").size());
        assertEquals(Arrays.asList("本地录音"), numbers(a));
        assertEquals(R.drawable.ic_mic_pink, resId(rows(a).get(0).findViewById(R.id.item_dir)));
    }
}
