package app.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 문자열 및 날짜 관련 유틸리티 메소드들을 모아놓은 유틸리티 클래스.
 */
public class TextDateUtils {

    /**
     * 주어지는 값이 null 이면 공백 문자열을 대신 반환함.
     * 아닌 경우 받은 파라미터를 그대로 반환.
     */
    public static String nullToEmpty(String value) {
        if (value == null) {
            return "";
        }

        return value;
    }

    /**
     * 현재 날짜-시간을 가져와서 yyyy-MM-dd_HH-mm-ss-SSS 양식의 문자열로 반환함.
     *
     * @return 현재 날짜-시간 기반 문자열.
     */
    public static String currentTimestamp() {
        // A formatter is built on each call because a SimpleDateFormat instance is not thread-safe
        // to share. Month and day names are not used, so the locale does not change the output.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault());

        return s.format(new Date());
    }

    /**
     * 오늘 날짜를 yyyyMMdd 형식으로 반환.
     *
     * @return 오늘 날짜
     */
    public static String todayDate() {
        // Locale.KOREA sets the calendar rules only. The time zone stays the device default, so
        // "today" is the device's local date.
        Calendar calendar = Calendar.getInstance(Locale.KOREA);
        calendar.setTimeInMillis(System.currentTimeMillis());

        return DateFormat.format("yyyyMMdd", calendar).toString();
    }
}
