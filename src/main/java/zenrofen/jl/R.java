package zenrofen.jl;

/**
 * Android resource ID table. Each value must match the compiled resources of the package, so
 * editing one by hand makes lookups by that name resolve to another resource or fail.
 */
public final class R {
    public static final class attr {
    }
    /**
     * IDs in the 0x7f02xxxx range. The top byte 0x7f marks resources of the application package
     * itself.
     */
    public static final class drawable {
        public static final int about_btn=0x7f020000;
        public static final int about_disabled=0x7f020001;
        public static final int about_normal=0x7f020002;
        public static final int about_pressed=0x7f020003;
        public static final int favorites_btn=0x7f020004;
        public static final int favorites_disabled=0x7f020005;
        public static final int favorites_normal=0x7f020006;
        public static final int favorites_pressed=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int mic_normal_btn=0x7f02000a;
        public static final int mic_red_normal_btn=0x7f02000b;
        public static final int play_btn=0x7f02000c;
        public static final int play_disabled=0x7f02000d;
        public static final int play_normal=0x7f02000e;
        public static final int play_pressed=0x7f02000f;
        public static final int send_btn=0x7f020010;
        public static final int send_disabled=0x7f020011;
        public static final int send_normal=0x7f020012;
        public static final int send_pressed=0x7f020013;
        public static final int start_recording_btn=0x7f020014;
        public static final int stop_recording_btn=0x7f020015;
        public static final int twiscon_logo=0x7f020016;
    }
    /**
     * View IDs used with findViewById. Their order follows the assigned numbers, not the
     * alphabetical order of the names.
     */
    public static final class id {
        public static final int about_btn=0x7f050012;
        public static final int adView=0x7f050010;
        public static final int contact_btn=0x7f050002;
        public static final int effectAdView=0x7f050004;
        public static final int effect_item_name=0x7f05000b;
        public static final int effect_name=0x7f050013;
        public static final int favorites_btn=0x7f050011;
        public static final int favorites_name=0x7f05000c;
        public static final int follow_btn=0x7f050003;
        public static final int intro_text=0x7f05000f;
        public static final int logo=0x7f050000;
        public static final int main_rel=0x7f05000d;
        public static final int playerAdView=0x7f050005;
        public static final int player_effect_name=0x7f050006;
        public static final int player_play_btn=0x7f050008;
        public static final int player_progress=0x7f050007;
        public static final int player_save_btn=0x7f050009;
        public static final int player_send_btn=0x7f05000a;
        public static final int recording_btn=0x7f05000e;
        public static final int version_txt=0x7f050001;
    }
    /**
     * Layout IDs for setContentView and inflation.
     */
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int apply_effect=0x7f030001;
        public static final int effect_player=0x7f030002;
        public static final int effect_row_item=0x7f030003;
        public static final int favorites=0x7f030004;
        public static final int favs_row=0x7f030005;
        public static final int main=0x7f030006;
        public static final int save_effect_input=0x7f030007;
    }
    /**
     * String IDs. The low 16 bits are the entry index within the type, so the values are unique
     * only within their class.
     */
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int apply_effect_txt=0x7f040002;
        public static final int applying_effect_msg=0x7f040010;
        public static final int applying_error=0x7f04000a;
        public static final int contact_btn_txt=0x7f04001b;
        public static final int created_with_note=0x7f040012;
        public static final int effect_chipmunk=0x7f040003;
        public static final int effect_deep=0x7f040006;
        public static final int effect_echo=0x7f040007;
        public static final int effect_helium=0x7f040004;
        public static final int effect_normal=0x7f040009;
        public static final int effect_reverse=0x7f040008;
        public static final int effect_robot=0x7f04001e;
        public static final int effect_slow=0x7f040005;
        public static final int empty_favorites_txt=0x7f04000f;
        public static final int fav_created_fmt=0x7f04000e;
        public static final int fav_removed_fmt=0x7f04000d;
        public static final int favorites_txt=0x7f04000b;
        public static final int follow_btn_txt=0x7f04001c;
        public static final int intro_text=0x7f040017;
        public static final int mail_fav=0x7f040011;
        public static final int menu_delete=0x7f04000c;
        public static final int mic_instruction=0x7f04001a;
        public static final int ok_button_txt=0x7f040013;
        public static final int rec_started_toast=0x7f040018;
        public static final int rec_stopped_toast=0x7f040019;
        public static final int recording_error=0x7f040001;
        public static final int save_effect=0x7f040014;
        public static final int save_name_input=0x7f040015;
        public static final int version_fmt=0x7f04001d;
        public static final int welcome=0x7f040016;
    }
}
