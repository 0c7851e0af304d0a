package xyz.torrafen.scr.simplecallrecorder;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsRows() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new MyDatabaseHelper(app, "User.db", null, 4).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("telnumber", "13800138000");
        v.put("calldate", "2024-05-06 10:11:12");
        v.put("calldirection", "IN");
        v.put("callstate", "complete");
        v.put("recfilename", "notexist");
        db.insert("mycallrecord", null, v);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        rv.measure(0, 0); rv.layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();
        View row = rv.getChildAt(0);
        assertEquals("13800138000", ((TextView) row.findViewById(R.id.item_number)).getText().toString());
        assertEquals("星期一", ((TextView) row.findViewById(R.id.item_weekday)).getText().toString());
    }
}
