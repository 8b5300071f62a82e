package dalrebex.dailyfish.utils;

import android.util.Patterns;

/**
 * Validators for text from forms and from server replies.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * False for null, for blank text and for the text "null", which is what a JSON null reads as
     * through getString.
     */
    public static boolean isValidString(String s) {
        return s != null && !s.trim().isEmpty() && !s.trim().equalsIgnoreCase("null");
    }

    /**
     * The text as typed must be an e-mail address; surrounding spaces make it invalid, since the
     * text is sent as it is.
     */
    public static boolean isValidEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * A mobile number: exactly 10 digits, nothing else, since the text is sent as it is.
     */
    public static boolean isValidPhone(String s) {
        return s != null && s.matches("[0-9]{10}");
    }
}
