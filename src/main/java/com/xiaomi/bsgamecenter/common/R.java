package com.xiaomi.bsgamecenter.common;

public final class R {

	private R() {
	}

	public static final class anim {
		public static final int rounded_toast_in = 2130771993;
		public static final int rounded_toast_out = 2130771994;

		private anim() {
		}
	}

	public static final class color {
		public static final int black_alpha80 = 2131034145;
		public static final int orange = 2131034181;
		public static final int white_alpha90 = 2131034205;
		public static final int gray_24 = 2131034164;

		private color() {
		}
	}

	public static final class drawable {
		public static final int background_rounded_toast_not_transparent = 2131165263;
		public static final int background_rounded_toast_transparent = 2131165264;

		private drawable() {
		}
	}

	public static final class id {
		public static final int flContainer = 2131230810;
		public static final int tvMessage = 2131230905;

		private id() {
		}
	}

	public static final class layout {
		public static final int widget_rounded_toast = 2131427372;

		private layout() {
		}
	}
}
