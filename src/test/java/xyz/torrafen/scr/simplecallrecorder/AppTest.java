/*
 * Base class for the Robolectric tests. Before each test it opens a writable "User.db" through
 * MyDatabaseHelper and marks external storage as mounted. Its helpers write mycallrecord rows and
 * recording files, read query results as strings, and start a MainActivity. They also force its
 * RecyclerView through measure and layout so every row is bound and can be inspected. idle and
 * waitFor drive the main looper, so work the app posts, including results from background threads,
 * is delivered before assertions run.
 */
package xyz.torrafen.scr.simplecallrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared helpers: rows of "User.db", the preferences file, the main list and the external folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    SQLiteDatabase db;

    @Before
    public void openDb() {
        app = RuntimeEnvironment.getApplication();
        // Uses the same name and version as the app, so test code and app code share one database.
        db = new MyDatabaseHelper(app, "User.db", null, MyDatabaseHelper.DatabaseVersion).getWritableDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** LocalBroadcastManager keeps one instance for the process: each test's app gets its own. */
    @After
    public void dropLocalBroadcastManager() throws ReflectiveOperationException {
        // Relies on the support library's private field name mInstance; if it differs,
        // getDeclaredField throws and every test fails during teardown.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Returns the new recordid from insert, or -1 if the insert failed; null arguments are stored
     * as SQL NULL.
     */
    long row(String tel, String date, String dir, String state, String file, String comment) {
        ContentValues v = new ContentValues();
        v.put("telnumber", tel);
        v.put("calldate", date);
        v.put("calldirection", dir);
        v.put("callstate", state);
        v.put("recfilename", file);
        v.put("comment", comment);
        return db.insert("mycallrecord", null, v);
    }

    /** Each row of the query as its columns joined by '|'. */
    List<String> query(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder();
                // Example: "select telnumber, calldirection" on a local row gives "99999|LO"; a
                // NULL column shows as "null".
                for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.add(s.toString());
            }
        }
        return rows;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences", 0);
    }

    /**
     * Writes 100 zero bytes under SimpleCallRecorder, creating the folder if needed, so the file
     * exists with a non-zero size.
     */
    static File recFile(String name) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "SimpleCallRecorder/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[100]);
        }
        return f;
    }

    MainActivity main() {
        // setup runs create, start, post-create, resume and visible, so the list is attached when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The bound row views of the main list, after the pending work has run. */
    static List<View> rows(MainActivity a) {
        return rows((RecyclerView) a.findViewById(R.id.recycle_view));
    }

    static List<View> rows(RecyclerView rv) {
        idle();
        // The fixed 480 by 4000 pixel size has to hold every row. A row outside the laid-out area
        // gets no view holder, and findViewHolderForAdapterPosition then returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) views.add(rv.findViewHolderForAdapterPosition(i).itemView);
        return views;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The number shown on each row of the main list. */
    static List<String> numbers(MainActivity a) {
        List<String> l = new ArrayList<>();
        for (View v : rows(a)) l.add(text(v, R.id.item_number));
        return l;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 100 rounds of 50 ms, about five seconds, before failing with "timed out".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static int resId(android.widget.ImageView v) {
        // Reads the resource id the shadowed drawable was created from, which tells which icon an
        // ImageView shows.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }
}
