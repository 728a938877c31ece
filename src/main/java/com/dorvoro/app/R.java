package com.dorvoro.app;

public final class R {

    private R() {}

    public static final class array {
        private array() {}

        public static int activity_type_labels = 2130903040;

        public static int activity_type_values = 2130903041;

        public static int poi_category_labels = 2130903042;

        public static int poi_category_values = 2130903043;

        public static int route_type_labels = 2130903044;

        public static int route_type_values = 2130903045;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131099673;

        public static int accent_hover = 2131099674;

        public static int accent_soft = 2131099677;

        public static int accent_text = 2131099678;

        public static int band_ripple = 2131099685;

        public static int bg = 2131099686;

        public static int border = 2131099687;

        public static int bottom_nav_item = 2131099688;

        public static int brand_blue = 2131099689;

        public static int brand_blue_light = 2131099690;

        public static int brand_navy = 2131099691;

        public static int brand_navy_dark = 2131099692;

        public static int brand_orange = 2131099693;

        public static int brand_teal = 2131099694;

        public static int chart_cycle = 2131099709;

        public static int chart_grid = 2131099710;

        public static int chart_h0 = 2131099711;

        public static int chart_h1 = 2131099712;

        public static int chart_h2 = 2131099713;

        public static int chart_h3 = 2131099714;

        public static int chart_h4 = 2131099715;

        public static int chart_h5 = 2131099716;

        public static int chart_other = 2131099717;

        public static int chart_run = 2131099718;

        public static int chart_walk = 2131099719;

        public static int chip_bg = 2131099720;

        public static int chip_stroke = 2131099721;

        public static int chip_text = 2131099722;

        public static int contour = 2131099734;

        public static int danger = 2131099735;

        public static int fab_inactive = 2131099780;

        public static int ink = 2131099785;

        public static int ink_2 = 2131099786;

        public static int map_strip_bg = 2131100222;

        public static int map_strip_label = 2131100223;

        public static int moderation_badge_bg = 2131100388;

        public static int moderation_badge_text = 2131100389;

        public static int on_ink = 2131100447;

        public static int on_sun = 2131100448;

        public static int partly = 2131100449;

        public static int partly_bg = 2131100450;

        public static int photo_viewer_scrim = 2131100451;

        public static int primary = 2131100453;

        public static int primary_dark = 2131100454;

        public static int send_button_bg = 2131100469;

        public static int send_button_fg = 2131100470;

        public static int session_trail = 2131100471;

        public static int social_button_bg = 2131100472;

        public static int social_button_fg = 2131100473;

        public static int social_button_stroke = 2131100474;

        public static int social_ripple = 2131100475;

        public static int social_stroke = 2131100476;

        public static int stats_down = 2131100477;

        public static int stats_seg_bg = 2131100478;

        public static int stats_seg_fg = 2131100479;

        public static int stats_up = 2131100480;

        public static int success = 2131100481;

        public static int sun = 2131100482;

        public static int sun_2 = 2131100483;

        public static int surface = 2131100484;

        public static int surface_2 = 2131100485;

        public static int text = 2131100492;

        public static int text_muted = 2131100493;

        public static int type_cycle = 2131100496;

        public static int type_hike = 2131100497;

        public static int type_other = 2131100498;

        public static int type_run = 2131100499;

        public static int type_walk = 2131100500;

        public static int walked = 2131100501;

        public static int white = 2131100502;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_bottom_sheet = 2131230847;

        public static int bg_friend_initial = 2131230848;

        public static int bg_grab_handle = 2131230849;

        public static int bg_header_band = 2131230850;

        public static int bg_map_note = 2131230851;

        public static int bg_map_strip_label = 2131230852;

        public static int bg_moderation_badge = 2131230853;

        public static int bg_related_explicit = 2131230854;

        public static int bg_related_friend = 2131230855;

        public static int bg_related_inferred = 2131230856;

        public static int bg_stat_tile = 2131230857;

        public static int bg_stats_dot = 2131230858;

        public static int bg_stats_popup = 2131230859;

        public static int bg_type_chip = 2131230860;

        public static int bg_walk_badge_partly = 2131230861;

        public static int bg_walk_badge_walked = 2131230862;

        public static int ic_add_photo = 2131230902;

        public static int ic_bell = 2131230905;

        public static int ic_check_circle = 2131230912;

        public static int ic_close = 2131230915;

        public static int ic_comment = 2131230916;

        public static int ic_contour = 2131230917;

        public static int ic_kudos = 2131230919;

        public static int ic_launcher_foreground = 2131230920;

        public static int ic_launcher_monochrome = 2131230921;

        public static int ic_layers = 2131230922;

        public static int ic_lines = 2131230923;

        public static int ic_location_marker = 2131230924;

        public static int ic_map_strip = 2131230928;

        public static int ic_map_strip_off = 2131230929;

        public static int ic_my_location = 2131230938;

        public static int ic_nav_activities = 2131230939;

        public static int ic_nav_feed = 2131230940;

        public static int ic_nav_map = 2131230941;

        public static int ic_nav_profile = 2131230942;

        public static int ic_nav_routes = 2131230943;

        public static int ic_nav_settings = 2131230944;

        public static int ic_nav_stats = 2131230945;

        public static int ic_routes = 2131230946;

        public static int ic_search = 2131230947;

        public static int ic_shield = 2131230949;

        public static int ic_sort = 2131230950;

        public static int ic_star = 2131230951;

        public static int ic_tracking = 2131230952;

        public static int ic_tracking_pause = 2131230953;

        public static int ic_tracking_resume = 2131230954;

        public static int ic_tracking_start = 2131230955;

        public static int ic_tracking_stop = 2131230956;

        public static int ic_tune = 2131230957;

        public static int ic_visibility_friends = 2131230958;

        public static int ic_visibility_private = 2131230959;

        public static int ic_visibility_public = 2131230960;
    }

    public static final class id {
        private id() {}

        public static int action_report = 2131296323;

        public static int action_settings = 2131296324;

        public static int activity_elevation = 2131296328;

        public static int activity_photos = 2131296329;

        public static int activity_photos_scroll = 2131296330;

        public static int activity_splits = 2131296331;

        public static int activity_stats = 2131296332;

        public static int avatar_cancel = 2131296353;

        public static int avatar_crop = 2131296354;

        public static int avatar_path = 2131296355;

        public static int avatar_progress = 2131296356;

        public static int avatar_save = 2131296357;

        public static int avatar_zoom = 2131296358;

        public static int avatar_zoom_label = 2131296359;

        public static int bottom_nav = 2131296367;

        public static int bottom_sheet = 2131296368;

        public static int browse_chips = 2131296373;

        public static int browse_count = 2131296374;

        public static int browse_empty = 2131296375;

        public static int browse_list = 2131296376;

        public static int browse_root = 2131296377;

        public static int browse_search = 2131296378;

        public static int browse_search_layout = 2131296379;

        public static int bundle_row_meta = 2131296385;

        public static int bundle_row_title = 2131296386;

        public static int button_activity_details = 2131296388;

        public static int button_activity_show_on_map = 2131296389;

        public static int button_add_photos = 2131296390;

        public static int button_cancel = 2131296391;

        public static int button_comments = 2131296392;

        public static int button_copy_route = 2131296393;

        public static int button_detail_export = 2131296394;

        public static int button_detail_export_fit = 2131296395;

        public static int button_detail_follow = 2131296396;

        public static int button_detail_navigate = 2131296397;

        public static int button_detail_navigate_end = 2131296398;

        public static int button_detail_share = 2131296399;

        public static int button_detail_show_on_map = 2131296400;

        public static int button_item_fit = 2131296401;

        public static int button_item_follow = 2131296402;

        public static int button_item_gpx = 2131296403;

        public static int button_item_navigate = 2131296404;

        public static int button_item_report = 2131296405;

        public static int button_kudos = 2131296406;

        public static int button_nav_action = 2131296407;

        public static int button_nav_export = 2131296408;

        public static int button_nav_navigate = 2131296409;

        public static int button_nav_share = 2131296410;

        public static int button_paste_invite = 2131296411;

        public static int button_related_show_on_map = 2131296412;

        public static int button_retry = 2131296413;

        public static int button_save = 2131296414;

        public static int button_share_invite = 2131296415;

        public static int calendar_card = 2131296417;

        public static int calendar_streaks = 2131296418;

        public static int calendar_strip = 2131296419;

        public static int calendar_sub = 2131296420;

        public static int card_activity = 2131296423;

        public static int card_elevation = 2131296424;

        public static int card_map = 2131296425;

        public static int card_navigation = 2131296426;

