package com.orhanobut.logger;

/**
 * Stand-in for orhanobut Logger 1.x's Settings: not the real library. Holds the tag, the log
 * level and the method-count settings given to Logger.init.
 */
public class Settings {
    String tag = "PRETTYLOGGER";
    /**
     * These are stored but never read here; the real Logger prints this many stack frames.
     */
    int methodCount = 2;
    int methodOffset = 0;
    LogLevel logLevel = LogLevel.FULL;

    public Settings methodCount(int methodCount) {
        this.methodCount = methodCount;
        return this;
    }

    public Settings logLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public Settings methodOffset(int methodOffset) {
        this.methodOffset = methodOffset;
        return this;
    }
}
