/*
 * Keeps API responses as JSON strings in DataProvider, one per ApiFunctions value, and turns them
 * back into typed response objects. storeObject serializes with Gson, and restoreObject reads the
 * string back and picks the response class for each of the six handled methods. A single shared
 * instance holds the Context used for every DataProvider lookup, so stored data outlives the
 * screen that wrote it.
 */
package it.lanvonor;

import android.content.Context;

import com.google.gson.Gson;

import it.lanvonor.models.ApiFunctions;

import util.DataProvider;

public class JsonParser {

	private static JsonParser sInstance = null;

	private Gson gson;
	private Context mContext;

	private JsonParser(Context context) {
		mContext = context;
		gson = new Gson();
	}

	/**
	 * Only the first caller's Context is kept. Later calls return the same instance and do not use
	 * their argument.
	 */
	public static JsonParser getInstance(Context context) {
		if (sInstance==null)
			sInstance = new JsonParser(context);

		return sInstance;
	}

	/**
	 * Returns null when the method has no case, when reading or parsing throws, or when the stored
	 * string is empty, since Gson yields null for empty input. Callers cast the result to the
	 * class chosen here.
	 */
	public Object restoreObject(ApiFunctions method) {

		Object o = null;

		try {

			switch (method) {

				case CHECK_VOUCHER:
					o = gson.fromJson(DataProvider.getInstance(mContext).getData(method), CheckVoucherResponse.class);
					break;

				case CHECK_NAUTA_ACCOUNT:
					o = gson.fromJson(DataProvider.getInstance(mContext).getData(method), CheckNautaAccountResponse.class);
					break;

				case RECHARGE_VOUCHER:
					o = gson.fromJson(DataProvider.getInstance(mContext).getData(method), RechargeVoucherResponse.class);
					break;

				case TRANSACTION_SEARCH:
					o = gson.fromJson(DataProvider.getInstance(mContext).getData(method), TransactionSearchResponse.class);
					break;

				case FEEDBACK:
					o = gson.fromJson(DataProvider.getInstance(mContext).getData(method), FeedbackResponse.class);
					break;

				case PROMOTIONS:
					o = gson.fromJson(DataProvider.getInstance(mContext).getData(method), PromotionsResponse.class);
					break;
					
				default:
					break;

			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return o;
	}

	public void storeObject(ApiFunctions method, Object o)
	{
		// A null object is stored as an empty string, so a later restoreObject for the same method
		// gives null again.
		if (o == null)
			DataProvider.getInstance(mContext).setData(method, "");
		else
			DataProvider.getInstance(mContext).setData(method, gson.toJson(o));
	}

}
