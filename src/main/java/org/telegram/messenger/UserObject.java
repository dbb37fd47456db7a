/*
 * Builds a display name from the trimmed first and last names, falling back to the username.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/**
 * Display names of users.
 */
public class UserObject {

    public static String getUserName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String first = user.first_name == null ? "" : user.first_name.trim();
        String last = user.last_name == null ? "" : user.last_name.trim();
        // First " Ann " with last "Lee" gives "Ann Lee"; with no last name just "Ann"; with both
        // empty the username, or "" when that is null.
        String name = TextUtils.isEmpty(last) ? first : TextUtils.isEmpty(first) ? last : first + " " + last;
        return TextUtils.isEmpty(name) && user.username != null ? user.username : name;
    }

    public static String getPublicUsername(TLRPC.User user) {
        return user == null || TextUtils.isEmpty(user.username) ? null : user.username;
    }
}
