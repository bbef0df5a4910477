/*
 * Lists the keys of an open PKCS#11 token connection, optionally narrowed by a certificate filter;
 * only parameters 0 and 4 are read.
 */
package lu.fenvorix.nexu.flow.operation;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.List;
import java.util.stream.Collectors;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.CertificateFilter;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.generic.Pkcs11SignatureTokenAdapter;

/**
 * Params (SignatureTokenConnection, NexuAPI, Product, ProductAdapter, CertificateFilter or null):
 * the keys of the token that match the filter.
 */
public class ListPrivateKeyOperation extends AbstractCompositeOperation<List<DSSPrivateKeyEntry>> {

	@Override
	public OperationResult<List<DSSPrivateKeyEntry>> perform() {
		SignatureTokenConnection token = (SignatureTokenConnection) params[0];
		// Index 4 is read even when there is no filter, so callers must always pass all five
		// parameters, as SignatureFlow does with three nulls.
		CertificateFilter filter = (CertificateFilter) params[4];
		// Any other connection type, null included, yields NO_TOKEN instead of a cast failure.
		if (!(token instanceof Pkcs11SignatureTokenAdapter)) {
			return new OperationResult<>(CoreOperationStatus.NO_TOKEN);
		}
		try {
			List<DSSPrivateKeyEntry> keys = ((Pkcs11SignatureTokenAdapter) token).getKeys();
			return new OperationResult<>(filter == null ? keys
					: keys.stream().filter(k -> filter.matches(k.getCertificate())).collect(Collectors.toList()));
		} catch (Exception e) {
			// Token and certificate parsing errors surface as an unchecked NexuException.
			throw new NexuException(e);
		}
	}
}
