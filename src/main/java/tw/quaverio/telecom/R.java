package tw.quaverio.telecom;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_logo = 0x7f040000;
        public static int cht_icon = 0x7f040001;
        public static int fet_icon = 0x7f040002;
        public static int ic_notification_monitor = 0x7f040009;
        public static int ic_notification_zhen = 0x7f04000a;
        public static int init_celldb = 0x7f04000b;
        public static int init_cellinfo = 0x7f04000c;
        public static int init_celltable = 0x7f04000d;
        public static int init_noti1 = 0x7f04000e;
        public static int init_noti2 = 0x7f04000f;
        public static int intro_p2_1_1 = 0x7f040010;
        public static int intro_p2_1_2 = 0x7f040011;
        public static int intro_p2_1_3 = 0x7f040012;
        public static int intro_p2_2_1 = 0x7f040013;
        public static int intro_p2_2_2 = 0x7f040014;
        public static int intro_p3_1 = 0x7f040015;
        public static int intro_p3_2 = 0x7f040016;
        public static int intro_p4_1_1 = 0x7f040017;
        public static int intro_p4_1_2 = 0x7f040018;
        public static int intro_p4_1_3 = 0x7f040019;
        public static int intro_p4_2 = 0x7f04001a;
        public static int intro_p5_1 = 0x7f04001b;
        public static int intro_p5_2 = 0x7f04001c;
        public static int logo_asus = 0x7f04001d;
        public static int logo_att = 0x7f04001e;
        public static int logo_blackshark = 0x7f04001f;
        public static int logo_docomo = 0x7f040020;
        public static int logo_ee = 0x7f040021;
        public static int logo_free_mobile = 0x7f040022;
        public static int logo_globe = 0x7f040023;
        public static int logo_google = 0x7f040024;
        public static int logo_honor = 0x7f040025;
        public static int logo_htc = 0x7f040026;
        public static int logo_huawei = 0x7f040027;
        public static int logo_kddi = 0x7f040028;
        public static int logo_kt = 0x7f040029;
        public static int logo_lg = 0x7f04002a;
        public static int logo_lg_uplus = 0x7f04002b;
        public static int logo_m1 = 0x7f04002c;
        public static int logo_motorola = 0x7f04002d;
        public static int logo_movistar = 0x7f04002e;
        public static int logo_nokia = 0x7f04002f;
        public static int logo_nothing = 0x7f040030;
        public static int logo_o2 = 0x7f040031;
        public static int logo_oppo = 0x7f040032;
        public static int logo_orange = 0x7f040033;
        public static int logo_poco = 0x7f040034;
        public static int logo_rakuten_mobile = 0x7f040035;
        public static int logo_realme = 0x7f040036;
        public static int logo_samsung = 0x7f040037;
        public static int logo_sharp = 0x7f040038;
        public static int logo_singtel = 0x7f040039;
        public static int logo_sk_telecom = 0x7f04003a;
        public static int logo_softbank = 0x7f04003b;
        public static int logo_sony = 0x7f04003c;
        public static int logo_tcl = 0x7f04003d;
        public static int logo_telekom = 0x7f04003e;
        public static int logo_telkomsel = 0x7f04003f;
        public static int logo_tim = 0x7f040040;
        public static int logo_tmobile = 0x7f040041;
        public static int logo_verizon = 0x7f040042;
        public static int logo_viettel = 0x7f040043;
        public static int logo_vivo = 0x7f040044;
        public static int logo_vodafone = 0x7f040045;
        public static int logo_windtre = 0x7f040046;
        public static int logo_xiaomi = 0x7f040047;
        public static int onboarding_logo = 0x7f040055;
        public static int payment_logo_agrifish = 0x7f040056;
        public static int payment_logo_bot_pass = 0x7f040057;
        public static int payment_logo_bot_plus = 0x7f040058;
        public static int payment_logo_chb = 0x7f040059;
        public static int payment_logo_cota_bank = 0x7f04005a;
        public static int payment_logo_ctbc = 0x7f04005b;
        public static int payment_logo_dacard = 0x7f04005c;
        public static int payment_logo_easywallet = 0x7f04005d;
        public static int payment_logo_esun_wallet = 0x7f04005e;
        public static int payment_logo_first_bank = 0x7f04005f;
        public static int payment_logo_hncb = 0x7f040060;
        public static int payment_logo_icash_pay = 0x7f040061;
        public static int payment_logo_ileo = 0x7f040062;
        public static int payment_logo_ipass_money = 0x7f040063;
        public static int payment_logo_land_bank = 0x7f040064;
        public static int payment_logo_mega_bank = 0x7f040065;
        public static int payment_logo_obank = 0x7f040066;
        public static int payment_logo_opay = 0x7f040067;
        public static int payment_logo_pluspay = 0x7f040068;
        public static int payment_logo_sunny_bank = 0x7f040069;
        public static int payment_logo_taiwan_mobile_pay = 0x7f04006a;
        public static int payment_logo_tcb_bank = 0x7f04006b;
        public static int payment_logo_tcb_business = 0x7f04006c;
        public static int payment_logo_yuanta_bank = 0x7f04006d;
        public static int payment_method_credit = 0x7f04006e;
        public static int payment_method_twqr = 0x7f04006f;
        public static int station_visualization_3d_backdrop = 0x7f040070;
        public static int twm_icon = 0x7f040071;

        private drawable() {
        }
    }

    public static final class font {
        public static int ibm_plex_mono_semibold = 0x7f050000;
        public static int oxanium_semibold = 0x7f050001;

        private font() {
        }
    }

    public static final class raw {
        public static int base_station_handoff = 0x7f090000;
        public static int network_connected = 0x7f090001;
        public static int network_disconnected = 0x7f090002;
        public static int signal_detected = 0x7f090003;
        public static int tau = 0x7f090004;
        public static int weak_signal = 0x7f090005;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_QuaverioTelecom = 0x7f0b0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;
        public static int update_file_paths = 0x7f0d0003;

        private xml() {
        }
    }
}
