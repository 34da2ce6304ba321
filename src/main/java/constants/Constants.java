package constants;

/**
 * Preference keys of the unlock flags of theme pages 7 to 10; public mutable strings, so any
 * code may reassign them at runtime.
 */
public class Constants {

    public static String pageSevenUnlockKey = "kurtain constant4";
    public static String pageEightUnlockKey = "kurtain constant5";
    public static String pageNineUnlockKey  = "kurtain constant6";
    public static String pageTenUnlockKey   = "kurtain constant7";
}
