package lu.fenvorix.nexu.evidence;

/**
 * A code-list entry of the backend, e.g. a certificate status ({"id": 1, "titleEn": "Valid"}).
 */
public class EnumType {

    private Integer id;
    private String titleEn;

    public Integer getId() {
        return id;
    }

    public String getTitleEn() {
        return titleEn;
    }

}
