package com.neusoft.neuchild.series.syhb.utils;

import java.util.regex.Pattern;

/**
 * Input rules.
 */
public class RegexUtils {

    /** A mainland mobile number: 11 digits starting with 1 and a second digit of 3 to 9. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Null is rejected, and the whole string must match. For example, 13812345678 passes, while
     * 12812345678 and +8613812345678 do not.
     */
    public static boolean checkMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
