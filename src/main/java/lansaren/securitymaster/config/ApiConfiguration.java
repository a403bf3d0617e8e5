/*
 * Loads the YAML resource config.yaml from the classpath into an ApiConfiguration through Jackson,
 * then lets the gateway.url and gateway.protocol system properties override the matching server
 * fields.
 */
package lansaren.securitymaster.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;

public class ApiConfiguration {
    public ServerConfig smServer;

    @Override
    public String toString() {
        return "ApiConfiguration{" +
            "smServerApi=" + smServer +
            '}';
    }

    public static ApiConfiguration getConfig() {
        try {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            ApiConfiguration config = mapper.readValue(ApiConfiguration.class.getClassLoader().getResource("config.yaml"), ApiConfiguration.class);

            // A set system property replaces the value from the file; an unset one keeps the file
            // value.
            config.smServer.url = System.getProperty("gateway.url", config.smServer.url);
            config.smServer.protocol = System.getProperty("gateway.protocol", config.smServer.protocol);

            return config;
        } catch (IOException exc) {
            throw new RuntimeException("Couldn't load resources");
        }
    }
}
