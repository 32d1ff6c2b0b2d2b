package org.braretro.util;

import java.util.UUID;

public class AssertUtil {
	/**
	 * null, an empty string, an empty array and an array holding only nulls count as empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return ((String) obj).length() == 0;
		}
		if (obj instanceof Object[]) {
			for (Object item : (Object[]) obj) {
				if (item != null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	public static String get32UUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
