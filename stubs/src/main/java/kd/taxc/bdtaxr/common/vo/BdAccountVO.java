/* Replacement of the base tax library (kd.taxc.bdtaxr): a general-ledger account (bd_accountview). */
package kd.taxc.bdtaxr.common.vo;

public class BdAccountVO {
    private Long id;
    private String number;
    private String name;

    public BdAccountVO(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
