/*
 * Gson target for PROMOTIONS: the standard response fields plus a list of promotions.
 */
package it.lanvonor;

import java.util.List;

class PromotionsResponse extends StandardApiResponse {
	public List<Promotion> promotions;
}
