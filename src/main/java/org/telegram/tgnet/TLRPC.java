/*
 * Groups the plain data types that are sent and received, as public-field classes extending
 * TLObject.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {

    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public boolean bot;
    }

    public static class InputGroupCall extends TLObject {
        public long id;
        public long access_hash;
    }

    public static class Update extends TLObject {
    }

    public static class Updates extends TLObject {
        /**
         * An Updates may carry one update here besides the list; MessagesController checks both.
         */
        public Update update;
        /**
         * Starts empty rather than null, so callers can loop over it without a null check.
         */
        public ArrayList<Update> updates = new ArrayList<>();
    }

    public static class TL_error extends TLObject {
        /**
         * ConnectionsManager uses -1, with the text NETWORK_UNAVAILABLE, when there is no
         * connection.
         */
        public int code;
        public String text;

        public TL_error(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    public static class TL_dataJSON extends TLObject {
        public String data;
    }

    public static class TL_userWallet extends TLObject {
        public String address;
        public long balance;
        public byte[] public_key;
        public byte[] state_init;
    }

    public static abstract class WidgetQueryType extends TLObject {
        /**
         * Both widget query kinds carry the wallet through this shared field.
         */
        public TL_userWallet wallet;
    }

    public static class TL_widgetQueryTypeSentTransaction extends WidgetQueryType {
        public String msg_hash;
    }

    public static class TL_widgetQueryTypeSignData extends WidgetQueryType {
        public TL_dataJSON sign_data;
    }
}
