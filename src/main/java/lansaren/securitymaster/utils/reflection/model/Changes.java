/*
 * Holds a JSON-bound map from string keys to RecordClassInfo entries.
 */
package lansaren.securitymaster.utils.reflection.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class Changes {
    @JsonProperty
    public Map<String, RecordClassInfo> changes;
}
