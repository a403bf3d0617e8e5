// Stand-in for the outside utility library (lansaren.anvil.util), which no registry serves.
package lansaren.anvil.util.clock;

public interface EpochClock {

    /** Milliseconds since the epoch. */
    long time();
}
