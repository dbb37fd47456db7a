/*
 * Turns one JSON request into a locale-formatted number or date string, and wraps the result or
 * the reason for failure back into JSON. format parses the request and picks a java.text formatter
 * from the kind and options. It then formats the value and returns {"value":...}. An unknown kind
 * returns {"error":"unsupported"}, and any exception raised while parsing or formatting is caught
 * and its message returned as the error. The private style helper maps option names to DateFormat
 * constants.
 */
package org.telegram.utils.twidget;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Intl formatting for widgets. A request is {"kind":"number"|"date","locale":tag,"value":v,
 * "options":{...}}; the answer is {"value":text} or {"error":reason}.
 */
final class WidgetSandboxIntl {

    private WidgetSandboxIntl() {
    }

    static String format(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            // A missing locale falls back to "en-US"; a tag Locale.forLanguageTag cannot parse
            // gives an undetermined locale rather than an exception.
            Locale locale = Locale.forLanguageTag(request.optString("locale", "en-US"));
            JSONObject options = request.optJSONObject("options");
            // Without an options object an empty one is used, so every later lookup takes its
            // default.
            if (options == null) options = new JSONObject();
            String text;
            switch (request.optString("kind")) {
                case "number": {
                    String style = options.optString("style", "decimal");
                    // "percent" multiplies by 100 and adds the sign, so 0.25 gives "25%" in en-US;
                    // "currency" uses the locale's currency layout; any other style, including the
                    // default "decimal", gets a plain number format.
                    NumberFormat format = "percent".equals(style) ? NumberFormat.getPercentInstance(locale)
                            : "currency".equals(style) ? NumberFormat.getCurrencyInstance(locale) : NumberFormat.getNumberInstance(locale);
                    // Currency style requires a "currency" code: getString throws when it is
                    // missing and Currency.getInstance throws on an unknown code, and both end in
                    // the error reply.
                    if ("currency".equals(style)) format.setCurrency(Currency.getInstance(options.getString("currency")));
                    // Digit limits apply only when given; the maximum is set last, so a maximum
                    // below the minimum lowers the minimum too.
                    if (options.has("minimumFractionDigits")) format.setMinimumFractionDigits(options.getInt("minimumFractionDigits"));
                    if (options.has("maximumFractionDigits")) format.setMaximumFractionDigits(options.getInt("maximumFractionDigits"));
                    format.setGroupingUsed(options.optBoolean("useGrouping", true));
                    text = format.format(request.getDouble("value"));
                    break;
                }
                case "date": {
                    int date = style(options.optString("dateStyle", "medium"));
                    String timeStyle = options.optString("timeStyle", "");
                    // An empty timeStyle means date only; any non-empty name adds the time, even
                    // an unknown one, which style maps to MEDIUM.
                    DateFormat format = timeStyle.isEmpty() ? DateFormat.getDateInstance(date, locale) : DateFormat.getDateTimeInstance(date, style(timeStyle), locale);
                    // Without timeZone the formatter keeps the default zone; TimeZone.getTimeZone
                    // gives GMT for an unrecognised ID instead of failing.
                    if (options.has("timeZone")) format.setTimeZone(TimeZone.getTimeZone(options.getString("timeZone")));
                    // value is read as epoch milliseconds; a non-numeric value makes getLong throw
                    // and produces the error reply.
                    text = format.format(new Date(request.getLong("value")));
                    break;
                }
                default:
                    return new JSONObject().put("error", "unsupported").toString();
            }
            return new JSONObject().put("value", text).toString();
        } catch (Exception e) {
            // The reply is built with JSONObject.quote instead of put; String.valueOf turns a null
            // message into the text "null".
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /**
     * Anything other than full, long or short, including "medium" itself, gives MEDIUM.
     */
    private static int style(String name) {
        switch (name) {
            case "full": return DateFormat.FULL;
            case "long": return DateFormat.LONG;
            case "short": return DateFormat.SHORT;
            default: return DateFormat.MEDIUM;
        }
    }
}
