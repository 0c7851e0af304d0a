/*
 * Screen listing recording plans in a RecyclerView backed by RecordPlanAdapter. onCreate sets up
 * the toolbar with up navigation, a vertical list, dividers and default item animations. The add
 * action asks the adapter for a new item, the warning action shows a fixed note that recording may
 * start minutes late and cannot start during a call, and up behaves as back. onDestroy calls the
 * adapter's Destory before the activity goes away.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class RecordPlanActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    RecordPlanAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_plan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("本地录音计划");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The adapter gets this activity as its context.
        mAdapter = new RecordPlanAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        //设置布局管理器
        mRecyclerView= findViewById(R.id.recordplan_view);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        //设置Adapter
        mRecyclerView.setAdapter(mAdapter);
        //设置分隔线
        mRecyclerView.addItemDecoration(new MyDividerItemDecoration(this, MyDividerItemDecoration.VERTICAL_LIST));
        //设置增加或删除条目的动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.requestFocus();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        // Each case breaks and then falls through to the superclass, so the result is the
        // superclass's rather than true for handled items.
        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add:
                mAdapter.AddItem();
                break;
            case R.id.action_warning:
                new AlertDialog.Builder(RecordPlanActivity.this)
                        .setMessage("1.因安卓系统内部限制，真正录音开始的时间可能比计划的有所延迟，最长可能达到几分钟。建议适当提前时间开始录音。\n" +
                                "2.开始录音时如果正在通话，则无法进行录音。")
                        .setTitle("提示")
                        .setPositiveButton("确定", null)
                        .create()
                        .show();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //1.加载menu文件到布局
        getMenuInflater().inflate(R.menu.recordplan_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // The adapter is told before the superclass tears the activity down.
        mAdapter.Destory();
        super.onDestroy();
    }

}
