package com.ixribex;

public final class R {
    public static final class array {
        public static final int Category=0x7f060002;
        public static final int SearchKey=0x7f060003;
        public static final int period=0x7f060000;
        public static final int periodInt=0x7f060001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f040000;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int backward=0x7f020001;
        public static final int delete=0x7f020002;
        public static final int email=0x7f020003;
        public static final int forward=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int news=0x7f020006;
        public static final int no_image_available=0x7f020007;
        public static final int play=0x7f020008;
        public static final int redirect=0x7f020009;
        public static final int save=0x7f02000a;
        public static final int save_pressed=0x7f02000b;
        public static final int share_external=0x7f02000c;
        public static final int share_internal=0x7f02000d;
        public static final int sync_logo=0x7f02000e;
        public static final int tab_bg_selected=0x7f02000f;
        public static final int tab_bg_selector=0x7f020010;
        public static final int tab_bg_unselected=0x7f020011;
        public static final int tab_divider=0x7f020012;
        public static final int tab_text_selector=0x7f020013;
        public static final int unavailable=0x7f020014;
    }
    public static final class id {
        public static final int button1=0x7f080010;
        public static final int button2=0x7f080011;
        public static final int buttonImage=0x7f080024;
        public static final int buttonSave=0x7f08002d;
        public static final int buttonShare=0x7f08001c;
        public static final int buttonStartService=0x7f08000c;
        public static final int buttonStopService=0x7f08000d;
        public static final int buttonVideo=0x7f080025;
        public static final int checkBoxShake=0x7f080009;
        public static final int content=0x7f080016;
        public static final int image=0x7f080005;
        public static final int imageButton1=0x7f08001b;
        public static final int imageButton2=0x7f08001d;
        public static final int imageView1=0x7f08000f;
        public static final int layoutView1=0x7f08001e;
        public static final int layoutView2=0x7f080028;
        public static final int layoutView3=0x7f08002a;
        public static final int linearLayout0=0x7f080007;
        public static final int linearLayout1=0x7f08000b;
        public static final int linearLayout2=0x7f08001a;
        public static final int linearLayout3=0x7f080029;
        public static final int listViewCategory=0x7f080017;
        public static final int location=0x7f080014;
        public static final int meta=0x7f080006;
        public static final int progress=0x7f08000e;
        public static final int progressBar1=0x7f080018;
        public static final int publishedDate=0x7f080015;
        public static final int publisher=0x7f080013;
        public static final int seekBarShakeTh=0x7f08000a;
        public static final int spinnerPeriod=0x7f080008;
        public static final int tabgrid=0x7f080026;
        public static final int tabhost=0x7f080027;
        public static final int tabsLayout=0x7f08002b;
        public static final int tabsText=0x7f08002c;
        public static final int textView1=0x7f080002;
        public static final int textView10=0x7f080023;
        public static final int textView2=0x7f080003;
        public static final int textView3=0x7f080000;
        public static final int textView4=0x7f080001;
        public static final int textView5=0x7f080004;
        public static final int textView6=0x7f08001f;
        public static final int textView7=0x7f080020;
        public static final int textView8=0x7f080021;
        public static final int textView9=0x7f080022;
        public static final int title=0x7f080012;
        public static final int webView1=0x7f080019;
    }
    public static final class layout {
        public static final int alert_dialog_text_entry=0x7f030000;
        public static final int category=0x7f030001;
        public static final int config=0x7f030002;
        public static final int gallery=0x7f030003;
        public static final int imageshow=0x7f030004;
        public static final int item=0x7f030005;
        public static final int item_image=0x7f030006;
        public static final int item_news=0x7f030007;
        public static final int item_video=0x7f030008;
        public static final int main=0x7f030009;
        public static final int news=0x7f03000a;
        public static final int piclist2c=0x7f03000b;
        public static final int piclist3c=0x7f03000c;
        public static final int start=0x7f03000d;
        public static final int tabgrid=0x7f03000e;
        public static final int tabgrid2=0x7f03000f;
        public static final int tabgrid3=0x7f030010;
        public static final int tabs_bg=0x7f030011;
        public static final int webimageshow=0x7f030012;
        public static final int webitem=0x7f030013;
    }
    public static final class string {
        public static final int BING_APP_ID=0x7f050019;
        public static final int KEYBASE=0x7f050018;
        public static final int admob_id=0x7f050017;
        public static final int alert=0x7f050012;
        public static final int alert_title=0x7f050011;
        public static final int app_name=0x7f050001;
        public static final int browse=0x7f050005;
        public static final int hello=0x7f050000;
        public static final int info1=0x7f05000b;
        public static final int info2=0x7f05000c;
        public static final int info3=0x7f05000d;
        public static final int info4=0x7f05000e;
        public static final int info5=0x7f050010;
        public static final int info_title=0x7f05000a;
        public static final int period=0x7f050009;
        public static final int savesdcard=0x7f050003;
        public static final int savewallpaper=0x7f050002;
        public static final int saving=0x7f050004;
        public static final int sensivity=0x7f050008;
        public static final int shake=0x7f050007;
        public static final int showJson=0x7f05000f;
        public static final int stay=0x7f050006;
        public static final int termofuse=0x7f050014;
        public static final int tos=0x7f050013;
        public static final int view1=0x7f050015;
        public static final int view2=0x7f050016;
    }
    public static final class style {
        public static final int Theme=0x7f070000;
        public static final int bytelTheme=0x7f070001;
        public static final int textList=0x7f070003;
        public static final int textList2=0x7f070004;
        public static final int titreList=0x7f070002;
        public static final int videoTitle=0x7f070005;
    }
}
