package com.phono.srtplight;

/**
 * Stand-in for the logger of the srtplight library, which is not served: the members the project
 * calls. A message at or under the level goes to stderr.
 */
public class Log {

    public static final int ERROR = 1, WARN = 2, INFO = 3, VERB = 4, DEBUG = 5;
    private static int level = INFO;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int l) {
        level = l;
    }

    public static void error(String s) {
        log(ERROR, "ERROR ", s);
    }

    public static void warn(String s) {
        log(WARN, "WARN ", s);
    }

    public static void info(String s) {
        log(INFO, "INFO ", s);
    }

    public static void verb(String s) {
        log(VERB, "VERB ", s);
    }

    public static void debug(String s) {
        log(DEBUG, "DEBUG ", s);
    }

    private static void log(int l, String tag, String s) {
        if (l <= level) {
            System.err.println(tag + System.currentTimeMillis() + " " + s);
        }
    }
}
