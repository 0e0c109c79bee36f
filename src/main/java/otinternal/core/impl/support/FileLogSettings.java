/*
 * Both flags start false, so OTLogger writes no file until writeToFile is set.
 */
package otinternal.core.impl.support;

/**
 * Whether OTLogger writes to its file, and whether debug lines go there too.
 */
public class FileLogSettings {
    public static boolean verbose;
    public static boolean writeToFile;
}
