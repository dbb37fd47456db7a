/*
 * Looks up string resources through the application context, which ApplicationLoader must already
 * have set.
 */
package org.telegram.messenger;

import android.text.SpannableStringBuilder;

public class LocaleController {

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    /** Fills %n$s placeholders of the string with the arguments, keeping the arguments' spans. */
    public static SpannableStringBuilder formatSpannable(int res, Object... args) {
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(res));
        for (int i = 0; i < args.length; i++) {
            String placeholder = "%" + (i + 1) + "$s";
            CharSequence value = args[i] instanceof CharSequence ? (CharSequence) args[i] : String.valueOf(args[i]);
            // Only the first occurrence of each placeholder is replaced, and a missing one is
            // skipped: "%1$s sent %2$s" with ("Ann", 5) becomes "Ann sent 5", the 5 going through
            // String.valueOf.
            int index = builder.toString().indexOf(placeholder);
            if (index >= 0) {
                builder.replace(index, index + placeholder.length(), value);
            }
        }
        return builder;
    }
}
