/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

public abstract class AnalyticsBase {
}
