package yx.wbr;

/**
 * Stand-in for the WebRTC StatsReport (package yx.wbr): not the real library. The stand-in call
 * has no media and reports no stats, so this is only the type the app names.
 */
public class StatsReport {
}
