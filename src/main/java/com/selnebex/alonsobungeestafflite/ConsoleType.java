/*
 * Kinds of log line that ConsoleSender maps to a colour and prefix.
 */
package com.selnebex.alonsobungeestafflite;

public enum ConsoleType {
    GOOD,
    INFO,
    ERROR,
    DEBUG,
    DEBUGFREE,
}
