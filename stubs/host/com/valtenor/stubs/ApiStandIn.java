/*
 * Stand-in for the REST API the SDK talks to, which cannot be reached here. An HTTPS server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) with the certificate the build makes
 * (target/api-stub.p12), keeping its data in memory, seeded from stubs/api-seed.json. The SDK is
 * pointed at it through its own option BC_OPTION_API_BASE_URL (see pointSdkHere()). It answers the
 * paths, headers and bodies the SDK uses: people log in with their password, apps are found by
 * token, and teams, sites, categories, apps, beacons, regions, versions, visits and insights are
 * kept and computed from what is stored.
 */
package com.valtenor.stubs;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valtenor.sdk.ValteNorSDK;

import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiStandIn {

    public static final String KEYSTORE = "target/api-stub.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final int PER_PAGE = 25;
    private static final long LATENCY_MILLIS = 80;

    private final Map<String, Map<String, JsonObject>> store = new HashMap<>();
    private final JsonObject lookups = new JsonObject();
    private final List<JsonObject> teammates = new ArrayList<>();
    private final Map<String, List<JsonObject>> versions = new HashMap<>();
    private final List<JsonObject> visits = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> invites = new ArrayList<>();
    private HttpsServer server;

    /** Requests as they arrived: "METHOD path?query". */
    public final List<String> requests = new ArrayList<>();

    public ApiStandIn(String seedPath) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String kind : new String[]{"persons", "teams", "apps", "sites", "categories", "beaconRegions", "beacons"}) {
            Map<String, JsonObject> table = table(kind);
            for (JsonElement e : seed.getAsJsonArray(kind)) {
                table.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
        }
        for (JsonElement e : seed.getAsJsonArray("teammates")) {
            teammates.add(e.getAsJsonObject());
        }
        for (String kind : new String[]{"teamRoles", "platformTypes", "siteAccessTypes", "beaconModes", "beaconLoudnesses", "targetSpeeds"}) {
            lookups.add(kind, seed.getAsJsonArray(kind));
        }
    }

    private Map<String, JsonObject> table(String kind) {
        return store.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** Starts on a free port of 127.0.0.1 and makes this JVM's HTTPS connections trust it. */
    public synchronized void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpsServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** The value for the SDK's option BC_OPTION_API_BASE_URL. */
    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /**
     * Points the SDK at this stand-in with its option BC_OPTION_API_BASE_URL, set now and kept
     * where the SDK keeps its saved options, so that a start after the SDK stopped finds it too.
     */
    public void pointSdkHere() {
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, baseUrl()));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(ValteNorSDK.BC_OPTION_API_BASE_URL, baseUrl()).commit();
    }

    /** Adds a team the person owns, as if it had been made before. */
    public synchronized void addTeam(String name, String ownerID) {
        JsonObject team = new JsonObject();
        String id = UUID.randomUUID().toString();
        team.addProperty("id", id);
        team.addProperty("name", name);
        team.addProperty("ownerID", ownerID);
        team.addProperty("createdAt", now());
        table("teams").put(id, team);
        JsonObject membership = new JsonObject();
        membership.addProperty("teamID", id);
        membership.addProperty("personID", ownerID);
        membership.addProperty("roleID", 1);
        teammates.add(membership);
    }

    /** Adds a site to a team, as if it had been made before. */
    public synchronized void addSite(String name, String teamID) {
        JsonObject site = new JsonObject();
        String id = UUID.randomUUID().toString();
        site.addProperty("id", id);
        site.addProperty("teamID", teamID);
        site.addProperty("name", name);
        site.add("customValues", new JsonArray());
        site.addProperty("createdAt", now());
        site.addProperty("modifiedAt", now());
        table("sites").put(id, site);
    }

    /** Stores an invite to the team for the address, as if a teammate had sent it before. */
    public synchronized void addInvite(String teamID, String teamName, String email) {
        JsonObject invite = new JsonObject();
        invite.addProperty("mTeamID", teamID);
        invite.addProperty("mTeamName", teamName);
        invite.addProperty("mEmail", email);
        invites.add(invite);
    }

    /** The stored site of that name, or null. */
    public synchronized JsonObject site(String name) {
        return named("sites", name);
    }

    /** The stored beacon of that name, or null. */
    public synchronized JsonObject beacon(String name) {
        return named("beacons", name);
    }

    /** The stored category of that name, or null. */
    public synchronized JsonObject category(String name) {
        return named("categories", name);
    }

    private JsonObject named(String kind, String name) {
        for (JsonObject o : table(kind).values()) {
            if (name.equals(str(o, "name"))) {
                return o;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> visits() {
        return new ArrayList<>(visits);
    }

    // ---------------------------------------------------------------- transport

    private static final class Reply extends RuntimeException {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply fail(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.add("validationErrors", new JsonObject());
        return new Reply(status, body);
    }

    private static final class Call {
        String method;
        String[] path;
        Map<String, String> query = new HashMap<>();
        JsonObject body;
        String token;
        String userName;
        String password;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Answers take as long as a short trip over a network would, not the microseconds of the
        // loopback interface.
        try {
            Thread.sleep(LATENCY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        call.path = rawPath.replaceAll("^/+|/+$", "").split("/");
        if (rawQuery != null) {
            // Values are percent-decoded as a server does; a '+' the SDK leaves unencoded stays a '+'.
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    call.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8).trim());
                }
            }
        }
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length > 0) {
            JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            call.body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "ValteNor ", 0, 9)) {
            String decoded = new String(Base64.getDecoder().decode(auth.substring(9).trim()), StandardCharsets.UTF_8);
            String[] parts = decoded.split(":", 3);
            call.token = parts[0];
            if (parts.length == 3) {
                call.userName = parts[1];
                call.password = parts[2];
            }
        }
        int status = 200;
        JsonElement reply;
        synchronized (this) {
            requests.add(call.method + " " + rawPath + (rawQuery == null ? "" : "?" + rawQuery));
            try {
                reply = route(call);
            } catch (Reply r) {
                status = r.status;
                reply = r.body;
            } catch (RuntimeException e) {
                status = 400;
                reply = fail(400, String.valueOf(e)).body;
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ---------------------------------------------------------------- routing

    private JsonElement route(Call c) {
        String[] p = c.path;
        String m = c.method;
        String first = p[0];
        int n = p.length;
        switch (first) {
            case "account":
                JsonObject user = personView(login(c));
                // The invites addressed to the person come with the account, where the SDK reads them.
                JsonArray own = new JsonArray();
                for (JsonObject invite : invites) {
                    if (str(user, "email").equalsIgnoreCase(str(invite, "mEmail"))) {
                        own.add(invite);
                    }
                }
                user.add("mCachedTeamInvites", own);
                return single("user", user);
            case "platformtypes":
                return single("platformTypes", lookups.get("platformTypes"));
            case "beaconloudnesses":
                return single("beaconLoudnesses", lookups.get("beaconLoudnesses"));
            case "targetspeeds":
                return single("targetSpeeds", lookups.get("targetSpeeds"));
            case "siteaccesstypes":
                return single("siteAccessTypes", lookups.get("siteAccessTypes"));
            case "beaconmodes":
                return single("beaconModes", lookups.get("beaconModes"));
            case "teams":
                return teams(c, p, m, n);
            case "apps":
                return apps(c, p, m, n);
            case "teaminvites":
                if (m.equals("POST")) {
                    invites.add(c.body);
                    return single("teamInvite", c.body);
                }
                JsonArray list = new JsonArray();
                for (JsonObject invite : invites) {
                    if (invite.has("mTeamID") && invite.get("mTeamID").getAsString().equals(c.query.get("teamID"))) {
                        list.add(invite);
                    }
                }
                return single("teamInvites", list);
            case "sites":
                return sites(c, p, m, n);
            case "categories":
                if (m.equals("GET")) {
                    return page(c, "categories", filter("categories", "teamID", c.query.get("teamID")));
                }
                return crud(c, "categories", "category", n > 1 ? p[1] : null);
            case "beacons":
                return beacons(c, p, m, n);
            case "beacontransfer":
                return transfer(c);
            case "beaconvisits":
                for (JsonElement v : c.body.getAsJsonArray("beaconVisits")) {
                    JsonObject visit = v.getAsJsonObject();
                    visit.addProperty("appToken", c.token);
                    visits.add(visit);
                }
                return new JsonObject();
            case "events":
                for (JsonElement e : c.body.getAsJsonArray("events")) {
                    events.add(e.getAsJsonObject());
                }
                return new JsonObject();
            default:
                throw fail(404, "Not found");
        }
    }

    private JsonElement teams(Call c, String[] p, String m, int n) {
        JsonObject caller = caller(c);
        if (n == 1 && m.equals("GET")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject t : table("teams").values()) {
                if (caller == null || roleOf(t, caller) != null) {
                    mine.add(teamView(t, caller));
                }
            }
            return page(c, "teams", mine);
        }
        if (n == 1 && m.equals("POST")) {
            JsonObject team = created(c.body, "teams");
            team.addProperty("ownerID", caller.get("id").getAsString());
            JsonObject membership = new JsonObject();
            membership.addProperty("teamID", team.get("id").getAsString());
            membership.addProperty("personID", caller.get("id").getAsString());
            membership.addProperty("roleID", 1);
            teammates.add(membership);
            return single("team", teamView(team, caller));
        }
        JsonObject team = find("teams", p[1]);
        String teamID = p[1];
        if (n == 2) {
            if (m.equals("DELETE")) {
                table("teams").remove(teamID);
                return new JsonObject();
            }
            if (c.body != null && c.body.has("name") && str(c.body, "name").trim().isEmpty()) {
                throw fail(422, "Name is required");
            }
            merge(team, c.body);
            return single("team", teamView(team, caller));
        }
        switch (p[2]) {
            case "apps":
                if (n == 5) {
                    return single("appInsights", insights(c, visitsWhere(v -> p[3].equals(str(appByToken(str(v, "appToken")), "id")))));
                }
                return page(c, "apps", appViews(filter("apps", "teamID", teamID)));
            case "sites":
                if (n == 5) {
                    if (p[4].equals("insights")) {
                        return single("siteInsights", insights(c, visitsWhere(v -> p[3].equals(str(v, "siteID")))));
                    }
                    List<JsonObject> inSite = new ArrayList<>();
                    for (JsonObject b : filter("beacons", "teamID", teamID)) {
                        if (p[3].equals(str(b, "siteID"))) {
                            inSite.add(b);
                        }
                    }
                    return page(c, "beacons", inSite);
                }
                return page(c, "sites", siteViews(filter("sites", "teamID", teamID)));
            case "beacons":
                return page(c, "beacons", filter("beacons", "teamID", teamID));
            case "beaconRegions":
                return single("beaconRegions", toArray(filter("beaconRegions", "teamID", teamID)));
            case "teammates": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject membership : teammates) {
                    if (teamID.equals(str(membership, "teamID"))) {
                        JsonObject mate = new JsonObject();
                        mate.addProperty("id", str(membership, "personID") + ":" + teamID);
                        mate.add("person", personView(find("persons", str(membership, "personID"))));
                        mate.add("teamRole", role(membership.get("roleID").getAsInt()));
                        list.add(mate);
                    }
                }
                return page(c, "teammates", list);
            }
            case "alerts":
                return page(c, "alerts", new ArrayList<>());
            case "insights":
                return single("teamInsights", insights(c, visitsWhere(v -> teamID.equals(teamOfVisit(v)))));
            case "categories":
                return single("categoryInsights", insights(c, visitsWhere(v -> beaconHasCategory(beaconOfVisit(v), p[3]))));
            default:
                throw fail(404, "Not found");
        }
    }

    private JsonElement apps(Call c, String[] p, String m, int n) {
        if (n == 1) {
            return single("app", appView(created(c.body, "apps")));
        }
        JsonObject app = null;
        for (JsonObject a : table("apps").values()) {
            if (p[1].equals(str(a, "token"))) {
                app = a;
            }
        }
        if (n == 2 && m.equals("GET")) {
            if (app == null) {
                throw fail(401, "Unknown app token");
            }
            return single("app", appView(app));
        }
        if (app == null) {
            app = find("apps", p[1]);
        }
        if (n == 2 && m.equals("DELETE")) {
            table("apps").remove(str(app, "id"));
            return new JsonObject();
        }
        if (n == 2) {
            merge(app, c.body);
            return single("app", appView(app));
        }
        if (p[2].equals("requestapptoken")) {
            if (!app.has("token")) {
                app.addProperty("token", UUID.randomUUID().toString());
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("appToken", str(app, "token"));
            return reply;
        }
        if (p[2].equals("beaconRegions")) {
            return page(c, "beaconRegions", filter("beaconRegions", "teamID", str(app, "teamID")));
        }
        throw fail(404, "Not found");
    }

    private JsonElement sites(Call c, String[] p, String m, int n) {
        if (n == 1 && m.equals("GET")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject s : table("sites").values()) {
                if (modifiedAfter(s, c.query.get("modifiedAfter"))) {
                    list.add(s);
                }
            }
            return page(c, "sites", siteViews(list));
        }
        if (n == 2 && p[1].equals("nearby")) {
            double lat = Double.parseDouble(c.query.get("latitude"));
            double lng = Double.parseDouble(c.query.get("longitude"));
            double distance = Double.parseDouble(c.query.get("distance"));
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject s : table("sites").values()) {
                JsonObject a = s.getAsJsonObject("address");
                if (a != null && a.has("latitude") && haversine(lat, lng, a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble()) <= distance) {
                    near.add(s);
                }
            }
            return page(c, "sites", siteViews(near));
        }
        if (n == 3 && p[2].equals("categories")) {
            Map<String, JsonObject> union = new LinkedHashMap<>();
            for (JsonObject b : filter("beacons", "siteID", p[1])) {
                if (b.has("categories")) {
                    for (JsonElement cat : b.getAsJsonArray("categories")) {
                        JsonObject stored = table("categories").get(str(cat.getAsJsonObject(), "id"));
                        if (stored != null) {
                            union.put(str(stored, "id"), stored);
                        }
                    }
                }
            }
            return page(c, "categories", new ArrayList<>(union.values()));
        }
        if (n == 3 && p[2].equals("beacons")) {
            return page(c, "beacons", beaconList(c, filter("beacons", "siteID", p[1])));
        }
        JsonElement reply = crud(c, "sites", "site", n > 1 ? p[1] : null);
        if (reply.isJsonObject() && reply.getAsJsonObject().has("site")) {
            reply.getAsJsonObject().add("site", siteView(reply.getAsJsonObject().getAsJsonObject("site")));
        }
        return reply;
    }

    private JsonElement beacons(Call c, String[] p, String m, int n) {
        if (n == 1) {
            return page(c, "beacons", beaconList(c, new ArrayList<>(table("beacons").values())));
        }
        if (p[1].equals("nearby") || (n == 3 && p[2].equals("nearby"))) {
            JsonObject match = null;
            for (JsonObject b : table("beacons").values()) {
                if (p[1].equals("nearby")) {
                    if (p.length == 2 && c.query.get("proximityUUID") != null && c.query.get("proximityUUID").equalsIgnoreCase(str(b, "proximityUUID"))
                            && (c.query.get("major") == null || c.query.get("major").equals(str(b, "major")))
                            && (c.query.get("minor") == null || c.query.get("minor").equals(str(b, "minor")))) {
                        match = b;
                    }
                } else if (p[1].equalsIgnoreCase(str(b, "bluetoothAddress")) || (b.has("eddystone") && p[1].equalsIgnoreCase(str(b.getAsJsonObject("eddystone"), "uid")))) {
                    match = b;
                }
            }
            List<JsonObject> list = new ArrayList<>();
            if (match != null) {
                list.add(match);
                for (JsonObject b : filter("beacons", "siteID", str(match, "siteID"))) {
                    if (b != match) {
                        list.add(b);
                    }
                }
            }
            return page(c, "beacons", list);
        }
        JsonObject beacon = find("beacons", p[1]);
        String id = p[1];
        if (n == 2 && m.equals("GET")) {
            String version = c.query.get("version");
            if (version != null) {
                JsonObject v = version.equals("latest") ? latestVersion(id) : versionOf(id, version);
                JsonObject copy = beacon.deepCopy();
                if (v != null) {
                    for (String key : SETTINGS) {
                        if (v.has(key)) {
                            copy.add(key, v.get(key));
                        }
                    }
                    copy.addProperty("version", str(v, "version"));
                }
                return single("beacon", copy);
            }
            return single("beacon", beacon);
        }
        if (n == 2 && m.equals("PUT")) {
            return single("beacon", change(beacon, id, c.body));
        }
        switch (p[2]) {
            case "beaconModes":
                return single("beaconModes", lookups.get("beaconModes"));
            case "beaconLoudnesses":
                return single("beaconLoudnesses", lookups.get("beaconLoudnesses"));
            case "targetspeeds":
                return single("targetSpeeds", lookups.get("targetSpeeds"));
            case "insights":
                return single("beaconInsights", insights(c, visitsWhere(v -> beacon == beaconOfVisit(v))));
            case "milk":
                JsonObject milk = new JsonObject();
                milk.addProperty("milk", Base64.getEncoder().encodeToString(new byte[16]));
                return milk;
            case "versions":
                return versionCall(c, beacon, id, p, n);
            default:
                throw fail(404, "Not found");
        }
    }

    /** Changes a beacon as a PUT does: changed settings wait as a pending version. */
    private JsonObject change(JsonObject beacon, String id, JsonObject body) {
        JsonObject before = beacon.deepCopy();
        merge(beacon, body);
        // A server resolves the looked-up settings by their id.
        String[][] looked = {{"targetSpeed", "targetSpeeds"}, {"beaconLoudness", "beaconLoudnesses"}, {"beaconMode", "beaconModes"}};
        for (String[] kind : looked) {
            if (beacon.has(kind[0]) && beacon.get(kind[0]).isJsonObject()) {
                String lookupID = str(beacon.getAsJsonObject(kind[0]), "id");
                for (JsonElement e : lookups.getAsJsonArray(kind[1])) {
                    if (str(e.getAsJsonObject(), "id").equals(lookupID)) {
                        beacon.add(kind[0], e.deepCopy());
                    }
                }
            }
        }
        JsonObject settingsNow = settingsOf(beacon);
        if (!settingValues(before).equals(settingValues(beacon))) {
            // A change of settings waits as a new version until the beacon confirms it; the
            // beacon itself keeps its confirmed settings until then.
            int current = before.has("version") && !before.get("version").isJsonNull() ? Integer.parseInt(str(before, "version")) : 0;
            int next = Math.max(current, versions(id).size()) + 1;
            JsonObject version = settingsNow.deepCopy();
            version.addProperty("beaconID", id);
            version.addProperty("version", next);
            version.addProperty("createdAt", now());
            versions(id).add(version);
            for (String key : SETTINGS) {
                beacon.remove(key);
                if (before.has(key)) {
                    beacon.add(key, before.get(key));
                }
            }
            beacon.addProperty("pendingVersion", String.valueOf(next));
        }
        return beacon;
    }

    /** Changes the named beacon, as a teammate does from another device. */
    public synchronized void changeBeacon(String name, JsonObject body) {
        JsonObject beacon = beacon(name);
        change(beacon, str(beacon, "id"), body);
    }

    private JsonElement versionCall(Call c, JsonObject beacon, String id, String[] p, int n) {
        if (n == 3) {
            return page(c, "versions", versions(id));
        }
        if (c.method.equals("PUT")) {
            JsonObject version = p[3].equals("confirm") ? latestVersion(id) : versionOf(id, p[3]);
            if (version == null) {
                throw fail(404, "No such version");
            }
            version.addProperty("confirmedAt", now());
            for (String key : SETTINGS) {
                if (version.has(key)) {
                    beacon.add(key, version.get(key));
                }
            }
            beacon.addProperty("version", str(version, "version"));
            beacon.add("pendingVersion", JsonNull.INSTANCE);
            beacon.addProperty("modifiedAt", now());
            return new JsonObject();
        }
        JsonObject version = p[3].equals("latest") ? latestVersion(id) : versionOf(id, p[3]);
        if (version == null) {
            version = settingsOf(beacon);
            version.addProperty("beaconID", id);
            version.addProperty("version", beacon.has("version") ? Integer.parseInt(str(beacon, "version")) : 0);
        }
        JsonObject reply = single("version", version);
        if (n == 5 && p[4].equals("settings")) {
            reply.addProperty("settings", Base64.getEncoder().encodeToString(secureSettings(version, c.query.get("status"))));
        }
        return reply;
    }

    /**
     * The secure settings in the stand-ins' own form (the beacon stand-in reads it): the beacon's
     * 16-byte status as IV, then 32 bytes of settings (loudness, target speed (2), measured power,
     * mode, major (2), minor (2), privacy minutes (2), proximity UUID (16), version, padding)
     * mixed with the IV, then the first 16 bytes of SHA-256 over IV and settings as MAC.
     */
    private static byte[] secureSettings(JsonObject version, String status) {
        byte[] iv = Arrays.copyOf(status == null ? new byte[0] : Base64.getDecoder().decode(status.replace(' ', '+')), 16);
        JsonObject loudness = version.has("beaconLoudness") ? version.getAsJsonObject("beaconLoudness") : new JsonObject();
        String power = str(version, "measuredPowerAt1Meter") != null ? str(version, "measuredPowerAt1Meter") : str(loudness, "measuredPowerAt1Meter");
        String uuid = str(version, "proximityUUID");
        ByteBuffer plain = ByteBuffer.allocate(32);
        plain.put((byte) number(str(loudness, "level"), 0)).putShort((short) number(str(version.getAsJsonObject("targetSpeed"), "milliseconds"), 0));
        plain.put((byte) number(power, -80)).put((byte) number(str(version.getAsJsonObject("beaconMode"), "id"), 0));
        plain.putShort((short) number(str(version, "major"), 0)).putShort((short) number(str(version, "minor"), 0));
        plain.putShort((short) number(str(version, "privacyDuration"), 1440));
        UUID proximity = uuid == null ? new UUID(0, 0) : UUID.fromString(uuid);
        plain.putLong(proximity.getMostSignificantBits()).putLong(proximity.getLeastSignificantBits());
        plain.put((byte) number(str(version, "version"), 0));
        byte[] bulk = plain.array();
        for (int i = 0; i < bulk.length; i++) {
            bulk[i] ^= iv[i % 16];
        }
        ByteBuffer settings = ByteBuffer.allocate(64).put(iv).put(bulk);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(iv);
            settings.put(Arrays.copyOf(sha.digest(bulk), 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return settings.array();
    }

    private static int number(String value, int otherwise) {
        return value == null ? otherwise : Integer.parseInt(value);
    }

    private JsonElement transfer(Call c) {
        String teamID = str(c.body, "teamID");
        String siteID = str(c.body, "siteID");
        boolean keep = c.body.has("keepCategories") && c.body.get("keepCategories").getAsInt() == 1;
        JsonObject first = null;
        for (JsonElement e : c.body.getAsJsonArray("beaconIDs")) {
            JsonObject beacon = find("beacons", e.getAsString());
            beacon.addProperty("teamID", teamID);
            beacon.addProperty("siteID", siteID);
            beacon.addProperty("siteName", siteID == null ? null : str(find("sites", siteID), "name"));
            if (!keep) {
                beacon.add("categories", new JsonArray());
            }
            beacon.addProperty("modifiedAt", now());
            if (first == null) {
                first = beacon;
            }
        }
        return single("beacon", first);
    }

    // ---------------------------------------------------------------- helpers

    private static final String[] SETTINGS = {"proximityUUID", "major", "minor", "beaconLoudness", "targetSpeed", "beaconMode",
            "measuredPowerAt1Meter", "privacyDuration", "eddystone", "beaconRegion"};

    private static JsonObject settingsOf(JsonObject beacon) {
        JsonObject settings = new JsonObject();
        for (String key : SETTINGS) {
            if (beacon.has(key) && !beacon.get(key).isJsonNull()) {
                settings.add(key, beacon.get(key));
            }
        }
        return settings;
    }

    /** The settings as values to compare: a looked-up setting counts by its id. */
    private static Map<String, String> settingValues(JsonObject beacon) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : settingsOf(beacon).entrySet()) {
            JsonElement v = e.getValue();
            values.put(e.getKey(), v.isJsonObject() && v.getAsJsonObject().has("id") ? str(v.getAsJsonObject(), "id")
                    : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return values;
    }

    private List<JsonObject> versions(String beaconID) {
        return versions.computeIfAbsent(beaconID, k -> new ArrayList<>());
    }

    private JsonObject latestVersion(String beaconID) {
        List<JsonObject> list = versions(beaconID);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private JsonObject versionOf(String beaconID, String number) {
        for (JsonObject v : versions(beaconID)) {
            if (str(v, "version").equals(number)) {
                return v;
            }
        }
        return null;
    }

    private JsonObject login(Call c) {
        for (JsonObject person : table("persons").values()) {
            if ((str(person, "userName").equalsIgnoreCase(String.valueOf(c.userName)) || str(person, "email").equalsIgnoreCase(String.valueOf(c.userName)))
                    && str(person, "password").equals(c.password)) {
                return person;
            }
        }
        throw fail(401, "Unauthorized");
    }

    /** The person the request acts for, or null when it carries the app token alone. */
    private JsonObject caller(Call c) {
        for (JsonObject person : table("persons").values()) {
            if (str(person, "userName").equalsIgnoreCase(String.valueOf(c.userName)) || str(person, "email").equalsIgnoreCase(String.valueOf(c.userName))) {
                return person;
            }
        }
        return null;
    }

    private JsonObject appByToken(String token) {
        for (JsonObject a : table("apps").values()) {
            if (str(a, "token") != null && str(a, "token").equals(token)) {
                return a;
            }
        }
        return new JsonObject();
    }

    private Integer roleOf(JsonObject team, JsonObject person) {
        for (JsonObject membership : teammates) {
            if (str(team, "id").equals(str(membership, "teamID")) && str(person, "id").equals(str(membership, "personID"))) {
                return membership.get("roleID").getAsInt();
            }
        }
        return null;
    }

    private JsonObject role(int id) {
        for (JsonElement r : lookups.getAsJsonArray("teamRoles")) {
            if (r.getAsJsonObject().get("id").getAsInt() == id) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject teamView(JsonObject team, JsonObject caller) {
        JsonObject view = team.deepCopy();
        String id = str(team, "id");
        view.addProperty("siteCount", filter("sites", "teamID", id).size());
        view.addProperty("appCount", filter("apps", "teamID", id).size());
        view.addProperty("beaconCount", filter("beacons", "teamID", id).size());
        view.addProperty("categoryCount", filter("categories", "teamID", id).size());
        int mates = 0;
        for (JsonObject membership : teammates) {
            if (id.equals(str(membership, "teamID"))) {
                mates++;
            }
        }
        view.addProperty("teammateCount", mates);
        view.add("owner", personView(table("persons").get(str(team, "ownerID"))));
        Integer role = caller == null ? null : roleOf(team, caller);
        if (role != null) {
            view.add("teamRole", role(role));
        }
        view.add("beaconRegions", toArray(filter("beaconRegions", "teamID", id)));
        return view;
    }

    private static JsonObject personView(JsonObject person) {
        if (person == null) {
            return null;
        }
        JsonObject view = person.deepCopy();
        view.remove("password");
        return view;
    }

    private List<JsonObject> appViews(List<JsonObject> apps) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject a : apps) {
            views.add(appView(a));
        }
        return views;
    }

    private static JsonObject appView(JsonObject app) {
        JsonObject view = app.deepCopy();
        view.remove("token");
        return view;
    }

    private List<JsonObject> siteViews(List<JsonObject> sites) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject s : sites) {
            views.add(siteView(s));
        }
        return views;
    }

    private JsonObject siteView(JsonObject site) {
        JsonObject view = site.deepCopy();
        view.addProperty("beaconCount", filter("beacons", "siteID", str(site, "id")).size());
        return view;
    }

    private List<JsonObject> beaconList(Call c, List<JsonObject> beacons) {
        List<JsonObject> list = new ArrayList<>();
        boolean summary = "true".equals(c.query.get("resultsAsAccessSummary"));
        for (JsonObject b : beacons) {
            if (!modifiedAfter(b, c.query.get("modifiedAfter"))) {
                continue;
            }
            if (summary) {
                JsonObject s = new JsonObject();
                for (String key : new String[]{"id", "proximityUUID", "major", "minor", "bluetoothAddress", "eddystone", "siteID", "teamID", "networkAccess"}) {
                    if (b.has(key)) {
                        s.add(key, b.get(key));
                    }
                }
                list.add(s);
            } else {
                list.add(b);
            }
        }
        return list;
    }

    private List<JsonObject> filter(String kind, String key, String value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : table(kind).values()) {
            if (value != null && value.equals(str(o, key))) {
                list.add(o);
            }
        }
        return list;
    }

    private JsonObject find(String kind, String id) {
        JsonObject o = table(kind).get(id);
        if (o == null) {
            throw fail(404, "No such " + kind + " " + id);
        }
        return o;
    }

    private JsonElement crud(Call c, String kind, String root, String id) {
        if (c.method.equals("POST")) {
            return single(root, created(c.body, kind));
        }
        JsonObject o = find(kind, id);
        if (c.method.equals("DELETE")) {
            table(kind).remove(id);
            return new JsonObject();
        }
        if (c.method.equals("PUT")) {
            merge(o, c.body);
        }
        return single(root, o);
    }

    private JsonObject created(JsonObject body, String kind) {
        JsonObject o = new JsonObject();
        merge(o, body);
        String id = UUID.randomUUID().toString();
        o.addProperty("id", id);
        o.addProperty("createdAt", now());
        if (kind.equals("sites") || kind.equals("categories") || kind.equals("apps")) {
            String teamID = str(o, "teamID");
            if (teamID == null || !table("teams").containsKey(teamID)) {
                throw fail(422, "Unknown team");
            }
        }
        if ((kind.equals("teams") || kind.equals("sites") || kind.equals("categories") || kind.equals("apps"))
                && (str(o, "name") == null || str(o, "name").trim().isEmpty())) {
            throw fail(422, "Name is required");
        }
        table(kind).put(id, o);
        return o;
    }

    /** Copies the body's fields, leaving out what only the client keeps. */
    private static void merge(JsonObject target, JsonObject body) {
        if (body == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String key = e.getKey();
            if (key.equals("id") || key.endsWith("Lock") || key.matches("^m[A-Z].*") || CLIENT_ONLY.contains(key)) {
                continue;
            }
            target.add(key, e.getValue());
        }
        // A category always carries its custom values, as an empty list when it has none.
        if (target.has("categoryTypeID") && !target.has("customValues")) {
            target.add("customValues", new JsonArray());
        }
        if (target.has("categories") && target.get("categories").isJsonArray()) {
            for (JsonElement category : target.getAsJsonArray("categories")) {
                if (!category.getAsJsonObject().has("customValues")) {
                    category.getAsJsonObject().add("customValues", new JsonArray());
                }
            }
        }
        target.addProperty("modifiedAt", now());
    }

    private static final Set<String> CLIENT_ONLY = new HashSet<>(java.util.Arrays.asList(
            "cachedCategories", "cachedBeaconsAt", "cachedCategoriesAt", "reassembledBlockData", "partialBlockData", "rssi",
            "accuracy", "proximity", "lastRangedAt", "firstRangedAt", "syncStatus", "syncedAt", "cachedAt", "verificationStatus",
            "firstDiscoveredAt", "lastDiscoveredAt", "verifiedAt", "needsToRediscoverAt", "sequenceNumberChangedAt", "peripheralIdentifier",
            "createdAt", "modifiedAt", "token", "version", "pendingVersion"));

    private static JsonObject single(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) {
            array.add(o);
        }
        return array;
    }

    private static JsonObject page(Call c, String key, List<JsonObject> list) {
        int page = c.query.containsKey("page") ? Integer.parseInt(c.query.get("page")) : 1;
        int perPage = c.query.containsKey("perPage") ? Integer.parseInt(c.query.get("perPage")) : PER_PAGE;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) {
            items.add(list.get(i));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("perPage", perPage);
        pagination.addProperty("pageCount", (list.size() + perPage - 1) / perPage);
        pagination.addProperty("totalCount", list.size());
        JsonObject o = new JsonObject();
        o.add("pagination", pagination);
        o.add(key, items);
        return o;
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean modifiedAfter(JsonObject o, String after) {
        if (after == null) {
            return true;
        }
        Date since = parseDate(after);
        Date modified = parseDate(str(o, "modifiedAt"));
        return since == null || (modified != null && modified.after(since));
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- insights

    private JsonObject beaconOfVisit(JsonObject visit) {
        for (JsonObject b : table("beacons").values()) {
            boolean serial = str(visit, "serialNumber") != null && str(visit, "serialNumber").equals(str(b, "serialNumber"));
            boolean address = str(visit, "bluetoothAddress") != null && str(visit, "bluetoothAddress").equalsIgnoreCase(str(b, "bluetoothAddress"));
            boolean key = str(visit, "proximityUUID") != null && str(visit, "proximityUUID").equalsIgnoreCase(str(b, "proximityUUID"))
                    && String.valueOf(str(visit, "major")).equals(str(b, "major")) && String.valueOf(str(visit, "minor")).equals(str(b, "minor"));
            if (serial || address || key) {
                return b;
            }
        }
        return null;
    }

    private String teamOfVisit(JsonObject visit) {
        JsonObject beacon = beaconOfVisit(visit);
        if (beacon != null) {
            return str(beacon, "teamID");
        }
        JsonObject site = str(visit, "siteID") == null ? null : table("sites").get(str(visit, "siteID"));
        return site == null ? null : str(site, "teamID");
    }

    private static boolean beaconHasCategory(JsonObject beacon, String categoryID) {
        if (beacon == null || !beacon.has("categories")) {
            return false;
        }
        for (JsonElement cat : beacon.getAsJsonArray("categories")) {
            if (categoryID.equals(str(cat.getAsJsonObject(), "id"))) {
                return true;
            }
        }
        return false;
    }

    private interface VisitTest {
        boolean test(JsonObject visit);
    }

    private List<JsonObject> visitsWhere(VisitTest test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : visits) {
            if (test.test(v)) {
                list.add(v);
            }
        }
        return list;
    }

    /**
     * Buckets the visits into `duration` periods of `period` hours ending at endDate, oldest
     * first; durations are in minutes.
     */
    private static JsonObject insights(Call c, List<JsonObject> chosen) {
        Date end = parseDate(c.query.get("endDate"));
        if (end == null) {
            end = new Date();
        }
        long periodMs = Long.parseLong(c.query.getOrDefault("period", "1")) * 3600000L;
        int duration = Integer.parseInt(c.query.getOrDefault("duration", "30"));
        long start = end.getTime() - periodMs * duration;
        JsonArray buckets = new JsonArray();
        Set<String> seen = new HashSet<>();
        Set<String> allVisitors = new HashSet<>();
        int totalVisits = 0;
        int totalNew = 0;
        double totalMinutes = 0;
        for (int i = 0; i < duration; i++) {
            long from = start + i * periodMs;
            long to = from + periodMs;
            Set<String> visitors = new HashSet<>();
            int count = 0;
            int fresh = 0;
            double sum = 0;
            double min = 0;
            double max = 0;
            for (JsonObject v : chosen) {
                Date began = parseDate(str(v, "beganAt"));
                if (began == null || began.getTime() < from || began.getTime() >= to) {
                    continue;
                }
                Date ended = parseDate(str(v, "endedAt"));
                double minutes = ended == null ? 0 : (ended.getTime() - began.getTime()) / 60000.0;
                count++;
                sum += minutes;
                min = count == 1 ? minutes : Math.min(min, minutes);
                max = Math.max(max, minutes);
                String device = String.valueOf(str(v, "deviceUUID"));
                visitors.add(device);
                if (seen.add(device)) {
                    fresh++;
                }
            }
            allVisitors.addAll(visitors);
            totalVisits += count;
            totalNew += fresh;
            totalMinutes += sum;
            JsonObject bucket = new JsonObject();
            bucket.addProperty("date", format(new Date(from)));
            bucket.addProperty("numberOfVisits", count);
            bucket.addProperty("numberOfVisitors", visitors.size());
            bucket.addProperty("numberOfNewVisitors", fresh);
            bucket.addProperty("numberOfReturningVisitors", visitors.size() - fresh);
            bucket.addProperty("averageDurationOfVisits", count == 0 ? 0 : sum / count);
            bucket.addProperty("minDurationOfVisits", min);
            bucket.addProperty("maxDurationOfVisits", max);
            bucket.addProperty("cumulativeDurationOfVisits", sum);
            buckets.add(bucket);
        }
        JsonObject insights = new JsonObject();
        insights.addProperty("totalNumOfVisits", totalVisits);
        insights.addProperty("totalNumOfVisitors", allVisitors.size());
        insights.addProperty("totalNumOfNewVisitors", totalNew);
        insights.addProperty("totalNumOfReturningVisitors", allVisitors.size() - totalNew);
        insights.addProperty("totalDurationOfVisits", totalMinutes);
        insights.addProperty("averageDurationOfVisits", totalVisits == 0 ? 0 : totalMinutes / totalVisits);
        insights.add("insights", buckets);
        return insights;
    }
}