        public static int card_related = 2131296427;

        public static int card_routes = 2131296428;

        public static int card_sensors = 2131296429;

        public static int card_session_detail = 2131296430;

        public static int card_splits = 2131296431;

        public static int card_tracking_bar = 2131296432;

        public static int card_walks = 2131296433;

        public static int catalog_chips = 2131296435;

        public static int catalog_count = 2131296436;

        public static int catalog_empty = 2131296437;

        public static int catalog_filters = 2131296438;

        public static int catalog_list = 2131296439;

        public static int catalog_map_bar = 2131296440;

        public static int catalog_map_strip = 2131296441;

        public static int catalog_map_stub = 2131296442;

        public static int catalog_map_toggle = 2131296443;

        public static int catalog_note = 2131296444;

        public static int catalog_search = 2131296445;

        public static int catalog_search_layout = 2131296446;

        public static int catalog_show_on_map = 2131296447;

        public static int catalog_sort = 2131296448;

        public static int catalog_title = 2131296449;

        public static int choice_friends = 2131296460;

        public static int choice_private = 2131296461;

        public static int choice_public = 2131296462;

        public static int comment_actions = 2131296471;

        public static int comment_author = 2131296472;

        public static int comment_delete = 2131296473;

        public static int comment_edit = 2131296474;

        public static int comment_initial = 2131296475;

        public static int comment_meta = 2131296476;

        public static int comment_moderation = 2131296477;

        public static int comment_report = 2131296478;

        public static int comment_text = 2131296479;

        public static int comments_cancel_edit = 2131296480;

        public static int comments_composer = 2131296481;

        public static int comments_heading = 2131296482;

        public static int comments_input = 2131296483;

        public static int comments_input_layout = 2131296484;

        public static int comments_list = 2131296485;

        public static int comments_note = 2131296486;

        public static int comments_progress = 2131296487;

        public static int comments_scroll = 2131296488;

        public static int comments_send = 2131296489;

        public static int comments_subtitle = 2131296490;

        public static int confirm = 2131296492;

        public static int default_choice = 2131296514;

        public static int default_hint = 2131296515;

        public static int default_title = 2131296516;

        public static int detail_brand = 2131296524;

        public static int detail_content = 2131296525;

        public static int detail_stats = 2131296526;

        public static int edit_activity_title = 2131296549;

        public static int edit_poi_description = 2131296550;

        public static int edit_poi_title = 2131296551;

        public static int edit_route_title = 2131296553;

        public static int elevation_profile = 2131296556;

        public static int emptyMessage = 2131296558;

        public static int fab_base = 2131296567;

        public static int fab_filter = 2131296568;

        public static int fab_follow = 2131296569;

        public static int fab_lines = 2131296570;

        public static int fab_pause = 2131296571;

        public static int fab_photo = 2131296572;

        public static int fab_routes = 2131296573;

        public static int fab_tracking = 2131296574;

        public static int feed_bundle_items = 2131296576;

        public static int feed_bundle_toggle = 2131296577;

        public static int feed_figures = 2131296578;

        public static int feed_initial = 2131296579;

        public static int feed_list = 2131296580;

        public static int feed_map = 2131296581;

        public static int feed_message = 2131296582;

        public static int feed_message_block = 2131296583;

        public static int feed_notifications = 2131296584;

        public static int feed_photos = 2131296585;

        public static int feed_photos_scroll = 2131296586;

        public static int feed_picture = 2131296587;

        public static int feed_progress = 2131296588;

        public static int feed_retry = 2131296589;

        public static int feed_sign_in = 2131296590;

        public static int feed_sketch = 2131296591;

        public static int feed_social = 2131296592;

        public static int feed_switches = 2131296593;

        public static int feed_text = 2131296594;

        public static int feed_title = 2131296595;

        public static int feed_when = 2131296596;

        public static int feed_who = 2131296597;

        public static int filter_apply = 2131296602;

        public static int filter_chip_name = 2131296603;

        public static int filter_clear = 2131296604;

        public static int filter_date_presets = 2131296605;

        public static int filter_dates = 2131296606;

        public static int filter_dates_clear = 2131296607;

        public static int filter_dates_row = 2131296608;

        public static int filter_distance = 2131296609;

        public static int filter_distance_presets = 2131296610;

        public static int filter_duration = 2131296611;

        public static int filter_elevation = 2131296612;

        public static int filter_folder = 2131296613;

        public static int filter_name = 2131296614;

        public static int filter_name_layout = 2131296615;

        public static int filter_place = 2131296616;

        public static int filter_place_layout = 2131296617;

        public static int filter_place_row = 2131296618;

        public static int filter_place_search = 2131296619;

        public static int filter_sections = 2131296620;

        public static int filter_show = 2131296621;

        public static int filter_source = 2131296622;

        public static int filter_title = 2131296623;

        public static int filter_type = 2131296624;

        public static int filter_visibility = 2131296625;

        public static int filter_walk = 2131296626;

        public static int find_panel = 2131296627;

        public static int fragment_container = 2131296637;

        public static int goal_bar = 2131296643;

        public static int goal_card = 2131296644;

        public static int goal_note = 2131296645;

        public static int goal_progress = 2131296646;

        public static int goal_sub = 2131296647;

        public static int goal_title = 2131296648;

        public static int grantAccess = 2131296650;

        public static int group_stationary_tail = 2131296654;

        public static int header_title = 2131296657;

        public static int hero_card = 2131296658;

        public static int hero_delta = 2131296659;

        public static int hero_label = 2131296660;

        public static int hero_value = 2131296661;

        public static int inview_photos = 2131296680;

        public static int inview_strip = 2131296681;

        public static int label_dates = 2131296689;

        public static int label_distance = 2131296690;

        public static int label_duration = 2131296691;

        public static int label_elevation = 2131296692;

        public static int label_folder = 2131296693;

        public static int label_place = 2131296694;

        public static int label_show = 2131296695;

        public static int label_source = 2131296696;

        public static int label_type = 2131296697;

        public static int label_visibility = 2131296698;

        public static int label_walk = 2131296699;

        public static int layout_activity_visibility = 2131296702;

        public static int layout_route_type = 2131296703;

        public static int layout_route_visibility = 2131296704;

        public static int list = 2131296712;

        public static int list_activity_routes = 2131296714;

        public static int list_detail_walks = 2131296715;

        public static int list_related = 2131296717;

        public static int map_activity = 2131296721;

        public static int map_detail = 2131296722;

        public static int map_fabs = 2131296723;

        public static int map_preview = 2131296724;

        public static int map_root = 2131296725;

        public static int map_search_bar = 2131296726;

        public static int map_search_chips = 2131296727;

        public static int map_search_note = 2131296728;

        public static int map_view = 2131296729;

        public static int message_block = 2131296756;

        public static int message_text = 2131296757;

        public static int nav_activities = 2131296791;

        public static int nav_elevation = 2131296792;

        public static int nav_feed = 2131296793;

        public static int nav_map = 2131296794;

        public static int nav_photos = 2131296795;

        public static int nav_photos_scroll = 2131296796;

        public static int nav_profile = 2131296797;

        public static int nav_routes = 2131296798;

        public static int nav_stats = 2131296799;

        public static int not_found = 2131296815;

        public static int not_found_back = 2131296816;

        public static int option_default = 2131296837;

        public static int option_desc = 2131296838;

        public static int option_icon = 2131296839;

        public static int option_label = 2131296840;

        public static int option_radio = 2131296841;

        public static int period_all = 2131296856;

        public static int period_month = 2131296857;

        public static int period_week = 2131296858;

        public static int period_year = 2131296859;

        public static int photoGrid = 2131296860;

        public static int photo_page_image = 2131296861;

        public static int photo_page_progress = 2131296862;

        public static int photo_pager = 2131296863;

        public static int photo_viewer_belongs = 2131296864;

        public static int photo_viewer_caption = 2131296865;

        public static int photo_viewer_caption_edit = 2131296866;

        public static int photo_viewer_close = 2131296867;

        public static int photo_viewer_delete = 2131296868;

        public static int photo_viewer_meta = 2131296869;

        public static int photo_viewer_moderation = 2131296870;

        public static int photo_viewer_position = 2131296871;

        public static int photo_viewer_related = 2131296872;

        public static int photo_viewer_related_scroll = 2131296873;

        public static int photo_viewer_report = 2131296874;

        public static int photo_viewer_show_on_map = 2131296875;

        public static int photo_viewer_visibility = 2131296876;

        public static int poi_add_photo = 2131296878;

        public static int poi_category = 2131296879;

        public static int poi_delete = 2131296880;

        public static int poi_description = 2131296881;

