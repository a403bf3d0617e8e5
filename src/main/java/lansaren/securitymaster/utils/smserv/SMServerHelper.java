/*
 * Builds a two-way lookup between each vendor's symbol and another named field, using the vendors
 * list of any SMInfoSource.
 */
package lansaren.securitymaster.utils.smserv;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import lansaren.util.collections.generated.ObjectToObjectHashMap;

public class SMServerHelper {
    /**
     * Each vendor adds symbol to field value and field value to symbol in one map. Both fields
     * must be present, and a later duplicate key overwrites an earlier entry.
     */
    public static ObjectToObjectHashMap<String, String> vendorPluginMapping(SMInfoSource client, String fieldName) {
        JsonArray array = client.getVendors();
        ObjectToObjectHashMap<String, String> result = new ObjectToObjectHashMap<>();
        array.forEach(e -> {
                    JsonObject object = e.getAsJsonObject();
                    String symbol = object.get("symbol").getAsString();
                    String pluginId = object.get(fieldName).getAsString();
                    result.put(symbol, pluginId);
                    result.put(pluginId, symbol);
                }
        );
        return result;
    }


}
