/*
 * Plain data holder for one promotion entry, filled by Gson from field names.
 */
package it.lanvonor;

class Promotion {
	public String title;
	public String start;
	public String end;
	public String conditions;
	public String running;
	public String country_id;
	public String operator_id;
	public String country;
	public String operator;
}
