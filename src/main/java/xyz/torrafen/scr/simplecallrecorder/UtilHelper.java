/*
 * Static helpers for folder size, a digits-only check and weekday names.
 */
package xyz.torrafen.scr.simplecallrecorder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class UtilHelper {
    //文件夹下所有文件的大小，文件夹不存在时为0
    public static long getFileAllSize(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File f : children) {
                size += getFileAllSize(f.getPath());
            }
        }
        return size;
    }

    //是否全为数字，电话号码可能超出int范围，所以不用Integer.parseInt
    public static boolean isInteger(String str) {
        // Needs at least one digit, so "" and "+86138" both give false.
        return str != null && str.matches("[0-9]+");
    }

    //"yyyy-MM-dd HH:mm:ss"格式的日期是星期几
    public static String getWeek(String date) {
        String[] weeks = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
        } catch (ParseException e) {
            return "";
        }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so "2024-05-06 10:11:12", a
        // Monday, gives index 1.
        return weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
