/*
 * Shows the list of recorded calls, plays a chosen recording with a seek bar that advances once
 * per second, and lets the user search, sort, share, multi-select and delete entries. The activity
 * keeps the shared playback state (playstate, playrecordid, callinfo, mediaPlayer, Timer) that
 * startplay, pauseplay and stopplay change, and each change is pushed to the list through
 * MyAdapter row notifications. Contacts are read on a worker thread into two index-aligned lists
 * that drive name search. Local broadcasts from other components make the adapter reload and
 * recolor the floating button while a recording runs.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The toolbar's options menu has two modes switched by the multiselect flag, and the navigation
 * drawer launches the settings, reindex and record plan screens. Playback must be stopped through
 * stopplay before the player is reused, released, or the list is re-queried.
 */
public class MainActivity extends AppCompatActivity {
    Toolbar toolbar;
    DrawerLayout m_draw;
    RecyclerView mRecyclerView;
    FloatingActionButton fab_view;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means no press yet.
     */
    long firstBackTime = 0;
    /**
     * Drawer choice waiting for the close animation: 0 none, 1 settings, 2 reindex, 3 record plan.
     */
    int drawerPress = 0;
    /**
     * 0 for normal browsing, 1 while list items are being multi-selected; change it through
     * setMultiselect so the menu is rebuilt.
     */
    int multiselect = 0;
    /**
     * Record id of the item last started by startplay, used to tell a second tap on the same item
     * from a tap on another.
     */
    String playrecordid;
    /**
     * Contact display names, kept index-aligned with mphoneNumber so entry i of each belongs to
     * the same phone row.
     */
    private ArrayList<String> mcontactName;
    private ArrayList<String> mphoneNumber;
    MediaPlayer mediaPlayer;
    Timer playtime;
    TimerTask timerTask;
    Handler handler;
    /**
     * The row that is currently playing or paused; stopplay and pauseplay act on this field rather
     * than on their argument.
     */
    CallInfo callinfo;
    MyAdapter mAdapter;
    SearchView searchView;
    BroadcastReceiver mReceiver;
    /**
     * Action strings for local broadcasts; each one only makes the adapter reload, see MyReceiver.
     */
    private static final String ACTION_NEWCALL = "NEW_CALL";
    private static final String ACTION_RECFILE = "REC_FILE";
    private static final String ACTION_REFRESH = "VIEW_REFRESH";

    public int getMultiselect() {
        return multiselect;
    }

