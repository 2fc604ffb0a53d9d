package com.velrevio.quickresume.utils;

import java.util.Calendar;

public class DateUtils {

    /**
     * Returns {years, months, days, hours, minutes, seconds} from source to target, in the default
     * time zone. Target is expected to be no earlier than source.
     */
    public static int[] getDateDifference(long sourceTimeInMill, long targetTimeInMill)
    {
        //实例化一个日期类
        Calendar targetCalendar = Calendar.getInstance();
        Calendar sourceCalendar = Calendar.getInstance();

        targetCalendar.setTimeInMillis(targetTimeInMill);
        sourceCalendar.setTimeInMillis(sourceTimeInMill);

        return calculateDifference(targetCalendar, sourceCalendar);
    }

    /**
     * Subtracts b from a field by field, then borrows from the next larger unit when a part goes
     * negative, like column subtraction.
     */
    public static int[] calculateDifference(Calendar a, Calendar b) {
        //年
        int difrenceYear = a.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        //月
        int difrenceMonth = a.get(Calendar.MONTH) - b.get(Calendar.MONTH);
        //日
        int difrenceDay = a.get(Calendar.DAY_OF_MONTH) - b.get(Calendar.DAY_OF_MONTH);
        //时
        int difrenceHour = a.get(Calendar.HOUR_OF_DAY) - b.get(Calendar.HOUR_OF_DAY);
        //分
        int difrenceMinutes = a.get(Calendar.MINUTE) - b.get(Calendar.MINUTE);
        //秒
        int difrenceSec = a.get(Calendar.SECOND) - b.get(Calendar.SECOND);

        //秒不足时向分借位
        if (difrenceSec < 0) {
            difrenceSec += 60;
            difrenceMinutes -= 1;
        }

        //分不足时向时借位
        if (difrenceMinutes < 0) {
            difrenceMinutes += 60;
            difrenceHour -= 1;
        }

        //时不足时向日借位
        boolean flag = false;
        if (difrenceHour < 0) {
            difrenceHour += 24;
            difrenceDay -= 1;
            flag = true;
        }

        // Days borrow the length of the month before a's month, or b's day when that month is
        // shorter, since b plus the months then ends on that month's last day. Example: a = 10 Mar
        // and b = 25 Feb in a non-leap year give -15 + 28 = 13 days and 0 months; a = 2 Mar and
        // b = 31 Jan give -29 + 31 = 2 days and 1 month.
        if (difrenceDay < 0) {
            //clone() 方法生成一个对象，并且其所有的成员变量都与源对象相等，
            Calendar temp = (Calendar) a.clone();
            //add(int field,int amount)为给定的日历字段添加或减去指定的时间量，field表示要给哪个字段增加，
            // amount表示要添加多少这里的MONTH为月
            temp.add(Calendar.MONTH, -1);
            //用于返回此 Calendar 时间值给定日历字段的最大值。
            //例如set，DAY_OF_MONTH 的最大值是 31。
            difrenceDay += Math.max(temp.getActualMaximum(Calendar.DAY_OF_MONTH), b.get(Calendar.DAY_OF_MONTH));

            //计算月时
            if (!flag && a.get(Calendar.DAY_OF_MONTH) == a.getActualMaximum(Calendar.DATE)
                    && difrenceDay >= a.getActualMaximum(Calendar.DATE)) {
                difrenceDay = 0;
            } else {
                difrenceMonth -= 1;
            }
        }

        // Months borrow 12 from the year.
        if(difrenceMonth < 0)
        {
            difrenceMonth += 12;
            difrenceYear -= 1;
        }

        return new int[]{difrenceYear, difrenceMonth, difrenceDay, difrenceHour, difrenceMinutes, difrenceSec};
    }
}
