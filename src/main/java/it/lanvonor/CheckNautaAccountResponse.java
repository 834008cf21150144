/*
 * Holds the pin, operator and country fields returned by a Nauta account check.
 */
package it.lanvonor;

class CheckNautaAccountResponse extends StandardApiResponse {
    public String pin;
    public String operator_id;
    public String operator;
    public String operator_local_currency;
    public String country_id;
    public String country;
}
