/*
 * Derives per-vendor field names, titles and schema fields from a vendor string, and recognises
 * such names again. The name templates append a suffix directly, so vendor "abc" gives
 * "abcSymbol", "abcSymbolFeed" and "abcTradable". The titles insert a space, as in "abc Symbol".
 * The symbol and feed fields share one varchar type instance, and the tradable field uses a
 * boolean one.
 */
package lansaren.securitymaster.utils.schema;

import lansaren.qsrv.hf.pub.md.BooleanDataType;
import lansaren.qsrv.hf.pub.md.NonStaticDataField;
import lansaren.qsrv.hf.pub.md.VarcharDataType;

import java.util.regex.Pattern;

public class FieldsHelper {
    private final static String SYMBOL = "%sSymbol";
    private final static String SYMBOL_FEED = "%sSymbolFeed";
    private final static String TRADABLE = "%sTradable";

    /**
     * These are whole-string patterns that accept only a lowercase ASCII prefix: "abcSymbol"
     * matches, but "AbcSymbol", "abc1Symbol" and a bare "Symbol" do not.
     */
    private final static String SYMBOL_PATTERN = "[a-z]+" + "Symbol";
    private final static String SYMBOL_FEED_PATTERN = "[a-z]+" + "SymbolFeed";
    private final static String TRADABLE_PATTERN = "[a-z]+" + "Tradable";

    private final static String SYMBOL_TITLE = "%s" + " Symbol";
    private final static String SYMBOL_FEED_TITLE = "%s" + " SymbolFeed";
    private final static String TRADABLE_TITLE = "%s" + " Tradable";

    private final static VarcharDataType VARCHAR_DT = new VarcharDataType("UTF8", true, true);
    private final static BooleanDataType BOOLEAN_DT = new BooleanDataType(true);

    static NonStaticDataField symbolField(String vendor) {
        return new NonStaticDataField(getSymbol(vendor), String.format(SYMBOL_TITLE, vendor), VARCHAR_DT);
    }

    static NonStaticDataField symbolFeedField(String vendor) {
        return new NonStaticDataField(getSymbolFeed(vendor), String.format(SYMBOL_FEED_TITLE, vendor), VARCHAR_DT);
    }

    static NonStaticDataField tradable(String vendor) {
        return new NonStaticDataField(getTradable(vendor), String.format(TRADABLE_TITLE, vendor), BOOLEAN_DT);
    }

    public static String getTradable(String vendor) {
        return String.format(TRADABLE, vendor);
    }

    public static String getSymbol(String vendor) {
        return String.format(SYMBOL, vendor);
    }

    public static String getSymbolFeed(String vendor) {
        return String.format(SYMBOL_FEED, vendor);
    }

    /**
     * True when the name fits any of the suffix patterns. "abcSymbolFeed" fails the Symbol
     * pattern, because the whole name must match, but it passes the SymbolFeed one.
     */
    public static boolean isCustomField(String fieldName) {
        return Pattern.matches(SYMBOL_PATTERN, fieldName) ||
                Pattern.matches(SYMBOL_FEED_PATTERN, fieldName) ||
                Pattern.matches(TRADABLE_PATTERN, fieldName);
    }
}
