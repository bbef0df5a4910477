/*
 * Adds no members; all behaviour comes from its Void-typed base class.
 */
package lu.fenvorix.nexu.view.ui;

import lu.fenvorix.nexu.view.core.AbstractUIOperationController;

public class NoUpdateController extends AbstractUIOperationController<Void>  {

}
