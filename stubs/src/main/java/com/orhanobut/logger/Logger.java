package com.orhanobut.logger;

/**
 * Stand-in for orhanobut Logger 1.x's Logger: not the real library. init sets the global
 * settings; t gives a Printer for one tag.
 */
public final class Logger {
    static Settings settings = new Settings();

    private Logger() {
    }

    public static Settings init(String tag) {
        settings = new Settings();
        settings.tag = tag;
        return settings;
    }

    /**
     * The methodCount argument is ignored here, while the real Logger prints that many stack
     * frames for this tag.
     */
    public static Printer t(String tag, int methodCount) {
        return new Printer(tag);
    }
}