        public static int poi_edit = 2131296882;

        public static int poi_open_maps = 2131296883;

        public static int poi_own_actions = 2131296884;

        public static int poi_owner = 2131296885;

        public static int poi_owner_initial = 2131296886;

        public static int poi_photos = 2131296887;

        public static int poi_photos_scroll = 2131296888;

        public static int poi_position = 2131296889;

        public static int poi_position_row = 2131296890;

        public static int poi_report = 2131296891;

        public static int poi_title = 2131296892;

        public static int profile_actions = 2131296900;

        public static int profile_bio = 2131296901;

        public static int profile_edit_picture = 2131296902;

        public static int profile_friends = 2131296903;

        public static int profile_handle = 2131296904;

        public static int profile_header = 2131296905;

        public static int profile_initial = 2131296906;

        public static int profile_meta = 2131296907;

        public static int profile_name = 2131296908;

        public static int profile_settings = 2131296909;

        public static int profile_shared = 2131296910;

        public static int profile_sharing = 2131296911;

        public static int profile_sign_in = 2131296912;

        public static int profile_sign_in_summary = 2131296913;

        public static int profile_sign_in_title = 2131296914;

        public static int profile_stats = 2131296915;

        public static int profile_stats_header = 2131296916;

        public static int profile_stats_row = 2131296917;

        public static int progress = 2131296918;

        public static int radio_trim_tail = 2131296922;

        public static int range_max = 2131296923;

        public static int range_max_layout = 2131296924;

        public static int range_min = 2131296925;

        public static int range_min_layout = 2131296926;

        public static int record_detail = 2131296928;

        public static int record_dot = 2131296929;

        public static int record_label = 2131296930;

        public static int record_value = 2131296931;

        public static int records_card = 2131296932;

        public static int records_list = 2131296933;

        public static int records_title = 2131296934;

        public static int related = 2131296937;

        public static int related_photo = 2131296938;

        public static int related_photo_tag = 2131296939;

        public static int report_note = 2131296941;

        public static int report_reasons = 2131296942;

        public static int report_send = 2131296943;

        public static int report_subtitle = 2131296944;

        public static int routes_bar = 2131296951;

        public static int routes_card = 2131296952;

        public static int routes_legend = 2131296953;

        public static int routes_sub = 2131296954;

        public static int row_action_primary = 2131296955;

        public static int row_action_secondary = 2131296956;

        public static int row_audience = 2131296957;

        public static int row_dot = 2131296958;

        public static int row_icon = 2131296959;

        public static int row_initial = 2131296961;

        public static int row_item_actions = 2131296962;

        public static int row_meta = 2131296963;

        public static int row_summary = 2131296964;

        public static int row_title = 2131296965;

        public static int row_walk = 2131296966;

        public static int search_input = 2131296984;

        public static int section_dates = 2131296989;

        public static int selectedMark = 2131296994;

        public static int selectionScrim = 2131296995;

        public static int sensor_cadence = 2131296997;

        public static int sensor_cadence_chart = 2131296998;

        public static int sensor_cadence_label = 2131296999;

        public static int sensor_hr = 2131297000;

        public static int sensor_hr_chart = 2131297001;

        public static int sensor_hr_label = 2131297002;

        public static int sensors = 2131297003;

        public static int session_elevation = 2131297004;

        public static int session_splits = 2131297005;

        public static int settings_container = 2131297006;

        public static int sharing_message = 2131297009;

        public static int sharing_progress = 2131297010;

        public static int sharing_retry = 2131297011;

        public static int sharing_rows = 2131297012;

        public static int sharing_zones = 2131297013;

        public static int sheet_scroll = 2131297014;

        public static int sheet_stats = 2131297015;

        public static int sheet_visibility_options = 2131297016;

        public static int sheet_visibility_subtitle = 2131297017;

        public static int sheet_visibility_title = 2131297018;

        public static int sign_in_back = 2131297023;

        public static int sign_in_message = 2131297024;

        public static int sign_in_progress = 2131297025;

        public static int social = 2131297034;

        public static int spinner_activity_type = 2131297039;

        public static int spinner_activity_visibility = 2131297040;

        public static int spinner_poi_category = 2131297041;

        public static int spinner_route_type = 2131297042;

        public static int spinner_route_visibility = 2131297043;

        public static int split_label = 2131297047;

        public static int split_pace = 2131297048;

        public static int split_time = 2131297049;

        public static int stat_label = 2131297062;

        public static int stat_value = 2131297063;

        public static int stats_content = 2131297066;

        public static int stats_next = 2131297067;

        public static int stats_period = 2131297068;

        public static int stats_previous = 2131297069;

        public static int stats_range = 2131297070;

        public static int stats_stepper = 2131297071;

        public static int strip_count = 2131297074;

        public static int strip_map = 2131297075;

        public static int strip_open = 2131297076;

        public static int strip_tap = 2131297077;

        public static int tabs = 2131297083;

        public static int text_activity_date = 2131297104;

        public static int text_activity_description = 2131297105;

        public static int text_activity_elevation_title = 2131297106;

        public static int text_activity_note = 2131297107;

        public static int text_activity_routes_note = 2131297108;

        public static int text_activity_splits_title = 2131297109;

        public static int text_activity_subtitle = 2131297110;

        public static int text_activity_title = 2131297111;

        public static int text_activity_type = 2131297112;

        public static int text_detail_description = 2131297113;

        public static int text_detail_meta = 2131297114;

        public static int text_detail_offline = 2131297115;

        public static int text_detail_title = 2131297116;

        public static int text_detail_type = 2131297117;

        public static int text_detail_walk_badge = 2131297118;

        public static int text_detail_walks_note = 2131297119;

        public static int text_inview_title = 2131297123;

        public static int text_kudos_people = 2131297124;

        public static int text_nav_status = 2131297125;

        public static int text_nav_title = 2131297126;

        public static int text_related_note = 2131297127;

        public static int text_route_info = 2131297128;

        public static int text_session_elevation_gain = 2131297129;

        public static int text_session_elevation_title = 2131297130;

        public static int text_session_splits_empty = 2131297131;

        public static int text_sheet_label = 2131297132;

        public static int text_stationary_tail = 2131297133;

        public static int text_stats_note = 2131297134;

        public static int thumbnail = 2131297141;

        public static int tile_body = 2131297142;

        public static int tile_climb = 2131297143;

        public static int tile_count = 2131297144;

        public static int tile_days = 2131297145;

        public static int tile_delta = 2131297146;

        public static int tile_label = 2131297147;

        public static int tile_time = 2131297148;

        public static int tile_value = 2131297149;

        public static int title = 2131297151;

        public static int toolbar = 2131297155;

        public static int tracking_bar_stats = 2131297159;

        public static int verify_banner = 2131297176;

        public static int verify_banner_resend = 2131297177;

        public static int verify_banner_text = 2131297178;

        public static int visibility = 2131297186;

        public static int visibility_card = 2131297187;

        public static int visibility_chevron = 2131297188;

        public static int visibility_icon = 2131297189;

        public static int visibility_moderation = 2131297190;

        public static int visibility_moderation_help = 2131297191;

        public static int visibility_note = 2131297192;

        public static int visibility_row = 2131297193;

        public static int visibility_value = 2131297194;

        public static int volume_card = 2131297197;

        public static int volume_chart = 2131297198;

        public static int volume_legend = 2131297199;

        public static int volume_sub = 2131297200;

        public static int volume_table = 2131297201;

        public static int volume_table_toggle = 2131297202;

        public static int volume_title = 2131297203;

        public static int walk_coverage = 2131297204;

        public static int walk_date = 2131297205;

        public static int walk_title = 2131297206;
    }

    public static final class layout {
        private layout() {}

        public static int activity_activity_detail = 2131492892;

        public static int activity_avatar = 2131492893;

        public static int activity_friends = 2131492894;

        public static int activity_gpx_import = 2131492895;

        public static int activity_main = 2131492896;

        public static int activity_poi_page = 2131492897;

        public static int activity_route_detail = 2131492898;

        public static int activity_settings = 2131492899;

        public static int activity_shared_content = 2131492900;

        public static int activity_sharing = 2131492901;

        public static int activity_sign_in = 2131492902;

        public static int dialog_add_poi = 2131492920;

        public static int dialog_edit_poi = 2131492921;

        public static int dialog_friend_profile = 2131492922;

        public static int dialog_photo_viewer = 2131492923;

        public static int dialog_upload_activity = 2131492924;

        public static int fragment_catalog = 2131492926;

        public static int fragment_feed = 2131492927;

        public static int fragment_map = 2131492928;

