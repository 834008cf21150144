/*
 * Lists the API operations: account and voucher checks, voucher recharge, transaction search,
 * feedback and promotions.
 */
package it.lanvonor.models;

public enum ApiFunctions {
    CHECK_NAUTA_ACCOUNT, CHECK_VOUCHER, RECHARGE_VOUCHER, TRANSACTION_SEARCH, FEEDBACK, PROMOTIONS
}
