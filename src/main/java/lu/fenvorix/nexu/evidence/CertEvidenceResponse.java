/*
 * Wraps the backend's page of evidence records. content holds the CertEvidence list and stays null
 * if the JSON lacks that field.
 */
package lu.fenvorix.nexu.evidence;

import java.util.List;

public class CertEvidenceResponse {

    private List<CertEvidence> content;

    public List<CertEvidence> getContent() {
        return content;
    }

    public void setContent(List<CertEvidence> content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "CertEvidenceResponse(content=" + getContent() + ")";
    }

}
