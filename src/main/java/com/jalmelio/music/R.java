package com.jalmelio.music;

public final class R {
    private R() {}

    public static final class color {
        public static int allmusic_accent = 2131034139;
        public static int allmusic_accent_soft = 2131034140;
        public static int allmusic_bg = 2131034141;
        public static int allmusic_divider = 2131034142;
        public static int allmusic_muted = 2131034143;
        public static int allmusic_progress = 2131034144;
        public static int allmusic_surface = 2131034145;
        public static int allmusic_track = 2131034146;
        public static int black = 2131034153;
        public static int ic_launcher_background = 2131034231;
        public static int light_black = 2131034232;
        public static int purple_200 = 2131035069;
        public static int purple_500 = 2131035070;
        public static int purple_700 = 2131035071;
        public static int red = 2131035072;
        public static int teal_200 = 2131035085;
        public static int teal_700 = 2131035086;
        public static int white = 2131035089;
        public static int yellow = 2131035090;
        private color() {}
    }

    public static final class drawable {
        public static int art_rounded = 2131165343;
        public static int ic_branding_text = 2131165387;
        public static int ic_launcher_background = 2131165400;
        public static int ic_launcher_foreground = 2131165401;
        public static int ic_player_minimize = 2131165410;
        public static int ic_player_more = 2131165411;
        public static int ic_player_next = 2131165412;
        public static int ic_player_pause = 2131165413;
        public static int ic_player_play = 2131165414;
        public static int ic_player_prev = 2131165415;
        public static int ic_player_repeat = 2131165416;
        public static int ic_player_repeat_one = 2131165417;
        public static int ic_player_shuffle = 2131165418;
        public static int notification_logo = 2131165567;
        public static int player_card = 2131165577;
        public static int seek_progress = 2131165579;
        public static int splash_brand = 2131165580;
        public static int splash_empty = 2131165581;
        public static int splash_logo = 2131165582;
        private drawable() {}
    }

    public static final class id {
        public static int arranque_descargas = 2131230809;
        public static int arranque_logo = 2131230810;
        public static int arranque_rueda = 2131230811;
        public static int arranque_texto = 2131230812;
        public static int downloads_empty = 2131230897;
        public static int downloads_list = 2131230898;
        public static int downloads_summary = 2131230899;
        public static int downloads_title = 2131230900;
        public static int full_artist = 2131230945;
        public static int full_artwork = 2131230946;
        public static int full_duration = 2131230947;
        public static int full_elapsed = 2131230948;
        public static int full_menu = 2131230949;
        public static int full_minimize = 2131230950;
        public static int full_next = 2131230951;
        public static int full_play = 2131230952;
        public static int full_player = 2131230953;
        public static int full_prev = 2131230954;
        public static int full_repeat = 2131230955;
        public static int full_seek = 2131230956;
        public static int full_shuffle = 2131230957;
        public static int full_title = 2131230958;
        public static int header_count = 2131230968;
        public static int header_title = 2131230969;
        public static int lyrics_close = 2131231007;
        public static int lyrics_heading = 2131231008;
        public static int lyrics_lines = 2131231009;
        public static int lyrics_panel = 2131231010;
        public static int lyrics_scroll = 2131231011;
        public static int lyrics_status = 2131231012;
        public static int player_artist = 2131231137;
        public static int player_artwork = 2131231138;
        public static int player_bar = 2131231139;
        public static int player_card = 2131231140;
        public static int player_next = 2131231141;
        public static int player_play = 2131231142;
        public static int player_prev = 2131231143;
        public static int player_seek = 2131231144;
        public static int player_title = 2131231145;
        public static int track_artwork = 2131231270;
        public static int track_duration = 2131231271;
        public static int track_subtitle = 2131231272;
        public static int track_title = 2131231273;
        private id() {}
    }

    public static final class layout {
        public static int activity_downloads = 2131427356;
        public static int activity_screen = 2131427359;
        public static int item_downloaded_track = 2131427382;
        public static int item_downloads_header = 2131427383;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
        private mipmap() {}
    }

    public static final class plurals {
        public static int downloads_song_count = 2131623936;
        private plurals() {}
    }

    public static final class string {
        public static int Clear = 2131755008;
        public static int admob_app_id = 2131755036;
        public static int admob_interstitial_id = 2131755037;
        public static int admob_status = 2131755038;
        public static int app_name = 2131755041;
        public static int arranque_cargando = 2131755043;
        public static int arranque_tardando = 2131755044;
        public static int connection_establish = 2131755081;
        public static int download_completed = 2131755084;
        public static int download_progress = 2131755085;
        public static int downloading = 2131755086;
        public static int downloads_days_left = 2131755087;
        public static int downloads_delete = 2131755088;
        public static int downloads_delete_confirm = 2131755089;
        public static int downloads_empty = 2131755090;
        public static int downloads_expired = 2131755091;
        public static int downloads_folder_create = 2131755092;
        public static int downloads_folder_hint = 2131755093;
        public static int downloads_folder_new = 2131755094;
        public static int downloads_folder_new_title = 2131755095;
        public static int downloads_folder_none = 2131755096;
        public static int downloads_group_loose = 2131755097;
        public static int downloads_invalid = 2131755098;
        public static int downloads_move = 2131755099;
        public static int downloads_move_failed = 2131755100;
        public static int downloads_move_title = 2131755101;
        public static int downloads_moved = 2131755102;
        public static int downloads_moved_out = 2131755103;
        public static int downloads_need_login = 2131755104;
        public static int downloads_open = 2131755105;
        public static int downloads_summary = 2131755106;
        public static int downloads_title = 2131755107;
        public static int file_exists = 2131755143;
        public static int fullscreen_status = 2131755144;
        public static int gcm_defaultSenderId = 2131755145;
        public static int google_api_key = 2131755146;
        public static int google_app_id = 2131755147;
        public static int google_storage_bucket = 2131755148;
        public static int internet_lost = 2131755152;
        public static int internet_restored = 2131755153;
        public static int internet_status = 2131755154;
        public static int lyrics_loading = 2131755156;
        public static int lyrics_none = 2131755157;
        public static int lyrics_offline = 2131755158;
        public static int lyrics_view = 2131755159;
        public static int no_network = 2131755276;
        public static int player_minimize = 2131755293;
        public static int player_more = 2131755294;
        public static int player_next = 2131755295;
        public static int player_pause = 2131755296;
        public static int player_play = 2131755297;
        public static int player_previous = 2131755298;
        public static int player_repeat = 2131755299;
        public static int player_shuffle = 2131755300;
        public static int project_id = 2131755302;
        public static int purchase_code = 2131755303;
        public static int push_status = 2131755304;
        public static int try_again = 2131755321;
        public static int twice_exit = 2131755322;
        public static int update_ahora = 2131755323;
        public static int update_bajando = 2131755324;
        public static int update_fallo = 2131755325;
        public static int update_luego = 2131755326;
        public static int update_omitir = 2131755327;
        public static int update_permiso = 2131755328;
        public static int update_tienes = 2131755329;
        public static int update_titulo = 2131755330;
        public static int website_url = 2131755332;
        private string() {}
    }

    public static final class style {
        public static int CustomBottomSheet = 2131820844;
        public static int CustomBottomSheetDialog = 2131820845;
        public static int CustomShapeAppearanceBottomSheetDialog = 2131820846;
        public static int SplashTheme = 2131820995;
        public static int Theme_Music = 2131821257;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int rutas_actualizacion = 2131951623;
        public static int shortcuts = 2131951624;
        private xml() {}
    }
}
