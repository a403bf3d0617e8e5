/*
 * Gson deserializer that lets fields declared as the CryptoFacilitiesMarginLevelInfo interface be
 * read, by deserializing the same JSON as the concrete CryptoFacilitiesMarginLevel class, which
 * Gson can instantiate.
 */
package lansaren.securitymaster.utils.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import lansaren.securitymaster.messages.CryptoFacilitiesMarginLevel;
import lansaren.securitymaster.messages.CryptoFacilitiesMarginLevelInfo;

import java.lang.reflect.Type;

public class CryptoFacilitiesMarginLevelAdapter implements JsonDeserializer<CryptoFacilitiesMarginLevelInfo> {
    @Override
    public CryptoFacilitiesMarginLevelInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return context.deserialize(json, CryptoFacilitiesMarginLevel.class);
    }
}
