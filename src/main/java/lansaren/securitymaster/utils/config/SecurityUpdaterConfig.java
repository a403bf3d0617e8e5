/*
 * Holds one map from string keys to string lists, empty by default.
 */
package lansaren.securitymaster.utils.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityUpdaterConfig {

    public Map<String, List<String>> classes = new HashMap<>();

}
