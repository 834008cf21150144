/*
 * API response for a transaction search that adds a result and a timestamp to the standard fields.
 */
package it.lanvonor;

class TransactionSearchResponse extends StandardApiResponse {
    public String result;
    public String timestamp;
}
