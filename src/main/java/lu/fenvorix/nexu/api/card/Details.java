/*
 * Declares four detail levels a caller can choose from, with NONE first.
 */
package lu.fenvorix.nexu.api.card;

public enum Details {
	NONE,
	DETAILED,
	ATTRIBUTES, BRIEF
}
