/*
 * Immutable pair of a response body and its HttpStatus.
 */
package lu.fenvorix.nexu.api.plugin;

/**
 * An HTTP answer: its body text and status.
 */
public class HttpResponse {

    private final String content;

    private final HttpStatus httpStatus;

    public HttpResponse(String content, HttpStatus status) {
        this.content = content;
        this.httpStatus = status;
    }

    public String getContent() {
        return content;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String toString() {
        // The whole content is printed, so a long body gives an equally long string.
        return "HttpResponse[status=" + httpStatus + ", content=" + content + "]";
    }
}
