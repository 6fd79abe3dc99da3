package com.syrilix.gravitypet;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int secondary_dialog_exit = 2130771968;
    }

    public static final class color {
        private color() {}
        public static int accent = 2130903040;
        public static int background = 2130903041;
        public static int ink = 2130903042;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131034112;
        public static int ic_pet_logo = 2131034113;
        public static int ic_source_chevron_down = 2131034114;
        public static int ic_source_import = 2131034115;
        public static int ic_source_palette = 2131034116;
        public static int skin_albania = 2131034129;
        public static int skin_andorra = 2131034130;
        public static int skin_armenia = 2131034131;
        public static int skin_austria = 2131034132;
        public static int skin_azerbaijan = 2131034133;
        public static int skin_belarus = 2131034134;
        public static int skin_belgium = 2131034135;
        public static int skin_bosnia = 2131034136;
        public static int skin_bulgaria = 2131034137;
        public static int skin_china = 2131034138;
        public static int skin_croatia = 2131034139;
        public static int skin_cyprus = 2131034140;
        public static int skin_czechia = 2131034141;
        public static int skin_denmark = 2131034142;
        public static int skin_estonia = 2131034143;
        public static int skin_eu = 2131034144;
        public static int skin_fafa = 2131034145;
        public static int skin_finland = 2131034146;
        public static int skin_france = 2131034147;
        public static int skin_georgia = 2131034148;
        public static int skin_germany = 2131034149;
        public static int skin_greece = 2131034150;
        public static int skin_hungary = 2131034151;
        public static int skin_iceland = 2131034152;
        public static int skin_ireland = 2131034153;
        public static int skin_italy = 2131034154;
        public static int skin_japan = 2131034155;
        public static int skin_kazakhstan = 2131034156;
        public static int skin_kyrgyzstan = 2131034157;
        public static int skin_latvia = 2131034158;
        public static int skin_liechtenstein = 2131034159;
        public static int skin_lithuania = 2131034160;
        public static int skin_luxembourg = 2131034161;
        public static int skin_malta = 2131034162;
        public static int skin_moldova = 2131034163;
        public static int skin_monaco = 2131034164;
        public static int skin_mongolia = 2131034165;
        public static int skin_montenegro = 2131034166;
        public static int skin_netherlands = 2131034167;
        public static int skin_north_korea = 2131034168;
        public static int skin_north_macedonia = 2131034169;
        public static int skin_norway = 2131034170;
        public static int skin_poland = 2131034171;
        public static int skin_portugal = 2131034172;
        public static int skin_romania = 2131034173;
        public static int skin_russia = 2131034174;
        public static int skin_san_marino = 2131034175;
        public static int skin_serbia = 2131034176;
        public static int skin_slovakia = 2131034177;
        public static int skin_slovenia = 2131034178;
        public static int skin_south_korea = 2131034179;
        public static int skin_spain = 2131034180;
        public static int skin_sweden = 2131034181;
        public static int skin_switzerland = 2131034182;
        public static int skin_tajikistan = 2131034183;
        public static int skin_turkey = 2131034184;
        public static int skin_turkmenistan = 2131034185;
        public static int skin_uk = 2131034186;
        public static int skin_ukraine = 2131034187;
        public static int skin_ussr = 2131034188;
        public static int skin_uzbekistan = 2131034189;
        public static int skin_vatican = 2131034190;
    }

    public static final class string {
        private string() {}
        public static int ai_settings = 2131296256;
        public static int app_name = 2131296258;
        public static int color_tuning = 2131296259;
        public static int experimental_features = 2131296260;
        public static int launch_pet = 2131296261;
        public static int main_title = 2131296262;
        public static int operation_guard = 2131296263;
        public static int recall_pet = 2131296264;
        public static int screen_perch_description = 2131296265;
        public static int skin_picker = 2131296266;
        public static int voice_disclosure_accept = 2131296268;
        public static int voice_disclosure_cancel = 2131296269;
        public static int voice_disclosure_message = 2131296270;
        public static int voice_disclosure_title = 2131296271;
    }

    public static final class style {
        private style() {}
        public static int SecondaryDialogAnimation = 2131361792;
        public static int Theme_GravityPet = 2131361798;
        public static int Theme_GravityPet_Transparent = 2131361799;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int screen_perch_service = 2131492866;
    }
}
