/*
 * Stand-in for AdWhirl's layout settings: there is no ad service here to send them, so they hold
 * a blue-grey background and white text.
 */
package com.adwhirl.obj;

public class Extra {
	public int bgRed = 0x33, bgGreen = 0x55, bgBlue = 0x77;
	public int fgRed = 0xff, fgGreen = 0xff, fgBlue = 0xff;
}
