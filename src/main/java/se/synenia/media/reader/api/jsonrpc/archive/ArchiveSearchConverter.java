/*
 * Turns JSON text into an ArchiveSearchResultTO using one Jackson ObjectMapper held in a static
 * field, so every instance shares it once it is built.
 */
package se.synenia.media.reader.api.jsonrpc.archive;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;

public class ArchiveSearchConverter {
    private static ObjectMapper objectMapper;

    /**
     * Built on the first call. Unknown JSON properties are ignored, and the Joda module lets
     * publication dates parse as LocalDate.
     */
    public ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.registerModule(new JodaModule());
        }
        return objectMapper;
    }

    /**
     * The input is read as a single result object, not as an array.
     */
    public ArchiveSearchResultTO readJsonList(String jsonArray) throws IOException {
        return getObjectMapper().readValue(jsonArray, TypeFactory.defaultInstance()
                .constructType(ArchiveSearchResultTO.class));
    }
}
