/*
 * Gson deserializer that answers requests for the KrakenFeesInfo interface by deserializing the
 * JSON as the concrete KrakenFees class, giving Gson a type it can instantiate.
 */
package lansaren.securitymaster.utils.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import lansaren.securitymaster.messages.KrakenFees;
import lansaren.securitymaster.messages.KrakenFeesInfo;

import java.lang.reflect.Type;

public class KrakenFeesAdapter implements JsonDeserializer<KrakenFeesInfo> {
    @Override
    public KrakenFeesInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return context.deserialize(json, KrakenFees.class);
    }
}