    public void setMultiselect(int multiselect) {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which swaps the visible
        // toolbar items for the new mode.
        this.multiselect = multiselect;
        this.invalidateOptionsMenu();
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Main Create");
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.toolbar_title);
        setSupportActionBar(toolbar);
        // 0 when every listed permission is granted or the API level is below 23, -1 otherwise;
        // contacts are read at startup only on 0.
        int checkpermission = checkpermission();      //检查动态权限
        //解决FileUriExposedException
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        fab_view=findViewById(R.id.fab);
        // The floating button starts red when the stored IsRecording flag says a recording is
        // running, otherwise in the primary color; MyReceiver keeps it in step later.
        SharedPreferences setting=getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",Context.MODE_PRIVATE);
        if(setting.getBoolean("IsRecording",false)){
            fab_view.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        }
        else {
            fab_view.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        }
        fab_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button opens the local recording screen.
                startActivity(new Intent(MainActivity.this, LocalRecordActivity.class));
            }
        });

        m_draw = findViewById(R.id.navigation_drawer);
        DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // The target screen is started only after the drawer has fully closed, so the
                // launch does not cut into the close animation.
                if (drawerPress == 1) {
                    startActivity(new Intent(MainActivity.this, MySettingsActivity.class));
                }
                if (drawerPress == 2) {
                    // Playback is stopped before reindexing or planning, since both leave this
                    // screen while the list may change underneath the playing row.
                    if(playstate>0){
                        stopplay(callinfo);
                    }
                    startActivity(new Intent(MainActivity.this, ReindexActivity.class));
                }
                if (drawerPress == 3) {
                    if(playstate>0){
                        stopplay(callinfo);
                    }
                    startActivity(new Intent(MainActivity.this, RecordPlanActivity.class));
                }
                // Reset so a later close caused by a swipe or a back press launches nothing.
                drawerPress = 0;
            }

            @Override
            public void onDrawerStateChanged(int state) {

            }
        };
        m_draw.addDrawerListener(drawerListener);

        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_settings:
                        // Each item only closes the drawer and records the choice; onDrawerClosed
                        // does the navigation.
                        m_draw.closeDrawer(Gravity.START, true);
                        drawerPress = 1;
                        return true;
                    case R.id.action_reindex:
                        m_draw.closeDrawer(Gravity.START, true);
                        drawerPress = 2;
                        return true;
                    case R.id.action_recordplan:
                        m_draw.closeDrawer(Gravity.START, true);
                        drawerPress = 3;
                        return true;
                    default:
                        return false;
                }
            }
        });
        View view = navigationView.getHeaderView(0);
        TextView spaceview = view.findViewById(R.id.space_view);
        File externalfile = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(externalfile.getPath());
        // Sizes are block size times block count, kept as long to avoid overflow, then divided by
        // 1024 three times for GB. For example 4096-byte blocks times 15,000,000 blocks is
        // 61,440,000,000 bytes, shown as 57.22GB.
        long bytesPerBlock = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        long availableBlocks = statFs.getAvailableBlocks();
        // Recording space is the total size of the SimpleCallRecorder folder on external storage.
        long allRecfileSize = UtilHelper.getFileAllSize(Environment.getExternalStorageDirectory().getPath() + "/SimpleCallRecorder/");
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        spaceview.setText("总存储空间：" + decimalFormat.format((float) (totalBlocks * bytesPerBlock) / 1024 / 1024 / 1024) + "GB\n录音文件占用：" + decimalFormat.format((float) allRecfileSize / 1024 / 1024 / 1024) + "GB\n可用空间：" + decimalFormat.format((float) (availableBlocks * bytesPerBlock) / 1024 / 1024 / 1024) + "GB");

        //播放进度每秒前进一格
        handler = new Handler() {
            // Each message moves the playing row's position on by one second and repaints only
            // that row; the "1" payload lets the adapter do a partial bind instead of a full
            // rebind.
            public void handleMessage(Message msg) {
                callinfo.setCurpos(callinfo.getCurpos() + 1);
                mAdapter.notifyItemChanged(callinfo.getPosition(), "1");
            }
        };
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mAdapter = new MyAdapter(this);
        // Both lists start empty and are handed to the adapter before loadcontact fills them from
        // a worker thread.
        mcontactName = new ArrayList<String>();
        mphoneNumber = new ArrayList<String>();
        mAdapter.setmContactName(mcontactName);
        mAdapter.setmNumber(mphoneNumber);
        if (checkpermission == 0) {
            loadcontact();      //没有权限不能读取联系人
        }
        mRecyclerView = findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.requestFocus();
        mediaPlayer = new MediaPlayer();
        // When a recording ends on its own, the same cleanup as a manual stop runs, so the timer
        // is cancelled and the row returns to idle.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                stopplay(callinfo);
            }
        });

        //listener
        mAdapter.setOnItemClickListener(new MyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, CallInfo callinfo) {
                // Taps only toggle selection in multiselect mode; clearing the last selected item
                // leaves that mode and restores the normal menu.
                if (getMultiselect() == 1) {
                    if (callinfo.getSelected() == 0) {
                        callinfo.setSelected(1);
                    } else {
                        callinfo.setSelected(0);
                        if (mAdapter.IsNoSelect()) {
                            setMultiselect(0);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(View view, int position, CallInfo callinfo) {
                // A long press enters multiselect with the pressed item already selected, stopping
                // playback first so no row keeps a live seek bar while selecting.
                if (getMultiselect() == 0) {
                    if (playstate > 0) {
                        // Uses the activity's field, the row that is actually playing, not the
                        // long-pressed row passed in.
                        stopplay(MainActivity.this.callinfo);
                    }
                    callinfo.setSelected(1);
                    setMultiselect(1);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItem_seekbar_Click(View anchor, int position, CallInfo callinfo) {
                int progress = ((SeekBar) anchor).getProgress();
                // The seek bar counts seconds and the player takes milliseconds, so progress 42
                // seeks to 42000 ms; the row's position is set to match so the next timer tick
                // continues from 42.
                mediaPlayer.seekTo(progress * 1000);
                System.out.println("" + progress);
                callinfo.setCurpos(progress);
                mAdapter.notifyItemChanged(position, "1");
            }

            @Override
            public void onItem_number_Click(View view, int position, CallInfo callinfo) {
                MyDetailDialog mdialog = new MyDetailDialog(MainActivity.this, mAdapter, callinfo);
                mdialog.show();
            }

            @Override
            public void onItem_play_Click(View view, int position, CallInfo callinfo) {
                // With nothing playing, the tapped row starts. If something is playing or paused,
                // tapping the same record id stops it, and tapping another row stops the old one
                // and then starts the new one, in that order, because stopplay resets the player
                // to accept a new source.
                if (playstate == 0) {
                    startplay(callinfo);
                } else if (playstate > 0) {
                    if(playrecordid.equals(callinfo.getRecordid())){
                        stopplay(callinfo);
                    } else {
                        stopplay(callinfo);
                        startplay(callinfo);
                    }
                }
            }

            @Override
            public void onItem_pause_Click(View view, int position, CallInfo callinfo) {
                pauseplay(callinfo);
            }

            @Override
            public void onItem_more_Click(View view, int position, CallInfo info) {
                //弹出菜单
                PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
                getMenuInflater().inflate(R.menu.operate_menu, popupMenu.getMenu());
                try {
                    // Reaches the popup's internal helper by reflection to force menu icons to
                    // show; if the field or method is absent the error is only printed and the
                    // menu opens without icons.
                    Field field = PopupMenu.class.getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object mPopup = field.get(popupMenu);
                    mPopup.getClass().getDeclaredMethod("setForceShowIcon", boolean.class).invoke(mPopup, true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        //主页列表中的操作
                            int id = item.getItemId();
                            // A row that is playing or paused is stopped before deletion. The
                            // stored key4 setting decides whether a confirmation dialog comes
                            // first. The position is the one captured when the popup opened.
                            if (id == R.id.action_delete) {
                                if (info.getPlaystate() > 0) {
                                    stopplay(info);
                                }

                                SharedPreferences setting=getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",Context.MODE_PRIVATE);
                                if (setting.getBoolean("key4", false)) {
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("文件删除后不可恢复，确认吗？")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mAdapter.deleteItem(position);
                                                }
                                            })
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .create().show();
                                } else {
                                    mAdapter.deleteItem(position);
                                }
                            }

                            if (id == R.id.action_share) {
                                String f = info.getRecfilename();
                                // A null file name or the "notexist" marker means the row has no
                                // recording to share, so only a toast is shown.
                                if (f == null || f.equals("notexist")) {
                                    System.out.println("没有文件记录");
                                    Toast.makeText(MainActivity.this, "没有找到录音文件！", Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                                FileShare(info.getRecfilename());
                            }
                            if (id == R.id.action_showthis) {
                                // Clicking the search action expands the search view. setQuery
                                // with submit true then runs onQueryTextSubmit, preferring the
                                // contact name and falling back to the number when there is no
                                // name. clearFocus drops the keyboard.
                                findViewById(R.id.action_search).performClick();
                                if (info.getDisplayname() == null || info.getDisplayname().isEmpty()) {
                                    searchView.setQuery(info.getTelnumber(), true);
                                } else {
                                    searchView.setQuery(info.getDisplayname(), true);
                                }
                                searchView.clearFocus();
                            }
                        return true;     //返回true，阻止点击时后面多余的冒泡
                    }
                });
                popupMenu.show();
            }
        });

        //注册接收器
        mReceiver = new MyReceiver();
        // Each action gets its own registration with the same receiver; all are removed by the
        // single unregisterReceiver in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_NEWCALL));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_RECFILE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_REFRESH));
        //录音控制
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("Record_Start"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("Record_Stop"));
    }

    /**
     * Every handled action reloads the list. The recording start and stop actions also recolor the
     * floating button red or primary, the same colors onCreate picks from IsRecording.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_NEWCALL)) {
                mAdapter.Refresh();
            }
            if (intent.getAction().equals(ACTION_RECFILE)) {
                mAdapter.Refresh();
            }
            if (intent.getAction().equals(ACTION_REFRESH)) {
                mAdapter.Refresh();
            }
            if (intent.getAction().equals("Record_Start")) {
                mAdapter.Refresh();
                fab_view.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
            }
            if (intent.getAction().equals("Record_Stop")) {
                mAdapter.Refresh();
                fab_view.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            }
        }
    }

    /**
     * Playback state shared by the play, pause and stop paths: 0 stopped, 1 playing, 2 paused.
     */
    int playstate = 0;

    public void startplay(CallInfo callinfo) {
        String f = callinfo.getRecfilename();
        // Rows without a file return before the player or any state is touched, so a previous
        // playback's state stays as it was.
        if (f == null || f.equals("notexist")) {
            System.out.println("没有文件记录");
            Toast.makeText(MainActivity.this, "没有找到录音文件！", Toast.LENGTH_SHORT).show();
            return;
        }
        System.out.println("开始播放：" + f);
        try {
            File file = new File(f);
            // The player gets the file's descriptor and the stream is closed right after; the
            // platform allows this once setDataSource has returned. prepare runs synchronously, so
            // getDuration below is valid.
            FileInputStream fis = new FileInputStream(file);
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            mediaPlayer.prepare();
        }catch (IOException e) {
            System.out.println("播放失败");
            Toast.makeText(MainActivity.this, "播放失败！" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            // On a failed open or prepare nothing is changed: no timer is made and playstate is
            // not set.
            return;
        }catch (NullPointerException e){
            System.out.println("播放失败");
            Toast.makeText(MainActivity.this, "播放失败！" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        int duration = mediaPlayer.getDuration();
        //播放进度更新Timer
        playtime = new Timer();
        timerTask = new MytimeTask(handler);
        // The first tick comes one second after start and then one per second, each reaching the
        // handler that advances the row.
        playtime.schedule(timerTask, 1000, 1000);    //1000ms执行一次
        callinfo.setPlaystate(1);
        // Duration is in milliseconds and is stored as whole seconds, so 65400 ms becomes 65, the
        // seek bar's range.
        callinfo.setTotallength(duration / 1000);
        callinfo.setCurpos(0);
        // The row is remembered so later timer ticks, pause, stop and completion all update this
        // same item.
        this.callinfo = callinfo;
        mAdapter.notifyItemChanged(this.callinfo.getPosition());
        //开始播放
        mediaPlayer.start();
        playstate = 1;
        // Playback state is set only after start, matching what onItem_play_Click checks on the
        // next tap.
        playrecordid = callinfo.getRecordid();
    }

    public void stopplay(CallInfo callinfo) {
        // stop followed by reset puts the player back in its idle state, which the next
        // setDataSource in startplay needs.
        mediaPlayer.stop();
        mediaPlayer.reset();
        // A paused row has no timer because pauseplay already cancelled it, so the null check
        // covers stopping from pause.
        if(playtime!=null){
            playtime.cancel();
            playtime.purge();
            playtime = null;
            timerTask.cancel();
            timerTask = null;
        }
        playstate = 0;
        // Resets the remembered row, not the argument; callers may pass a different row, as the
        // play-click handler does when switching items.
        this.callinfo.setPlaystate(0);
        mAdapter.notifyItemChanged(this.callinfo.getPosition());
        System.out.println("停止播放");
    }

    public void pauseplay(CallInfo callinfo) {
        // A playing row is paused and its timer cancelled, so the seek bar stops moving; any other
        // state resumes.
        if (callinfo.getPlaystate() == 1) {
            mediaPlayer.pause();
            playstate = 2;
            playtime.cancel();
            playtime.purge();
            playtime = null;
            timerTask.cancel();
            timerTask = null;
            this.callinfo.setPlaystate(2);
            System.out.println("暂停播放");
        } else {
            mediaPlayer.start();
            // A cancelled java.util.Timer cannot be scheduled again, so resuming builds a new
            // Timer and task.
            playtime = new Timer();
            timerTask = new MytimeTask(handler);
            playtime.schedule(timerTask, 1000, 1000);    //1000ms执行一次
            this.callinfo.setPlaystate(1);
            System.out.println("继续播放");
        }
        // Repaints the remembered row so its play and pause controls show the new state.
        mAdapter.notifyItemChanged(this.callinfo.getPosition());
    }

    //检查动态权限，有未授权的权限时提示申请
    private int checkpermission() {
        // Checks each permission in turn and returns -1 if any one is denied. Each missing one is
        // logged, not just the first.
        int ret = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：READ_PHONE_STATE未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：READ_CALL_LOG未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：PROCESS_OUTGOING_CALLS未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：RECORD_AUDIO未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：WRITE_EXTERNAL_STORAGE未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：READ_EXTERNAL_STORAGE未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：INTERNET未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：READ_CONTACTS未授权");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
            ret = -1;
            System.out.println("权限检查：GET_ACCOUNTS未授权");
        }


        // Below API 23 permissions are granted at install, so 0 is returned and no dialog is shown
        // even if a check above failed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {     //API版本小于23不支持动态获取权限
            return 0;
        }

        if (ret != 0) {
            // The dialog only explains; the real request is made when the user taps confirm.
            new AlertDialog.Builder(this)
                    .setTitle("权限申请")
                    .setMessage("录音程序需要用到电话、录音和读写内存权限，请授权，谢谢！")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestpermission();
                        }
                    })
                    .create().show();
        }
        return ret;
    }

    //动态申请权限
    private int requestpermission() {
        // Request code 1 is the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE
                        , Manifest.permission.READ_CALL_LOG
                        , Manifest.permission.PROCESS_OUTGOING_CALLS
                        , Manifest.permission.RECORD_AUDIO
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.INTERNET
                        , Manifest.permission.READ_CONTACTS
                        , Manifest.permission.GET_ACCOUNTS
                },
                1);

        return 1;
    }

    //读取联系人
    private int loadcontact() {
        // The contacts query runs off the main thread. The lists are filled here, and the refresh
        // broadcast at the end reaches MyReceiver on the main thread, which reloads the adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                String[] tableColumns = {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                };
                String selection = null;
                String sortorder = null;
                Cursor cursor = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        tableColumns,
                        selection,
                        null,
                        sortorder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String number = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        );
                        // Phone rows with an empty number are skipped, so a name is added only
                        // together with its number and the two lists stay aligned.
                        if (TextUtils.isEmpty(number)) {
                            continue;
                        }
                        String contactname = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                        );
                        mcontactName.add(contactname);
                        mphoneNumber.add(number);
                    }
                    cursor.close();
                }
                // Sent even when the query returns no cursor, so the list is reloaded either way.
                Intent msgintent = new Intent(ACTION_REFRESH);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgintent);
            }
        }).start();
        return 1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The first result, READ_PHONE_STATE, decides whether this is a grant; contacts
                // are loaded only when READ_CONTACTS was granted too.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        loadcontact();
                    // Rebinds rows right away; names show up later, once loadcontact's refresh
                    // broadcast arrives.
                    mAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("权限申请")
                            .setMessage("没有授予相应权限，本程序可能无法正常使用。")
                            .setPositiveButton("确定", null)
                            .create().show();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("Main Start");
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("Main Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("Main Pause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("Main Stop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped before release so the timer is cancelled and no tick reaches a
        // released player or destroyed views.
        if (playstate > 0) {
            stopplay(callinfo);
        }
        mediaPlayer.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        System.out.println("Main Destory");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu, menu);
        // The search view is kept in a field because the popup's show-this action fills it in
        // later.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {      //按下搜索键处理
                    Log.i("Main", "搜索：" + s);
                    toolbar.setTitle(s);
                    // Digit-only input matches any number containing it. The literal 本地录音 selects
                    // rows whose number is 99999. Any other text is treated as a contact name or
                    // comment.
                    if (UtilHelper.isInteger(s)) {
                        String where = " where telnumber like '%" + s + "%'";
                        mAdapter.setSearchString(where);
                    } else if(s.equals("本地录音")){    //目的在于显示本地录音
                        mAdapter.setSearchString(" where telnumber='99999'");
                    } else {
                        String where = "";
                        int n = 0;
                        // Each contact whose name equals the input adds its number with spaces
                        // removed, joined by or. For input Work matching numbers "138 0000" and
                        // "139" this gives " where telnumber='1380000' or telnumber='139'", then
                        // the comment clause below.
                        for (int i = 0; i < mcontactName.size(); i++) {
                            if (mcontactName.get(i).equals(s)) {
                                if (n == 0) {
                                    where += " where ";
                                } else {
                                    where += " or ";
                                }
                                n++;
                                where += ("telnumber='" + mphoneNumber.get(i).replace(" ", "") + "'");
                            }
                        }

                        if (n == 0) {
                            where += " where ";
                        } else {
                            where += " or ";
                        }
                        where += ("comment='" + s.replace("'", "''") + "'");

                        if (where.isEmpty()) {
                            mAdapter.setSearchString("nothing");
                        } else {
                            mAdapter.setSearchString(where);
                        }
                    }
                    // Returning false keeps the SearchView's default submit handling in place
                    // after the filter is set.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {    //搜索框变化处理
                    // Clearing the box drops the filter and restores the all-recordings title;
                    // other edits do nothing until submit.
                    if (s.isEmpty()) {
                        mAdapter.setSearchString("");
                        toolbar.setTitle("全部录音");
                    }
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are addressed by position in action_menu: the first two show in normal mode and
        // the next two only in multiselect.
        if (getMultiselect() == 0) {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(false);
            menu.getItem(3).setVisible(false);
        } else {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(true);
            menu.getItem(3).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // Only the support MenuBuilder has the hidden icon switch; it is called by reflection,
            // and on any failure the menu still opens, just without icons.
            if (menu.getClass().getSimpleName().equalsIgnoreCase("MenuBuilder")) {
                try {
                    //setOptionalIconsVisible 设置menu的图标可见。
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onBackPressed() {
        long t = System.currentTimeMillis();
        // Back first stops playback, then leaves multiselect, and only then counts toward exit.
        if (playstate > 0) {
            stopplay(callinfo);         //正在播放先停止
        } else if (getMultiselect() == 1) {
            mAdapter.setSelectClear();
            setMultiselect(0);
            mAdapter.notifyDataSetChanged();
        } else {
            // A second press within 2000 ms of the hint exits. With presses at 10000, 11500 and
            // 14000 ms, the first shows the hint, the second finishes; had the second come at
            // 12500 the gap of 2500 would show the hint again.
            if ((t - firstBackTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstBackTime = t;
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {               //点击工具栏图标打开菜单
            DrawerLayout drawerLayout = findViewById(R.id.navigation_drawer);
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }

        if (id == R.id.action_selectall) {       //全选
            // Marks every item the adapter currently holds, so with a search filter only the
            // listed rows are selected.
            for (int i = 0; i < mAdapter.getmData().size(); i++) {
                mAdapter.getmData().get(i).setSelected(1);
            }
            mAdapter.notifyDataSetChanged();
        }
        if (id == R.id.action_deleteall) {       //全部删除
            SharedPreferences setting=getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",Context.MODE_PRIVATE);
            // The same key4 setting as single delete decides whether a confirmation dialog comes
            // first.
            if (setting.getBoolean("key4", false)) {
                new AlertDialog.Builder(this)
                        .setTitle("文件删除后不可恢复，确认吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAdapter.deleteSelected();        //删除
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
            } else {
                mAdapter.deleteSelected();
            }
        }
        if (id == R.id.action_sort) {     //排序
            final String[] sortitems = {"日期降序", "日期升序", "号码降序", "号码升序"};
            // Playback is stopped because re-sorting reorders rows and the remembered row position
            // would no longer match.
            if (playstate > 0) {
                stopplay(callinfo);         //正在播放先停止
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("排序");
            builder.setItems(sortitems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String sortstr;
                    // Dialog index maps to an ORDER BY fragment in the order of sortitems; an
                    // unknown index falls back to newest first.
                    switch (which) {
                        case 0:
                            sortstr = "calldate desc";
                            break;
                        case 1:
                            sortstr = "calldate asc";
                            break;
                        case 2:
                            sortstr = "telnumber desc";
                            break;
                        case 3:
                            sortstr = "telnumber asc";
                            break;
                        default:
                            sortstr = "calldate desc";
                            break;
                    }
                    mAdapter.setSortString(sortstr);
                }
            });
            AlertDialog dialog = builder.create();
            // The window feature must be requested before show, since that is when the dialog's
            // content is installed.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            return true;
        }
        if (id == R.id.action_search) {           //搜索
            if (playstate > 0) {
                stopplay(callinfo);         //正在播放先停止
            }
            // Opening search clears any previous filter and title before the user types.
            mAdapter.setSearchString("");
            toolbar.setTitle("全部录音");
        }
        return super.onOptionsItemSelected(item);
    }

    // 调用系统api，分享文件
    void FileShare(String path) {
        // Sends the recording as EXTRA_STREAM in an ACTION_SEND intent and lets the user pick a
        // target from the system chooser.
        Intent sharingIntent = new Intent();
        File f = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 99) {
            uri = FileProvider.getUriForFile(
                    this,
                    "xyz.example.scr.simplecallrecorder",
                    f);
        } else {
            uri = Uri.fromFile(f);
        }
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        Log.i("FileShare",uri.toString());
        sharingIntent.setType("video/*");
        startActivity(Intent.createChooser(sharingIntent, "分享到"));
    }

}
