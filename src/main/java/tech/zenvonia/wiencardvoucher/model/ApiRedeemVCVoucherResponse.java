package tech.zenvonia.wiencardvoucher.model;

/**
 * Backend answer to a coupon redemption.
 */
public class ApiRedeemVCVoucherResponse extends ApiResponse {
}
