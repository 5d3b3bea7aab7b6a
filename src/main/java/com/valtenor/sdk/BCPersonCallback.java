package com.valtenor.sdk;

import java.util.List;

/**
 * Results of the calls of a person.
 */
public interface BCPersonCallback {
    void onDidLoadTeams(List<BCTeam> teams);

    void onDidCreateTeam(BCTeam team);

    /**
     * Carries no team; it only reports that the deletion finished.
     */
    void onDidDeleteTeam();

    void onDidFailWithError(BCError error);
}
