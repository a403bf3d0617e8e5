/*
 * Loads rename metadata from JSON, such as the changes.json that ClassInfoWriter produces, and
 * returns its map of root class name to RecordClassInfo. Read or parse failures come out as
 * UncheckedIOException, so callers handle no checked exception.
 */
package lansaren.securitymaster.utils.reflection;

import com.fasterxml.jackson.databind.ObjectMapper;

import lansaren.securitymaster.utils.reflection.model.Changes;
import lansaren.securitymaster.utils.reflection.model.RecordClassInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

public class ClassInfoReader {
    private final ObjectMapper mapper = new ObjectMapper();

    public Map<String, RecordClassInfo> read(InputStream inputStream) {
        Changes changes;
        try {
            changes = mapper.readValue(inputStream, Changes.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return changes.changes;
    }
}
