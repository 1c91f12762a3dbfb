package com.example.android.wizardpager;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int textAppearanceFinish=0x7f010000;
    }
    public static final class color {
        public static final int review_green=0x7f070004;
        public static final int step_pager_next_tab_color=0x7f070003;
        public static final int step_pager_previous_tab_color=0x7f070000;
        public static final int step_pager_selected_last_tab_color=0x7f070002;
        public static final int step_pager_selected_tab_color=0x7f070001;
        public static final int text_light=0x7f070005;
    }
    public static final class dimen {
        public static final int step_pager_tab_height=0x7f080001;
        public static final int step_pager_tab_spacing=0x7f080002;
        public static final int step_pager_tab_width=0x7f080000;
    }
    public static final class drawable {
        public static final int finish_background=0x7f020069;
        public static final int ic_launcher=0x7f020078;
        public static final int item_focused=0x7f020093;
        public static final int item_pressed=0x7f020094;
        public static final int selectable_item_background=0x7f0200a9;
    }
    public static final class id {
        public static final int divider=0x7f0b0017;
        public static final int next_button=0x7f0b0019;
        public static final int pager=0x7f0b0016;
        public static final int prev_button=0x7f0b0018;
        public static final int strip=0x7f0b0015;
        public static final int your_email=0x7f0b0067;
        public static final int your_name=0x7f0b0066;
    }
    public static final class layout {
        public static final int activity_main=0x7f030003;
        public static final int fragment_page=0x7f03001b;
        public static final int fragment_page_customer_info=0x7f03001d;
        public static final int list_item_review=0x7f030026;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int finish=0x7f090003;
        public static final int hint_your_email=0x7f090008;
        public static final int hint_your_name=0x7f090007;
        public static final int label_your_email=0x7f090006;
        public static final int label_your_name=0x7f090005;
        public static final int next=0x7f090001;
        public static final int prev=0x7f090002;
        public static final int review=0x7f090004;
        public static final int submit_confirm_button=0x7f09000a;
        public static final int submit_confirm_message=0x7f090009;
    }
    public static final class style {
        public static final int TextAppearanceFinish=0x7f0a0001;
        public static final int WizardFormLabel=0x7f0a0004;
        public static final int WizardPageContainer=0x7f0a0002;
        public static final int WizardPageTheme=0x7f0a0000;
        public static final int WizardPageTitle=0x7f0a0003;
    }
    public static final class styleable {
        public static final int[] AppTheme={ 0x7f010000 };
        public static final int AppTheme_textAppearanceFinish=0;
    }
}