        public static int fragment_profile = 2131492929;

        public static int fragment_stats = 2131492930;

        public static int item_browse_header = 2131492934;

        public static int item_browse_row = 2131492935;

        public static int item_comment = 2131492936;

        public static int item_feed_bundle_row = 2131492937;

        public static int item_feed_card = 2131492938;

        public static int item_filter_chip = 2131492939;

        public static int item_friend_header = 2131492940;

        public static int item_friend_row = 2131492941;

        public static int item_photo_grid = 2131492942;

        public static int item_photo_page = 2131492943;

        public static int item_profile_row = 2131492944;

        public static int item_range_fields = 2131492945;

        public static int item_related_photo = 2131492946;

        public static int item_route_walk = 2131492947;

        public static int item_sharing_default = 2131492948;

        public static int item_split_row = 2131492949;

        public static int item_stat_tile = 2131492950;

        public static int item_stats_record = 2131492951;

        public static int item_stats_tile = 2131492952;

        public static int item_visibility_option = 2131492953;

        public static int sheet_comments = 2131493030;

        public static int sheet_filters = 2131493031;

        public static int sheet_photo_grid = 2131493032;

        public static int sheet_report = 2131493033;

        public static int sheet_visibility = 2131493034;

        public static int view_browse = 2131493037;

        public static int view_related_card = 2131493038;

        public static int view_route_map_strip = 2131493039;

        public static int view_sensors_card = 2131493040;

        public static int view_social_bar = 2131493041;

        public static int view_visibility_row = 2131493042;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131623936;

        public static int main_menu = 2131623937;

        public static int menu_shared_content = 2131623938;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_round = 2131689473;
    }

    public static final class plurals {
        private plurals() {}

        public static int activities_count = 2131755008;

        public static int browse_count_activities = 2131755009;

        public static int browse_count_routes = 2131755010;

        public static int comments_count = 2131755011;

        public static int feed_added_places = 2131755012;

        public static int feed_added_routes = 2131755013;

        public static int feed_bundle_show_places = 2131755014;

        public static int feed_bundle_show_routes = 2131755015;

        public static int filter_show_activities = 2131755016;

        public static int filter_show_routes = 2131755017;

        public static int kudos_count = 2131755018;

        public static int photo_grid_confirm = 2131755020;

        public static int photo_placed = 2131755021;

        public static int profile_friends = 2131755022;

        public static int profile_requests = 2131755023;

        public static int routes_count = 2131755024;

        public static int routes_map_count = 2131755025;

        public static int stats_active_days_in_strip = 2131755026;

        public static int stats_biggest_week_detail = 2131755027;

        public static int stats_days_in_a_row = 2131755028;

        public static int stats_week_streak = 2131755029;

        public static int stats_weeks = 2131755030;

        public static int upload_photos_failed = 2131755031;

        public static int upload_photos_selected = 2131755032;

        public static int upload_stationary_tail = 2131755033;

        public static int walk_badge_walked_desc = 2131755034;
    }

    public static final class string {
        private string() {}

        public static int account_create = 2131886109;

        public static int account_create_summary = 2131886110;

        public static int account_invite = 2131886111;

        public static int account_invite_check = 2131886112;

        public static int account_invite_from = 2131886113;

        public static int account_invite_from_message = 2131886114;

        public static int account_invite_go = 2131886115;

        public static int account_invite_hint = 2131886116;

        public static int account_invite_not_a_link = 2131886117;

        public static int account_invite_summary = 2131886118;

        public static int account_manage = 2131886119;

        public static int account_manage_summary = 2131886120;

        public static int account_request = 2131886121;

        public static int account_request_summary = 2131886122;

        public static int account_session_ended = 2131886123;

        public static int account_session_ended_as = 2131886124;

        public static int account_sign_in = 2131886125;

        public static int account_sign_in_again = 2131886126;

        public static int account_sign_in_summary = 2131886127;

        public static int account_sign_out = 2131886128;

        public static int account_sign_out_confirm = 2131886129;

        public static int account_sign_out_confirm_title = 2131886130;

        public static int account_sign_out_confirm_unsent = 2131886131;

        public static int account_sign_out_stop_recording = 2131886132;

        public static int account_sign_out_summary = 2131886133;

        public static int account_signed_in = 2131886134;

        public static int account_signed_in_as = 2131886135;

        public static int account_status_active = 2131886136;

        public static int account_status_deleting = 2131886137;

        public static int account_status_pending_approval = 2131886138;

        public static int account_status_pending_verification = 2131886139;

        public static int account_status_suspended = 2131886140;

        public static int activities_empty_none = 2131886141;

        public static int activities_month_header = 2131886142;

        public static int activities_search_hint = 2131886143;

        public static int activities_summary = 2131886144;

        public static int activities_summary_of = 2131886145;

        public static int activity_chooser_title = 2131886146;

        public static int activity_detail_open = 2131886147;

        public static int activity_favourite = 2131886148;

        public static int activity_load_failed = 2131886149;

        public static int activity_measured_here = 2131886150;

        public static int activity_no_gps = 2131886151;

        public static int activity_route_open = 2131886152;

        public static int activity_routes_failed = 2131886153;

        public static int activity_routes_label = 2131886154;

        public static int activity_routes_loading = 2131886155;

        public static int activity_routes_none = 2131886156;

        public static int activity_split_partial = 2131886157;

        public static int activity_track_failed = 2131886158;

        public static int activity_track_offline = 2131886159;

        public static int app_name = 2131886161;

        public static int avatar_choose = 2131886163;

        public static int avatar_crop_area = 2131886164;

        public static int avatar_crop_hint = 2131886165;

        public static int avatar_edit = 2131886166;

        public static int avatar_offline = 2131886167;

        public static int avatar_refused = 2131886168;

        public static int avatar_remove = 2131886169;

        public static int avatar_remove_confirm = 2131886170;

        public static int avatar_save = 2131886171;

        public static int avatar_saved = 2131886172;

        public static int avatar_signed_out = 2131886173;

        public static int avatar_title = 2131886174;

        public static int avatar_unreadable = 2131886175;

        public static int avatar_zoom = 2131886176;

        public static int browse_away_from_map = 2131886186;

        public static int browse_away_from_me = 2131886187;

        public static int browse_count_all = 2131886188;

        public static int browse_count_in_view = 2131886189;

        public static int browse_empty_filters = 2131886190;

        public static int browse_empty_in_view = 2131886191;

        public static int browse_empty_nothing = 2131886192;

        public static int browse_empty_search = 2131886193;

        public static int browse_from_place = 2131886194;

        public static int browse_origin_near_me = 2131886195;

        public static int browse_scope_in_view = 2131886196;

        public static int browse_search_hint = 2131886197;

        public static int browse_section = 2131886198;

        public static int browse_shared_by = 2131886199;

        public static int browse_type_cycle = 2131886200;

        public static int browse_type_hike = 2131886201;

        public static int browse_type_other = 2131886202;

        public static int browse_type_run = 2131886203;

        public static int browse_type_walk = 2131886204;

        public static int chip_created = 2131886225;

        public static int chip_distance = 2131886226;

        public static int chip_duration = 2131886227;

        public static int chip_elevation = 2131886228;

        public static int chip_name = 2131886229;

        public static int chip_near_place = 2131886230;

        public static int chip_range_both = 2131886231;

        public static int chip_range_max = 2131886232;

        public static int chip_range_min = 2131886233;

        public static int chip_with_count = 2131886234;

        public static int comments_cancel = 2131886236;

        public static int comments_delete = 2131886237;

        public static int comments_delete_confirm = 2131886238;

        public static int comments_deleted_account = 2131886239;

        public static int comments_edit = 2131886240;

        public static int comments_edited = 2131886241;

        public static int comments_empty = 2131886242;

        public static int comments_failed = 2131886243;

        public static int comments_hint = 2131886244;

        public static int comments_only_friends = 2131886245;

        public static int comments_save = 2131886246;

        public static int comments_send = 2131886247;

        public static int comments_title = 2131886248;

        public static int detail_elevation_label = 2131886270;

        public static int detail_export_chooser = 2131886271;

        public static int detail_export_failed = 2131886272;

        public static int detail_export_fit = 2131886273;

        public static int detail_export_fit_chooser = 2131886274;

        public static int detail_export_fit_failed = 2131886275;

        public static int detail_export_fit_no_app = 2131886276;

        public static int detail_export_gpx = 2131886277;

        public static int detail_export_no_app = 2131886278;

        public static int detail_load_failed = 2131886279;

        public static int detail_navigate = 2131886280;

        public static int detail_navigate_end = 2131886281;

