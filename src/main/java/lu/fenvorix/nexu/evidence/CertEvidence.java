/*
 * Holds one certificate evidence record as received from the backend inside a
 * CertEvidenceResponse, with setters and getters for every field. Boxed types let any field stay
 * null when the JSON omits it. toString builds a one-line label from the id, userAdd, the English
 * title of the certificate type, and the creation time, which is parsed and reformatted by
 * convertDateTime. The other date fields are kept as raw strings and are never parsed here.
 */
package lu.fenvorix.nexu.evidence;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class CertEvidence {

    /**
     * Getters return null for unset fields. For example, String.valueOf(getId()) yields the text
     * "null".
     */
    private Integer id;
    private Boolean active;
    private Boolean waitingForPayment;
    private Boolean isWithoutOrder;
    private Boolean isProlongation;
    private String dn;
    private String userId;
    private String userAdd;
    private EnumType certificateEvidenceType;
    private EnumType certificateType;
    private EnumType certificateStatus;
    private EnumType certificateEvidenceStatus;
    /**
     * validFrom and validTo are stored exactly as received, and nothing in this class parses or
     * checks them.
     */
    private String validFrom;
    private String validTo;
    private String creationTime;
    private String algorithm;
    private Integer keyLength;
    private Integer daysValid;

    /**
     * creationTime must be set and must match convertDateTime's input pattern, otherwise toString
     * throws. For example, id 7, userAdd "u1" and no certificate type give "7 - u1 @ " followed by
     * the reformatted time. A missing userAdd is printed as "null".
     */
    @Override
    public String toString() {
        // The leading space is added only when a type exists, so a missing type does not leave a
        // double space before "@".
        String certType = getCertificateType() != null ? " " + getCertificateType().getTitleEn() : "";
        return id + " - " + userAdd + certType + " @ " + convertDateTime(creationTime);
    }

    /**
     * The input needs exactly three fraction digits and an offset such as Z or +02, or parsing
     * throws DateTimeParseException. The offset is read but dropped on output without conversion,
     * so the result shows the clock time of the input's own offset. Passing null throws
     * NullPointerException.
     */
    protected String convertDateTime(String input) {
        // Define the input date-time formatter
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        // Parse the input string to a ZonedDateTime object
        ZonedDateTime zdt = ZonedDateTime.parse(input, inputFormatter);
        // Define the output date-time formatter
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Convert ZonedDateTime to the desired string format
        return zdt.format(outputFormatter);
    }

    public Integer getId() {
        return id;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getWaitingForPayment() {
        return waitingForPayment;
    }

    public Boolean getIsWithoutOrder() {
        return isWithoutOrder;
    }

    public Boolean getIsProlongation() {
        return isProlongation;
    }

    public String getDn() {
        return dn;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserAdd() {
        return userAdd;
    }

    public EnumType getCertificateEvidenceType() {
        return certificateEvidenceType;
    }

    public EnumType getCertificateType() {
        return certificateType;
    }

    public EnumType getCertificateStatus() {
        return certificateStatus;
    }

    public EnumType getCertificateEvidenceStatus() {
        return certificateEvidenceStatus;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public Integer getKeyLength() {
        return keyLength;
    }

    public Integer getDaysValid() {
        return daysValid;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setWaitingForPayment(Boolean waitingForPayment) {
        this.waitingForPayment = waitingForPayment;
    }

    public void setIsWithoutOrder(Boolean isWithoutOrder) {
        this.isWithoutOrder = isWithoutOrder;
    }

    public void setIsProlongation(Boolean isProlongation) {
        this.isProlongation = isProlongation;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserAdd(String userAdd) {
        this.userAdd = userAdd;
    }

    public void setCertificateEvidenceType(EnumType certificateEvidenceType) {
        this.certificateEvidenceType = certificateEvidenceType;
    }

    /**
     * Inside this class only getTitleEn of this value is read, and only by toString.
     */
    public void setCertificateType(EnumType certificateType) {
        this.certificateType = certificateType;
    }

    public void setCertificateStatus(EnumType certificateStatus) {
        this.certificateStatus = certificateStatus;
    }

    public void setCertificateEvidenceStatus(EnumType certificateEvidenceStatus) {
        this.certificateEvidenceStatus = certificateEvidenceStatus;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    /**
     * The value is not validated here. A malformed string is accepted and fails only later, when
     * toString parses it.
     */
    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setKeyLength(Integer keyLength) {
        this.keyLength = keyLength;
    }

    public void setDaysValid(Integer daysValid) {
        this.daysValid = daysValid;
    }

}
