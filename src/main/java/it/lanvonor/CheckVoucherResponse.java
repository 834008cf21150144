/*
 * Holds a checked voucher's currency, residue and expiration date as strings.
 */
package it.lanvonor;

class CheckVoucherResponse extends StandardApiResponse {
    public String expiration_date;
    public String currency;
    public String residue;
    public String voucher;
}
