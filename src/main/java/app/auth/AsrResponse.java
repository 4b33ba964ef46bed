/*
 * Immutable result of one token request: the HTTP status, the raw reply text, and an error text
 * that AsrClient fills for every status other than 200.
 */
package app.auth;

public class AsrResponse {
    private final int statusCode;
    private final String body;
    private final String errorMessage;

    public AsrResponse(int statusCode, String body, String errorMessage) {
        this.statusCode = statusCode;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    /** null when the token service answered 200. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
