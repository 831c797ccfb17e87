package com.welbetec.todo;

public final class R
{
    private R() {}

    public static final class color
    {
        public static int alarmBackground = 2131034139;
        public static int alarmButtonText = 2131034140;
        public static int alarmMuted = 2131034141;
        public static int alarmText = 2131034142;

        public static int colorAccent = 2131034159;

        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;

        public static int ic_launcher_background = 2131034172;

        private color() {}
    }

    public static final class drawable
    {
        public static int ic_launcher_background = 2131165279;
        public static int ic_launcher_foreground = 2131165280;
        public static int ic_launcher_monochrome = 2131165281;
        public static int ic_stat_notify = 2131165282;
        public static int splash = 2131165298;

        private drawable() {}
    }

    public static final class id
    {
        public static int alarm_body = 2131230779;
        public static int alarm_dismiss = 2131230780;
        public static int alarm_snooze = 2131230781;
        public static int alarm_title = 2131230782;

        private id() {}
    }

    public static final class layout
    {
        public static int activity_reminder_alarm = 2131427356;

        private layout() {}
    }

    public static final class mipmap
    {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class raw
    {
        public static int todo_reminder_alarm = 2131558400;

        private raw() {}
    }

    public static final class string
    {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623972;

        public static int package_name = 2131623974;

        public static int reminder_alarm_choose = 2131623975;

        public static int reminder_alarm_default_title = 2131623976;

        public static int reminder_alarm_dismiss = 2131623977;

        public static int reminder_alarm_label = 2131623978;

        public static int reminder_alarm_play_failed = 2131623979;

        public static int reminder_alarm_snooze = 2131623980;

        public static int reminder_alarm_snooze_failed = 2131623981;

        public static int reminder_alarm_snoozed = 2131623982;

        public static int title_activity_main = 2131623985;

        private string() {}
    }

    public static final class style
    {
        public static int AppTheme = 2131689477;
        public static int AppTheme_Alarm = 2131689478;

        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;

        private style() {}
    }

    public static final class xml
    {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }

}
