package com.norrelin.textrecognition;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int camera_id = 0x7f030052;
        public static final int show_fps = 0x7f0301a4;
    }

    public static final class color {
        private color() {}

        public static final int ocr_main_color = 0x7f050066;
        public static final int ocr_main_color_highlight = 0x7f050067;
        public static final int ocr_transparent = 0x7f050068;
        public static final int ocr_white = 0x7f050069;
    }

    public static final class dimen {
        private dimen() {}

        public static final int ocr_height_img = 0x7f060085;
        public static final int ocr_large_text = 0x7f060086;
        public static final int ocr_normal_padding = 0x7f060087;
        public static final int ocr_normal_text = 0x7f060088;
    }

    public static final class drawable {
        private drawable() {}

        public static final int icon = 0x7f070084;
        public static final int ocr_button = 0x7f070092;
        public static final int ocr_char_edit = 0x7f070093;
        public static final int ocr_focus = 0x7f070094;
        public static final int ocr_overlay = 0x7f070095;
    }

    public static final class id {
        private id() {}

        public static final int any = 0x7f080049;
        public static final int back = 0x7f080051;
        public static final int edit_a1 = 0x7f080097;
        public static final int edit_a2 = 0x7f080098;
        public static final int edit_a3 = 0x7f080099;
        public static final int edit_a4 = 0x7f08009a;
        public static final int edit_b1 = 0x7f08009b;
        public static final int edit_b2 = 0x7f08009c;
        public static final int edit_b3 = 0x7f08009d;
        public static final int edit_b4 = 0x7f08009e;
        public static final int edit_c1 = 0x7f08009f;
        public static final int edit_c2 = 0x7f0800a0;
        public static final int edit_c3 = 0x7f0800a1;
        public static final int edit_c4 = 0x7f0800a2;
        public static final int frame_overlay = 0x7f0800b4;
        public static final int frame_preview = 0x7f0800b5;
        public static final int front = 0x7f0800b6;
        public static final int image = 0x7f0800c9;
        public static final int negative = 0x7f0800e2;
        public static final int ocr_focus = 0x7f0800ea;
        public static final int positive = 0x7f0800f8;
        public static final int seac_3view = 0x7f080109;
        public static final int textView = 0x7f080141;
        public static final int textView2 = 0x7f080142;
        public static final int textView4 = 0x7f080143;
        public static final int textView5 = 0x7f080144;
        public static final int upper_layout = 0x7f080154;
    }

    public static final class layout {
        private layout() {}

        public static final int ocr_code_dialog_view = 0x7f0b0039;
        public static final int ocr_view = 0x7f0b003a;
    }

    public static final class string {
        private string() {}

        public static final int ocr_app_name = 0x7f0e0067;
        public static final int ocr_confirm = 0x7f0e0068;
        public static final int ocr_focus = 0x7f0e0069;
        public static final int ocr_no_detected_code = 0x7f0e006a;
        public static final int ocr_request_error = 0x7f0e006b;
        public static final int ocr_retake = 0x7f0e006c;
        public static final int ocr_tap_to_scan = 0x7f0e006d;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f0f0005;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CameraBridgeViewBase = {
            0x7f030052, 0x7f0301a4
        };
        public static final int CameraBridgeViewBase_camera_id = 0;
        public static final int CameraBridgeViewBase_show_fps = 1;
    }
}
