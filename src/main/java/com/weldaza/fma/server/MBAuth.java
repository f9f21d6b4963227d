/*
 * Keeps the current session token in a static field shared by all callers, and loads it lazily
 * from CredentialsManager when none is cached. setToken and its two shorthands set the token's
 * state and give it a timestamp when it has no expiration. They then persist it: a user token goes
 * to CredentialsManager under the current gym's site id, and every token is written as JSON to
 * default shared preferences. logout clears the cached token and the preference entry, then runs
 * the listener registered with setLogoutListener.
 */
package com.weldaza.fma.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.galrelor.contracts.interfaces.TaskCallback;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.dexus.util.util.SafeGson;
import com.galrelor.domain.Token;

public class MBAuth {

    private static final String TOKEN_KEY = "token_key";
    private static Token token;
    private static TaskCallback<?> logoutCallback;

    public static synchronized void saveAccessToken(Token accessToken) {
        // Intentionally does nothing.
    }

    public synchronized static Token getUserToken() {
        // A cached null triggers a reload on every call, and the reloaded token passes through
        // setToken, which marks it as a user token and writes it back to storage.
        if (token == null) {
            setToken(getStoredToken());
        }

        return token;
    }

    public static boolean isLoggedIn() {
        if (token == null) {
            setToken(getStoredToken());
        }

        // A token set through setAccessToken is cached with Access state, so this returns false
        // until a user token replaces it.
        return (token != null) && (token.getState() == Token.TokenState.User);
    }

    public static void subscriberLogin(String username, String password, String subscriberID, final Response.Listener<Token> callback, Response.ErrorListener failCallback) {

        MbDataService.getServiceInstance().loadTokenService().getUserSubscriberToken(username, password, subscriberID,
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token response) {
                        // The token is only handed to the callback and is not stored; it becomes
                        // current only once someone passes it to setToken.
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                }, failCallback);
    }

    public static void logout() {
        token = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Only the cached token and this preference key are cleared; whatever CredentialsManager
        // holds is not touched here.
        prefEditor.remove(TOKEN_KEY);
        prefEditor.apply();
        if (logoutCallback != null) {
            logoutCallback.onTaskComplete();
        }
    }

    private static void storeToken(Token newToken) {
        CredentialsManager cManager = CredentialsManager.getInstance();

        // The site entry is written only for a user token and only when the gym info and its
        // contact are both known; otherwise only the preference copy is updated.
        if ((newToken != null) && (newToken.getState() == Token.TokenState.User) &&
                (cManager.getGymInfo() != null) && (cManager.getGymInfo().getContact() != null)) {
            cManager.setTokenForSite(cManager.getGymInfo().getContact().getSiteid(), newToken);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TOKEN_KEY, SafeGson.toJson(newToken));
        editor.apply();
    }

    private static Token getStoredToken() {
        return CredentialsManager.getInstance().getTokenForSubscriber();
    }

    public static void setToken(Token newToken, Token.TokenState state) {
        token = newToken;

        if (token != null) {
            token.setState(state);

            if (token.getExpiration() == null) {
                token.timeStamp();
            }
        }
        storeToken(newToken);
    }

    public static void setToken(Token newToken) {
        setToken(newToken, Token.TokenState.User);

    }

    public static void setAccessToken(Token newToken) {
        setToken(newToken, Token.TokenState.Access);

    }

    public static void setLogoutListener(TaskCallback<?> taskCallback) {
        logoutCallback = taskCallback;
    }
}
