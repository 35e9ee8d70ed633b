/*
 * Groups fixed integer identifiers into three nested holders, one each for layouts, strings and
 * views, so code can refer to them by constant name. Each constant is a static final int set from
 * a literal, so Java copies its value into every class that uses it at compile time. Changing a
 * value here does not reach those classes until they are recompiled.
 */
package com.lanbezo.fitCommon;

/**
 * Final holder with no instance members; only its nested classes carry values.
 */
public final class ResourceIds {
    public static final class LayoutIds {
        public static final int activity_newplayer = 2130903045;
        public static final int media_controller = 2130903065;
    }

    /**
     * Blank lines split the entries into blocks; order has no effect, since each constant is read
     * by name.
     */
    public static final class StringIds {

        public static final int action_settings = 2131427331;
        public static final int change_m3u8 = 2131427350;
		public static final int local_play_error = 2131427421;
		public static final int player_network = 2131427448;
		public static final int player_settings_disclaimer = 2131427456;
		public static final int player_settings_disclaimer_tengxun = 2131427459;
		public static final int playlocalvideo = 2131427461;
		
		public static final int hasgonecarlor = 2131427387;
		public static final int hello_world = 2131427390;
		public static final int ka = 2131427416;
		public static final int new_version = 2131427430;
		public static final int noquit = 2131427432;
		public static final int player_buffering_text = 2131427443;
		public static final int player_quit_toast = 2131427453;
		public static final int player_settings_disclaimer_iqiyi = 2131427457;
		public static final int player_settings_disclaimer_note = 2131427458;
		public static final int size = 2131427487;
		public static final int txt_get_url_error = 2131427554;
		public static final int txt_result_is_null = 2131427562;
		public static final int update_liangdian = 2131427580;
		public static final int version = 2131427584;
		
		public static final int content = 2131427374;
		public static final int intetnet_disconnect_text = 2131427412;
		
    }

    public static final class ViewIds {
        public static final int disclaimer = 2131558451;
        public static final int mediacontroller_progress = 2131558532;
        public static final int name = 2131558529;
        public static final int surface_view = 2131558450;
        public static final int time = 2131558442;
        public static final int time_current = 2131558531;
        public static final int timeline = 2131558530;
    }
}
