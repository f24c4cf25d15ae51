/*
 * Maps four partner types to their stored type codes; code "4" has no constant here.
 */
package kd.bd.master.enums;

/**
 * 商务伙伴类型，按名称判重的四种；个人（"4"）按姓名和证件号判重
 */
public enum PartnerType {
    CORPORATEENTERPRISES("1"),
    NOCORPORATEENTERPRISES("2"),
    NONENTERPRISEUNIT("3"),
    INDIVIDUALHOUSEHOLD("5");

    private String value;

    PartnerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
