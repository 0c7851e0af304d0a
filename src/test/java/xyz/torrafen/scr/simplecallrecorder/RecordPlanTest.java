/*
 * Exercises recording plans end to end through RecordPlanActivity's add dialog, AlarmManager and
 * LocalRecordService. add() opens the dialog from the menu, fills date, time, length in minutes
 * and comment in that order, and confirms. A valid plan is listed as waiting and schedules an
 * alarm at its start time. Firing that alarm starts LocalRecordService, which writes a 99999/LO
 * row, stops itself when the planned length has elapsed, and marks the plan complete. Deleting a
 * plan removes its list row, its alarm and its table row.
 */
package xyz.torrafen.scr.simplecallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecordPlanTest extends AppTest {
    private RecordPlanActivity plans() {
        return Robolectric.buildActivity(RecordPlanActivity.class).setup().get();
    }

    /**
     * fields needs four entries, one for each id below, in the same order.
     */
    private static void add(RecordPlanActivity p, String... fields) {
        shadowOf(p).clickMenuItem(R.id.action_add);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.et_plandate, R.id.et_plantime, R.id.et_planlength, R.id.et_plancomment};
        for (int i = 0; i < ids.length; i++) ((EditText) d.findViewById(ids[i])).setText(fields[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<View> planRows(RecordPlanActivity p) {
        return rows((RecyclerView) p.findViewById(R.id.recordplan_view));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void planAddedThroughTheDialogRecordsAtItsTime() throws Exception {
        RecordPlanActivity p = plans();
        // Hour 25 fails parsing, so the dialog adds no plan and shows the error toast.
        add(p, "2030-01-02", "25:00", "2", "坏时间");
        assertEquals("日期、时间或时长有误！", ShadowToast.getTextOfLatestToast());
        add(p, "2030-01-02", "08:30", "2", "会议");
        assertEquals("2030-01-02 08:30  2分钟  会议  等待", text(planRows(p).get(0), R.id.plan_text));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The expected trigger is the plan time parsed in the default time zone, in milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-02 08:30").getTime(), alarm.getTriggerAtMs());
        alarms().fireAlarm(alarm);
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        // Firing the alarm only queues a service start, which the test turns into a running
        // service.
        ServiceController<LocalRecordService> service = Robolectric.buildService(LocalRecordService.class, start).create().startCommand(0, 1);
        assertEquals(Arrays.asList("99999|LO|recording"), query("select telnumber, calldirection, callstate from mycallrecord"));
        // Two minutes is 120 seconds: at 119 the service is still recording, and one more second
        // makes it stop itself.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(Arrays.asList("99999|LO|complete"), query("select telnumber, calldirection, callstate from mycallrecord"));
        assertEquals("2030-01-02 08:30  2分钟  会议  已完成", text(planRows(plans()).get(0), R.id.plan_text));
    }

    @Test
    public void deletingAPlanRemovesItsRowAndAlarm() {
        RecordPlanActivity p = plans();
        add(p, "2030-01-03", "09:00", "5", "二");
        add(p, "2030-01-02", "09:00", "5", "一");
        assertEquals(2, alarms().getScheduledAlarms().size());
        // Row 0 is plan 一; after the delete only 二 is left in the list, the alarms and the table.
        planRows(p).get(0).findViewById(R.id.plan_delete).performClick();
        List<View> rows = planRows(p);
        assertEquals(1, rows.size());
        assertTrue(text(rows.get(0), R.id.plan_text).contains("二"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(Arrays.asList("二"), query("select plancomment from recordplan"));
    }
}
