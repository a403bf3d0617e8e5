/*
 * Reads an event message's securities binary as US-ASCII text, and splits it into a
 * semicolon-separated list.
 */
package lansaren.securitymaster.utils;

import lansaren.securitymaster.messages.EventMessage;

import java.nio.charset.StandardCharsets;

public class SMUtils {

    /**
     * @param eventMessage - message
     * @return securities string or null if securities list not set.
     */
    public static String getSecurities(EventMessage eventMessage) {
        // Null means the securities list was not set.
        if (eventMessage.getSecuritiesBinary() == null)
            return null;
        byte[] buffer = new byte[eventMessage.getSecuritiesBinary().size()];
        eventMessage.getSecuritiesBinary().getBytes(buffer);
        return new String(buffer, StandardCharsets.US_ASCII);
    }

    public static String[] getSecuritiesArray(EventMessage eventMessage) {
        String s = getSecurities(eventMessage);
        // split drops trailing empty strings, so A;B; gives [A, B], while an empty buffer gives
        // one empty string.
        return s == null ? null : s.split(";");
    }
}
