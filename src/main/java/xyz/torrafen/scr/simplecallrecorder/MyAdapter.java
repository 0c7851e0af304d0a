/*
 * Feeds a RecyclerView with call records read from the mycallrecord table of User.db and turns
 * taps on each row into listener callbacks. The query is built from three parts (select text,
 * where filter, sort order), and changing any of them through its setter re-reads all rows into
 * mData and redraws the list. Binding looks up each record's display name once, from the parallel
 * number and name lists, and then sets icons, colors and playback controls from the CallInfo's
 * state. Deleting removes the database row and the list entry, and it also removes the recording
 * file when the key4 preference is on.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    /**
     * Rows of the last query in display order. An index into this list is the adapter position
     * used by binding and by deleteItem.
     */
    private ArrayList<CallInfo> mData;
    private Context context;
    private OnItemClickListener onItemClickListener;
    private ContentResolver resolver;
    private SQLiteDatabase db;
    /**
     * Contact numbers and names are parallel lists: the name at index i belongs to the number at
     * index i, so they must be set together and kept in the same order.
     */
    private ArrayList <String> mphoneNumber;
    private ArrayList <String> mContactName;
    private String SQLString;
    private String SortString;
    private String SearchString;

    public String getSortString() {
        return SortString;
    }

    /**
     * Takes the body of an ORDER BY clause, such as the default "calldate desc", and at once
     * re-queries and redraws.
     */
    public void setSortString(String sortString) {
        this.SortString = sortString;
        this.Refresh();
    }

    public String getSearchString() {
        return SearchString;
    }

    /**
     * Any value other than "nothing" is pasted into the query as is, so it must be empty or start
     * with "where". The value "nothing" becomes a filter on the fixed telnumber 'mynothing'. A
     * null argument throws, because equals is called on it.
     */
    public void setSearchString(String searchString) {
        if(searchString.equals("nothing"))
            this.SearchString = "where telnumber = 'mynothing'";
        else
            this.SearchString = searchString;
        this.Refresh();
    }


    /**
     * With the constructor defaults this gives "select * from mycallrecord  order by calldate
     * desc". The empty filter leaves two spaces, which SQLite accepts.
     */
    public String getSQLString() {
        return SQLString+" "+getSearchString()+" order by "+getSortString();
    }

    public void setSQLString(String SQLString) {
        this.SQLString = SQLString;
        this.Refresh();
    }


    /**
     * Stores the given list itself. Names are matched to these numbers by index in the list passed
     * to setmContactName.
     */
    public void setmNumber(ArrayList<String> numbers){
        this.mphoneNumber = numbers;
    }
    public void setmContactName(ArrayList<String> contactnames){
        this.mContactName = contactnames;
    }

    /**
     * Saves the comment already held by callInfo to the row with its recordid. The list is redrawn
     * from mData without re-querying, so the caller must have updated this same CallInfo object
     * first.
     */
    public void setComment(CallInfo callInfo)  {
        db.execSQL("update mycallrecord set comment = ? where recordid = ?",
                new Object[]{callInfo.getComment(), callInfo.getRecordid()});
        notifyDataSetChanged();
    }


    public MyAdapter(Context context) {
        this.context = context;
        // The three query parts are set before readData because getSQLString concatenates them.
        resolver=context.getContentResolver();
        // Opening the database with DatabaseVersion makes the helper run onCreate or onUpgrade, if
        // needed, before the first query.
        MyDatabaseHelper dbHelper = new MyDatabaseHelper(context,"User.db",null,MyDatabaseHelper.DatabaseVersion);
        db = dbHelper.getWritableDatabase();
        mData = new ArrayList<CallInfo>();
        SQLString = "select * from mycallrecord";
        SortString = "calldate desc";
        SearchString = "";
        readData();
    }

    /**
     * Replaces the contents of mData with one CallInfo per result row, in query order. It does not
     * notify the view; Refresh does both steps.
     */
    public void readData() {
        mData.clear();
        Cursor cursor = db.rawQuery(getSQLString(), null);
        // moveToFirst returns false when there are no rows, so an empty result leaves mData empty.
        if (cursor.moveToFirst()) {
            do {
                String recordid = cursor.getString(cursor.getColumnIndex("recordid"));
                String telnumber = cursor.getString(cursor.getColumnIndex("telnumber"));
                String calldate = cursor.getString(cursor.getColumnIndex("calldate"));
                String calldirection = cursor.getString(cursor.getColumnIndex("calldirection"));
                String recfilename = cursor.getString(cursor.getColumnIndex("recfilename"));
                String comment = cursor.getString(cursor.getColumnIndex("comment"));

                String callstate = cursor.getString(cursor.getColumnIndex("callstate"));

                CallInfo callInfo = new CallInfo(recordid,telnumber,calldate,calldirection,recfilename,comment,callstate);
                mData.add(callInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    //设置mData值
    public void setmData(ArrayList<CallInfo> data){
        // Swaps in another list without notifying the view. A later readData clears and refills
        // this same list object.
        mData = data;
        return;
    }
    //获取mData值
    public ArrayList<CallInfo> getmData(){
        return  mData;
    }
    //设置未选中
    public void setSelectClear(){
        // Resets every item's selected flag to 0 but does not notify, so the caller must redraw
        // before the highlight goes away.
        if (mData == null){
            return;
        }
        if(mData.size() == 0){
            return;
        }
        for (int i=0;i<mData.size();i++){
            mData.get(i).setSelected(0);
        }
        return;
    }

    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_item, parent, false);


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads){
        CallInfo callInfo = mData.get(position);


        // An empty payload list means a full bind, which super passes on to the two-argument
        // onBindViewHolder. Any payload updates only the seekbar and the current-time text, which
        // avoids rebinding the whole row.
        if (payloads.isEmpty()){
            //全部更新
            super.onBindViewHolder(holder, position, payloads);

        }
        else{
            //部分更新
            holder.seekbar_view.setProgress(callInfo.getCurpos());
            int length = callInfo.getCurpos();
            // Treats curpos as seconds. For example, 3725 gives 1 hour, (3725/60)%60 = 2 minutes
            // and 3725%60 = 5 seconds, shown as "01:02:05".
            holder.mCurPos.setText(String.format("%02d:%02d:%02d",length/3600,(length/60)%60,length%60));


        }
    }

    //比较是否为同一个号码
    public boolean comparetelnumber(String contactphone, String telnumber){
        // Removes spaces and a leading "+86" from both numbers, then drops the first three
        // characters of any number that starts with "0", and compares what is left exactly. For
        // example, "+86 123 4567" becomes "1234567".
        contactphone = contactphone.replace(" ","");
        telnumber = telnumber.replace(" ","");
        if(contactphone.startsWith("+86"))
            contactphone = contactphone.substring(3);
        if(telnumber.startsWith("+86"))
            telnumber = telnumber.substring(3);
        // A leading 0 removes three characters, not one; "01012345678" becomes "12345678".
        if (contactphone.startsWith("0")){
            contactphone = contactphone.substring(3);

        }
        if (telnumber.startsWith("0")){
            telnumber = telnumber.substring(3);
        }

        if(contactphone.equals(telnumber)){
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final MyAdapter.ViewHolder holder, final int position) {

        // The setPosition call stores the index on the CallInfo, so it always holds the position
        // from the latest bind.
        final CallInfo callInfo = mData.get(position);
        callInfo.setPosition(position);

        // The display name is looked up once and cached on the CallInfo. When no contact matches,
        // it stays null and the search runs again on the next bind.
        if(callInfo.getDisplayname() == null) {
            holder.mNumber.setText(callInfo.getTelnumber());
            // A record with number 99999 gets the fixed label 本地录音 and skips the contact lookup.
            if (callInfo.getTelnumber().equals("99999")){
                holder.mNumber.setText("本地录音");
                callInfo.setDisplayname("本地录音");
            }
            else if (mphoneNumber != null) {
                // Linear scan in which the first matching contact wins. mContactName must be at
                // least as long as mphoneNumber.
                for (int i = 0; i < mphoneNumber.size(); i++) {
                    if (comparetelnumber(mphoneNumber.get(i), callInfo.getTelnumber())) {
                        holder.mNumber.setText(mContactName.get(i));
                        callInfo.setDisplayname(mContactName.get(i));
                        break;
                    }
                }
            }
        }else{
            holder.mNumber.setText(callInfo.getDisplayname());
        }

        // A record whose callstate is "recording" gets a suffix added after whatever name or
        // number is already shown.
        if (callInfo.getCallstate().equals("recording")){
            String recordingstring = holder.mNumber.getText().toString() + "-" + "正在录音";
            holder.mNumber.setText(recordingstring);
        }
        holder.mDate.setText(callInfo.getCalldate());
        //设置周几
        holder.mWeekday.setText(UtilHelper.getWeek(callInfo.getCalldate()));

        // The direction is compared without regard to case. Any value other than OUT, IN, MISS or
        // LO shows the failure icon.
        if (callInfo.getCalldirection().equalsIgnoreCase("OUT"))
            holder.direction_view.setImageResource(R.drawable.ic_callout);
        else if (callInfo.getCalldirection().equalsIgnoreCase("IN"))
            holder.direction_view.setImageResource(R.drawable.ic_callin);
        else if(callInfo.getCalldirection().equalsIgnoreCase("MISS"))
            holder.direction_view.setImageResource(R.drawable.ic_miss);
        else if(callInfo.getCalldirection().equalsIgnoreCase("LO"))
            holder.direction_view.setImageResource(R.drawable.ic_mic_pink);
        else
            holder.direction_view.setImageResource(R.drawable.ic_fail);



        // A missing file name or the marker "notexist" hides the play button but keeps its space,
        // because it uses INVISIBLE rather than GONE.
        if (callInfo.getRecfilename() == null || callInfo.getRecfilename().equals("notexist"))
            holder.play_view.setVisibility(View.INVISIBLE);
        else
            holder.play_view.setVisibility(View.VISIBLE);

        //设置选中 是否
        if (callInfo.getSelected()==0) {
            // Both branches set a background, so a recycled view never keeps the highlight of a
            // previous row.
            holder.item_view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.item_view.setBackgroundColor(context.getResources().getColor(R.color.lightblue));
        }

        //设置文字颜色
        if (callInfo.getComment() != null ){
            if (!callInfo.getComment().isEmpty()){
                holder.mNumber.setTextColor(Color.parseColor("#ff6464"));//红
            }else{
                holder.mNumber.setTextColor(holder.mDate.getTextColors());
            }
        } else{
            holder.mNumber.setTextColor(holder.mDate.getTextColors());
        }

        //设置播放状态相关
        if (callInfo.getPlaystate() == 0){
            holder.play_view.setImageResource(R.drawable.ic_play);
            holder.pause_view.setVisibility(View.GONE);
            holder.seekbar_view.setVisibility(View.GONE);
            holder.mTotalLength.setVisibility(View.GONE);
            holder.mCurPos.setVisibility(View.GONE);
        }else{
            holder.play_view.setImageResource(R.drawable.ic_stop);
            holder.pause_view.setVisibility(View.VISIBLE);
            holder.pause_view.setImageResource(R.drawable.ic_pause_black);
            holder.seekbar_view.setVisibility(View.VISIBLE);
            holder.mTotalLength.setVisibility(View.VISIBLE);
            holder.mCurPos.setVisibility(View.VISIBLE);
            holder.seekbar_view.setMax(callInfo.getTotallength());
            holder.seekbar_view.setProgress(callInfo.getCurpos());
            int length = callInfo.getCurpos();
            holder.mCurPos.setText(String.format("%02d:%02d:%02d",length/3600,(length/60)%60,length%60));
            length = callInfo.getTotallength();
            holder.mTotalLength.setText(String.format("/%02d:%02d:%02d",length/3600,(length/60)%60,length%60));
        }

        // After the branch above, state 1 shows a pause icon on the pause button and state 2 shows
        // a play icon. Other nonzero states keep the pause icon.
        if (callInfo.getPlaystate() == 1){
            holder.pause_view.setImageResource(R.drawable.ic_pause_black);
        }
        if (callInfo.getPlaystate() == 2){
            holder.pause_view.setImageResource(R.drawable.ic_play);
        }

        // Click handlers read getLayoutPosition when the click happens, so they report the row's
        // current position. The CallInfo they pass is the one captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemClick(holder.itemView, pos,callInfo);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemLongClick(holder.itemView, pos,callInfo);
                }
                return true;
            }
        });


        holder.more_view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(onItemClickListener!=null) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItem_more_Click(holder.more_view,pos,callInfo);
                }
            }
        });

        holder.pause_view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(onItemClickListener!=null) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItem_pause_Click(holder.itemView,pos,callInfo);
                }
            }
        });

        holder.play_view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(onItemClickListener!=null) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItem_play_Click(holder.itemView,pos,callInfo);
                }
            }
        });

        holder.mNumber.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(onItemClickListener!=null) {
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItem_number_Click(holder.itemView,pos,callInfo);
                }
            }
        });

        // Only the end of a drag is reported. It passes the position captured at bind time, not a
        // fresh layout position.
        holder.seekbar_view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(onItemClickListener!=null) {
                    onItemClickListener.onItem_seekbar_Click(seekBar, position, callInfo);
                }
            }
        });



    }

    @Override
    public int getItemCount() {
        // Besides returning the count, this shows norecord_view when the list is empty and hides
        // it otherwise. The context must be a MainActivity whose layout contains that view, or the
        // cast or the lookup fails.
        int datasize=(mData == null ? 0 : mData.size());
        if (datasize == 0 ){
            MainActivity mainActivity = (MainActivity) context;
            TextView textView = mainActivity.findViewById(R.id.norecord_view);
            textView.setVisibility(View.VISIBLE);
        }else{
            MainActivity mainActivity = (MainActivity) context;
            TextView textView = mainActivity.findViewById(R.id.norecord_view);
            textView.setVisibility(View.GONE);
        }
        return datasize;
    }


    /**
     * Re-runs the query built by getSQLString, then redraws every row.
     */
    public void Refresh(){
        readData();

        notifyDataSetChanged();
    }
    /**
     * Deletes the database row first, then the list entry at position. The position must be within
     * mData, or get throws before anything is deleted.
     */
    public void deleteItem(int position) {
        if (mData == null || mData.isEmpty())
            return;
        CallInfo callInfo = mData.get(position);
        System.out.println("准备删除telnumber:" + callInfo.getTelnumber());
        //删除数据库
        db.execSQL("delete from mycallrecord where recordid = '"+callInfo.getRecordid()+"'");
        //删除数组元素
        mData.remove(position);
        //判断是否删除本地文件

        SharedPreferences sharedPreferences = context.getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",Context.MODE_PRIVATE);
        // key4 defaults to false, so recording files are kept unless that preference has been
        // switched on.
        boolean isdeletefile = sharedPreferences.getBoolean("key4",false);
        if (isdeletefile){//删除录音文件
            if (callInfo.getRecfilename() == null || callInfo.getRecfilename().equals("notexist"))
                Log.i("MyAdapter","文件不存在，无法删除");
            else{
                File file = new File(callInfo.getRecfilename());
                // Only an existing regular file is deleted. A directory or a missing path is left
                // alone, and the result of delete is not checked.
                if (file.isFile() && file.exists())
                    file.delete();
            }
        }

        // notifyItemRemoved animates the removal, and notifyDataSetChanged then rebinds all
        // remaining rows.
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Removes every item whose selected flag is 1. For each one it deletes the row, optionally
     * deletes the file, and then removes the list entry, all in one pass.
     */
    public void deleteSelected() {
        if (mData == null || mData.isEmpty())
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",Context.MODE_PRIVATE);
        boolean isdeletefile = sharedPreferences.getBoolean("key4",false);
        // Removing through the iterator keeps the loop valid, whereas calling mData.remove inside
        // this loop would throw ConcurrentModificationException.
        Iterator<CallInfo> it=mData.iterator();
        while(it.hasNext() ) {
            CallInfo callInfo = it.next();
            if (callInfo.getSelected() == 1) {
                System.out.println("准备删除telnumber:" + callInfo.getTelnumber());
                db.execSQL("delete from mycallrecord where recordid = '" + callInfo.getRecordid() + "'");
                if (isdeletefile){//删除录音文件
                    if (callInfo.getRecfilename() == null || callInfo.getRecfilename().equals("notexist"))
                        Log.i("MyAdapter","文件不存在，无法删除");
                    else{
                        File file = new File(callInfo.getRecfilename());
                        if (file.isFile() && file.exists())
                            file.delete();
                    }
                }
                it.remove();
            }
        }

        notifyDataSetChanged();
    }


    /**
     * Returns true for a null or empty list, or when no item has its selected flag set to 1.
     */
    public boolean IsNoSelect(){
        if (mData == null || mData.isEmpty())
            return true;
        for(int i=0; i< mData.size(); i++){
            if (mData.get(i).getSelected()==1){
                return false;
            }
        }
        return true;
    }

    /**
     * Only one listener is held. Every row callback is skipped while it is null, although a long
     * press still returns true and so consumes the event.
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        this.onItemClickListener = l;
    }

    // 自己实现的接口，用于实现点击事件
    public interface OnItemClickListener {
        //启动播放
        void onItem_play_Click(View view, int position,CallInfo callInfo);
        //暂停播放
        void onItem_pause_Click(View view, int position,CallInfo callInfo);
        //进度条点击
        void onItem_seekbar_Click(View view, int position,CallInfo callInfo);
        //点击时间号码事件
        void onItem_number_Click(View view, int position,CallInfo callInfo);
        //点击更多
        void onItem_more_Click(View view, int position,CallInfo callInfo);
        /**
         * Whole-row tap and long press. The play, pause, number and row callbacks pass the row
         * view, the more callback passes the more icon, and the seekbar callback passes the
         * SeekBar.
         */
        void onItemClick(View view, int position,CallInfo callInfo);
        void onItemLongClick(View view, int position,CallInfo callInfo);
    }


    /**
     * Looks up each child view once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mNumber;   //对方号码，异常情况显示
        TextView mDate;     //日期
        ImageView direction_view;   //呼叫方向
        ImageView play_view;    //播放icon
        ImageView pause_view;   //暂停icon
        ImageView more_view;    //信息icon
        SeekBar seekbar_view;   //进度条
        TextView mCurPos;   //当前播放时间
        TextView mTotalLength;  //总播放时间
        RelativeLayout item_view;   //内容区
        TextView mWeekday;


        public ViewHolder(View itemView) {
            super(itemView);
            mNumber = itemView.findViewById(R.id.item_number);
            mDate = itemView.findViewById(R.id.item_date);
            more_view = itemView.findViewById(R.id.item_more);
            direction_view = itemView.findViewById(R.id.item_dir);
            play_view = itemView.findViewById(R.id.item_play);
            pause_view = itemView.findViewById(R.id.item_pause);
            seekbar_view = itemView.findViewById(R.id.item_seekbar);
            mCurPos = itemView.findViewById(R.id.item_curpos);
            mTotalLength = itemView.findViewById(R.id.item_totallength);
            item_view = itemView.findViewById(R.id.item_view);
            mWeekday = itemView.findViewById(R.id.item_weekday);
        }
    }
}
