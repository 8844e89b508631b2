package tech.zenvonia.wiencardvoucher.model;

/**
 * First and last name of a voucher's holder.
 */
public class CCSFirstLastName {

    private String firstname;
    private String lastname;

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }
}
