/*
 * Edits a call record's comment in a dialog. onCreate fills the text box with the current comment
 * and wires the clear link, and onStop copies the text back to the CallInfo and saves it through
 * MyAdapter.setComment. As a result, stopping the dialog always saves, even when the text is
 * unchanged or cleared.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class MyDetailDialog extends Dialog {
    Context mycontext;
    MyAdapter myAdapter;
    CallInfo callInfo;
    EditText et_detail;
    public MyDetailDialog(@NonNull Context context, MyAdapter myAdapter, CallInfo callInfo) {
        super(context,R.style.AppTheme_MyDialog);
        this.mycontext = context;
        this.myAdapter = myAdapter;
        this.callInfo = callInfo;
        setContentView(LayoutInflater.from(context).inflate(R.layout.detail_dialog, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        et_detail = findViewById(R.id.et_detail);
        TextView tv = findViewById(R.id.tv_clear);
        if (callInfo.getComment() != null){
            et_detail.setText(callInfo.getComment());
            // Puts the cursor after the existing text so typing continues at its end.
            et_detail.setSelection(callInfo.getComment().length());
        }
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_detail.setText("");
            }
        });
    }
    @Override
    protected void onStop() {
        super.onStop();
        //钩子，关闭对话框时调用
        callInfo.setComment(et_detail.getText().toString());
        // Runs after the CallInfo has been updated, because setComment reads the comment from it.
        myAdapter.setComment(callInfo);
    }

}
