/*
 * Holds one query pair; with no setters, key and value stay as they were constructed.
 */
package app.api;

/**
 * One key=value pair that ApiClient appends to a request's query string as it is, so a value with
 * reserved characters must already be URL-encoded.
 */
public class QueryParam {
    private String key;
    private String value;

    public QueryParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }
}
