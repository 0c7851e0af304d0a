/*
 * Turns the system's call broadcasts into work for the recording service. An outgoing-call
 * broadcast, or a phone state of ringing, starts PhoneRecordService with the number and a
 * direction of OUT or IN, but only while the boolean preference key1 is true or absent. Off-hook
 * and idle states are not handled here: they are passed on as local broadcasts named STATE_OFFHOOK
 * and STATE_IDLE. The service registers its receiver for those only once it has been started, so
 * the starting event must come first for the later ones to reach it.
 */
package xyz.torrafen.scr.simplecallrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneReceiver extends BroadcastReceiver {

    public PhoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //取得当前操作，监听电话广播有两个，呼出和呼入
        String action = intent.getAction();
        System.out.println("action:" + action);
        //取得当前操作，如果是呼出则为：android.intent.action.NEW_OUTGOING_CALL
        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
        {
            //取得呼出的电话号码，记录下来
            String strTelnum = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

            System.out.println("呼出:" + strTelnum);

            //读取preference的参数配置中是否开启录音功能，默认开启
            SharedPreferences SP = context.getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",Context.MODE_PRIVATE);
            // key1 missing from the preference file counts as enabled, so recording is on until it
            // is explicitly switched off.
            boolean Key1 = SP.getBoolean("key1",true);

            System.out.println("录音功能是否开启:"+Key1);
            //如果配置文件中开启录音功能，则开启录音服务
            if(Key1)
            {
                Intent Srv_intent = new Intent(context.getApplicationContext(), PhoneRecordService.class);
                // PhoneRecordService reads these two extras in onStartCommand; a null number falls
                // back to 00000 there.
                Srv_intent.putExtra("telnumber",strTelnum);
                Srv_intent.putExtra("calldirection","OUT");
                //安卓8.0以上，使用后台服务需要使用startForegroundService开启，否则会闪退
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(Srv_intent);
                else
                    context.startService(Srv_intent);
            }
        }
        //如果是来电，则是：android.intent.action.PHONE_STATE
        if(intent.getAction().equals("android.intent.action.PHONE_STATE"))
        {
            //取得电话状态：EXTRA_STATE_OFFHOOK，EXTRA_STATE_IDLE，EXTRA_STATE_RINGING
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            //取得来电号码，存入strTelnum
            String strTelnum=intent.getExtras().getString("incoming_number");
            //响铃时来电号码为null，则判断为异常事件，直接返回
            if(strTelnum==null && TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr))
            {
                // Only ringing needs the number. Idle and off-hook are relayed without one, as an
                // outgoing call's are.
                Log.d("PhoneReceiver","没有收到电话号码，忽略");
                return;
            }
            //根据不同的通话状态，发送对应类型的消息到录音服务进程
            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                System.out.println("挂断:" + strTelnum);

                Intent stateIntent = new Intent("STATE_IDLE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
            }else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                System.out.println("接听:" + strTelnum);
                Intent stateIntent = new Intent("STATE_OFFHOOK");
                LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);

            }else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                System.out.println("响铃:" + strTelnum);
                //读取preference的参数配置中是否开启录音功能，默认开启
                SharedPreferences SP = context.getSharedPreferences("xyz.torrafen.scr.simplecallrecorder_preferences",Context.MODE_PRIVATE);
                // Same switch as for outgoing calls: key1 absent means recording is on.
                boolean Key1 = SP.getBoolean("key1",true);
                //如果配置文件中开启录音功能，则开启录音服务
                System.out.println("录音功能是否开启:"+Key1);
                if(Key1)
                {
                    Intent Srv_intent = new Intent(context.getApplicationContext(), PhoneRecordService.class);
                    Srv_intent.putExtra("telnumber",strTelnum);
                    // Direction IN marks an incoming call; if idle arrives before off-hook, the
                    // service rewrites this row's direction to MISS.
                    Srv_intent.putExtra("calldirection","IN");
                    //安卓8.0以上，使用后台服务需要使用startForegroundService开启，否则会闪退
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(Srv_intent);
                    else
                        context.startService(Srv_intent);
                }
            }
        }
    }
}
