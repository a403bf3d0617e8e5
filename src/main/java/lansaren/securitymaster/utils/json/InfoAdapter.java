/*
 * Gson deserializer that picks the concrete class for a JSON object from its "$type" string and
 * hands the object back to Gson as that class. deserialize reads the name and looks it up in a
 * per-instance cache. On a miss it asks getObjectClass to resolve the name against the raw type
 * being requested. getObjectClass first loads the name as a real class that must be a subtype of
 * that requested type, and otherwise falls back to a fixed set of security classes chosen by name
 * suffix. Resolved classes stay cached for the life of the adapter, but names that resolve to
 * nothing are not cached.
 */
package lansaren.securitymaster.utils.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import lansaren.timebase.api.messages.securities.Bond;
import lansaren.timebase.api.messages.securities.Currency;
import lansaren.timebase.api.messages.securities.ETF;
import lansaren.timebase.api.messages.securities.Equity;
import lansaren.timebase.api.messages.securities.ExchangeTradedSynthetic;
import lansaren.timebase.api.messages.securities.Future;
import lansaren.timebase.api.messages.securities.Index;
import lansaren.timebase.api.messages.securities.Option;

import java.lang.reflect.Type;
import java.util.HashMap;

public class InfoAdapter<T> implements JsonDeserializer<T>  {

    private final HashMap<String, Class<?>> cache = new HashMap<>();

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        // A missing "$type" member makes get return null, so getAsString throws before any lookup
        // happens.
        String type = object.get("$type").getAsString();

        Class<?> clazz = cache.get(type);
        if (clazz == null) {
            clazz = getObjectClass(type, TypeToken.get(typeOfT).getRawType());

            // No class was found, so the element deserializes to null and the name is resolved
            // again on the next call.
            if (clazz == null) {
                return null;
            }

            cache.put(type, clazz);
        }

        return context.deserialize(object, clazz);
    }

    /**
     * Tries the name as a fully qualified subclass of the expected type first, loaded without
     * initializing it, then maps it by suffix; the first matching suffix wins, e.g. "x.FooCurrency"
     * gives Currency.
     */
    private Class<?> getObjectClass(String className, Class<?> expected) {
        try {
            Class<?> clazz = Class.forName(className, false, InfoAdapter.class.getClassLoader());
            // A loadable class of the wrong type is turned into the same exception, so it also
            // falls through to the suffix mapping below.
            if (!expected.isAssignableFrom(clazz))
                throw new ClassNotFoundException(className + " is not a " + expected.getName());
            return clazz;
        } catch (ClassNotFoundException e) {
            if (className.endsWith("Currency")) {
                return Currency.class;
            }
            if (className.endsWith("Future")) {
                return Future.class;
            }
            if (className.endsWith("Option")) {
                return Option.class;
            }
            if (className.endsWith("Index")) {
                return Index.class;
            }
            if (className.endsWith("Equity")) {
                return Equity.class;
            }
            if (className.endsWith("ETF")) {
                return ETF.class;
            }
            if (className.endsWith("Bond")) {
                return Bond.class;
            }
            if (className.endsWith("Synthetic")) {
                return ExchangeTradedSynthetic.class;
            }

            // No suffix matched, and deserialize passes this null through as the result.
            return null;
        }
    }
}
