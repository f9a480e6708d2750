package com.telritro.passcodeview;

public final class R {
	private R() {}

	public static final class attr {
		private attr() {}

		public static final int dividerColor=0x7f03009d;
		public static final int fingerprintDefaultText=0x7f0300ba;
		public static final int fingerprintEnable=0x7f0300bb;
		public static final int fingerprintTextColor=0x7f0300bc;
		public static final int fingerprintTextSize=0x7f0300bd;
		public static final int giveTactileFeedback=0x7f0300ca;
		public static final int noOfColumns=0x7f030144;
		public static final int noOfRows=0x7f030145;
		public static final int patternLineColor=0x7f030154;
		public static final int pin_titleText=0x7f030155;
		public static final int pin_titleTextColor=0x7f030156;
		public static final int titleText=0x7f0301c5;
		public static final int titleTextColor=0x7f0301c7;
	}

	public static final class color {
		private color() {}

		public static final int lib_divider_color=0x7f050072;
		public static final int lib_indicator_filled_color=0x7f050073;
		public static final int lib_indicator_stroke_color=0x7f050074;
		public static final int lib_key_background_color=0x7f050075;
		public static final int lib_key_default_color=0x7f050076;
	}

	public static final class dimen {
		private dimen() {}

		public static final int lib_divider_horizontal_margin=0x7f06008b;
		public static final int lib_divider_vertical_margin=0x7f06008c;
		public static final int lib_dot_cell_radius_radius=0x7f06008d;
		public static final int lib_fingerprint_status_text_size=0x7f06008e;
		public static final int lib_indicator_padding=0x7f06008f;
		public static final int lib_indicator_radius=0x7f060090;
		public static final int lib_indicator_stroke_width=0x7f060091;
		public static final int lib_key_padding=0x7f060092;
		public static final int lib_key_stroke_width=0x7f060093;
		public static final int lib_key_text_size=0x7f060094;
		public static final int lib_min_touch_radius=0x7f060095;
		public static final int lib_title_text_size=0x7f060096;
		public static final int lib_title_vertical_margin=0x7f060097;
	}

	public static final class drawable {
		private drawable() {}

		public static final int ic_back_space=0x7f0700a6;
		public static final int ic_fingerprint=0x7f0700b7;
	}

	public static final class styleable {
		private styleable() {}

		public static final int[] PasscodeView={0x7f03009d,0x7f0300ba,0x7f0300bb,0x7f0300bc,0x7f0300bd,0x7f0300ca};
		public static final int PasscodeView_dividerColor=0;
		public static final int PasscodeView_fingerprintDefaultText=1;
		public static final int PasscodeView_fingerprintEnable=2;
		public static final int PasscodeView_fingerprintTextColor=3;
		public static final int PasscodeView_fingerprintTextSize=4;
		public static final int PasscodeView_giveTactileFeedback=5;
		public static final int[] PatternView={0x7f030144,0x7f030145,0x7f030154,0x7f0301c5,0x7f0301c7};
		public static final int PatternView_noOfColumns=0;
		public static final int PatternView_noOfRows=1;
		public static final int PatternView_patternLineColor=2;
		public static final int PatternView_titleText=3;
		public static final int PatternView_titleTextColor=4;
		public static final int[] PinView={0x7f030155,0x7f030156};
		public static final int PinView_pin_titleText=0;
		public static final int PinView_pin_titleTextColor=1;
	}
}
