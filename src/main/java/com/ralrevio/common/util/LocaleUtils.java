/*
 * Exposes the platform's US locale as a shared constant.
 */
package com.ralrevio.common.util;

import java.util.Locale;

public abstract class LocaleUtils {

	public static final Locale US = Locale.US;
}