        public static int detail_offline = 2131886282;

        public static int detail_sensor_cadence = 2131886283;

        public static int detail_sensor_cadence_chart = 2131886284;

        public static int detail_sensor_hr = 2131886285;

        public static int detail_sensor_hr_chart = 2131886286;

        public static int detail_sensor_range = 2131886287;

        public static int detail_sensors_label = 2131886288;

        public static int detail_share = 2131886289;

        public static int detail_share_failed = 2131886290;

        public static int detail_show_on_map = 2131886291;

        public static int detail_type_dialog_title = 2131886292;

        public static int detail_type_failed = 2131886293;

        public static int detail_type_set = 2131886294;

        public static int detail_walk_open = 2131886295;

        public static int detail_walks_failed = 2131886296;

        public static int detail_walks_label = 2131886297;

        public static int detail_walks_loading = 2131886298;

        public static int detail_walks_none = 2131886299;

        public static int detail_walks_rule = 2131886300;

        public static int feed_bundle_hide = 2131886308;

        public static int feed_bundle_more = 2131886309;

        public static int feed_empty = 2131886310;

        public static int feed_load_failed = 2131886311;

        public static int feed_more_failed = 2131886312;

        public static int feed_notifications = 2131886313;

        public static int feed_photo = 2131886314;

        public static int feed_refresh = 2131886315;

        public static int feed_retry = 2131886316;

        public static int feed_shared_photo = 2131886317;

        public static int feed_shared_place = 2131886318;

        public static int feed_shared_route = 2131886319;

        public static int feed_signed_out = 2131886320;

        public static int feed_switch_activities = 2131886321;

        public static int feed_switch_own_activities = 2131886322;

        public static int feed_switch_photos = 2131886323;

        public static int feed_switch_pois = 2131886324;

        public static int feed_switch_routes = 2131886325;

        public static int feed_switch_save_failed = 2131886326;

        public static int feed_switches = 2131886327;

        public static int feed_switches_failed = 2131886328;

        public static int feed_switches_pref_summary = 2131886329;

        public static int feed_switches_title = 2131886330;

        public static int feed_title = 2131886331;

        public static int feed_you = 2131886332;

        public static int filter_all_time = 2131886334;

        public static int filter_any = 2131886335;

        public static int filter_any_folder = 2131886336;

        public static int filter_apply = 2131886337;

        public static int filter_at_least = 2131886338;

        public static int filter_clear_all = 2131886339;

        public static int filter_clear_dates = 2131886340;

        public static int filter_created = 2131886341;

        public static int filter_dates = 2131886342;

        public static int filter_distance = 2131886343;

        public static int filter_duration = 2131886344;

        public static int filter_elevation = 2131886345;

        public static int filter_favorites_only = 2131886346;

        public static int filter_folder = 2131886347;

        public static int filter_last_30_days = 2131886348;

        public static int filter_max = 2131886349;

        public static int filter_min = 2131886350;

        public static int filter_name = 2131886351;

        public static int filter_near_place = 2131886352;

        public static int filter_near_place_hint = 2131886353;

        public static int filter_near_place_search = 2131886354;

        public static int filter_pick_dates = 2131886355;

        public static int filter_range_invalid = 2131886356;

        public static int filter_sheet_activities = 2131886357;

        public static int filter_sheet_routes = 2131886358;

        public static int filter_show = 2131886359;

        public static int filter_source = 2131886360;

        public static int filter_source_strava = 2131886361;

        public static int filter_source_upload = 2131886362;

        public static int filter_type = 2131886363;

        public static int filter_untagged = 2131886364;

        public static int filter_visibility = 2131886365;

        public static int filter_walk = 2131886366;

        public static int follow_location_off = 2131886368;

        public static int follow_location_on = 2131886369;

        public static int friends_action_accept = 2131886381;

        public static int friends_action_add = 2131886382;

        public static int friends_action_block = 2131886383;

        public static int friends_action_cancel = 2131886384;

        public static int friends_action_decline = 2131886385;

        public static int friends_action_revoke = 2131886386;

        public static int friends_action_unblock = 2131886387;

        public static int friends_action_unfriend = 2131886388;

        public static int friends_already = 2131886389;

        public static int friends_close = 2131886390;

        public static int friends_confirm_block = 2131886391;

        public static int friends_confirm_block_title = 2131886392;

        public static int friends_confirm_revoke = 2131886393;

        public static int friends_confirm_revoke_title = 2131886394;

        public static int friends_confirm_unfriend = 2131886395;

        public static int friends_confirm_unfriend_title = 2131886396;

        public static int friends_done_blocked = 2131886397;

        public static int friends_done_cancelled = 2131886398;

        public static int friends_done_declined = 2131886399;

        public static int friends_done_friends = 2131886400;

        public static int friends_done_requested = 2131886401;

        public static int friends_done_revoked = 2131886402;

        public static int friends_done_unblocked = 2131886403;

        public static int friends_done_unfriended = 2131886404;

        public static int friends_empty_friends = 2131886405;

        public static int friends_empty_notifications = 2131886406;

        public static int friends_empty_requests = 2131886407;

        public static int friends_error_invite_invalid = 2131886408;

        public static int friends_error_invite_quota = 2131886409;

        public static int friends_error_not_active = 2131886410;

        public static int friends_error_not_found = 2131886411;

        public static int friends_error_offline = 2131886412;

        public static int friends_error_other = 2131886413;

        public static int friends_error_read_only = 2131886414;

        public static int friends_error_rejected = 2131886415;

        public static int friends_error_signed_out = 2131886416;

        public static int friends_error_signup_closed = 2131886417;

        public static int friends_error_too_many = 2131886418;

        public static int friends_header_blocked = 2131886419;

        public static int friends_header_invites = 2131886420;

        public static int friends_header_received = 2131886421;

        public static int friends_header_sent = 2131886422;

        public static int friends_invite_go = 2131886423;

        public static int friends_invite_message = 2131886424;

        public static int friends_invite_paste = 2131886425;

        public static int friends_invite_row = 2131886426;

        public static int friends_invite_row_no_expiry = 2131886427;

        public static int friends_invite_row_unlimited = 2131886428;

        public static int friends_invite_row_until = 2131886429;

        public static int friends_invite_row_uses = 2131886430;

        public static int friends_invite_share = 2131886431;

        public static int friends_invite_share_chooser = 2131886432;

        public static int friends_invite_share_no_url = 2131886433;

        public static int friends_invite_title = 2131886434;

        public static int friends_layer_activities = 2131886435;

        public static int friends_layer_photos = 2131886436;

        public static int friends_layer_places = 2131886437;

        public static int friends_layer_routes = 2131886438;

        public static int friends_place_owner = 2131886439;

        public static int friends_pref_summary = 2131886440;

        public static int friends_pref_summary_unread = 2131886441;

        public static int friends_profile_friends_since = 2131886442;

        public static int friends_profile_member_since = 2131886443;

        public static int friends_profile_see_shared = 2131886444;

        public static int friends_profile_shares = 2131886445;

        public static int friends_profile_shares_none = 2131886446;

        public static int friends_requested = 2131886447;

        public static int friends_retry = 2131886448;

        public static int friends_search_hint = 2131886449;

        public static int friends_search_none = 2131886450;

        public static int friends_search_prompt = 2131886451;

        public static int friends_tab_find = 2131886452;

        public static int friends_tab_friends = 2131886453;

        public static int friends_tab_notifications = 2131886454;

        public static int friends_tab_requests = 2131886455;

        public static int friends_title = 2131886456;

        public static int friends_via_invite = 2131886457;

        public static int friends_wants_to_be = 2131886458;

        public static int gcm_defaultSenderId = 2131886459;

        public static int google_api_key = 2131886460;

        public static int google_app_id = 2131886461;

        public static int google_crash_reporting_api_key = 2131886462;

        public static int google_storage_bucket = 2131886463;

        public static int import_cancel = 2131886467;

        public static int import_duplicate = 2131886468;

        public static int import_no_file = 2131886469;

        public static int import_not_configured = 2131886470;

        public static int import_not_gpx = 2131886471;

        public static int import_read_failed = 2131886472;

        public static int import_route_info = 2131886473;

        public static int import_save = 2131886474;

        public static int import_save_failed = 2131886475;

        public static int import_saved = 2131886476;

        public static int import_screen_title = 2131886477;

        public static int import_title_hint = 2131886478;

        public static int import_too_large = 2131886479;

        public static int kudos_failed = 2131886481;

        public static int kudos_from = 2131886482;

        public static int kudos_from_more = 2131886483;

        public static int kudos_give = 2131886484;

