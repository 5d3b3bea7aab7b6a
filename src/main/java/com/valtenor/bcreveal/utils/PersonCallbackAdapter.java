/*
 * BCPersonCallback stub in which every method, team loading, creation, deletion and error
 * reporting alike, does nothing until a subclass overrides it.
 */
package com.valtenor.bcreveal.utils;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCPersonCallback;
import com.valtenor.sdk.BCTeam;

import java.util.List;

public class PersonCallbackAdapter implements BCPersonCallback {
    @Override
    public void onDidLoadTeams(List<BCTeam> teams) {

    }

    @Override
    public void onDidCreateTeam(BCTeam myTeamRev1) {

    }

    @Override
    public void onDidDeleteTeam() {

    }

    @Override
    public void onDidFailWithError(BCError error) {

    }
}
