/*
 * Stand-in for AdWhirl's manager of ad networks: there is no ad mediation service here, and only
 * one network, so there is no rollover order to reset.
 */
package com.adwhirl;

public class AdWhirlManager {
	public void resetRollover() {
	}
}
