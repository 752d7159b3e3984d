package taldelin.jsonata;

import taldelin.exception.InvalidJsonataQueryException;

import com.api.jsonata4java.Expression;
import com.api.jsonata4java.expressions.ParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the named JSONata queries and applies their compiled expressions to JSON text.
 */
public class JsonataService implements JsonataServiceInterface {

    private static final Logger logger = LoggerFactory.getLogger(JsonataService.class);
    private static final String EXTENSION = ".jsonata";
    private static final ObjectMapper mapper = new ObjectMapper();

    private final Map<String, JsonataQuery> map = new TreeMap<>();

    /**
     * Registers each NAME.jsonata of the directory as the query NAME; a file that can't be read
     * is registered as a query that carries the error.
     */
    public JsonataService(String jsonataDirectoryPath) {
        File[] files = new File(jsonataDirectoryPath).listFiles((directory, name) -> name.endsWith(EXTENSION));
        // listFiles gives null when the path is not a readable directory, and the service then
        // starts with no queries.
        if (files == null) {
            logger.warn("No JSONata directory: " + jsonataDirectoryPath);
            return;
        }
        for (File file : files) {
            // Strips the suffix, so purchase-order-numbers.jsonata becomes purchase-order-numbers.
            String name = file.getName().substring(0, file.getName().length() - EXTENSION.length());
            try {
                register(new JsonataQuery(name, Files.readString(file.toPath())));
            } catch (IOException e) {
                register(JsonataQuery.createErrorResult(name, null, "Could not read " + file, e));
            }
        }
    }

    @Override
    public void register(JsonataQuery jsonataQuery) {
        logger.info("Registering JSONata query " + jsonataQuery.getName());
        // A later query with the same name replaces the earlier one, and the TreeMap keeps names
        // sorted.
        map.put(jsonataQuery.getName(), jsonataQuery);
    }

    @Override
    public Map<String, JsonataQuery> getMap() {
        // Returns the live map, so a caller that adds or removes entries changes what this service
        // holds.
        return map;
    }

    /**
     * Returns the result as JSON text, or null when the expression selects nothing.
     */
    @Override
    public String transform(String data, Expression expression) {
        try {
            JsonNode result = expression.evaluate(mapper.readTree(data));
            return result == null ? null : mapper.writeValueAsString(result);
        } catch (ParseException | IOException e) {
            // Malformed data and a failing evaluation both surface as
            // InvalidJsonataQueryException, so callers can't tell the two apart by type.
            throw new InvalidJsonataQueryException(e.getMessage(), e);
        }
    }
}
