/*
 * Shares one Gson instance for all JSON reading and writing. Its adapter writes a CertificateToken
 * as a single Base64 string of the certificate's DER encoding and reads such a string back into a
 * CertificateToken.
 */
package lu.fenvorix.nexu.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import eu.europa.esig.dss.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * JSON of the program (Gson). A CertificateToken travels as the Base64 of its DER encoding.
 */
public final class GsonHelper {

    /**
     * nullSafe writes a null token as JSON null and reads JSON null back as null, so the adapter's
     * own methods never receive null.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(CertificateToken.class, new CertificateTokenAdapter().nullSafe())
            .create();

    private GsonHelper() {
    }

    /** Null for an empty text. */
    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    private static final class CertificateTokenAdapter extends TypeAdapter<CertificateToken> {

        @Override
        public void write(JsonWriter out, CertificateToken token) throws IOException {
            try {
                // Uses standard Base64 without line breaks.
                out.value(Base64.getEncoder().encodeToString(token.getCertificate().getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new IOException(e);
            }
        }

        @Override
        public CertificateToken read(JsonReader in) throws IOException {
            try {
                // The MIME decoder ignores line breaks and other characters outside the Base64
                // alphabet, so wrapped Base64 text still decodes.
                byte[] der = Base64.getMimeDecoder().decode(in.nextString());
                // The cast holds because an X.509 CertificateFactory produces X509Certificate
                // instances.
                return new CertificateToken((X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der)));
            } catch (CertificateException | IllegalArgumentException e) {
                // Bad Base64 and bad DER both become a JsonParseException, which reaches the
                // caller of fromJson.
                throw new JsonParseException("Invalid certificate", e);
            }
        }
    }
}
