/*
 * Stand-in for the tick database client's security messages (the client can't be had): lists the
 * instrument classes derived from GenericInstrument.
 */
package lansaren.timebase.api.messages.securities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GenericInstrumentHelper {
    private static final List<Class<? extends GenericInstrument>> INSTRUMENTS = Collections.unmodifiableList(Arrays.asList(
        Currency.class, Future.class, Option.class, Index.class, Equity.class, ETF.class, Bond.class,
        ExchangeTradedSynthetic.class));

    private GenericInstrumentHelper() {
    }

    public static List<Class<? extends GenericInstrument>> getInstruments() {
        return INSTRUMENTS;
    }
}
