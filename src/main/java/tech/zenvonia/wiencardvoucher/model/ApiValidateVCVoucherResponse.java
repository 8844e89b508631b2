package tech.zenvonia.wiencardvoucher.model;

/**
 * Backend answer to a coupon validation, with the voucher holder's names in "data".
 */
public class ApiValidateVCVoucherResponse extends ApiResponse {

    private CCSFirstLastName data;

    public CCSFirstLastName getData() {
        return data;
    }
}