        public static int kudos_take_back = 2131886485;

        public static int layer_activities = 2131886486;

        public static int layer_photos = 2131886487;

        public static int layer_pois = 2131886488;

        public static int layer_routes = 2131886489;

        public static int list_clear = 2131886490;

        public static int list_empty_filters = 2131886491;

        public static int list_filter_remove = 2131886492;

        public static int list_filters = 2131886493;

        public static int list_filters_count = 2131886494;

        public static int list_reset = 2131886495;

        public static int list_show_on_map = 2131886496;

        public static int list_sort = 2131886497;

        public static int list_sort_title = 2131886498;

        public static int map_base_satellite = 2131886515;

        public static int map_base_street = 2131886516;

        public static int map_base_switch = 2131886517;

        public static int map_draw_lines = 2131886518;

        public static int map_draw_pins = 2131886519;

        public static int map_open_in_google_maps = 2131886521;

        public static int map_open_in_google_maps_failed = 2131886522;

        public static int map_options = 2131886523;

        public static int map_search_chip = 2131886524;

        public static int map_search_filter = 2131886525;

        public static int map_search_filter_on = 2131886526;

        public static int map_search_fit = 2131886527;

        public static int map_search_layer_activities = 2131886528;

        public static int map_search_layer_routes = 2131886529;

        public static int map_search_none_activities = 2131886530;

        public static int map_search_none_routes = 2131886531;

        public static int map_search_nothing_to_fit = 2131886532;

        public static int moderation_hidden = 2131886559;

        public static int moderation_hidden_description = 2131886560;

        public static int moderation_hidden_help = 2131886561;

        public static int nav_activities = 2131886625;

        public static int nav_arrived = 2131886626;

        public static int nav_arrived_toast = 2131886627;

        public static int nav_feed = 2131886628;

        public static int nav_following = 2131886629;

        public static int nav_map = 2131886630;

        public static int nav_off_track = 2131886631;

        public static int nav_profile = 2131886632;

        public static int nav_progress = 2131886633;

        public static int nav_routes = 2131886634;

        public static int nav_selected_info = 2131886635;

        public static int nav_start = 2131886636;

        public static int nav_stats = 2131886637;

        public static int nav_stop = 2131886638;

        public static int notification_channel_desc = 2131886640;

        public static int notification_channel_name = 2131886641;

        public static int notification_comment = 2131886642;

        public static int notification_comment_excerpt = 2131886643;

        public static int notification_friend_accepted = 2131886644;

        public static int notification_friend_request = 2131886645;

        public static int notification_friend_shared = 2131886646;

        public static int notification_invite_used = 2131886647;

        public static int notification_kudos = 2131886648;

        public static int notification_moderation = 2131886649;

        public static int notification_other = 2131886650;

        public static int notification_someone = 2131886651;

        public static int notification_text = 2131886652;

        public static int notification_text_paused = 2131886653;

        public static int notification_title = 2131886654;

        public static int notification_your_item = 2131886655;

        public static int permission_background_location_info = 2131886662;

        public static int permission_location_required = 2131886663;

        public static int photo_access_continue = 2131886664;

        public static int photo_access_message = 2131886665;

        public static int photo_access_not_now = 2131886666;

        public static int photo_access_title = 2131886667;

        public static int photo_add_loose = 2131886668;

        public static int photo_at_place = 2131886669;

        public static int photo_caption_failed = 2131886670;

        public static int photo_caption_save = 2131886671;

        public static int photo_delete = 2131886672;

        public static int photo_delete_failed = 2131886673;

        public static int photo_delete_message = 2131886674;

        public static int photo_delete_title = 2131886675;

        public static int photo_edit_caption = 2131886676;

        public static int photo_fail_no_connection = 2131886677;

        public static int photo_fail_refused_detail = 2131886678;

        public static int photo_fail_refused_plain = 2131886679;

        public static int photo_fail_signed_out = 2131886680;

        public static int photo_fail_too_large = 2131886681;

        public static int photo_fail_unknown_labelled = 2131886682;

        public static int photo_fail_unknown_plain = 2131886683;

        public static int photo_fail_unreadable = 2131886684;

        public static int photo_grid_confirm_none = 2131886685;

        public static int photo_grid_item_description = 2131886686;

        public static int photo_grid_limited_access = 2131886687;

        public static int photo_grid_no_access = 2131886688;

        public static int photo_grid_no_photos = 2131886689;

        public static int photo_grid_open_settings = 2131886690;

        public static int photo_grid_title = 2131886691;

        public static int photo_loose = 2131886692;

        public static int photo_on_activity = 2131886693;

        public static int photo_one = 2131886694;

        public static int photo_place_new = 2131886695;

        public static int photo_place_on_map = 2131886696;

        public static int photo_place_pick_hint = 2131886697;

        public static int photo_place_skip = 2131886698;

        public static int photo_place_title = 2131886699;

        public static int photo_place_title_numbered = 2131886700;

        public static int photo_position = 2131886701;

        public static int photo_reason_unknown = 2131886702;

        public static int photo_show_on_map = 2131886703;

        public static int photo_skipped = 2131886704;

        public static int photo_source_device = 2131886705;

        public static int photo_source_device_denied = 2131886706;

        public static int photo_source_files = 2131886707;

        public static int photo_source_files_denied = 2131886708;

        public static int photo_source_gallery = 2131886709;

        public static int photo_source_title = 2131886710;

        public static int photo_taken_unknown = 2131886711;

        public static int photo_upload_dismiss = 2131886712;

        public static int photo_upload_progress = 2131886713;

        public static int photo_upload_waiting = 2131886714;

        public static int photo_viewer_close = 2131886715;

        public static int photo_visibility_with_note = 2131886716;

        public static int photos_in_view = 2131886717;

        public static int photos_in_view_capped = 2131886718;

        public static int place_failed = 2131886719;

        public static int place_geocoder_down = 2131886720;

        public static int place_none_within = 2131886721;

        public static int place_not_found = 2131886722;

        public static int place_offline = 2131886723;

        public static int poi_add_photo = 2131886724;

        public static int poi_category_label = 2131886725;

        public static int poi_delete = 2131886726;

        public static int poi_delete_failed = 2131886727;

        public static int poi_delete_message = 2131886728;

        public static int poi_delete_needs_connection = 2131886729;

        public static int poi_delete_title = 2131886730;

        public static int poi_dialog_title = 2131886731;

        public static int poi_edit = 2131886732;

        public static int poi_edit_description_hint = 2131886733;

        public static int poi_edit_dialog_title = 2131886734;

        public static int poi_edit_failed = 2131886735;

        public static int poi_edit_needs_connection = 2131886736;

        public static int poi_edit_saved = 2131886737;

        public static int poi_edit_title_hint = 2131886738;

        public static int poi_not_configured = 2131886739;

        public static int poi_photos_title = 2131886740;

        public static int poi_save = 2131886741;

        public static int poi_save_failed = 2131886742;

        public static int poi_saved = 2131886743;

        public static int poi_title_hint = 2131886744;

        public static int pref_api_token_summary_set = 2131886745;

        public static int pref_api_token_summary_unset = 2131886746;

        public static int pref_api_token_title = 2131886747;

        public static int pref_author_summary = 2131886748;

        public static int pref_author_title = 2131886749;

        public static int pref_auto_update_summary = 2131886750;

        public static int pref_auto_update_title = 2131886751;

        public static int pref_category_about = 2131886752;

        public static int pref_category_account = 2131886753;

        public static int pref_category_feed = 2131886754;

        public static int pref_category_server = 2131886755;

        public static int pref_category_sharing = 2131886756;

        public static int pref_category_web = 2131886757;

        public static int pref_check_updates_summary = 2131886758;

        public static int pref_check_updates_title = 2131886759;

        public static int pref_privacy_title = 2131886760;

        public static int pref_sync_routes_summary = 2131886761;

        public static int pref_sync_routes_title = 2131886762;

        public static int pref_terms_title = 2131886763;

        public static int pref_test_connection_summary = 2131886764;

        public static int pref_test_connection_title = 2131886765;

        public static int pref_version_title = 2131886766;

        public static int pref_web_connections_summary = 2131886767;

        public static int pref_web_connections_title = 2131886768;

        public static int pref_web_notifications_summary = 2131886769;

        public static int pref_web_notifications_title = 2131886770;

        public static int pref_web_profile_summary = 2131886771;

        public static int pref_web_profile_title = 2131886772;

        public static int pref_web_security_summary = 2131886773;

        public static int pref_web_security_title = 2131886774;

        public static int pref_web_tokens_summary = 2131886775;

        public static int pref_web_tokens_title = 2131886776;

