/*
 * Stand-in for the tick database client's message base class (the real client can't be had).
 * Every typed message, RawMessage and GenericInstrument extend it.
 */
package lansaren.qsrv.hf.pub;

public class InstrumentMessage implements Cloneable {
    private CharSequence symbol;
    private InstrumentType instrumentType = InstrumentType.CUSTOM;
    private long timestamp = Long.MIN_VALUE;

    public CharSequence getSymbol() {
        return symbol;
    }

    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol;
    }

    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    public long getTimeStampMs() {
        return timestamp;
    }

    public void setTimeStampMs(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public InstrumentMessage clone() {
        try {
            return (InstrumentMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
