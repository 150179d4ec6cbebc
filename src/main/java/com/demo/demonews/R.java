package com.demo.demonews;

public final class R {
    private R() {}

    public static final class array {
        public static int splash_indicator_colors = 2130903041;

        private array() {}
    }

    public static final class color {
        public static int bg_card_color = 2131099681;
        public static int divider = 2131099749;
        public static int md_theme_background = 2131100363;
        public static int md_theme_dark_surfaceVariant = 2131100364;
        public static int md_theme_onBackground = 2131100365;
        public static int md_theme_onPrimary = 2131100366;
        public static int md_theme_onPrimaryContainer = 2131100367;
        public static int md_theme_onSecondary = 2131100368;
        public static int md_theme_onSecondaryContainer = 2131100369;
        public static int md_theme_onSurface = 2131100370;
        public static int md_theme_outline = 2131100371;
        public static int md_theme_primary = 2131100372;
        public static int md_theme_primaryContainer = 2131100373;
        public static int md_theme_primary_bg = 2131100374;
        public static int md_theme_secondary = 2131100375;
        public static int md_theme_secondaryContainer = 2131100376;
        public static int md_theme_surface = 2131100377;
        public static int md_theme_surfaceVariant = 2131100378;

        private color() {}
    }

    public static final class drawable {
        public static int avatar_placeholder = 2131230839;
        public static int badge_bg = 2131230842;
        public static int bg_circle = 2131230843;
        public static int bg_circle_button = 2131230844;
        public static int bg_comment_input = 2131230845;
        public static int bg_gradient_bottom = 2131230846;
        public static int featured_bottom_fade = 2131230960;
        public static int ic_account = 2131230963;
        public static int ic_article = 2131230965;
        public static int ic_bell = 2131230966;
        public static int ic_bookmark = 2131230967;
        public static int ic_bookmark_filled = 2131230968;
        public static int ic_chat = 2131230975;
        public static int ic_comment = 2131230978;
        public static int ic_done = 2131230979;
        public static int ic_done_all = 2131230980;
        public static int ic_edit = 2131230981;
        public static int ic_eye = 2131230982;
        public static int ic_fullscreen = 2131230983;
        public static int ic_info = 2131230984;
        public static int ic_launcher_background = 2131230986;
        public static int ic_more_vert = 2131230990;
        public static int ic_msg_ticks = 2131230991;
        public static int ic_notifications = 2131230996;
        public static int ic_person = 2131230997;
        public static int ic_play = 2131230998;
        public static int ic_search = 2131230999;
        public static int ic_sort = 2131231001;
        public static int ic_thumb_up = 2131231002;
        public static int ic_video_badge = 2131231003;
        public static int news_placeholder = 2131231065;
        public static int shimmer_gradient = 2131231079;

        private drawable() {}
    }