        public static int profile_chevron = 2131886778;

        public static int profile_meta = 2131886779;

        public static int profile_settings_summary = 2131886780;

        public static int profile_stats_header = 2131886781;

        public static int profile_stats_summary = 2131886782;

        public static int profile_tile_activities = 2131886783;

        public static int profile_tile_climb = 2131886784;

        public static int profile_tile_distance = 2131886785;

        public static int profile_tile_hours = 2131886786;

        public static int profile_tile_km = 2131886787;

        public static int profile_tile_metres = 2131886788;

        public static int profile_tile_time = 2131886789;

        public static int profile_tile_unknown = 2131886790;

        public static int project_id = 2131886791;

        public static int push_channel_comments = 2131886793;

        public static int push_channel_friends = 2131886794;

        public static int push_channel_kudos = 2131886795;

        public static int push_channel_other = 2131886796;

        public static int push_channel_shares = 2131886797;

        public static int related_group = 2131886798;

        public static int related_group_activities = 2131886799;

        public static int related_group_friends_photos = 2131886800;

        public static int related_group_photos = 2131886801;

        public static int related_group_places = 2131886802;

        public static int related_group_routes = 2131886803;

        public static int related_label = 2131886804;

        public static int related_link_during = 2131886805;

        public static int related_link_explicit = 2131886806;

        public static int related_link_near = 2131886807;

        public static int related_offline = 2131886808;

        public static int related_offline_place = 2131886809;

        public static int related_open = 2131886810;

        public static int related_passes = 2131886811;

        public static int related_show_on_map = 2131886812;

        public static int related_viewer_activity = 2131886813;

        public static int related_viewer_place = 2131886814;

        public static int related_viewer_route = 2131886815;

        public static int related_walked = 2131886816;

        public static int report_action = 2131886817;

        public static int report_anonymous = 2131886818;

        public static int report_note_hint = 2131886819;

        public static int report_question = 2131886820;

        public static int report_reason_harassment = 2131886821;

        public static int report_reason_inappropriate = 2131886822;

        public static int report_reason_other = 2131886823;

        public static int report_reason_privacy = 2131886824;

        public static int report_reason_spam = 2131886825;

        public static int report_send = 2131886826;

        public static int report_sent = 2131886827;

        public static int report_title = 2131886828;

        public static int report_too_many = 2131886829;

        public static int report_unavailable = 2131886830;

        public static int route_chooser_title = 2131886832;

        public static int route_copied = 2131886833;

        public static int route_copied_from = 2131886834;

        public static int route_copy = 2131886835;

        public static int route_copy_done = 2131886836;

        public static int route_copy_failed = 2131886837;

        public static int route_type_not_set = 2131886838;

        public static int routes_empty_none = 2131886839;

        public static int routes_folder_header = 2131886840;

        public static int routes_folder_walked = 2131886841;

        public static int routes_map_hide = 2131886842;

        public static int routes_map_open = 2131886843;

        public static int routes_map_open_description = 2131886844;

        public static int routes_map_show = 2131886845;

        public static int routes_nearest_unavailable = 2131886846;

        public static int routes_overlay_off = 2131886847;

        public static int routes_overlay_on = 2131886848;

        public static int routes_search_hint = 2131886849;

        public static int routes_shared_header = 2131886850;

        public static int routes_summary = 2131886851;

        public static int routes_summary_of = 2131886852;

        public static int session_elevation_gain = 2131886858;

        public static int session_elevation_title = 2131886859;

        public static int session_ended_snackbar = 2131886860;

        public static int session_split_full = 2131886861;

        public static int session_split_pace = 2131886862;

        public static int session_split_partial = 2131886863;

        public static int session_split_speed = 2131886864;

        public static int session_splits_empty = 2131886865;

        public static int session_splits_title = 2131886866;

        public static int settings = 2131886871;

        public static int share_needs_email = 2131886872;

        public static int shared_already_copied = 2131886873;

        public static int shared_empty = 2131886874;

        public static int shared_fit = 2131886875;

        public static int shared_follow_failed = 2131886876;

        public static int shared_follow_needs_connection = 2131886877;

        public static int shared_follow_saved = 2131886878;

        public static int shared_gpx = 2131886879;

        public static int shared_load_failed = 2131886880;

        public static int shared_no_track = 2131886881;

        public static int shared_not_found = 2131886882;

        public static int shared_not_found_back = 2131886883;

        public static int shared_open_copy = 2131886884;

        public static int shared_owner = 2131886885;

        public static int shared_place_no_position = 2131886886;

        public static int shared_tab_activities = 2131886887;

        public static int shared_tab_photos = 2131886888;

        public static int shared_tab_places = 2131886889;

        public static int shared_tab_routes = 2131886890;

        public static int shared_title = 2131886891;

        public static int sharing_activities = 2131886892;

        public static int sharing_applies_new = 2131886893;

        public static int sharing_failed = 2131886894;

        public static int sharing_load_failed = 2131886895;

        public static int sharing_new_items = 2131886896;

        public static int sharing_photos = 2131886897;

        public static int sharing_photos_hint = 2131886898;

        public static int sharing_places = 2131886899;

        public static int sharing_pref_summary = 2131886900;

        public static int sharing_read_only = 2131886901;

        public static int sharing_retry = 2131886902;

        public static int sharing_routes = 2131886903;

        public static int sharing_saved = 2131886904;

        public static int sharing_strava = 2131886905;

        public static int sharing_strava_hint = 2131886906;

        public static int sharing_title = 2131886907;

        public static int sharing_zones = 2131886908;

        public static int sheet_activities = 2131886909;

        public static int sheet_activity = 2131886910;

        public static int sheet_avg_cadence = 2131886911;

        public static int sheet_avg_hr = 2131886912;

        public static int sheet_climbing = 2131886913;

        public static int sheet_date = 2131886914;

        public static int sheet_distance = 2131886915;

        public static int sheet_duration = 2131886916;

        public static int sheet_max_hr = 2131886917;

        public static int sheet_pace = 2131886918;

        public static int sheet_route = 2131886919;

        public static int sheet_routes = 2131886920;

        public static int sheet_speed = 2131886921;

        public static int sheet_type = 2131886922;

        public static int sheet_walk = 2131886923;

        public static int sign_in_back = 2131886926;

        public static int sign_in_cancelled = 2131886927;

        public static int sign_in_failed = 2131886928;

        public static int sign_in_finishing = 2131886929;

        public static int sign_in_title = 2131886930;

        public static int signed_in_as = 2131886931;

        public static int sort_climb = 2131886933;

        public static int sort_fastest = 2131886934;

        public static int sort_folder = 2131886935;

        public static int sort_longest = 2131886936;

        public static int sort_longest_time = 2131886937;

        public static int sort_name = 2131886938;

        public static int sort_nearest = 2131886939;

        public static int sort_newest = 2131886940;

        public static int sort_oldest = 2131886941;

        public static int sort_recently_walked = 2131886942;

        public static int sort_shortest = 2131886943;

        public static int start_tracking = 2131886944;

        public static int stats_active_days = 2131886946;

        public static int stats_activities = 2131886947;

        public static int stats_cached = 2131886948;

        public static int stats_calendar_sub = 2131886949;

        public static int stats_climbing = 2131886950;

        public static int stats_consistency = 2131886951;

        public static int stats_distance = 2131886952;

        public static int stats_effort_half = 2131886953;

        public static int stats_effort_km = 2131886954;

        public static int stats_effort_label = 2131886955;

        public static int stats_effort_marathon = 2131886956;

        public static int stats_effort_ride = 2131886957;

        public static int stats_effort_run = 2131886958;

        public static int stats_effort_walk = 2131886959;

        public static int stats_goal_all_sports = 2131886960;

        public static int stats_goal_behind = 2131886961;

        public static int stats_goal_behind_needed = 2131886962;

        public static int stats_goal_done_of = 2131886963;

        public static int stats_goal_on_track = 2131886964;

        public static int stats_goal_progress = 2131886965;

        public static int stats_goal_title = 2131886966;

        public static int stats_h = 2131886967;

        public static int stats_hero_label = 2131886968;

        public static int stats_hero_label_running = 2131886969;

        public static int stats_km = 2131886970;

        public static int stats_longest_streak = 2131886971;

        public static int stats_m = 2131886972;

        public static int stats_moving_time = 2131886973;

        public static int stats_next = 2131886974;

        public static int stats_no_data_for = 2131886975;

        public static int stats_not_configured = 2131886976;

        public static int stats_offline = 2131886977;

        public static int stats_period_all = 2131886978;

        public static int stats_period_month = 2131886979;

