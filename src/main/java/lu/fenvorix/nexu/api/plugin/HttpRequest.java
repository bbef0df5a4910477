package lu.fenvorix.nexu.api.plugin;

import java.io.InputStream;

/**
 * Read-only view of an HTTP request: parameters, target and body stream.
 */
public interface HttpRequest {

	/**
	 * Returns the value of a parameter name
	 * 
	 * @param name
	 * @return string
	 */
	String getParameter(String name);

	/**
	 * Returns the target or URI
	 * 
	 * @return string
	 */
	String getTarget();

	/**
	 * Returns the request body
	 * 
	 * @return inputstream
	 */
	InputStream getInputStream();

}
