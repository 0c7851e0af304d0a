/*
 * Runs on the timer's thread each time it fires and only sends an empty message (what 0) to the
 * given handler, so the handler's thread does the real work.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.os.Handler;

import java.util.TimerTask;

class MytimeTask extends TimerTask
{
    Handler handler;//1.创建handler对象，准备处理UI

    public MytimeTask(Handler handler)
    {
        //2.实例化它
        this.handler=handler;
    }
    @Override
    //3.这里处理线程，在这里调用handler对象，去处理Runnable类的run方法
    public void run()
    {
        handler.sendEmptyMessage(0);//后台线程中处理handler对象
    }
}
