/*
 * Gson deserializer for BinaryArrayReadOnly fields: the JSON value is read by Gson's own byte[]
 * handling and wrapped in a BinaryArray, the concrete type returned for the read-only interface.
 */
package lansaren.securitymaster.utils.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import rtmath.containers.BinaryArray;
import rtmath.containers.interfaces.BinaryArrayReadOnly;

public class BinaryArrayAdapter implements JsonDeserializer<BinaryArrayReadOnly> {
    @Override
    public BinaryArrayReadOnly deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new BinaryArray((byte[]) context.deserialize(json, byte[].class));
    }
}
