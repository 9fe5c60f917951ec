package com.xs.we;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int progress_round=0x7f040002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int orange=0x7f060004;
        public static final int possible_result_points=0x7f060002;
        public static final int red=0x7f060003;
        public static final int result_view=0x7f060000;
        public static final int viewfinder_mask=0x7f060001;
    }
    public static final class drawable {
        public static final int lightblack=0x7f02000e;
        public static final int lightblue=0x7f020010;
        public static final int lightgray=0x7f02000c;
        public static final int lighttext=0x7f02000d;
        public static final int loading=0x7f020000;
        public static final int loading01=0x7f020001;
        public static final int loading02=0x7f020002;
        public static final int loading03=0x7f020003;
        public static final int loading04=0x7f020004;
        public static final int loading05=0x7f020005;
        public static final int loading06=0x7f020006;
        public static final int loading07=0x7f020007;
        public static final int loading08=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int slidingblack=0x7f02000f;
        public static final int start_loading=0x7f02000a;
        public static final int white=0x7f02000b;
    }
    public static final class id {
        public static final int about_version_code=0x7f07000e;
        public static final int auto_focus=0x7f070000;
        public static final int button_back=0x7f070013;
        public static final int decode=0x7f070001;
        public static final int decode_failed=0x7f070002;
        public static final int decode_succeeded=0x7f070003;
        public static final int encode_failed=0x7f070004;
        public static final int encode_succeeded=0x7f070005;
        public static final int gridview=0x7f07000c;
        public static final int id_tv_loadingmsg=0x7f070017;
        public static final int imageView1=0x7f070019;
        public static final int include1=0x7f070012;
        public static final int launch_product_query=0x7f070006;
        public static final int loadingImageView=0x7f070016;
        public static final int preview_view=0x7f070010;
        public static final int quit=0x7f070007;
        public static final int restart_preview=0x7f070008;
        public static final int return_scan_result=0x7f070009;
        public static final int search_book_contents_failed=0x7f07000a;
        public static final int search_book_contents_succeeded=0x7f07000b;
        public static final int splash_layout=0x7f070018;
        public static final int split=0x7f07000f;
        public static final int textview_title=0x7f070014;
        public static final int viewfinder_view=0x7f070011;
        public static final int webView=0x7f070015;
        public static final int webview=0x7f07000d;
    }
    public static final class layout {
        public static final int activity_capture=0x7f030000;
        public static final int activity_capture_title=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int loading=0x7f030003;
        public static final int splash=0x7f030004;
        public static final int version=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int check_version_tips=0x7f080004;
        public static final int get_version_url=0x7f080003;
        public static final int index_url=0x7f080002;
        public static final int scan_text=0x7f080005;
        public static final int server_path=0x7f080001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int CustomDialog=0x7f090002;
        public static final int CustomProgressDialog=0x7f090003;
    }
    public static final class xml {
        public static final int filepaths=0x7f050000;
    }
}
