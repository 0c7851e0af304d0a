/*
 * Robolectric tests of MainActivity's list screen. Each test inserts mycallrecord rows through
 * row, starts the activity, and drives it through clicks, menu items, dialogs, broadcasts and the
 * search view. It then checks the bound rows through numbers and rows. When registered under the
 * contacts authority, Contacts supplies names for numbers. ShadowMediaPlayer's media info provider
 * gives the playback tests a clip length. Rows are dated on successive days, so the expected
 * default order, newest first, is fixed.
 */
package xyz.torrafen.scr.simplecallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class MainScreenTest extends AppTest {
    /** Stands in for the contacts app: one named number and one contact without a number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Each row gives two values in order, so the caller's projection must have exactly two
            // columns, number before name. MatrixCursor.addRow rejects a row of any other length.
            MatrixCursor c = new MatrixCursor(projection);
            // The numbers are stored with spaces and a +86 prefix, while the tests expect them to
            // match 13800138000 and 10086 in the list.
            c.addRow(new Object[]{"+86 138 0013 8000", "张三"});
            c.addRow(new Object[]{"100 86", "客服"});
            c.addRow(new Object[]{null, "无号码"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String title(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Clicks entry which in the latest AlertDialog's list; for the sort dialog this picks an
     * order.
     */
    private static void pick(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    /**
     * Presses the latest dialog's positive button, then idles so the work it posted reaches the
     * list.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the row's overflow popup and calls its listener with the given item directly, rather
     * than clicking inside the popup window.
     */
    private static void rowMenu(MainActivity a, int row, int item) {
        rows(a).get(row).findViewById(R.id.item_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void listsRowsOrEmptyMessage() {
        MainActivity a = main();
        assertTrue(rows(a).isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.norecord_view).getVisibility());
        row("13800138000", "2024-05-06 10:11:12", "IN", "complete", "notexist", null);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("VIEW_REFRESH"));
        View r = rows(a).get(0);
        assertEquals("13800138000", text(r, R.id.item_number));
        assertEquals("2024-05-06 10:11:12", text(r, R.id.item_date));
        // 2024-05-06 was a Monday.
        assertEquals("星期一", text(r, R.id.item_weekday));
        assertEquals(View.GONE, a.findViewById(R.id.norecord_view).getVisibility());
    }

    @Test
    public void browseShowsEachKindOfRow() {
        // Dates from 05-01 to 05-05 make the expected list order the reverse of the insertion
        // order.
        row("99999", "2024-05-01 08:00:00", "LO", "complete", "/x.mp4", null);
        row("10086", "2024-05-02 08:00:00", "OUT", "recording", "/y.mp4", null);
        row("10010", "2024-05-03 08:00:00", "MISS", "complete", "notexist", "回电");
        row("12345", "2024-05-04 08:00:00", "in", "complete", "/z.mp4", "");
        row("55555", "2024-05-05 08:00:00", "XX", "complete", "/w.mp4", null);
        MainActivity a = main();
        // without permissions the dialog asks for them
        confirm();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // The LO row shows 本地录音 instead of 99999, and the recording row gains the -正在录音 suffix.
        assertEquals(Arrays.asList("55555", "12345", "10010", "10086-正在录音", "本地录音"), numbers(a));
        // Rows, newest first: the unknown direction XX gets the fail icon and lowercase "in" still
        // gets the incoming icon. Missed, outgoing and the pink microphone for the local row
        // follow.
        int[] icons = {R.drawable.ic_fail, R.drawable.ic_callin, R.drawable.ic_miss, R.drawable.ic_callout, R.drawable.ic_mic_pink};
        for (int i = 0; i < icons.length; i++) assertEquals(icons[i], resId(rows(a).get(i).findViewById(R.id.item_dir)));
        View missed = rows(a).get(2);
        assertEquals(Color.parseColor("#ff6464"), ((TextView) missed.findViewById(R.id.item_number)).getCurrentTextColor());
        assertNotEquals(Color.parseColor("#ff6464"), ((TextView) rows(a).get(1).findViewById(R.id.item_number)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, missed.findViewById(R.id.item_play).getVisibility());
        assertEquals(View.VISIBLE, rows(a).get(1).findViewById(R.id.item_play).getVisibility());
        String space = text(((NavigationView) a.findViewById(R.id.navigation_view)).getHeaderView(0), R.id.space_view);
        // No recording files exist under the folder here, so the recordings line reads 0.00GB;
        // total and free space vary, so only their format is checked.
        assertTrue(space, space.matches("总存储空间：[0-9.]+GB\n录音文件占用：0\\.00GB\n可用空间：[0-9.]+GB"));
    }

    @Test
    public void contactNamesShowAndAreSearched() throws Exception {
        // With these permissions granted, the screen shows no permission dialog, as the assertNull
        // below checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        row("13800138000", "2024-05-01 08:00:00", "IN", "complete", "notexist", null);
        row("10086", "2024-05-02 08:00:00", "IN", "complete", "notexist", null);
        MainActivity a = main();
        assertNull(ShadowDialog.getLatestDialog());
        // waitFor keeps the looper running until the 张三 name reaches the list.
        waitFor(() -> numbers(a).contains("张三"));
        // 10086 is newer and matches the provider's "100 86", so 客服 comes first.
        assertEquals(Arrays.asList("客服", "张三"), numbers(a));
        // Searching by a contact name finds the row whose number carries that name.
        a.searchView.setQuery("客服", true);
        assertEquals(Arrays.asList("客服"), numbers(a));
    }

    @Test
    public void contactsAreNotReadWhenTheirPermissionIsDenied() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        row("13800138000", "2024-05-01 08:00:00", "IN", "complete", "notexist", null);
        MainActivity a = main();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission result is delivered by hand with READ_CONTACTS denied. The half-second
        // sleep gives any contact lookup time to finish before the test checks that the bare
        // number still shows.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Thread.sleep(500);
        assertEquals(Arrays.asList("13800138000"), numbers(a));
    }

    @Test
    public void searchByNumberCommentAndLocalThenClear() {
        row("8613800138000", "2024-05-01 08:00:00", "IN", "complete", "notexist", null);
        row("99999", "2024-05-02 08:00:00", "LO", "complete", "notexist", null);
        row("10086", "2024-05-03 08:00:00", "OUT", "complete", "notexist", "快递");
        MainActivity a = main();
        idle();
        // Search matches part of the stored number, so 13800138000 finds 8613800138000, and the
        // toolbar title becomes the query.
        a.searchView.setQuery("13800138000", true);
        assertEquals(Arrays.asList("8613800138000"), numbers(a));
        assertEquals("13800138000", title(a));
        a.searchView.setQuery("本地录音", true);
        assertEquals(Arrays.asList("本地录音"), numbers(a));
        a.searchView.setQuery("快递", true);
        assertEquals(Arrays.asList("10086"), numbers(a));
        // The apostrophe must not break the search; the expected result is simply no rows.
        a.searchView.setQuery("没有's", true);
        assertTrue(numbers(a).isEmpty());
        // Clearing the query without submitting restores all three rows and the title.
        a.searchView.setQuery("", false);
        assertEquals(3, numbers(a).size());
        assertEquals("全部录音", title(a));
    }

    @Test
    public void sortDialogOrders() {
        row("222", "2024-05-01 08:00:00", "IN", "complete", "notexist", null);
        row("111", "2024-05-02 08:00:00", "IN", "complete", "notexist", null);
        row("333", "2024-05-03 08:00:00", "IN", "complete", "notexist", null);
        MainActivity a = main();
        // The rows are 222 on 05-01, 111 on 05-02 and 333 on 05-03. Choices 0 to 3 therefore mean
        // date newest first, date oldest first, number descending and number ascending.
        String[][] orders = {{"333", "111", "222"}, {"222", "111", "333"}, {"333", "222", "111"}, {"111", "222", "333"}};
        // Counting down from 3 to 0 makes each choice change the order left by the one before,
        // ending on the newest-first order.
        for (int which = 3; which >= 0; which--) {
            shadowOf(a).clickMenuItem(R.id.action_sort);
            pick(which);
            assertEquals(Arrays.asList(orders[which]), numbers(a));
        }
    }

    @Test
    public void multiSelectAndDeleteKeepsFilesWithoutKey4() throws Exception {
        File f = recFile("1_2024-05-01_08-00-00_IN.mp4");
        row("1", "2024-05-01 08:00:00", "IN", "complete", f.getPath(), null);
        row("2", "2024-05-02 08:00:00", "IN", "complete", "notexist", null);
        MainActivity a = main();
        // The rows are "2" then "1". Long-pressing "2" enters selection mode with "2" selected.
        // Tapping "1" twice selects and then unselects it. Tapping "2" then unselects the last
        // selected row, which leaves selection mode.
        rows(a).get(0).performLongClick();
        assertEquals(1, a.getMultiselect());
        rows(a).get(1).performClick();
        rows(a).get(1).performClick();
        assertEquals(1, a.getMultiselect());
        rows(a).get(0).performClick();
        assertEquals(0, a.getMultiselect());
        rows(a).get(1).performLongClick();
        shadowOf(a).clickMenuItem(R.id.action_selectall);
        // Select all gives every row the light blue background.
        assertEquals(a.getResources().getColor(R.color.lightblue), ((android.graphics.drawable.ColorDrawable) rows(a).get(0).getBackground()).getColor());
        shadowOf(a).clickMenuItem(R.id.action_deleteall);
        assertTrue(numbers(a).isEmpty());
        assertTrue(query("select * from mycallrecord").isEmpty());
        // Without key4, only the rows go; the recording file stays on disk.
        assertTrue(f.exists());
    }

    @Test
    public void deletingWithKey4AsksThenRemovesFiles() throws Exception {
        // key4 on makes each delete ask first and also remove the recording files.
        prefs().edit().putBoolean("key4", true).commit();
        File f1 = recFile("1_2024-05-01_08-00-00_IN.mp4");
        File f2 = recFile("2_2024-05-02_08-00-00_IN.mp4");
        row("1", "2024-05-01 08:00:00", "IN", "complete", f1.getPath(), null);
        row("2", "2024-05-02 08:00:00", "IN", "complete", f2.getPath(), null);
        // rows without a file name
        row("3", "2024-05-03 08:00:00", "IN", "complete", null, null);
        row("4", "2024-05-04 08:00:00", "IN", "complete", null, null);
        MainActivity a = main();
        // The list is 4, 3, 2, 1, so row 1 is "3", which has no file name; nothing is removed
        // until the dialog is confirmed.
        rowMenu(a, 1, R.id.action_delete);
        assertEquals(4, numbers(a).size());
        confirm();
        assertEquals(Arrays.asList("4", "2", "1"), numbers(a));
        // Row 1 is now "2", and its file f2 is removed with it.
        rowMenu(a, 1, R.id.action_delete);
        confirm();
        assertEquals(Arrays.asList("4", "1"), numbers(a));
        assertFalse(f2.exists());
        // Long-pressing "4" and tapping "1" selects both; delete-all also waits for confirmation.
        rows(a).get(0).performLongClick();
        rows(a).get(1).performClick();
        shadowOf(a).clickMenuItem(R.id.action_deleteall);
        assertEquals(2, numbers(a).size());
        confirm();
        assertTrue(numbers(a).isEmpty());
        assertFalse(f1.exists());
    }

    @Test
    public void rowMenuDeletesSharesAndShowsThisNumber() throws Exception {
        File f = recFile("1_2024-05-01_08-00-00_IN.mp4");
        row("10086", "2024-05-01 08:00:00", "IN", "complete", f.getPath(), null);
        row("10010", "2024-05-02 08:00:00", "IN", "complete", "notexist", null);
        row("10086", "2024-05-03 08:00:00", "OUT", "complete", "notexist", null);
        row("777", "2024-05-04 08:00:00", "OUT", "complete", "notexist", null);
        MainActivity a = main();
        // The list is 777, 10086, 10010, 10086. Without key4 the row menu deletes at once, so 777
        // goes.
        rowMenu(a, 0, R.id.action_delete);
        assertEquals(Arrays.asList("10086", "10010", "10086"), numbers(a));
        // Row 2 is the older 10086, the only row with a real file, so sharing wraps ACTION_SEND
        // with its file Uri in a chooser.
        rowMenu(a, 2, R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Row 1, 10010, points at a missing file, so only a toast appears and no activity starts.
        rowMenu(a, 1, R.id.action_share);
        assertEquals("没有找到录音文件！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Show this number filters to both 10086 rows and puts the number in the title.
        rowMenu(a, 0, R.id.action_showthis);
        assertEquals(Arrays.asList("10086", "10086"), numbers(a));
        assertEquals("10086", title(a));
    }

    @Test
    public void playPauseSeekAndSwitchRows() throws Exception {
        // Every clip reports 5000 ms, so the seek bar runs from 0 to 5 in seconds and the total
        // reads /00:00:05.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        row("1", "2024-05-01 08:00:00", "IN", "complete", recFile("1_2024-05-01_08-00-00_IN.mp4").getPath(), null);
        row("2", "2024-05-02 08:00:00", "IN", "complete", recFile("2_2024-05-02_08-00-00_IN.mp4").getPath(), null);
        MainActivity a = main();
        // Row 1 is "1", the older row.
        rows(a).get(1).findViewById(R.id.item_play).performClick();
        View r = rows(a).get(1);
        assertEquals(R.drawable.ic_stop, resId(r.findViewById(R.id.item_play)));
        assertEquals(5, ((SeekBar) r.findViewById(R.id.item_seekbar)).getMax());
        assertEquals("/00:00:05", text(r, R.id.item_totallength));
        // The position label updates during playback; waiting for 00:00:01 shows that playback
        // advanced.
        waitFor(() -> text(rows(a).get(1), R.id.item_curpos).equals("00:00:01"));
        // item_pause toggles: the first click pauses and shows the play icon, the second resumes.
        rows(a).get(1).findViewById(R.id.item_pause).performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, resId(rows(a).get(1).findViewById(R.id.item_pause)));
        rows(a).get(1).findViewById(R.id.item_pause).performClick();
        assertTrue(a.mediaPlayer.isPlaying());
        SeekBar seek = rows(a).get(1).findViewById(R.id.item_seekbar);
        seek.setProgress(3);
        // The listener is called by hand, since setProgress does not raise the stop-tracking
        // event. Seeking to 3 moves the player to at least 3000 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("00:00:03", text(rows(a).get(1), R.id.item_curpos));
        assertTrue(a.mediaPlayer.getCurrentPosition() >= 3000);
        // Playing another row moves the seek bar to that row; pressing play on the playing row
        // again stops it.
        rows(a).get(0).findViewById(R.id.item_play).performClick();
        assertEquals(View.GONE, rows(a).get(1).findViewById(R.id.item_seekbar).getVisibility());
        assertEquals(View.VISIBLE, rows(a).get(0).findViewById(R.id.item_seekbar).getVisibility());
        rows(a).get(0).findViewById(R.id.item_play).performClick();
        assertEquals(0, a.playstate);
        assertEquals(R.drawable.ic_play, resId(rows(a).get(0).findViewById(R.id.item_play)));
        // a clip that plays to its end resets its row
        rows(a).get(0).findViewById(R.id.item_play).performClick();
        // Six seconds of looper time pass the 5000 ms length.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, a.playstate);
        assertEquals(View.GONE, rows(a).get(0).findViewById(R.id.item_seekbar).getVisibility());
    }

    @Test
    public void commentDialogSavesAndClears() {
        long id = row("10086", "2024-05-01 08:00:00", "IN", "complete", "notexist", null);
        MainActivity a = main();
        // Tapping the number opens MyDetailDialog, whose text is saved to the comment column when
        // the dialog is dismissed.
        rows(a).get(0).findViewById(R.id.item_number).performClick();
        MyDetailDialog d = (MyDetailDialog) ShadowDialog.getLatestDialog();
        d.et_detail.setText("回电话");
        d.dismiss();
        assertEquals(Arrays.asList("回电话"), query("select comment from mycallrecord where recordid=?", "" + id));
        rows(a).get(0).findViewById(R.id.item_number).performClick();
        d = (MyDetailDialog) ShadowDialog.getLatestDialog();
        assertEquals("回电话", d.et_detail.getText().toString());
        // The clear control empties the text, which is stored as "" rather than NULL; query would
        // show NULL as "null".
        d.findViewById(R.id.tv_clear).performClick();
        d.dismiss();
        assertEquals(Arrays.asList(""), query("select comment from mycallrecord where recordid=?", "" + id));
    }

    @Test
    public void backStopsPlayThenLeavesSelectThenAsksTwice() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        row("1", "2024-05-01 08:00:00", "IN", "complete", recFile("1_2024-05-01_08-00-00_IN.mp4").getPath(), null);
        MainActivity a = main();
        rows(a).get(0).findViewById(R.id.item_play).performClick();
        // Each back press undoes one state in turn: playback first, then selection mode, then a
        // first press that only shows a toast.
        a.onBackPressed();
        assertEquals(0, a.playstate);
        rows(a).get(0).performLongClick();
        a.onBackPressed();
        assertEquals(0, a.getMultiselect());
        a.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Presses 2.1 seconds apart do not exit: the late press only starts a new wait, and the
        // next quick press finishes the activity.
        Thread.sleep(2100);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Draws frames for a second, which is what moves the drawer. */
    private static void frames(MainActivity a) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity a = main();
        Class<?>[] screens = {MySettingsActivity.class, ReindexActivity.class, RecordPlanActivity.class};
        int[] items = {R.id.action_settings, R.id.action_reindex, R.id.action_recordplan};
        for (int i = 0; i < items.length; i++) {
            // The home button opens the drawer from the start edge.
            shadowOf(a).clickMenuItem(android.R.id.home);
            frames(a);
            assertTrue(a.m_draw.isDrawerOpen(Gravity.START));
            ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(items[i], 0);
            frames(a);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Setting up each opened screen with its intent checks that the screen can start.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
    }
}
