/*
 * Gson target for RECHARGE_VOUCHER. Its tid is the key for the transaction searches in
 * ResultActivity.
 */
package it.lanvonor;

class RechargeVoucherResponse extends StandardApiResponse {
	public String tid;
}
