// Stand-in for DSS (eu.europa.ec.joinup.sd-dss) PasswordInputCallback of the old package layout (not on Maven Central).
package eu.europa.esig.dss.token;

public interface PasswordInputCallback {

    char[] getPassword();
}
