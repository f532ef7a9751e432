package fun.belsabex.vpn;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int light_system_bars =
                2130968578;
        public static int quick_tile_available =
                2130968580;

        private bool() {
        }
    }

    public static final class color {
        public static int action =
                2131034139;
        public static int action_disabled =
                2131034140;
        public static int bypass_edge_blue =
                2131034155;
        public static int bypass_edge_teal =
                2131034156;
        public static int connected_surface =
                2131034163;
        public static int disabled_icon =
                2131034206;
        public static int error =
                2131034207;
        public static int launcher_background =
                2131034214;
        public static int navigation_surface =
                2131035040;
        public static int oled_container =
                2131035043;
        public static int oled_surface =
                2131035044;
        public static int on_action =
                2131035045;
        public static int on_connected =
                2131035046;
        public static int on_connected_secondary =
                2131035047;
        public static int on_primary =
                2131035048;
        public static int on_surface =
                2131035049;
        public static int outline =
                2131035050;
        public static int outline_soft =
                2131035051;
        public static int primary =
                2131035052;
        public static int secondary_text =
                2131035063;
        public static int selection =
                2131035068;
        public static int selection_outline =
                2131035069;
        public static int success =
                2131035070;
        public static int surface =
                2131035071;
        public static int surface_container =
                2131035072;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand =
                2131165305;
        public static int ic_back =
                2131165320;
        public static int ic_check =
                2131165327;
        public static int ic_chevron =
                2131165328;
        public static int ic_close =
                2131165331;
        public static int ic_first =
                2131165334;
        public static int ic_globe =
                2131165335;
        public static int ic_latency =
                2131165337;
        public static int ic_latest =
                2131165338;
        public static int ic_mobile =
                2131165342;
        public static int ic_more =
                2131165343;
        public static int ic_power =
                2131165349;
        public static int ic_qr =
                2131165350;
        public static int ic_radio_off =
                2131165351;
        public static int ic_refresh =
                2131165352;
        public static int ic_settings =
                2131165354;
        public static int ic_sort =
                2131165355;
        public static int ic_vpn =
                2131165356;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher =
                2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int connected =
                2131689517;
        public static int connecting =
                2131689518;
        public static int disconnect =
                2131689519;

        private string() {
        }
    }

    public static final class style {
        public static int BelsaBex_ToolbarTitle =
                2131755449;
        public static int Theme_BelsaBex =
                2131755705;
        public static int Theme_BelsaBex_Base =
                2131755706;
        public static int Theme_BelsaBex_OLED =
                2131755707;
        public static int Theme_BelsaBex_System =
                2131755708;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules =
                2131886080;
        public static int update_paths =
                2131886085;

        private xml() {
        }
    }
}
