package com.briroto.android.keyboard;

public final class R {
    public static final class array {
        public static final int keyboardType=0x7f050000;
        public static final int keyboardTypeValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int fte_background=0x7f060000;
        public static final int fte_button=0x7f060001;
    }
    public static final class dimen {
        public static final int key_height=0x7f070000;
    }
    public static final class drawable {
        public static final int button_download=0x7f020000;
        public static final int choose_input=0x7f020001;
        public static final int edit_text_design=0x7f020002;
        public static final int briroto=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int icon_send=0x7f020005;
        public static final int input_methods=0x7f020006;
        public static final int intro_button=0x7f020007;
        public static final int intro_divider=0x7f020008;
        public static final int intro_dottedarrow=0x7f020009;
        public static final int sym_keyboard_caps=0x7f02000a;
        public static final int sym_keyboard_delete=0x7f02000b;
        public static final int sym_keyboard_done=0x7f02000c;
        public static final int sym_keyboard_language_switch=0x7f02000d;
        public static final int sym_keyboard_return=0x7f02000e;
        public static final int sym_keyboard_search=0x7f02000f;
        public static final int sym_keyboard_shift=0x7f020010;
        public static final int sym_keyboard_space=0x7f020011;
    }
    public static final class id {
        public static final int activity_content1=0x7f090000;
        public static final int activity_content2=0x7f090005;
        public static final int activity_content3=0x7f090008;
        public static final int activity_content4=0x7f09000b;
        public static final int activity_content5=0x7f09000c;
        public static final int activity_content6=0x7f09000e;
        public static final int activity_success=0x7f090010;
        public static final int activity_try_me=0x7f09000f;
        public static final int button_download=0x7f090001;
        public static final int button_input_settings=0x7f090006;
        public static final int choose_input=0x7f090009;
        public static final int close=0x7f090013;
        public static final int content1=0x7f090011;
        public static final int content2=0x7f090012;
        public static final int divider1=0x7f090007;
        public static final int divider2=0x7f09000a;
        public static final int divider3=0x7f09000d;
        public static final int keyboard=0x7f090014;
        public static final int scrollArrow1=0x7f090004;
        public static final int scrollview=0x7f090002;
        public static final int title=0x7f090003;
    }
    public static final class layout {
        public static final int activity_get_briroto=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int fte_activity=0x7f030002;
        public static final int input=0x7f030003;
        public static final int preview_layout=0x7f030004;
    }
    public static final class string {
        public static final int activity_line1=0x7f08000d;
        public static final int activity_line2=0x7f08000e;
        public static final int activity_line3=0x7f080010;
        public static final int activity_line4=0x7f080011;
        public static final int activity_line5=0x7f080012;
        public static final int activity_line6=0x7f080013;
        public static final int activity_line7=0x7f080014;
        public static final int activity_line8=0x7f080015;
        public static final int activity_title=0x7f08000c;
        public static final int build_name=0x7f080000;
        public static final int download_briroto_line1=0x7f080016;
        public static final int fte_button=0x7f08000b;
        public static final int fte_briroto_keyboard_full=0x7f080008;
        public static final int fte_line1=0x7f080009;
        public static final int fte_line2=0x7f08000a;
        public static final int full_keyboard=0x7f080006;
        public static final int go_to_input_settings=0x7f08000f;
        public static final int ime_name=0x7f080001;
        public static final int label_go_key=0x7f080003;
        public static final int label_next_key=0x7f080004;
        public static final int label_send_key=0x7f080005;
        public static final int mini_keyboard=0x7f080007;
        public static final int scroll_down=0x7f080017;
        public static final int word_separators=0x7f080002;
    }
    public static final class xml {
        public static final int full_input_method=0x7f040000;
        public static final int keyboard_mini=0x7f040001;
        public static final int quick_input_method=0x7f040002;
        public static final int qwerty=0x7f040003;
        public static final int symbols=0x7f040004;
        public static final int symbols_shift=0x7f040005;
    }
}
