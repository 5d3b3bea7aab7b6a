/*
 * Before each test, the API server starts from a seed file, and the SDK gets its base URL,
 * credentials and app token. The main looper is paused, so callbacks posted to it run only while
 * await idles it. After each test the server stops.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valtenor.bcreveal.utils.PersonCallbackAdapter;
import com.valtenor.bcreveal.utils.TeamCallbackAdapter;
import com.valtenor.stubs.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's requests against the API stand-in over HTTPS: paged lists walked to the last page,
 * and an error body of the server handed to the callback.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RequestRulesTest {

    private ApiStandIn api;

    @Before
    public void connect() throws Exception {
        api = new ApiStandIn("stubs/api-seed.json");
        api.start();
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, api.baseUrl()));
        ValteNorSDK.setCredentialsWithUserName("demo", "demo-password");
        ValteNorSDK.setAppToken("reveal-app-token");
    }

    @After
    public void disconnect() {
        api.stop();
    }

    /**
     * Polls for up to 15 seconds, idling the paused main looper on each pass so queued callbacks
     * can run. On timeout it returns quietly, and the following get() yields null.
     */
    private static void await(AtomicReference<?> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pagedListsAreWalkedToTheLastPage() throws Exception {
        // 30 added teams plus the seeded one make 31, more than one page of 25, so a second page
        // must be fetched.
        for (int i = 0; i < 30; i++) {
            api.addTeam("Team " + i, "7d0b2a3e-1f4c-4e59-9a51-3c2f8f0e6a11");
        }
        AtomicReference<List<BCTeam>> teams = new AtomicReference<>();
        new BCPerson().getTeams(false, new PersonCallbackAdapter() {
            @Override
            public void onDidLoadTeams(List<BCTeam> loaded) {
                teams.set(new ArrayList<>(loaded));
            }
        });
        await(teams);
        assertEquals(31, teams.get().size());
        // Either order of the query parameters is accepted.
        assertTrue(api.requests.contains("GET /teams?page=2&perPage=25") || api.requests.contains("GET /teams?perPage=25&page=2"));
    }

    @Test
    public void aRefusedUpdateReachesTheCallbackWithTheServersMessage() throws Exception {
        // A team holding only an id and a count is enough to send. The blank name makes the server
        // refuse the update with 422 and its own message.
        BCTeam team = GsonHolder.getGson().fromJson("{\"id\":\"2c9e7a54-8b1d-4f3a-b6e2-5a7d9c0f1b22\",\"siteCount\":1}", BCTeam.class);
        team.setName(" ");
        AtomicReference<BCError> error = new AtomicReference<>();
        team.updateTeam(team, new TeamCallbackAdapter() {
            @Override
            public void onDidFailWithError(BCError e) {
                error.set(e);
            }
        });
        await(error);
        assertEquals(422, error.get().getStatusCode());
        assertTrue(error.get().getMessage().contains("Name is required"));
    }
}
