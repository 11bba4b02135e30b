/*
 * Lazily builds one shared Jackson ObjectMapper and creates readers from it. The mapper is strict:
 * unknown or ignored properties and invalid subtypes fail deserialization. Joda-Time types such as
 * DateTime are handled through JodaModule.
 */
package se.synenia.media.reader.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.datatype.joda.JodaModule;

public class JsonUtils
{
    private static ObjectMapper sObjectMapper = null;

    public static ObjectMapper getObjectMapper()
    {
        // The first call creates and configures the mapper; later calls return the same instance
        // unchanged.
        if (sObjectMapper == null)
        {
            sObjectMapper = new ObjectMapper();

            sObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
            sObjectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, true);
            sObjectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, true);

            VisibilityChecker defaultVisibilityChecker = sObjectMapper
                    .getSerializationConfig()
                    .getDefaultVisibilityChecker();
            // Fields, getters and setters are never auto-detected, while creators are found at any
            // visibility, so bound classes need annotations or creator methods.
            sObjectMapper.setVisibilityChecker(
                    defaultVisibilityChecker
                            .withFieldVisibility(JsonAutoDetect.Visibility.NONE)
                            .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                            .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                            .withCreatorVisibility(JsonAutoDetect.Visibility.ANY)
            );

            // Support for Joda-Time in Jackson (serialization and deserialization for e.g. DateTime)
            sObjectMapper.registerModule(new JodaModule());
        }

        return sObjectMapper;
    }

    public static ObjectReader newReader(Class clazz)
    {
        // Each call builds a new ObjectReader for the given type from the shared mapper.
        return getObjectMapper().reader(clazz);
    }
}
