/*
 * Holds the mutable inputs for one signature request: an OCRA question and response, file data as
 * a string, and a certificate id, each with a getter and setter.
 */
package lu.fenvorix.nexu;

/**
 * Input data for a digital signature.
 */
public class DigitalSignatureInputData {

    private String ocraQuestion;

    private String ocraResponse;

    private String fileData;

    private int certId;


    /**
     * A no-argument instance gets empty strings and -1, so its getters return non-null strings and
     * a certId of -1.
     */
    public DigitalSignatureInputData() {
        this.ocraQuestion = "";
        this.ocraResponse = "";
        this.fileData = "";
        this.certId = -1;
    }


    /**
     * Stores every argument as given, with no null or range check.
     */
    public DigitalSignatureInputData(String ocraQuestion, String ocraResponse, String fileData, int certId) {
        this.ocraQuestion = ocraQuestion;
        this.ocraResponse = ocraResponse;
        this.fileData = fileData;
        this.certId = certId;
    }


    public String getOcraQuestion() {
        return ocraQuestion;
    }


    public void setOcraQuestion(String ocraQuestion) {
        this.ocraQuestion = ocraQuestion;
    }


    public String getOcraResponse() {
        return ocraResponse;
    }


    public void setOcraResponse(String ocraResponse) {
        this.ocraResponse = ocraResponse;
    }


    public String getFileData() {
        return fileData;
    }


    public void setFileData(String fileData) {
        this.fileData = fileData;
    }


    public int getCertId() {
        return certId;
    }


    public void setCertId(int certId) {
        this.certId = certId;
    }
}
