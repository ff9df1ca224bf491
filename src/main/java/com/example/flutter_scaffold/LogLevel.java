/*
 * Log severity levels, each carrying the one-letter string passed to the logger.
 */
package com.example.flutter_scaffold;

public enum LogLevel {
    //===日志级别===
    d("d"), i("i"), w("w"), e("e");

    private final String level;

    LogLevel(String level) {
        this.level = level;
    }

    public final String getLevel() {
        return level;
    }
}
