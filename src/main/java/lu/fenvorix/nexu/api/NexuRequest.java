package lu.fenvorix.nexu.api;

/**
 * Base of the requests the REST routes receive.
 */
public class NexuRequest {
}