    public static final class id {
        public static int action_bookmark = 2131361851;
        public static int action_edit_profile = 2131361855;
        public static int action_more = 2131361862;
        public static int action_search = 2131361863;
        public static int action_sort = 2131361864;
        public static int avatar = 2131361887;
        public static int avatar_left = 2131361888;
        public static int avatar_right = 2131361889;
        public static int badge = 2131361890;
        public static int block_add_comment = 2131361896;
        public static int block_auth_required = 2131361897;
        public static int block_xfields = 2131361898;
        public static int bottom_nav = 2131361901;
        public static int btn_about = 2131361906;
        public static int btn_add_post = 2131361907;
        public static int btn_bookmarks = 2131361908;
        public static int btn_check_updates = 2131361909;
        public static int btn_delete = 2131361910;
        public static int btn_edit_profile = 2131361911;
        public static int btn_fullscreen = 2131361912;
        public static int btn_like_post = 2131361913;
        public static int btn_login = 2131361914;
        public static int btn_logout = 2131361915;
        public static int btn_pick = 2131361916;
        public static int btn_pick_image = 2131361917;
        public static int btn_pick_video = 2131361918;
        public static int btn_publish = 2131361919;
        public static int btn_rate = 2131361920;
        public static int btn_save = 2131361921;
        public static int btn_send = 2131361922;
        public static int btn_site = 2131361923;
        public static int bubble = 2131361924;
        public static int cb_privacy = 2131361931;
        public static int chips_tags = 2131361942;
        public static int comment_author = 2131361951;
        public static int comment_avatar = 2131361952;
        public static int comment_date = 2131361953;
        public static int comment_like_btn = 2131361954;
        public static int comment_like_count = 2131361955;
        public static int comment_reply_btn = 2131361956;
        public static int comment_reply_to = 2131361957;
        public static int comment_text = 2131361958;
        public static int container = 2131361962;
        public static int content_container = 2131361965;
        public static int empty_auth = 2131362015;
        public static int empty_container = 2131362016;
        public static int empty_dialogs = 2131362017;
        public static int et = 2131362024;
        public static int et_comment = 2131362025;
        public static int et_email = 2131362026;
        public static int et_full = 2131362027;
        public static int et_fullname = 2131362028;
        public static int et_info = 2131362029;
        public static int et_land = 2131362030;
        public static int et_login = 2131362031;
        public static int et_name = 2131362032;
        public static int et_password = 2131362033;
        public static int et_query = 2131362034;
        public static int et_search = 2131362035;
        public static int et_short = 2131362036;
        public static int et_tags = 2131362037;
        public static int et_title = 2131362038;
        public static int featured_content = 2131362092;
        public static int featured_media = 2131362093;
        public static int header_name = 2131362122;
        public static int img = 2131362137;
        public static int iv_avatar = 2131362147;
        public static int iv_comments_icon = 2131362148;
        public static int iv_logo = 2131362149;
        public static int iv_post = 2131362150;
        public static int iv_preview = 2131362151;
        public static int last = 2131362155;
        public static int ll_xfields = 2131362166;
        public static int main_container = 2131362168;
        public static int name = 2131362230;
        public static int nav_about = 2131362231;
        public static int nav_messages = 2131362232;
        public static int nav_news = 2131362233;
        public static int nav_notifications = 2131362234;
        public static int nav_posts = 2131362235;
        public static int nav_profile = 2131362236;
        public static int nav_search = 2131362237;
        public static int nt_sub = 2131362256;
        public static int nt_title = 2131362257;
        public static int pager_posts = 2131362280;
        public static int player_view = 2131362292;
        public static int post_comments = 2131362296;
        public static int post_date = 2131362297;
        public static int post_desc = 2131362298;
        public static int post_image = 2131362299;
        public static int post_likes = 2131362300;
        public static int post_title = 2131362301;
        public static int post_video_badge = 2131362302;
        public static int post_views = 2131362303;
        public static int profile_avatar = 2131362305;
        public static int profile_info = 2131362306;
        public static int profile_land = 2131362307;
        public static int profile_name = 2131362308;
        public static int profile_subtitle = 2131362309;
        public static int progress = 2131362310;
        public static int progress_shimmer = 2131362313;
        public static int progress_wrap = 2131362314;
        public static int rb_dark = 2131362317;
        public static int rb_light = 2131362318;
        public static int rb_system = 2131362319;
        public static int rg_theme = 2131362323;
        public static int root = 2131362328;
        public static int rv = 2131362331;
        public static int rv_comments = 2131362332;
        public static int rv_images = 2131362333;
        public static int rv_notifications = 2131362334;
        public static int rv_posts = 2131362335;
        public static int rv_results = 2131362336;
        public static int sp_category = 2131362375;
        public static int sub = 2131362399;
        public static int sw_messages = 2131362404;
        public static int sw_news = 2131362405;
        public static int swipe = 2131362406;
        public static int tab_categories = 2131362408;
        public static int text = 2131362422;
        public static int ticks = 2131362439;
        public static int time = 2131362440;
        public static int toolbar = 2131362445;
        public static int tv_about = 2131362460;
        public static int tv_app_name = 2131362461;
        public static int tv_body = 2131362462;
        public static int tv_comments_count = 2131362463;
        public static int tv_comments_title = 2131362464;
        public static int tv_dev = 2131362465;
        public static int tv_empty = 2131362466;
        public static int tv_empty_dialogs = 2131362467;
        public static int tv_error = 2131362468;
        public static int tv_hint = 2131362469;
        public static int tv_like_post_count = 2131362470;
        public static int tv_loading = 2131362471;
        public static int tv_meta = 2131362472;
        public static int tv_name = 2131362473;
        public static int tv_need_login = 2131362474;
        public static int tv_percent = 2131362475;
        public static int tv_replying = 2131362476;
        public static int tv_stats = 2131362477;
        public static int tv_title = 2131362478;
        public static int tv_version = 2131362479;
        public static int tv_video_name = 2131362480;
        public static int video_container = 2131362487;

