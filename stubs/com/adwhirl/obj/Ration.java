/*
 * Stand-in for AdWhirl's share of one ad network: there is no ad mediation service here, so it
 * holds nothing.
 */
package com.adwhirl.obj;

public class Ration {
}
