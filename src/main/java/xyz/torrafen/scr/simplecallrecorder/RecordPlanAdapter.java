/*
 * Lists recording plans from the recordplan table, adds new ones through a dialog and deletes
 * them. The adapter uses one open Cursor as its data: onBindViewHolder and getItemCount read it
 * directly, so every table change is followed by Refresh, which swaps in a fresh query and
 * notifies the list. Each plan's alarm PendingIntent uses the planid as its request code, which
 * lets delete rebuild an equal PendingIntent to cancel the alarm set in AddItem. Destory must be
 * the last call.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter over the rows of the recordplan table in date and time order. Each plan has an alarm
 * at its time that starts LocalRecordService for planlength minutes.
 */
class RecordPlanAdapter extends RecyclerView.Adapter<RecordPlanAdapter.ViewHolder> {
    private Context context;
    private SQLiteDatabase db;
    /**
     * Stays open between calls; Refresh closes the previous cursor before replacing it.
     */
    private Cursor cursor;

    public RecordPlanAdapter(Context context) {
        this.context = context;
        db = new MyDatabaseHelper(context, "User.db", null, MyDatabaseHelper.DatabaseVersion).getWritableDatabase();
        Refresh();
    }

    public void Refresh() {
        if (cursor != null) {
            cursor.close();
        }
        // Both columns compare as text, so rows sort by day and then by time as written in the
        // dialog's formats.
        cursor = db.rawQuery("select * from recordplan order by plandate, plantime", null);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recordplan_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        // Kept final so the delete listener captures this bound row's id instead of reading the
        // cursor later, after it has moved.
        final int planid = cursor.getInt(cursor.getColumnIndex("planid"));
        // Example: "2024-05-06 08:30  30分钟  note  等待". planstatus 0 shows the waiting text; any
        // other value, such as the 1 that LocalRecordService sets when the plan's recording ends,
        // shows the done text.
        holder.plan_text.setText(cursor.getString(cursor.getColumnIndex("plandate")) + " "
                + cursor.getString(cursor.getColumnIndex("plantime")) + "  "
                + cursor.getInt(cursor.getColumnIndex("planlength")) + "分钟  "
                + cursor.getString(cursor.getColumnIndex("plancomment")) + "  "
                + (cursor.getInt(cursor.getColumnIndex("planstatus")) == 0 ? "等待" : "已完成"));
        // The cancel uses planlength 0 and still matches, because PendingIntent matching compares
        // the request code and the intent but not its extras.
        holder.plan_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(planid, 0));
                db.execSQL("delete from recordplan where planid = ?", new Object[]{planid});
                Refresh();
            }
        });
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    //添加录音计划
    public void AddItem() {
        // The fields start with the current date and time, in the same formats the parser below
        // expects.
        final View view = LayoutInflater.from(context).inflate(R.layout.recordplan_dialog, null);
        final EditText et_date = view.findViewById(R.id.et_plandate);
        final EditText et_time = view.findViewById(R.id.et_plantime);
        Date now = new Date(System.currentTimeMillis());
        et_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(now));
        et_time.setText(new SimpleDateFormat("HH:mm").format(now));
        new AlertDialog.Builder(context)
                .setTitle("添加录音计划")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String plandate = et_date.getText().toString().trim();
                        String plantime = et_time.getText().toString().trim();
                        String plancomment = ((EditText) view.findViewById(R.id.et_plancomment)).getText().toString();
                        long time;
                        int planlength;
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            // Non-lenient parsing rejects out-of-range values such as month 13 or
                            // hour 25 instead of rolling them into the next year or day.
                            format.setLenient(false);
                            // The entered local date and minute become the alarm time in
                            // milliseconds; AlarmManager fires at once for a time already past.
                            time = format.parse(plandate + " " + plantime).getTime();
                            // An empty or non-numeric length throws NumberFormatException and is
                            // handled like a bad date.
                            planlength = Integer.parseInt(((EditText) view.findViewById(R.id.et_planlength)).getText().toString());
                        } catch (ParseException | NumberFormatException e) {
                            Toast.makeText(context, "日期、时间或时长有误！", Toast.LENGTH_SHORT).show();
                            // Returning leaves the table and the alarms untouched; the dialog
                            // still closes, because its button dismisses it.
                            return;
                        }
                        db.execSQL("insert into recordplan(plandate,plantime,planspan,planlength,plancomment,planstatus) values(?,?,0,?,?,0)",
                                new Object[]{plandate, plantime, planlength, plancomment});
                        // The query gives one row per recordplan row, all holding the same id
                        // SQLite just assigned, so the first row is enough. The table is never
                        // empty right after the insert. This id becomes the alarm's request code.
                        Cursor c = db.rawQuery("select last_insert_rowid() from recordplan", null);
                        c.moveToFirst();
                        int planid = c.getInt(0);
                        c.close();
                        //到计划时间启动本地录音
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                                .set(AlarmManager.RTC_WAKEUP, time, getPendingIntent(planid, planlength));
                        Refresh();
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    /**
     * FLAG_UPDATE_CURRENT makes a later request with the same planid replace the stored extras. On
     * Android O and later, getForegroundService lets the alarm start the service from the
     * background.
     */
    private PendingIntent getPendingIntent(int planid, int planlength) {
        Intent intent = new Intent(context.getApplicationContext(), LocalRecordService.class);
        intent.putExtra("planid", planid);
        intent.putExtra("planlength", planlength);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, planid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return PendingIntent.getService(context, planid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Closes the cursor and the database the adapter reads, so nothing may bind or count rows
     * afterwards.
     */
    public void Destory() {
        cursor.close();
        db.close();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView plan_text;
        Button plan_delete;

        public ViewHolder(View itemView) {
            super(itemView);
            plan_text = itemView.findViewById(R.id.plan_text);
            plan_delete = itemView.findViewById(R.id.plan_delete);
        }
    }
}
