/*
 * Process-wide singleton that owns the Volley queues: one built with the SSL socket factory from
 * MBVolleyUtils, and a plain one that backs the image loader. It builds GsonRequests with
 * Gson-serialized bodies and sends them with a bearer token. wrapRequest is the authenticated
 * entry point: with no user token it fails at once with a 401, while a refresh is running it parks
 * requests in queuedRequests, and otherwise it goes through getUpdatedToken, which POSTs the
 * refresh token when the current token needs refreshing. When a refresh ends, setTokenRefreshEnd
 * clears the flag and executePendingRequests replays the parked requests with the new token.
 */
package com.galrelor.data.services.http.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.Application;
import com.weldaza.fma.server.MBAuth;
import com.weldaza.fma.server.utils.ApiCallUtils;
import com.weldaza.fma.util.AnalyticsManager;
import com.google.gson.Gson;
import com.galrelor.android.util.TaskCallback;
import com.galrelor.android.util.api.service.oauth.OAuthAccessToken;
import com.galrelor.android.util.api.service.oauth.TokenRefreshDelegate;
import com.galrelor.connect.utils.DeviceUtils;
import com.galrelor.connect.utils.MBVolleyUtils;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.domain.RefreshTokenModel;
import com.galrelor.domain.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class MbDataService implements TokenRefreshDelegate {

    public static final String USER_AGENT_HEADER_KEY = "User-Agent";

    public final static String SITE_ID_HEADER_KEY = "SiteId";
    public final static String AUTHORIZATION_HEADER_KEY = "Authorization";
    public final static String BEARER_TOKEN_PREFIX = "Bearer ";
    /**
     * Captured when the class is initialized; the constructor and the lazily built no-pinning
     * queue both use it.
     */
    private static final Context _context = Application.getInstance();
    /**
     * Starts at -1 until setSearchId is called.
     */
    private static int searchId = -1;
    /**
     * Cleared by TokenService's login calls and each time wrapRequest sends a request with a
     * current or refreshed token.
     */
    private static boolean searchIdActive;
    private static MbDataService serviceInstance;
    private static FragmentActivity currentActivity;
    private TokenService tokenService;
    private RequestQueue requestQueue;
    private RequestQueue noPinningRequestQueue; // request queue with no ssl pinning, for situations where you don't need to send data, such as web-hosted images
    private ImageLoader imageLoader;

    /**
     * Requests parked by wrapRequest while a refresh runs; executePendingRequests drains and
     * clears them.
     */
    private ArrayList<MBRequest<?>> queuedRequests = new ArrayList<>();
    /**
     * Nothing here clears this list, so every registered callback fires each time
     * executePendingRequests finds a token.
     */
    private List<TaskCallback<OAuthAccessToken>> refreshTokenCompleteCallbacks = new ArrayList<>();
    /**
     * True from the start of a refresh POST in getUpdatedToken until setTokenRefreshEnd;
     * wrapRequest parks requests only while it is true.
     */
    private AtomicBoolean refreshTokenInProgress = new AtomicBoolean();

    private Gson gson;

    private MbDataService() {
        this.gson = new Gson();
        // Only the pinned queue is built here; the no-pinning queue and the image loader wait
        // until they are first asked for.
        initializeVolleyRequestQueueWithContext(_context);
    }

    public static int getSearchId() {
        return searchId;
    }

    public static void setSearchId(int id) {
        searchId = id;
    }

    public static boolean isSearchIdActive() {
        return searchIdActive;
    }

    public synchronized static void setSearchIdActive(boolean active) {
        searchIdActive = active;
    }

    public static FragmentActivity getCurrentActivity() {
        return MbDataService.currentActivity;
    }

    public synchronized static void setCurrentActivity(FragmentActivity currentActivity) {
        MbDataService.currentActivity = currentActivity;
    }

    /**
     * Compared by reference, so an activity clears the slot only if it is still the current one;
     * if a newer activity has replaced it, nothing changes.
     */
    public static void removeIfCurrentContext(FragmentActivity mbActivity) {
        if (MbDataService.currentActivity != null) {
            if (MbDataService.currentActivity == mbActivity) {
                MbDataService.currentActivity = null;
            }
        }
    }

    /**
     * Returns singleton class instance
     */
    public synchronized static MbDataService getServiceInstance() {
        if (serviceInstance == null) {
            serviceInstance = new MbDataService();
        }
        return serviceInstance;
    }

    public Gson getGsonInstance() {
        return this.gson;
    }

    /**
     * Matches by URL equality, so every request in the pinned queue with that URL is cancelled,
     * not only this instance; the no-pinning queue is untouched.
     */
    public void cancelRequest(final GsonRequest<?> toCancelRequest) {
        if (toCancelRequest != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                public boolean apply(Request<?> request) {
                    return request.getUrl().equals(toCancelRequest.getUrl());
                }
            });
        }
    }

    public void cancelRequest(final String requestUrl) {
        if (requestUrl != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                public boolean apply(Request<?> request) {
                    return request.getUrl().equals(requestUrl);
                }
            });
        }
    }

    /**
     * Cancels requests whose tag is this exact activity object, which is how TokenService tags its
     * requests.
     */
    public void cancelRequests(final Activity context) {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                return request.getTag() == context;
            }
        });

    }

    /**
     * Initializes the volley request queue with the given context
     *
     * @param context Android context from where is called
     */
    public void initializeVolleyRequestQueueWithContext(Context context) {
        // Calling this again replaces requestQueue; requests already added to the earlier queue
        // stay there.
        HttpStack stack = new HurlStack(null, MBVolleyUtils.getMboSslSocketFactory());
        requestQueue = Volley.newRequestQueue(context, stack);
    }

    public void initializeVolleyNoPinningRequestQueue(Context context) {
        HttpStack stack = new HurlStack();
        noPinningRequestQueue = Volley.newRequestQueue(context, stack);
    }

    public void initializeImageLoader() {
        imageLoader = new ImageLoader(getNoPinningRequestQueue(),
                new ImageLoader.ImageCache() {
                    // Android's LruCache counts entries unless sizeOf is overridden, so this holds
                    // at most 50 bitmaps keyed by URL, and a 51st evicts the least recently used
                    // one.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                }
        );
    }

    /**
     * @return An instance of TokenService.
     */
    public synchronized TokenService loadTokenService() {
        if (tokenService == null) {
            tokenService = new TokenService(this);
        }
        return tokenService;
    }

    public void clearRequests() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    @Override
    public void addTokenRefreshCompleteCallback(TaskCallback<OAuthAccessToken> callback) {
        // Deduplicates by equals, so registering the same callback twice still fires it only once
        // per drain.
        if (!refreshTokenCompleteCallbacks.contains(callback)) {
            refreshTokenCompleteCallbacks.add(callback);
        }
    }

    @Override
    public boolean shouldQueueRequests() {
        return refreshTokenInProgress.get();
    }

    @Override
    public synchronized void getUpdatedToken(final @NonNull Response.Listener<OAuthAccessToken> tokenCallback, final @NonNull Response.ErrorListener failureCallback) {
        final Token currentToken = MBAuth.getUserToken();

        // No token at all: fail immediately with a synthetic 401 and leave the in-progress flag
        // alone.
        if (currentToken == null) {
            failureCallback.onErrorResponse(new VolleyError(new NetworkResponse(401, null, null, false)));
        } else if (currentToken.needsRefresh()) {
            // Set before sending, so wrapRequest calls for an expiring token park their requests
            // instead of starting a second refresh.
            refreshTokenInProgress.set(true);

            Timber.d("Refreshing user token...");
            // The previous state is copied onto the refreshed Token and also passed to
            // MBAuth.setToken.
            final Token.TokenState previousState = currentToken.getState();
            // Sent through queueAsRequest, which skips wrapRequest; through wrapRequest the
            // refresh would see needsRefresh with the flag set and park itself, so it would never
            // run.
            queueAsRequest(Request.Method.POST, ApiCallUtils.getGenerateTokenURL(), Token.class, ApiCallUtils.getBaseHeaders(), new RefreshTokenModel(currentToken.getRefreshToken()), new Response.Listener<Token>() {
                @Override
                public void onResponse(Token response) {
                    // A reply without an access token counts as a failure and is reported as a
                    // synthetic 500.
                    if (response != null && response.getAccessToken() != null) {
                        response.timeStamp();
                        response.setState(previousState);

                        Timber.d("Refresh Token received");

                        MBAuth.setToken(response, previousState);
                        tokenCallback.onResponse(response);
                    } else {
                        Timber.d("ERROR Refreshing user token: invalid response");
                        failureCallback.onErrorResponse(new VolleyError(new NetworkResponse(500, null, null, false)));
                    }

                    // Runs after tokenCallback, so on success the request that triggered the
                    // refresh is queued before the parked ones.
                    setTokenRefreshEnd();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d("ERROR Refreshing user token");
                    failureCallback.onErrorResponse(error);
                    setTokenRefreshEnd();
                }
            });
        } else {
            // Token still valid: the callback runs synchronously, so wrapRequest adds the request
            // on the caller's thread.
            tokenCallback.onResponse(currentToken);
        }
    }

    public void setTokenRefreshEnd() {
        // Cleared before the drain; if it stayed true, requests parked afterwards would wait for a
        // refresh that is not running.
        refreshTokenInProgress.set(false);
        executePendingRequests();
    }

    public synchronized void executePendingRequests() {
        // When the refresh left no token, queued requests fail as unauthorized and the callbacks
        // do not fire.
        if (MBAuth.getUserToken() != null) { //just in case no token, MBAuth can handle this
            for (MBRequest<?> request : queuedRequests) {
                // Overwrites any earlier Authorization entry; an access token abc gives the header
                // value "Bearer abc".
                request.updateHeader(MbDataService.AUTHORIZATION_HEADER_KEY, MbDataService.BEARER_TOKEN_PREFIX + MBAuth.getUserToken().getAccessToken());
                requestQueue.add(request);
            }
            queuedRequests.clear();

            for (TaskCallback<OAuthAccessToken> callback : refreshTokenCompleteCallbacks) {
                callback.onTaskComplete(MBAuth.getUserToken());
            }
        } else {
            for (MBRequest<?> request : queuedRequests) {
                // Each parked request gets the 401 in its error listener without ever being sent.
                request.deliverError(new VolleyError(new NetworkResponse(401, null, null, false)));
            }
            queuedRequests.clear();
        }
    }

    /**
     * Wrap a request with a token update check before performing the actual request
     *
     * @param request the request to be performed
     */
    public synchronized void wrapRequest(final MBRequest request, final Context context) {
        final Token currentToken = MBAuth.getUserToken();
        if (currentToken == null) {
            request.deliverError(new VolleyError(new NetworkResponse(401, null, null, false)));
        } else if (currentToken.needsRefresh() && shouldQueueRequests()) {
            Timber.d("Queueing request: %s", request.getUrl());
            queuedRequests.add(request);
        } else {
            getUpdatedToken(new Response.Listener<OAuthAccessToken>() {
                @Override
                public void onResponse(OAuthAccessToken response) {
                    searchIdActive = false;
                    request.updateHeader(AUTHORIZATION_HEADER_KEY, BEARER_TOKEN_PREFIX + response.getAccessToken());
                    requestQueue.add(request);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Token newToken = MBAuth.getUserToken();
                    // The refresh failed, but a token stored in the meantime may be usable, so the
                    // request goes out with that token.
                    if (newToken != null && !newToken.needsRefresh()) { //just in case we are using newly refreshed token
                        request.updateHeader(AUTHORIZATION_HEADER_KEY, BEARER_TOKEN_PREFIX + newToken.getAccessToken());
                        requestQueue.add(request);
                    } else if (DeviceUtils.dataConnectionAvailable(context)) { //Only consider token expired if we're connected to data (not in airplane mode)
                        // With a data connection the failure counts as an expired token: an
                        // analytics event is tracked, the user is logged out, and the request gets
                        // a 401.
                        Map<String, String> params = new HashMap<>();
                        params.put("Action", "TokenExpired");
                        AnalyticsManager.getInstance().trackEvent("Auth", params);
                        Timber.d("Token received from refresh call is null, user must log out.");
                        MBAuth.logout();
                        VolleyError invalidToken = new VolleyError(new NetworkResponse(401, null, null, false));
                        request.deliverError(invalidToken);
                    } else {
                        // Offline: the refresh's own error is passed on and the user stays logged
                        // in.
                        request.deliverError(error);
                    }
                }
            });
        }
    }

    /**
     * Generic wrapper method to assist with GET requests and other small interim requests
     *
     * @param method        the httpMethod
     * @param url           The url to CALL
     * @param clazz         the expected return object type
     * @param headers       headers, including session token used if needed
     * @param listener      listener for the parsed response
     * @param errorListener listener for error
     * @return a completed GsonRequest
     */
    public <T> GsonRequest<T> wrapAsRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        return wrapAsRequest(method, url, clazz, headers, null, listener, errorListener);
    }

    public <T> GsonRequest<T> queueAsRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        return queueAsRequest(method, url, clazz, headers, null, listener, errorListener);
    }

    public <T> GsonRequest<T> buildRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        return buildRequest(method, url, clazz, headers, null, listener, errorListener);
    }

    public <T> GsonRequest<T> wrapAsRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Object body,
                                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        GsonRequest<T> req = buildRequest(method, url, clazz, headers, body, listener, errorListener);
        // Goes through the token check, with connectivity judged by the application context.
        wrapRequest(req, _context);
        return req;
    }

    public <T> GsonRequest<T> queueAsRequest(final int method, final String url, final Class<T> clazz, final Map<String, String> headers, final Object body,
                                             final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
        GsonRequest<T> req = buildRequest(method, url, clazz, headers, body, listener, errorListener);
        // Added straight to the pinned queue with only the given headers; no Authorization header
        // is added and no refresh is checked.
        requestQueue.add(req);
        return req;
    }

    public <T> GsonRequest<T> buildRequest(final int method, final String url, final Class<T> clazz, final Map<String, String> headers, final Object body,
                                           final Response.Listener<T> listener, final Response.ErrorListener errorListener) {

        String jsonBody = null;
        // A null body leaves jsonBody null; otherwise the object is serialized with the shared
        // Gson, e.g. a RefreshTokenModel becomes its JSON form.
        if (body != null) {
            Gson gsonInstance = getGsonInstance();
            jsonBody = gsonInstance.toJson(body);
        }

        return new GsonRequest<>(method, url, clazz, headers, jsonBody, listener, errorListener);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void setRequestQueue(RequestQueue rq) {
        // Replaces the queue that every method here uses, including the one TokenService reaches
        // through getRequestQueue.
        this.requestQueue = rq;
    }

    public RequestQueue getNoPinningRequestQueue() {
        // Built on first use with a plain HurlStack, so it uses default SSL handling without the
        // pinned socket factory.
        if (noPinningRequestQueue == null) {
            initializeVolleyNoPinningRequestQueue(_context);
        }
        return noPinningRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Built on first use, which in turn builds the no-pinning queue if needed.
        if (imageLoader == null) {
            initializeImageLoader();
        }
        return imageLoader;
    }
}
