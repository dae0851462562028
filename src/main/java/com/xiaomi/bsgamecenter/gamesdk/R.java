package com.xiaomi.bsgamecenter.gamesdk;

public final class R
{
    private R() {}

    public static final class string
    {
        public static final int library_message_back_tip = 2131558450;
        public static final int low_battery_message = 2131558453;

        private string() {}
    }
}
