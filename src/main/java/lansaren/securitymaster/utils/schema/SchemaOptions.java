/*
 * Flags choosing which per-vendor fields the schema helper adds; the no-argument constructor, used
 * by DEFAULT, turns all three on.
 */
package lansaren.securitymaster.utils.schema;

public class SchemaOptions {
    public static final SchemaOptions SOR = new SchemaOptions(true, true, false);
    public static final SchemaOptions DEFAULT = new SchemaOptions();

    public boolean vendorTradable;
    public boolean vendorSymbol;
    public boolean vendorSymbolFeed;

    public SchemaOptions() {
        vendorSymbol = true;
        vendorSymbolFeed = true;
        vendorTradable = true;
    }

    /**
     * The argument order is tradable, symbol, feed, so SOR omits only the feed field.
     */
    public SchemaOptions(boolean vendorTradable, boolean vendorSymbol, boolean vendorSymbolFeed) {
        this.vendorTradable = vendorTradable;
        this.vendorSymbol = vendorSymbol;
        this.vendorSymbolFeed = vendorSymbolFeed;
    }
}
