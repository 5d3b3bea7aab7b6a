/*
 * Holds a category's ID and team ID and sends two kinds of request for it: an update that PUTs the
 * category as JSON, and an insights fetch with date-range parameters. Both requests report to one
 * shared listener, which checks the operation type and forwards the result to the callback stored
 * by the most recent call. Each call overwrites that callback and the saved range values. When two
 * calls overlap on one object, the earlier one's completion goes to the later caller's callback.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BCCategoryApi
{
	private static final String TAG = "BCCategoryApi";

	protected String id;
	protected String teamID;

	public String getCategoryID()
	{
		return id;
	}

	public void setCategoryID(String categoryID)
	{
		this.id = categoryID;
	}

	public String getTeamID()
	{
		return this.teamID;
	}

	public void setTeamID(String teamID)
	{
		this.teamID = teamID;
	}

	private BCCategoryCallback mCategoryCallback;
	private Date mEndDate;
	private BCInsights.BCInsightsPeriod mPeriod;
	private Long mDuration;

	/**
	 * Replaces the data of the caller's category with the values of the given {@link BCCategory} object.
	 *
	 * @param category A BCCategory object.
	 * @param callback The callback listener.
	 */
	public void updateCategory(BCCategory category, BCCategoryCallback callback)
	{
		this.mCategoryCallback = callback;
		try
		{
			// Gson serializes the given category to a string, which is then parsed into a
			// JSONObject for the request body.
			String json = GsonHolder.getGson().toJson(category, BCCategory.class);
			JSONObject jsObj = new JSONObject(json);


			PutObjectsRequestOperation updateCategoryOp = new PutObjectsRequestOperation();
			updateCategoryOp.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY);
			// The path uses this object's ID, not the argument's; for example, an ID of "42" gives
			// "categories/42".
			updateCategoryOp.setUrl("categories/" + this.id);
			updateCategoryOp.setJson(jsObj);
			updateCategoryOp.execute(mOperationCallback);
		}
		catch (JSONException e)
		{
			// A JSON failure is only logged: no request is sent and the callback is never called.
			BCLog.Log.e(TAG, e.toString());
		}
	}

	/**
	 * Requests insights information for the caller's category.
	 *
	 * @param endDate   The ending date of the range.
	 * @param period    The period of the range.
	 * @param duration  The duration of the range.
	 * @param callback  The callback listener.
	 */
	public void getCategoryInsightsForEndDate(Date endDate, BCInsights.BCInsightsPeriod period, long duration, final BCCategoryCallback callback)
	{
		// Saved so that the listener can stamp the range onto the returned insights. The long
		// duration is boxed into a non-null Long here.
		this.mCategoryCallback = callback;
		this.mEndDate = endDate;
		this.mPeriod = period;
		this.mDuration = duration;

		GetObjectsOperation getCategoryInsightsOp = new GetObjectsOperation();
		getCategoryInsightsOp.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS);
		// For example, team "t1" and category "c7" give "teams/t1/categories/c7/insights".
		getCategoryInsightsOp.setUrl("teams/" + teamID + "/categories/" + id + "/insights");

		String endDateString = DateFormatter.format(endDate);
		// The period is sent as its integer code, and the offset carries the device's time-zone
		// offset alongside the formatted end date.
		String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
		String durationString = String.valueOf(duration);
		String offset = TimeZoneOffsetHelper.getTimeZoneOffset();

		Map<String, String> params = new HashMap<String, String>();
		params.put("endDate", endDateString);
		params.put("period", periodString);
		params.put("duration", durationString);
		params.put("offset", offset);
		getCategoryInsightsOp.setParams(params);
		getCategoryInsightsOp.start(mOperationCallback);
	}

	private OperationListener mOperationCallback = new OperationListener()
	{

		@Override
		public void onOperationComplete(BCOperation operation, Bundle resultData)
		{
			if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_CATEGORY)
			{
				if (mCategoryCallback != null)
				{
					mCategoryCallback.onDidUpdateCategory();
				}
			}
			else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS)
			{
				// The insights come from the result bundle under this key. Each saved range value
				// replaces the returned one only when it is non-null.
				BCCategoryInsights insights = resultData.getParcelable("ValteNorSDK_CATEGORY_INSIGHTS");
				if (mEndDate != null)
				{
					insights.setEndDate(mEndDate);
				}
				if (mPeriod != null)
				{
					insights.setPeriod(mPeriod);
				}
				if (mDuration != null)
				{
					insights.setDuration(mDuration);
				}

				if (mCategoryCallback != null)
				{
					mCategoryCallback.onDidLoadCategoryInsights(insights);
				}
			}

		}

		@Override
		public void onOperationProgress(BCOperation operation, Bundle resultData)
		{
			// nothing to do here
		}

		@Override
		public void onOperationFailed(BCOperation operation, BCError error)
		{
			// Failures of both operation types go to this same callback method.
			if (mCategoryCallback != null)
			{
				mCategoryCallback.onDidFailWithError(error);
			}
		}

	};
}
