package constants;

/**
 * Public mutable strings; any code may reassign them at runtime.
 */
public class Constants {

    public static String firstConstant  = "kurtain constant4";
    public static String secondConstant = "kurtain constant5";
    public static String thirdConstant  = "kurtain constant6";
    public static String fourthConstant = "kurtain constant7";
}
