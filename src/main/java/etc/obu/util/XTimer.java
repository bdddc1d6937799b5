package etc.obu.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XTimer {

	// 当前时间按 pattern 格式化, 例如 "yyyyMMdd"
	public static String datetimeString(String pattern) {
		// New formatter on each call, as SimpleDateFormat isn't thread-safe; uses the default time
		// zone.
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