        public static int stats_period_week = 2131886980;

        public static int stats_period_year = 2131886981;

        public static int stats_previous = 2131886982;

        public static int stats_record_best_run_pace = 2131886983;

        public static int stats_record_biggest_week = 2131886984;

        public static int stats_record_detail = 2131886985;

        public static int stats_record_fastest_ride = 2131886986;

        public static int stats_record_fastest_walk = 2131886987;

        public static int stats_record_longest_distance = 2131886988;

        public static int stats_record_longest_time = 2131886989;

        public static int stats_record_most_climbing = 2131886990;

        public static int stats_records_none = 2131886991;

        public static int stats_records_title = 2131886992;

        public static int stats_routes = 2131886993;

        public static int stats_routes_not_yet = 2131886994;

        public static int stats_routes_partly = 2131886995;

        public static int stats_routes_sub = 2131886996;

        public static int stats_routes_walked = 2131886997;

        public static int stats_show_chart = 2131886998;

        public static int stats_show_table = 2131886999;

        public static int stats_since_first = 2131887000;

        public static int stats_sport_cycle = 2131887001;

        public static int stats_sport_other = 2131887002;

        public static int stats_sport_run = 2131887003;

        public static int stats_sport_walk = 2131887004;

        public static int stats_sport_walk_short = 2131887005;

        public static int stats_time = 2131887006;

        public static int stats_title = 2131887007;

        public static int stats_total = 2131887008;

        public static int stats_total_value = 2131887009;

        public static int stats_unit_activities = 2131887010;

        public static int stats_volume_sub = 2131887011;

        public static int stats_volume_title_day = 2131887012;

        public static int stats_volume_title_month = 2131887013;

        public static int stats_volume_title_year = 2131887014;

        public static int stats_vs = 2131887015;

        public static int stats_vs_same_point = 2131887016;

        public static int stop_tracking = 2131887018;

        public static int sync_routes_done = 2131887020;

        public static int sync_routes_failed = 2131887021;

        public static int test_connection_failed = 2131887022;

        public static int test_connection_ok = 2131887023;

        public static int test_connection_unconfigured = 2131887024;

        public static int track_avg_pace = 2131887026;

        public static int track_avg_speed = 2131887027;

        public static int track_bar_description = 2131887028;

        public static int track_distance_value = 2131887029;

        public static int track_no_figure = 2131887030;

        public static int track_now_pace = 2131887031;

        public static int track_now_speed = 2131887032;

        public static int track_speed_value = 2131887033;

        public static int track_time = 2131887034;

        public static int track_time_paused = 2131887035;

        public static int tracking_pause = 2131887036;

        public static int tracking_resume = 2131887037;

        public static int unit_bpm = 2131887038;

        public static int unit_rpm = 2131887039;

        public static int unit_spm = 2131887040;

        public static int update_action = 2131887042;

        public static int update_available_no_notes = 2131887043;

        public static int update_available_title = 2131887044;

        public static int update_banner = 2131887045;

        public static int update_check_failed = 2131887046;

        public static int update_checking = 2131887047;

        public static int update_download_failed = 2131887048;

        public static int update_downloading_progress = 2131887049;

        public static int update_downloading_title = 2131887050;

        public static int update_failed_title = 2131887051;

        public static int update_hash_mismatch = 2131887052;

        public static int update_install_cancelled = 2131887053;

        public static int update_install_failed = 2131887054;

        public static int update_install_storage = 2131887055;

        public static int update_later = 2131887056;

        public static int update_permission_denied = 2131887057;

        public static int update_permission_message = 2131887058;

        public static int update_permission_open = 2131887059;

        public static int update_permission_title = 2131887060;

        public static int update_sign_in_first = 2131887061;

        public static int update_up_to_date = 2131887062;

        public static int upload_add_photos = 2131887063;

        public static int upload_default_title = 2131887064;

        public static int upload_dialog_confirm = 2131887065;

        public static int upload_dialog_message = 2131887066;

        public static int upload_dialog_skip = 2131887067;

        public static int upload_dialog_title = 2131887068;

        public static int upload_done = 2131887069;

        public static int upload_failed = 2131887070;

        public static int upload_signed_out = 2131887071;

        public static int upload_started = 2131887072;

        public static int upload_stationary_tail_keep = 2131887073;

        public static int upload_stationary_tail_remove = 2131887074;

        public static int upload_title_hint = 2131887075;

        public static int verify_banner_resend = 2131887078;

        public static int verify_banner_text = 2131887079;

        public static int verify_banner_text_email = 2131887080;

        public static int verify_resend_already = 2131887081;

        public static int verify_resend_failed = 2131887082;

        public static int verify_resend_offline = 2131887083;

        public static int verify_resend_sent = 2131887084;

        public static int verify_resend_too_many = 2131887085;

        public static int verify_resend_unsupported = 2131887086;

        public static int visibility_badge_description = 2131887087;

        public static int visibility_default_tag = 2131887088;

        public static int visibility_exception = 2131887089;

        public static int visibility_failed = 2131887090;

        public static int visibility_follow = 2131887091;

        public static int visibility_follow_activity = 2131887092;

        public static int visibility_follow_desc = 2131887093;

        public static int visibility_follow_place = 2131887094;

        public static int visibility_friends = 2131887095;

        public static int visibility_friends_desc = 2131887096;

        public static int visibility_is_default_activity = 2131887097;

        public static int visibility_is_default_photo = 2131887098;

        public static int visibility_is_default_poi = 2131887099;

        public static int visibility_is_default_route = 2131887100;

        public static int visibility_label = 2131887101;

        public static int visibility_needs_connection = 2131887102;

        public static int visibility_photo_exception = 2131887103;

        public static int visibility_photo_follows = 2131887104;

        public static int visibility_private = 2131887105;

        public static int visibility_private_desc = 2131887106;

        public static int visibility_public = 2131887107;

        public static int visibility_public_desc = 2131887108;

        public static int visibility_public_needs_email = 2131887109;

        public static int visibility_saved = 2131887110;

        public static int visibility_saved_follow = 2131887111;

        public static int visibility_sheet_activity = 2131887112;

        public static int visibility_sheet_hint = 2131887113;

        public static int visibility_sheet_photo = 2131887114;

        public static int visibility_sheet_poi = 2131887115;

        public static int visibility_sheet_route = 2131887116;

        public static int visibility_strava_locked = 2131887117;

        public static int visibility_strava_reason = 2131887118;

        public static int visibility_undo = 2131887119;

        public static int visibility_unknown = 2131887120;

        public static int visibility_unknown_note = 2131887121;

        public static int visibility_upload_default = 2131887122;

        public static int visibility_upload_label = 2131887123;

        public static int visibility_upload_server_default = 2131887124;

        public static int walk_badge_partly = 2131887125;

        public static int walk_badge_partly_desc = 2131887126;

        public static int walk_badge_walked = 2131887127;

        public static int walk_filter_not_walked = 2131887128;

        public static int walk_filter_partly = 2131887129;

        public static int walk_filter_walked = 2131887130;
    }

    public static final class style {
        private style() {}

        public static int Theme_Dorvoro = 2131952286;

        public static int Theme_Dorvoro_PhotoViewer = 2131952287;

        public static int Theme_Dorvoro_Splash = 2131952288;

        public static int Dorvoro_Band = 2131952403;

        public static int Dorvoro_BandIconButton = 2131952404;

        public static int Dorvoro_BandTextButton = 2131952405;

        public static int Dorvoro_BandTitle = 2131952406;

        public static int Dorvoro_BottomNav = 2131952407;

        public static int Dorvoro_BottomNav_Indicator = 2131952408;

        public static int Dorvoro_Button = 2131952409;

        public static int Dorvoro_Card = 2131952410;

        public static int Dorvoro_Dialog = 2131952411;

        public static int Dorvoro_DialogTitle = 2131952412;

        public static int Dorvoro_Fab = 2131952413;

        public static int Dorvoro_FilterChip = 2131952414;

        public static int Dorvoro_FilterLabel = 2131952415;

        public static int Dorvoro_Heading = 2131952416;

        public static int Dorvoro_Preference = 2131952417;

        public static int Dorvoro_SocialButton = 2131952418;

        public static int Dorvoro_StatsCardSub = 2131952419;

        public static int Dorvoro_StatsCardTitle = 2131952420;

        public static int Dorvoro_StatsSegment = 2131952421;

        public static int Dorvoro_StatsSmallButton = 2131952422;

        public static int Dorvoro_StatsStep = 2131952423;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2132082688;

        public static int network_security_config = 2132082689;

        public static int preferences = 2132082690;
    }
}
