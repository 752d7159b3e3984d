package taldelin.jsonata;

import com.api.jsonata4java.Expression;

import java.util.Map;

/**
 * Interface for a service supporting JSONata.
 * <p>
 * Applications may implement JSON transformations using multiple queries. Each query should
 * have a unique name. Queries are first registered with the service before they can be used.
 */
public interface JsonataServiceInterface {

    /**
     * Register a (query) object that can be used together with the {@link #transform(String, Expression)}
     * method in any subsequent calls.
     * @param jsonataQuery query to register for use
     */
    void register(JsonataQuery jsonataQuery);

    /**
     * Get map of all registered JsonataQuery instances.
     * @return all registered queries
     */
    Map<String, JsonataQuery> getMap();

    /**
     * Transform input data using the given Jsonata expression.
     * @param data data to transform encoded as JSON string
     * @param expression expression associated with the registered query object
     * @return transformed data
     */
    String transform(String data, Expression expression);

}
