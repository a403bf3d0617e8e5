package lansaren.securitymaster.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query filter for the security master server: each key holds the values a record field may
 * have. The values of one key are sent joined with commas.
 */
public class Filter {
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public Filter put(String key, String... keyValues) {
        values.put(key, Arrays.asList(keyValues));
        return this;
    }

    public Set<String> keys() {
        return values.keySet();
    }

    public List<String> get(String key, List<String> defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }
}
