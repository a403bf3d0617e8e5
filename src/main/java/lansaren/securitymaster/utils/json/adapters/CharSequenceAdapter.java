package lansaren.securitymaster.utils.json.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * CharSequence is an interface, so Gson needs this to read a JSON string into such a field.
 */
public class CharSequenceAdapter implements JsonDeserializer<CharSequence> {
    @Override
    public CharSequence deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return json.isJsonNull() ? null : json.getAsString();
    }
}
