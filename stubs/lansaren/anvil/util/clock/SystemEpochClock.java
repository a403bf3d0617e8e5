// Stand-in for the outside utility library (lansaren.anvil.util), which no registry serves.
package lansaren.anvil.util.clock;

/** The system clock, in milliseconds. */
public final class SystemEpochClock implements EpochClock {

    public static final SystemEpochClock INSTANCE = new SystemEpochClock();

    private SystemEpochClock() {
    }

    @Override
    public long time() {
        return System.currentTimeMillis();
    }
}
