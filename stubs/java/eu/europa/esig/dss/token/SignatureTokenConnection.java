// Stand-in for DSS (eu.europa.ec.joinup.sd-dss) SignatureTokenConnection of the old package layout (not on Maven
// Central): an open connection to a signing token.
package eu.europa.esig.dss.token;

public interface SignatureTokenConnection {

    void close();
}
