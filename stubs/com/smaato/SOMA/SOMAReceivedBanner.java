/*
 * Stand-in for a banner that Smaato's server sent: there is no ad server here, so it is blank.
 */
package com.smaato.SOMA;

public class SOMAReceivedBanner {
}
