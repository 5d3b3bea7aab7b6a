package com.valtenor.sdk;

import android.os.Bundle;

import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides team caching and team management for a {@link com.valtenor.sdk.BCPerson}
 */
public class BCPersonApi {
    private static final String TAG = "BCPersonApi";

    protected Date mCachedTeamsAt;
    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;

    /**
     * The date and time the teams were cached
     * @return cached at
     * @hide
     */
    public Date getCachedTeamsAt() {
        return mCachedTeamsAt;
    }

    /**
     * The date and time the teams were cached
     * @param date cached at
     * @hide
     */
    public void setCachedTeamsAt(Date date) {
        mCachedTeamsAt = date;
    }

    /**
     * The teams the user has been invited to
     *
     * @return the team invites
     * @hide
     */
    public List<BCTeamInvite> getCachedTeamInvites() {
        // The returned list is backed by the cached array, so it is fixed-size and writes through
        // to it; null means invites were never cached, not an empty list.
        return (mCachedTeamInvites == null) ? null : Arrays.asList(mCachedTeamInvites);
    }

    /**
     * The teams the user has been invited to
     *
     * @param mCachedTeamInvites
     * @hide
     */
    public void setAllCachedTeamInvites(List<BCTeamInvite> mCachedTeamInvites) {
        // Stores a snapshot array; later changes to the passed list are not seen. A null list
        // throws.
        this.mCachedTeamInvites = mCachedTeamInvites.toArray(new BCTeamInvite[mCachedTeamInvites
                .size()]);
    }

    /**
     * The date the team invites were cached
     *
     * @return the date and time
     * @hide
     */
    public Date getCachedTeamInvitesAt() {
        return mCachedTeamInvitesAt;
    }

    /**
     * The date the team invites were cached
     *
     * @param mCachedTeamInvitesAt the date and time
     * @hide
     */
    public void setCachedTeamInvitesAt(Date mCachedTeamInvitesAt) {
        this.mCachedTeamInvitesAt = mCachedTeamInvitesAt;
    }

    /**
     * Each request method overwrites this single callback, so when calls overlap, results of an
     * earlier request go to the latest caller's callback.
     */
    private BCPersonCallback mPersonCallback;

    /**
     * The teams the user belongs to
     */
    protected Map<String, BCTeam> mTeamForKey = new ConcurrentHashMap<String, BCTeam>();

    /**
     * Returns all cached teams
     *
     * @return the teams
     */
    public List<BCTeam> getAllCachedTeams() {
        // A copy of the values is sorted so the map itself is never reordered or exposed.
        List<BCTeam> teams = new ArrayList<BCTeam>(mTeamForKey.values());
        return ListFilters.sortTeamsByName(teams, true);
    }

    public boolean hasTeamsCacheExpired() {
        return ExpiryChecker.isExpired(mCachedTeamsAt);
    }

    /**
     * The number of teams
     *
     * @return the number of teams
     */
    public int getTeamCount() {
        return mTeamForKey.size();
    }


    /**
     * Cache the teams given.
     *
     * @param teams The array of teams.
     * @hide
     */
    public void cacheTeamsFromArray(List<BCTeam> teams) {
        // A null list is ignored, leaving the cache and its contents unchanged.
        if (teams != null) {
            for (BCTeam team : teams) {
                cacheTeam(team);
            }
        }
    }

    /**
     * Cache the team given.
     *
     * @param team The team to cache.
     */
    public void cacheTeam(BCTeam team) {
        // Skip teams whose ID is blank or an empty UUID.
        if (!TextUtils2.isBlank(team.getTeamID()) && !TextUtils2.isEmptyUuid(team.getTeamID())) {
            mTeamForKey.put(team.getTeamID(), team);
        }
    }

    /**
     * Remove the team given from the cache.
     *
     * @param team
     */
    public void removeCachedTeam(BCTeam team) {
        // Null is ignored; removing an id that is not cached has no effect.
        if (team != null) {
            mTeamForKey.remove(team.getTeamID());
        }
    }

    /**
     * Retrieves the cached version of the team matching the team ID.
     *
     * @param teamID
     * @return team
     */
    public BCTeam getCachedTeamWithTeamID(String teamID) {
        return TextUtils2.isBlank(teamID) ? null : mTeamForKey.get(teamID);
    }

