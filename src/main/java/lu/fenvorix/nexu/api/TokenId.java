package lu.fenvorix.nexu.api;

import java.util.Objects;
import java.util.UUID;

/**
 * Names an open token connection across requests (JSON: {"id": "..."}).
 */
public class TokenId {

	private String id = UUID.randomUUID().toString();

	@Override
	public boolean equals(Object o) {
		return o instanceof TokenId && Objects.equals(id, ((TokenId) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
