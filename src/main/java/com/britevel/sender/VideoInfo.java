/*
 * Holds the metadata of one scanned video and precomputes its display strings: the duration as
 * clock-style text and the modification time as an MM/dd/yyyy date. The static formatAsTimeString
 * and getInitialTimeStringFormat let callers format any duration. Passing a duration through both
 * yields the same text the constructor stores in durationTime.
 */
package com.britevel.sender;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoInfo {
    private static final String TAG = "VideoInfo";

    public long durationInMillisecond;
    public String durationTime;
    public boolean isSelected;

    public String location;
    public String name;
    public long size;
    public String creationDate;

    /**
     * Seconds since the epoch, as read from the media store; formatAsDateString multiplies this by
     * 1000 to build a Date.
     */
    public long creationDateInSecond;

    /**
     * Format codes for the static formatter; any other value leaves that formatter returning
     * "00:00".
     */
    public interface DurationTimeStringFormat {
        int MMSS = 1;
        int HMMSS = 2;
        int HHMMSS = 3;
    }

    public VideoInfo(String loc, String fileName, long durInMillisecond, long fileSize, long createDate) {
        isSelected = false;

        location = loc;
        name = fileName;
        durationInMillisecond = durInMillisecond;
        durationTime = formatAsTimeString(durInMillisecond);
        size = fileSize;
        creationDateInSecond = createDate;
        creationDate = formatAsDateString(creationDateInSecond);

        Log.d(TAG, "Video location: " + location);
        Log.d(TAG, "Video name: " + name);
        Log.d(TAG, "Video duration: " + durationTime);
        Log.d(TAG, "Video size: " + size);
        Log.d(TAG, "Video creation date: " + creationDate);
    }

    /**
     * Uses the device's default time zone and locale, so the same timestamp can show a different
     * day on another device.
     */
    private String formatAsDateString(long dateInSecond) {
        SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy");
        Date date = (new Date (dateInSecond * 1000));

        return formater.format(date);
    }

    /**
     * Chooses the pattern by hour count. For example, 3,725,000 ms gives 3725 s, which is 1 h, 2
     * min and 5 s, hence "1:02:05". Under an hour only minutes and seconds are shown, and at ten
     * hours or more the hour is padded to two digits.
     */
    private String formatAsTimeString(long durationInMillisecond) {
        String time = "00:00";

        int seconds = (int) durationInMillisecond / 1000;
        int hours = seconds / (60 * 60);
        int mins = (seconds / 60) % 60;
        seconds = seconds % 60;

        if(hours == 0 ) { // MM:SS
            time = String.format("%02d:%02d", mins, seconds);
        } else if(hours >= 10) { // HH:MM:SS
            time = String.format("%02d:%02d:%02d", hours, mins, seconds);
        } else { // H:MM:SS
            time = String.format("%01d:%02d:%02d", hours, mins, seconds);
        }

        return time;
    }

    public static String formatAsTimeString(long durationInMillisecond, int timeStringFormat) {
        String time = "00:00";

        int seconds = (int) durationInMillisecond / 1000;
        int hours = seconds / (60 * 60);
        int mins = (seconds / 60) % 60;
        seconds = seconds % 60;

        switch(timeStringFormat) {
            case DurationTimeStringFormat.MMSS: // MM:SS
                time = String.format("%02d:%02d", mins, seconds);
                break;
            case DurationTimeStringFormat.HMMSS: // H:MM:SS
                time = String.format("%01d:%02d:%02d", hours, mins, seconds);
                break;
            case DurationTimeStringFormat.HHMMSS: // HH:MM:SS
                time = String.format("%02d:%02d:%02d", hours, mins, seconds);
                break;
            default:
        }

        return time;
    }

    /**
     * Picks the same pattern the private formatter would, so a caller can start from the matching
     * code. For example, 45,000 ms gives MMSS and 36,000,000 ms (ten hours) gives HHMMSS.
     */
    public static int getInitialTimeStringFormat(long durationInMillisecond) {
        int format = DurationTimeStringFormat.MMSS;
        int seconds = (int) durationInMillisecond / 1000;
        int hours = seconds / (60 * 60);

        if(hours == 0) { // MM:SS
            format = DurationTimeStringFormat.MMSS;
        } else if(hours >= 10) { // HH:MM:SS
            format = DurationTimeStringFormat.HHMMSS;
        } else { // H:MM:SS
            format = DurationTimeStringFormat.HMMSS;
        }

        return format;
    }

}
