/*
 * Tells whether the default locale's language code is Korean, "ko".
 */
package app.util;

import java.util.Locale;

public class DisplayUtil
{
	public static boolean isKorean()
	{
		return Locale.getDefault().getLanguage().equals("ko");
	}
}
