/*
 * LogLevel matches the real library's two levels, so nothing here differs.
 */
package com.orhanobut.logger;

/**
 * Stand-in for orhanobut Logger 1.x's LogLevel: not the real library. FULL logs, NONE is silent.
 */
public enum LogLevel {
    FULL,
    NONE
}
