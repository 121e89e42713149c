package com.dravaren.downloader;

public final class R
{
	private R()
	{

	}

	public static final class string
	{
		private string()
		{
		}

		public static final int google_licensing_salt = 0x7f0a001b;
		public static final int google_licensing_store_key = 0x7f0a001c;

		public static final int kilobytes_per_second = 0x7f0a001e;

		public static final int main_expansion_file_size = 0x7f0a0020;

		public static final int main_expansion_version_code = 0x7f0a0021;

		public static final int notification_additional_data = 0x7f0a0022;

		public static final int notification_download_complete = 0x7f0a0023;

		public static final int notification_download_failed = 0x7f0a0024;

		public static final int notification_time_remaining = 0x7f0a0025;

		public static final int patch_expansion_file_size = 0x7f0a0026;

		public static final int patch_expansion_version_code = 0x7f0a0027;

		public static final int permission_retry_rationale = 0x7f0a0028;

		public static final int permission_settings_rationale = 0x7f0a0029;

		public static final int state_completed = 0x7f0a002b;

		public static final int state_connecting = 0x7f0a002c;

		public static final int state_downloading = 0x7f0a002d;

		public static final int state_failed = 0x7f0a002e;

		public static final int state_failed_cancelled = 0x7f0a002f;

		public static final int state_failed_fetching_url = 0x7f0a0030;

		public static final int state_failed_sdcard_full = 0x7f0a0031;

		public static final int state_failed_unlicensed = 0x7f0a0032;

		public static final int state_fetching_url = 0x7f0a0033;

		public static final int state_idle = 0x7f0a0034;

		public static final int state_paused_by_request = 0x7f0a0035;

		public static final int state_paused_network_setup_failure = 0x7f0a0036;

		public static final int state_paused_network_unavailable = 0x7f0a0037;

		public static final int state_paused_roaming = 0x7f0a0038;

		public static final int state_paused_sdcard_unavailable = 0x7f0a0039;

		public static final int state_paused_wifi_disabled = 0x7f0a003a;

		public static final int state_paused_wifi_unavailable = 0x7f0a003b;

		public static final int state_unknown = 0x7f0a003c;

		public static final int text_button_cancel = 0x7f0a003e;

		public static final int text_button_pause = 0x7f0a003f;

		public static final int text_button_resume = 0x7f0a0040;

		public static final int text_button_resume_cellular = 0x7f0a0041;

		public static final int text_button_retry = 0x7f0a0042;

		public static final int text_button_settings = 0x7f0a0043;

		public static final int text_button_wifi_settings = 0x7f0a0044;

		public static final int text_paused_cellular = 0x7f0a0045;

		public static final int text_paused_cellular_2 = 0x7f0a0046;

		public static final int time_remaining = 0x7f0a0047;
	}

	public static final class layout
	{
		private layout()
		{
		}

		public static final int main = 0x7f080001;

		public static final int status_bar_ongoing_event_progress_bar = 0x7f080012;
	}

	public static final class id
	{
		private id()
		{
		}

		public static final int appIcon = 0x7f060009;

		public static final int cancel_download_button = 0x7f06000f;

		public static final int description = 0x7f060017;

		public static final int error_progress_bar = 0x7f06001a;

		public static final int logo = 0x7f060028;

		public static final int notificationLayout = 0x7f06002c;

		public static final int pause_cancel_buttons = 0x7f060030;

		public static final int pause_download_button = 0x7f060031;

		public static final int pause_progress_bar = 0x7f060032;

		public static final int progress_bar = 0x7f060033;

		public static final int progress_bar_frame = 0x7f060034;

		public static final int progress_bar_left_spacing = 0x7f060035;

		public static final int progress_bar_right_spacing = 0x7f060036;

		public static final int progress_bar_row = 0x7f060037;

		public static final int progress_bar_row_bottom_spacing = 0x7f060038;

		public static final int progress_bar_row_middle_spacing = 0x7f060039;

		public static final int progress_bar_row_top_spacing = 0x7f06003a;

		public static final int progress_text = 0x7f06003b;

		public static final int progress_time_remaining = 0x7f06003c;

		public static final int retry_buttons = 0x7f06003d;

		public static final int retry_download_button = 0x7f06003e;

		public static final int root = 0x7f060042;

		public static final int status_group = 0x7f060047;

		public static final int status_text = 0x7f060048;

		public static final int status_text_bottom_spacing = 0x7f060049;

		public static final int status_text_row = 0x7f06004a;

		public static final int status_text_row_left_spacing = 0x7f06004b;

		public static final int status_text_row_right_spacing = 0x7f06004c;

		public static final int status_text_top_spacing = 0x7f06004d;

		public static final int time_remaining = 0x7f060054;

		public static final int title = 0x7f060055;
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static final int button = 0x7f050000;

		public static final int button_disabled = 0x7f050001;

		public static final int button_focused = 0x7f050002;

		public static final int button_normal = 0x7f050003;

		public static final int button_pressed = 0x7f050004;

		public static final int custom_error_progress_bar_horizontal = 0x7f050018;

		public static final int custom_pause_progress_bar_horizontal = 0x7f050019;

		public static final int custom_progress_bar_horizontal = 0x7f05001a;

		public static final int notify_panel_notification_icon_bg = 0x7f050028;

		public static final int splash_am = 0x7f050029;
	}

	public static final class styleable
	{
		private styleable()
		{
		}

		public static final int AutoResizeTextView_force_lines = 0;

		public static final int[] AutoResizeTextView = new int[]
		{
			0x7f01000f
		};
	}

	public static final class attr
	{
		private attr()
		{

		}

		public static final int force_lines = 0x7f01000f;
	}

	public static final class style
	{
		public static final int general = 0x7f0b001c;
		public static final int ButtonBackground = 0x7f0b0001;
		public static final int CustomErrorProgressBar = 0x7f0b0002;
		public static final int CustomPauseProgressBar = 0x7f0b0003;
		public static final int CustomProgressBar = 0x7f0b0004;
		public static final int GameActivityTheme = 0x7f0b0005;
		public static final int NotificationText = 0x7f0b0007;
		public static final int NotificationTextSecondary = 0x7f0b0008;
		public static final int NotificationTextShadow = 0x7f0b0009;
		public static final int NotificationTitle = 0x7f0b000a;

		private style()
		{
		}
	}
}