        private id() {}
    }

    public static final class layout {
        public static int activity_about = 2131558428;
        public static int activity_add_post = 2131558429;
        public static int activity_avatar = 2131558430;
        public static int activity_bookmarks = 2131558431;
        public static int activity_chat = 2131558432;
        public static int activity_edit_profile = 2131558433;
        public static int activity_login = 2131558434;
        public static int activity_main = 2131558435;
        public static int activity_notifications = 2131558436;
        public static int activity_post_detail = 2131558437;
        public static int activity_profile = 2131558438;
        public static int activity_search = 2131558439;
        public static int activity_splash_custom = 2131558440;
        public static int activity_tag_posts = 2131558441;
        public static int activity_user_search = 2131558442;
        public static int activity_video_player = 2131558443;
        public static int dialog_apk_download = 2131558460;
        public static int dialog_login = 2131558461;
        public static int dialog_register = 2131558462;
        public static int exo_player_controls_min = 2131558468;
        public static int fragment_main = 2131558474;
        public static int fragment_messages = 2131558475;
        public static int fragment_notifications = 2131558476;
        public static int fragment_post_list = 2131558477;
        public static int fragment_profile = 2131558478;
        public static int item_comment = 2131558481;
        public static int item_dialog = 2131558482;
        public static int item_image = 2131558483;
        public static int item_message = 2131558484;
        public static int item_notification = 2131558485;
        public static int item_post_compact = 2131558486;
        public static int item_post_featured = 2131558487;
        public static int item_user_search = 2131558488;
        public static int nav_header = 2131558540;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;
        public static int drawer_menu = 2131689473;
        public static int main_toolbar = 2131689474;
        public static int post_detail_menu = 2131689475;
        public static int profile_activity_menu = 2131689476;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131951644;
        public static int gcm_defaultSenderId = 2131951741;
        public static int google_api_key = 2131951742;
        public static int google_app_id = 2131951743;
        public static int google_crash_reporting_api_key = 2131951744;
        public static int google_storage_bucket = 2131951745;
        public static int guest = 2131951746;
        public static int logged_in = 2131951750;
        public static int login = 2131951751;
        public static int menu_about = 2131951790;
        public static int menu_posts = 2131951791;
        public static int menu_profile = 2131951792;
        public static int menu_search = 2131951793;
        public static int menu_sort = 2131951794;
        public static int navigation_drawer_close = 2131951857;
        public static int navigation_drawer_open = 2131951858;
        public static int password = 2131951859;
        public static int project_id = 2131951865;

        private string() {}
    }

    public static final class style {
        public static int ShapeAppearanceOverlay_MyApp_Button_Rounded = 2132017594;
        public static int Theme_DemoNews = 2132017742;
        public static int Theme_DemoNews_Splash = 2132017743;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132148224;

        private xml() {}
    }
}
