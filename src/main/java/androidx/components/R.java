package androidx.components;

public final class R {

    public static final class drawable {
        public static int button = 2131165354;
        public static int download = 2131165381;
        public static int download_complete = 2131165382;
        public static int drag_handle = 2131165383;
        public static int next = 2131165557;
        public static int no_internet = 2131165558;
        public static int notification_logo = 2131165567;
        public static int pause = 2131165575;
        public static int play = 2131165576;
        public static int previous = 2131165578;
        public static int stop = 2131165583;

        private drawable() {
        }
    }

    public static final class id {
        public static int MainLayout = 2131230726;
        public static int MainView = 2131230727;
        public static int SecondView = 2131230734;
        public static int SnackBar = 2131230735;
        public static int imageView = 2131230984;
        public static int no_internet_button = 2131231089;
        public static int no_internet_image = 2131231090;
        public static int no_internet_layout = 2131231091;
        public static int no_internet_text = 2131231092;
        public static int no_internet_text2 = 2131231093;
        public static int progress = 2131231150;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_no_internet = 2131427358;
        public static int activity_second = 2131427360;

        private layout() {
        }
    }

    public static final class string {
        public static int admob_app_id = 2131755036;
        public static int admob_interstitial_id = 2131755037;
        public static int admob_status = 2131755038;
        public static int api_error = 2131755040;
        public static int back_option = 2131755045;
        public static int clear = 2131755061;
        public static int connection_establish = 2131755081;
        public static int download_completed = 2131755084;
        public static int download_progress = 2131755085;
        public static int downloading = 2131755086;
        public static int file_exists = 2131755143;
        public static int fullscreen_status = 2131755144;
        public static int gcm_defaultSenderId = 2131755145;
        public static int google_api_key = 2131755146;
        public static int google_app_id = 2131755147;
        public static int google_storage_bucket = 2131755148;
        public static int interface_status = 2131755151;
        public static int internet_lost = 2131755152;
        public static int internet_restored = 2131755153;
        public static int internet_status = 2131755154;
        public static int no_network = 2131755276;
        public static int payments_unavailable = 2131755333;
        public static int player_status = 2131755301;
        public static int project_id = 2131755302;
        public static int purchase_code = 2131755303;
        public static int push_status = 2131755304;
        public static int theme_status = 2131755319;
        public static int track_status = 2131755320;
        public static int try_again = 2131755321;
        public static int twice_exit = 2131755322;
        public static int website_url = 2131755332;

        private string() {
        }
    }

    private R() {
    }
}
