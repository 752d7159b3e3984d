package taldelin.jsonata;

import com.api.jsonata4java.Expression;
import com.api.jsonata4java.expressions.ParseException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSONata query, all you need is a name and the actual expression to be run. When the
 * query is constructed, the expression is compiled so that it can be applied to JSON-formatted
 * input data to produce output data.
 * <p>
 * Usage (with JSONataService injected as dependency):
 * <pre>
 *     var query = new JsonataQuery("myQuery","expression");
 *     jsonataService.register(query);
 *
 *     var transformed = jsonataService.transform(inputData, query.getCompiledExpression());
 * </pre>
 */
public class JsonataQuery {

    private static final Logger logger = LoggerFactory.getLogger(JsonataQuery.class);

    private final String name;
    private final String expressionText;
    private final Expression compiledExpression;
    private final String syntaxError;

    /**
     * Construct a JsonataQuery object by compiling the query text.
     * The compiled expression is not serialized with this object.
     *
     * @param name unique name of the query
     * @param queryText the actual JSONata query as text
     */
    public JsonataQuery(String name, String queryText) {
        this.name = name;
        // The public constructor never throws on bad syntax; a compile failure leaves
        // compiledExpression null and syntaxError holding the parser message, so callers must
        // check isCompiled() before transforming.
        expressionText = queryText;
        Expression localExpression = null;
        String localSyntaxError = null;
        try {
            localExpression = Expression.jsonata(expressionText);
            logger.info("Compiled expression: {}", localExpression);
        } catch (ParseException | IOException e) {
            logger.warn("Unable to compile JSONata query " + name, e);
            localSyntaxError = e.getMessage();
        }
        // Fields are final, so both are assigned once here from locals; exactly one of
        // compiledExpression and syntaxError ends up non-null when the parser reports a message.
        compiledExpression = localExpression;
        syntaxError = localSyntaxError;
    }

    /**
     * Constructs a "dummy" query without a compiled expression that carries an error.
     * @param name query name
     * @param queryText query text
     * @param errorMessage error encountered when trying to compile the query
     */
    private JsonataQuery(String name, String queryText, String errorMessage) {
        // Skips compilation entirely, so isCompiled() is always false for queries built this way.
        this.name = name;
        expressionText = queryText;
        compiledExpression = null;
        syntaxError = errorMessage;
    }

    /**
     * Create an empty JsonataQuery that contains an error.
     * @param queryName name of query
     * @param queryText query text itself
     * @param errorMessage a short description of the error encountered
     * @param e exception that was thrown causing the error
     * @return an empty query with error message set
     */
    public static JsonataQuery createErrorResult(String queryName, String queryText, String errorMessage, Exception e) {
        // The stored message joins the caller's description and the exception text, e.g. "Read
        // failed" and "timeout" give "Read failed: timeout"; e must not be null.
        return new JsonataQuery(queryName, queryText, errorMessage + ": " + e.getMessage());
    }

    /**
     * @return query name
     */
    public String getName() {
        return name;
    }

    /**
     * @return raw JSONata expression
     */
    public String getExpressionText() {
        return expressionText;
    }

    /**
     * @return get compiled query to be transformed
     */
    @JsonIgnore
    public Expression getCompiledExpression() {
        return compiledExpression;
    }

    /**
     * @return true when query was successfully compiled
     */
    public boolean isCompiled() {
        // Compilation success is judged by the expression alone, not by syntaxError, which may
        // also be null if the parser gave no message.
        return compiledExpression != null;
    }

    /**
     * @return syntax error message or null when query was successfully compiled
     */
    public String getSyntaxError() {
        return syntaxError;
    }

}
