package talradex.system.util;

import java.util.Calendar;

/**
 * Names a save slot after the moment it is written, e.g. "2026-12-18 09:05".
 */
public final class TimeLabel {
	public static String current() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) + "-" + twoDigits(now.get(Calendar.MONTH) + 1) + "-"
				+ twoDigits(now.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(now.get(Calendar.HOUR_OF_DAY))
				+ ":" + twoDigits(now.get(Calendar.MINUTE));
	}

	private static String twoDigits(int value) {
		return (value < 10 ? "0" : "") + value;
	}
}
