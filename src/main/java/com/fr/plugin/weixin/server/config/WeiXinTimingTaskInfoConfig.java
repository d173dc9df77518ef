/*
 * Holds the scheduling settings for a timed task: an on/off flag, a frequency type code, a start
 * weekday and a start hour and minute kept as strings. They are written as attributes of one
 * TimingTaskInfo tag and read back by readXML, with defaults matching the field initialisers: off,
 * type 0, Monday, "24" and "00". The weekday is persisted as its Week number and rebuilt through
 * Week.getWeek, so an unknown number reads back as Monday. The on/off flag is persisted under the
 * attribute key "excuteTimingTask", which differs from the field name; readXML and writeXML must
 * keep using the same key or stored settings stop loading.
 */
package com.fr.plugin.weixin.server.config;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

/**
 * 设置定时任务参数的配置类
 */
public class WeiXinTimingTaskInfoConfig implements XMLReadable {

    public static final String XML_TAG = "TimingTaskInfo";

    /**
     * 是否执行微信端定时任务，默认false
     */
    private boolean executeTimingTask = false;

    /**
     * 定时任务频率类型，默认0
     */
    private int timingTaskFrequencyType = 0;

    /**
     * 定时任务开始的星期，默认星期一
     */
    private Week timingTaskStartDay = Week.MONDAY;

    /**
     * 定时任务开启小时，默认24
     */
    private String timingTaskStartHour = "24";

    /**
     * 定时任务开启分钟，默认00
     */
    private String timingTaskStartMinute = "00";

    public WeiXinTimingTaskInfoConfig() {

    }

    /**
     * The start day is not a parameter here, so it keeps its default of MONDAY.
     */
    public WeiXinTimingTaskInfoConfig(boolean executeTimingTask, int timingTaskFrequencyType,
                                      String timingTaskStartHour, String timingTaskStartMinute) {
        this.executeTimingTask = executeTimingTask;
        this.timingTaskFrequencyType = timingTaskFrequencyType;
        this.timingTaskStartHour = timingTaskStartHour;
        this.timingTaskStartMinute = timingTaskStartMinute;
    }

    /**
     * Package-private; delegates the four shared fields to the public constructor, then sets the
     * day, so the day given here replaces the MONDAY default.
     */
    WeiXinTimingTaskInfoConfig(boolean executeTimingTask, int timingTaskFrequencyType, Week timingTaskStartDay,
                               String timingTaskStartHour, String timingTaskStartMinute) {
        this(executeTimingTask, timingTaskFrequencyType, timingTaskStartHour, timingTaskStartMinute);
        this.timingTaskStartDay = timingTaskStartDay;
    }

    public boolean isExecuteTimingTask() {
        return executeTimingTask;
    }

    public void setExecuteTimingTask(boolean executeTimingTask) {
        this.executeTimingTask = executeTimingTask;
    }

    public int getTimingTaskFrequencyType() {
        return timingTaskFrequencyType;
    }

    public void setTimingTaskFrequencyType(int timingTaskFrequencyType) {
        this.timingTaskFrequencyType = timingTaskFrequencyType;
    }

    public Week getTimingTaskStartDay() {
        return timingTaskStartDay;
    }

    public void setTimingTaskStartDay(Week timingTaskStartDay) {
        this.timingTaskStartDay = timingTaskStartDay;
    }

    public String getTimingTaskStartHour() {
        return timingTaskStartHour;
    }

    public void setTimingTaskStartHour(String timingTaskStartHour) {
        this.timingTaskStartHour = timingTaskStartHour;
    }

    public String getTimingTaskStartMinute() {
        return timingTaskStartMinute;
    }

    public void setTimingTaskStartMinute(String timingTaskStartMinute) {
        this.timingTaskStartMinute = timingTaskStartMinute;
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Only an attribute read event updates the fields; other events leave them as they are.
        if (reader.isAttr()) {
            setExecuteTimingTask(reader.getAttrAsBoolean("excuteTimingTask", false));
            setTimingTaskFrequencyType(reader.getAttrAsInt("timingTaskFrequencyType", 0));
            // A missing attribute gives 1, which getWeek turns into MONDAY, matching the field
            // default.
            setTimingTaskStartDay(Week.getWeek(reader.getAttrAsInt("timingTaskStartDay", 1)));
            setTimingTaskStartHour(reader.getAttrAsString("timingTaskStartHour", "24"));
            setTimingTaskStartMinute(reader.getAttrAsString("timingTaskStartMinute", "00"));
        }
    }

    /**
     * Hour and minute are written as the stored strings with no range check, so "24" round-trips
     * as "24".
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.attr("excuteTimingTask", isExecuteTimingTask());
        writer.attr("timingTaskFrequencyType", getTimingTaskFrequencyType());
        // Saves the numeric day, not the enum name or the short name, because readXML rebuilds the
        // value with getWeek(int).
        writer.attr("timingTaskStartDay", getTimingTaskStartDay().getDay());
        writer.attr("timingTaskStartHour", getTimingTaskStartHour());
        writer.attr("timingTaskStartMinute", getTimingTaskStartMinute());
        writer.end();
    }

    public enum Week {
        /**
         * The constructor takes the short name first and the number second; the numbers run from 0
         * for Sunday to 6 for Saturday.
         */
        SUNDAY("SUN", 0),
        MONDAY("MON", 1),
        TUESDAY("TUE", 2),
        WEDNESDAY("WED", 3),
        THURSDAY("THU", 4),
        FRIDAY("FRI", 5),
        SATURDAY("SAT", 6);

        private int day;
        private String dayName;

        Week(String dayName, int day) {
            this.dayName = dayName;
            this.day = day;
        }

        public int getDay() {
            return day;
        }

        public String getDayName() {
            return dayName;
        }

        /**
         * Maps 0 to 6 onto Sunday through Saturday; any other value falls to MONDAY, so getWeek(7)
         * and getWeek(-1) both return MONDAY rather than failing.
         */
        public static Week getWeek(int day) {
            Week week;
            switch (day) {
                case 0:
                    week = Week.SUNDAY;
                    break;
                case 1:
                    week = Week.MONDAY;
                    break;
                case 2:
                    week = Week.TUESDAY;
                    break;
                case 3:
                    week = Week.WEDNESDAY;
                    break;
                case 4:
                    week = Week.THURSDAY;
                    break;
                case 5:
                    week = Week.FRIDAY;
                    break;
                case 6:
                    week = Week.SATURDAY;
                    break;
                default:
                    week = Week.MONDAY;
            }
            return week;
        }
    }
}
