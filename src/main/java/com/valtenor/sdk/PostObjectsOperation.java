/*
 * Sends a POST for one BCOperation and reports the outcome to an OperationListener. The body comes
 * from one of two sources. With an OperationHandler, execute() serialises the pending beacon
 * visits or events from the handler's Bundle into it. Without one, it is the body set beforehand
 * with setRequestBody. The response callback decodes the created object for the operation type
 * into the operation's Bundle and hands that Bundle to the listener, while failures are forwarded
 * unchanged.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostObjectsOperation extends BCOperation {

    private Bundle bundle;
    private PostTask postTask;
    private JSONObject requestBody;
    private OperationListener listener;

    /**
     * Created lazily so the response callback always has a Bundle to fill, even when none was
     * built for the request.
     */
    public Bundle getBundle() {
        if(bundle == null) {
            this.bundle = new Bundle();
        }
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }

    public static PostObjectsOperation createBeaconVisitsOperation() {
        PostObjectsOperation o = new PostObjectsOperation();
        o.setType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        o.setUrl("beaconvisits");
        return o;
    }

    public static PostObjectsOperation createEventsOperation() {
        PostObjectsOperation o = new PostObjectsOperation();
        o.setType(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        o.setUrl("events");
        return o;
    }

    public PostObjectsOperation() {}

    public void execute(OperationListener listener, OperationHandler cache) {
        BCLog.Log.d("BCPostObjectsRequestOperation", "Executing operation " + this.getType());
        this.listener = listener;

        // With a handler, the body is built from its data; a non-positive operation code or a null
        // bundle ends execute() with no request and no listener call.
        if(cache != null) {
            int code = cache.getOperationCode(this.getType());
            if(code > 0) {
                this.bundle = cache.buildOperationBundle(code, this.getType());
            } else {
                return;
            }
            if(this.bundle == null) {
                return;
            }

            try {
                // Gson serialises the list, and the text is reparsed into an org.json array
                // wrapped under beaconVisits or events. On JSONException the error is logged and
                // whatever requestBody was already set is sent.
                if(this.getType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    List<BCBeaconVisit> visits = this.bundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                    JSONArray visitsJsonArray = new JSONArray(GsonHolder.getGson().toJson(visits.toArray(), BCBeaconVisit[].class));
                    this.requestBody = new JSONObject().put("beaconVisits", visitsJsonArray);
                } else if(this.getType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    List<BCEvent> events = this.bundle.getParcelableArrayList("ValteNorSDK_EVENTS");
                    JSONArray eventsJsonArray = new JSONArray(GsonHolder.getGson().toJson(events.toArray(), BCEvent[].class));
                    this.requestBody = new JSONObject().put("events", eventsJsonArray);
                }
            } catch (JSONException e) {
                BCLog.Log.e("BCPostObjectsRequestOperation", e.toString());
            }

        }
        // Without a handler, or for types other than visits and events, the body set through
        // setRequestBody is posted.
        this.postTask = new PostTask();
        this.postTask.setPath(this.getUrl());
        this.postTask.setCallback(this.callback);
        this.postTask.executeOnExecutor(OperationThreadPool.executor, new JSONObject[]{this.requestBody});

    }

    private ErrorOrStringReceiver callback = new ErrorOrStringReceiver() {
        @Override
        public void onResult(String jsonResult) {
            // The bundle may already hold the request data from the handler; results are added
            // alongside it.
            Bundle b = getBundle();
            if (!TextUtils2.isBlank(jsonResult)) {
                JsonObject rootObj = (new JsonParser()).parse(jsonResult).getAsJsonObject();
                // CREATE_CATEGORIES reads the same single category key as CREATE_CATEGORY;
                // START_PURRING keeps the raw JSON text rather than a parsed object.
                if (getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                    BCTeam team = GsonHolder.getGson().fromJson(rootObj.get("team"), BCTeam.class);
                    b.putParcelable("ValteNorSDK_TEAM", team);
                } else if(getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                    BCApp app = GsonHolder.getGson().fromJson(rootObj.get("app"), BCApp.class);
                    b.putParcelable("ValteNorSDK_APP", app);
                } else if(getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                    BCSiteInternal site = GsonHolder.getGson().fromJson(rootObj.get("site"), BCSiteInternal.class);
                    b.putParcelable("ValteNorSDK_SITE", site);
                } else if(getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                    BCCategory category = GsonHolder.getGson().fromJson(rootObj.get("category"), BCCategory.class);
                    b.putParcelable("ValteNorSDK_CATEGORY", category);
                } else if(getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                    BCCategory category = GsonHolder.getGson().fromJson(rootObj.get("category"), BCCategory.class);
                    b.putParcelable("ValteNorSDK_CATEGORY", category);
                }  else if(getType() == BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                    BCBeaconInternal beacon = GsonHolder.getGson().fromJson(rootObj.get("beacon"), BCBeaconInternal.class);
                    b.putParcelable("ValteNorSDK_BEACON", beacon);
                } else if(getType() == BCOperationType.BC_OPERATION_TYPE_START_PURRING) {
                    b.putString("ValteNorSDK_START_PURRING", jsonResult);
                }
            }
            // Completion is reported even for a blank body, with the bundle then left unchanged.
            listener.onOperationComplete(PostObjectsOperation.this, b);
        }

        @Override
        public void onError(BCError error) {
            listener.onOperationFailed(PostObjectsOperation.this, error);
        }
    };


    @Override
    public synchronized void cancel() {
        if(this.postTask != null) {
            this.postTask.cancel(true);
        }
        // The state becomes cancelled even when no post task was started.
        this.setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
