/*
 * Stand-in for Smaato's error codes: there is no ad server here.
 */
package com.smaato.SOMA;

public enum ErrorCode {
	NO_AD_AVAILABLE
}
