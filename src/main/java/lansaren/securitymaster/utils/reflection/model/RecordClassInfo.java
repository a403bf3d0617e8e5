/*
 * Holds two JSON-bound string-to-string maps, both starting as empty HashMaps rather than null.
 */
package lansaren.securitymaster.utils.reflection.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class RecordClassInfo {
    @JsonProperty
    public Map<String, String> typesMapping = new HashMap<>();

    @JsonProperty
    public Map<String, String> fieldsMapping = new HashMap<>();
}
