/*
 * Feedback reply type, adding nothing to StandardApiResponse's fields.
 */
package it.lanvonor;

class FeedbackResponse extends StandardApiResponse {

}
