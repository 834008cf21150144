/*
 * Holds the common error, error text and status fields that API response objects share.
 */
package it.lanvonor;

class StandardApiResponse {
    public String error;
    public String error_text;
    public String status;
}
