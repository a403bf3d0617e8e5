/*
 * Stand-in for the tick database client's security messages (the client can't be had): a future,
 * with the fields the security generators write.
 */
package lansaren.timebase.api.messages.securities;

public class Future extends GenericInstrument implements FutureInfo {
    private CharSequence rootSymbol;
    private long expirationDate;
    private long firstTradedDate;
    private long lastTradedDate;

    public CharSequence getRootSymbol() {
        return rootSymbol;
    }

    public void setRootSymbol(CharSequence rootSymbol) {
        this.rootSymbol = rootSymbol;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public long getFirstTradedDate() {
        return firstTradedDate;
    }

    public void setFirstTradedDate(long firstTradedDate) {
        this.firstTradedDate = firstTradedDate;
    }

    public long getLastTradedDate() {
        return lastTradedDate;
    }

    public void setLastTradedDate(long lastTradedDate) {
        this.lastTradedDate = lastTradedDate;
    }
}
