/*
 * Holds one shared status code as a static field.
 */
package app.config;

public abstract class Limits {
    /**
     * Not final, so any assignment changes it for every reader.
     */
    public static int printerAbsentStatus = 4;
}