    /**
     * Retrieves all cached teams with the username of the owner person.
     *
     * @param person
     * @return team array
     */
    public List<BCTeam> getCachedTeamsWithOwner(BCPerson person) {
        return (person == null) ? null :
                ListFilters.sortTeamsByName(
                        ListFilters.filterByTeamOwner(
                                new ArrayList<BCTeam>(mTeamForKey.values()),
                                person.getUserName()),
                        true);
    }

    /**
     * Gets all the teams to which a person belongs.
     *
     * @param useCache Load teams from cache instead of from network.
     * @param callback A callback to catch any errors encountered
     */
    public void getTeams(boolean useCache, BCPersonCallback callback) {
        mPersonCallback = callback;
        // The cached list is returned only when asked for and not expired; otherwise the teams are
        // fetched and mOperationCallback reports them.
        if (useCache && (!hasTeamsCacheExpired())) {
            if (mPersonCallback != null) {
                mPersonCallback.onDidLoadTeams(getAllCachedTeams());
            }
        } else {
            BeaconCacheOperation operation = new BeaconCacheOperation();
            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
            operation.setUrl("teams");
            operation.execute(mOperationCallback, null);
        }
    }

    /**
     * Create a new team for the person.
     *
     * @param team     BCTeam object
     * @param callback A callback to catch any errors encountered
     */
    public void createTeam(BCTeam team, BCPersonCallback callback) {
        mPersonCallback = callback;
        try {
            // The team is turned into JSON with Gson and reparsed as a JSONObject for the request
            // body; on a JSONException only a log line is written and the callback is never
            // called.
            String json = GsonHolder.getGson().toJson(team, BCTeam.class);
            JSONObject bodyJson = new JSONObject(json);
            PostObjectsOperation operation = new PostObjectsOperation();

            operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
            operation.setUrl("teams");
            operation.setRequestBody(bodyJson);
            operation.execute(mOperationCallback, null);
        } catch (JSONException jsonException) {
            BCLog.Log.e(TAG, jsonException.toString());
        }
    }

    /**
     * Deletes the given team from the server and cache.
     *
     * @param team       The team to delete.
     * @param personCallback A callback to catch any errors encountered.
     */
    public void deleteTeam(BCTeam team, BCPersonCallback personCallback) {
        mPersonCallback = personCallback;

        // The team travels in the operation extras so that, when the delete reports progress, the
        // same team can be removed from the cache.
        Bundle extras = new Bundle();
        extras.putParcelable("ValteNorSDK_TEAM", team);
        DeleteObjectsOperation operation = new DeleteObjectsOperation();
        operation.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
        operation.setUrl("teams/" + team.getTeamID());
        operation.setExtras(extras);
        operation.execute(mOperationCallback);
    }

    /**
     * Handles the results of the team operations
     *
     * @hide
     */
    private OperationListener mOperationCallback = new OperationListener() {
        @Override
        public void onOperationComplete(BCOperation operation,
                                        Bundle resultExtras) {
            // A fetched list replaces the cached teams, so teams deleted elsewhere are dropped;
            // the cache time is set even if the list was null.
            if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                @SuppressWarnings("unchecked")
                List<BCTeam> teams = resultExtras.getParcelableArrayList("ValteNorSDK_TEAMS");

                // Cache the teams the user belongs to.
                if (teams != null) {
                    mTeamForKey.clear();
                }
                cacheTeamsFromArray(teams);
                mCachedTeamsAt = new Date();
                if (mPersonCallback != null) {
                    mPersonCallback.onDidLoadTeams(getAllCachedTeams());
                }
            } else if (operation.getType() == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                BCTeam team = (BCTeam) resultExtras.getParcelable("ValteNorSDK_TEAM");

                // Cache the team the user created.
                cacheTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidCreateTeam(team);
                }
            }
        }

        @Override
        public void onOperationProgress(BCOperation operation,
                                        Bundle resultExtras) {
            BCOperation.BCOperationType operationType =
                    (BCOperation.BCOperationType) resultExtras.getSerializable(
                            "ValteNorSDK_OPERATION_TYPE");

            // Deletion is handled in progress, not completion, and the type comes from the extras
            // rather than the operation.
            if (operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM) {
                // Delete the team the user deleted from the cache
                BCTeam team =
                        (BCTeam) resultExtras.getParcelable("ValteNorSDK_TEAM");
                removeCachedTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidDeleteTeam();
                }
            }
        }

        @Override
        public void onOperationFailed(BCOperation failedOperation, BCError error) {
            // Every failure goes to whichever callback was set last, whatever operation failed.
            if (mPersonCallback != null) {
                mPersonCallback.onDidFailWithError(error);
            }
        }
    };
}
