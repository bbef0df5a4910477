// Stand-in for DSS (eu.europa.ec.joinup.sd-dss) CRLValidity of the old package layout (not on Maven Central):
// the outcome of the checks CRLUtils makes on a CRL against its issuer certificate.
package eu.europa.esig.dss.crl;

public class CRLValidity {

    boolean issuerX509PrincipalMatches;
    boolean signatureIntact;
    boolean crlSignKeyUsage;
    /** true when the CRL carries no critical extension unknown to the checker, i.e. true means acceptable (SmartCardBaseController requires it true). */
    boolean unknownCriticalExtension;

    public boolean isIssuerX509PrincipalMatches() {
        return issuerX509PrincipalMatches;
    }

    public boolean isSignatureIntact() {
        return signatureIntact;
    }

    public boolean isCrlSignKeyUsage() {
        return crlSignKeyUsage;
    }

    public boolean isUnknownCriticalExtension() {
        return unknownCriticalExtension;
    }

    public boolean isValid() {
        return issuerX509PrincipalMatches && signatureIntact && crlSignKeyUsage && unknownCriticalExtension;
    }

    @Override
    public String toString() {
        return "CRLValidity[issuerX509PrincipalMatches=" + issuerX509PrincipalMatches + ", signatureIntact=" + signatureIntact
                + ", crlSignKeyUsage=" + crlSignKeyUsage + ", unknownCriticalExtension=" + unknownCriticalExtension + "]";
    }
}
