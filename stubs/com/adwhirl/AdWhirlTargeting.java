/*
 * Stand-in for AdWhirl's targeting: there is no ad service here, and it knows no gender and no
 * keywords.
 */
package com.adwhirl;

public class AdWhirlTargeting {
	public enum Gender {
		UNKNOWN, MALE, FEMALE
	}

	public static Gender getGender() {
		return Gender.UNKNOWN;
	}

	public static String getKeywords() {
		return null;
	}
}
