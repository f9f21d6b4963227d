package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The stand-in's data, in memory, seeded from stubs/server/seed.json (paths are from the project root). */
public class Store {

    static final String SEED_FILE = "stubs/server/seed.json";
    public static final long TOKEN_LIFETIME_SECONDS = 3600;

    private static Store instance;

    public final List<Studio> studios;
    public final Map<String, Site> sites = new LinkedHashMap<>();
    public final List<ClientRecord> clients;
    /** Devices registered for studio messages: gymid, clientid, deviceid. */
    public final List<Map<String, String>> devices = new ArrayList<>();

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> sessionsByRefreshToken = new HashMap<>();

    private static class Seed {
        List<Studio> studios;
        List<Site> sites;
        List<ClientRecord> clients;
    }

    private Store(Seed seed) {
        studios = new ArrayList<>(seed.studios);
        for (Site site : seed.sites) {
            sites.put(site.id, site);
        }
        clients = new ArrayList<>(seed.clients);
    }

    public static synchronized Store get() {
        if (instance == null) {
            reset();
        }
        return instance;
    }

    /** Drops every change and session and reloads the seed. */
    public static synchronized void reset() {
        try (Reader reader = Files.newBufferedReader(Paths.get(SEED_FILE), StandardCharsets.UTF_8)) {
            instance = new Store(new Gson().fromJson(reader, Seed.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the live session of an access token, null when unknown or expired */
    public synchronized Session session(String bearerToken) {
        Session session = bearerToken == null ? null : sessions.get(bearerToken);
        return session != null && session.expiresAt > System.currentTimeMillis() ? session : null;
    }

    /** Issues a token for a site's client, or an anonymous one when client is null. */
    public synchronized Session issue(String siteId, ClientRecord client) {
        Session session = new Session();
        session.accessToken = UUID.randomUUID().toString();
        session.refreshToken = UUID.randomUUID().toString();
        session.siteId = siteId;
        session.client = client;
        session.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
        sessions.put(session.accessToken, session);
        sessionsByRefreshToken.put(session.refreshToken, session);
        return session;
    }

    /** Replaces the session of a refresh token with a new one; null when the refresh token is unknown. */
    public synchronized Session refresh(String refreshToken) {
        Session old = refreshToken == null ? null : sessionsByRefreshToken.remove(refreshToken);
        if (old == null) {
            return null;
        }
        sessions.remove(old.accessToken);
        return issue(old.siteId, old.client);
    }

    /** Finds a site's client by login (email), ignoring case. */
    public synchronized ClientRecord findClient(String siteId, String username) {
        for (ClientRecord client : clients) {
            if (client.siteId.equals(siteId) && client.fields.get("Email") != null
                    && client.fields.get("Email").equalsIgnoreCase(username)) {
                return client;
            }
        }
        return null;
    }
}
