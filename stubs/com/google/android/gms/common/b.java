/*
 * Stands in for Play services' GooglePlayServicesUtil under its obfuscated name
 * com.google.android.gms.common.b: the stand-in map brings no open-source licence text.
 */
package com.google.android.gms.common;

import android.content.Context;

public class b {

	/** getOpenSourceSoftwareLicenseInfo */
	public static String b(Context context) {
		return "";
	}
}
