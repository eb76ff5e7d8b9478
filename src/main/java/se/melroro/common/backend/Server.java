/*
 * Client for a shopping-list and recipe backend: each public method builds a JSON or form body,
 * sends it through a verb helper (requestWithEtag for GET, post, put, patch, delete) against
 * BackendHosts.apiUrl, and turns the JSON reply into ServerModels objects with org.json or Gson.
 * Every request ends in executeRequest, which checks connectivity, sends through the one pooled
 * httpClient and maps status codes and I/O failures to ServerException or NetworkException. Login
 * and register methods fill the shared token, ticket, account id and loginTimeNanos; the verb
 * helpers first call refreshLoginIfExpired (post skips it for "Sessions"), which after an hour
 * logs in again through relogin with whichever stored credential is set.
 */
package se.melroro.common.backend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.JodaDateTimeGsonTypeAdapterFactory;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Maybe;
import se.melroro.common.misc.Preferences;

/**
 * This class contains code to access the REST-api on the server.
 */
public class Server {
    private static final Logging.Logger log = new Logging.Logger("Groceries.Server");
    /**
     * When BackendHosts.defaultHost is non-null, the constructor installs it as the default route
     * proxy, so every request made by every Server instance goes through that host.
     */
    public static final HttpHost proxyHost = BackendHosts.defaultHost;
    /**
     * Receives the account id after each successful login or registration, and null whenever the
     * session is cleared or found expired.
     */
    private final AppHost sessionStore;
    /**
     * Built once in the constructor and reused for every request, so the timeouts, redirect and
     * proxy settings made there hold for the whole life of the object.
     */
    private DefaultHttpClient httpClient;
    /**
     * Stays null when the package lookup in the constructor fails; executeRequest then sends no
     * User-Agent header at all.
     */
    private String userAgent;
    private String deviceId;
    private Context context;
    /**
     * Set true by each successful login or registration and false by clearSession, by login
     * expiry, by a 401 or 403 reply and by an unreadable login reply; isLoggedIn also checks
     * expiry, so read it through that method.
     */
    private boolean loggedIn = false;
    private String email;
    private String anonymousUid;
    /**
     * Of the stored credentials, relogin tries this one first, then googleIdToken, then
     * anonymousUid, and email last, so a non-null token decides the login path even when other
     * credentials are also set.
     */
    private String accessToken;
    private String ticket;
    private String accountId;
    /**
     * ORed with the preference flag and sent as "isManual" only by loginWithAccessToken; the other
     * login methods do not send it.
     */
    private boolean manualLogin;
    /**
     * Taken from System.nanoTime, which is monotonic, so changing the device clock neither
     * shortens nor stretches the one-hour session window checked in isLoginExpired; zero after the
     * session is cleared.
     */
    private long loginTimeNanos;
    private String password;
    private String googleIdToken;
    private String googleUserName;
    /**
     * Has a Joda DateTime adapter registered, so the models parsed whole with Gson (shopping cart,
     * comparison, version info and others) can carry DateTime fields; the hand-written parsers use
     * parseDateTime instead.
     */
    private Gson gson;

    /**
     * Only configures the client and user agent; no request is sent and no session exists until a
     * login or registration method succeeds.
     */
    public Server(Context context, String deviceId, AppHost sessionStore) {
        this.context = context;
        this.deviceId = deviceId;
        this.sessionStore = sessionStore;

        HttpParams params = new BasicHttpParams();
        // Caps the pool at 100 open connections in total; each request gives its connection back
        // in the finally block of executeRequest.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Both the connect timeout and the socket read timeout are 60000 ms, that is 60 seconds; a
        // read that stalls that long surfaces as SocketTimeoutException, which executeRequest
        // turns into a NetworkException.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        // With redirects off, a 301, 302, 303 or 307 reaches executeRequest unchanged, and it
        // counts those codes as a network failure instead of following them.
        HttpClientParams.setRedirecting(params, false);

        if (proxyHost != null) {
            // This is the Apache client's parameter name for the default proxy route, so the proxy
            // applies to every request without per-request setup.
            params.setParameter("http.route.default-proxy", proxyHost);
        }

        // Registers plain sockets on port 80 for http and the library's default SSL socket factory
        // on port 443 for https, which lets the client resolve both kinds of URL.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The thread-safe manager pools connections, so several threads can run requests over the
        // same httpClient at once.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(cm, params);

        try {
            // Builds a string such as "pkg+v2.3+Android+v13" from package name, version name and
            // OS release, joined with plus signs; the whole assignment is one expression, so a
            // failed lookup leaves userAgent null rather than half-built.
            userAgent = context.getPackageName() + "+v" + this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName + "+"
                    + "Android" + "+v" + Build.VERSION.RELEASE;
            // Watches get "+wear" appended, e.g. "pkg+v2.3+Android+v13+wear", so the backend can
            // tell them apart from phones.
            if (this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
                userAgent += "+wear";
            }

        } catch (PackageManager.NameNotFoundException ex) {
            // Do nothing
        }

        // Created last; parseVersionInfo and the shopping and favorite-data methods depend on this
        // instance.
        gson = new GsonBuilder().registerTypeAdapterFactory(JodaDateTimeGsonTypeAdapterFactory.INSTANCE).create();
    }

    /**
     * Only "text" is required and throws JSONException when absent; "originalText" and "url" come
     * back as empty strings when missing.
     */
    private ServerModels.RecipeSource parseRecipeSource(JSONObject json) throws JSONException {
        ServerModels.RecipeSource recipeSource = new ServerModels.RecipeSource();
        recipeSource.text = json.getString("text");
        recipeSource.originalText = json.optString("originalText");
        recipeSource.url = json.optString("url");
        return recipeSource;
    }

    /**
     * Each array element must be an object with a "text" key; an empty array yields an empty list,
     * and any malformed element aborts the whole parse with JSONException.
     */
    private List<ServerModels.Tag> parseTags(JSONArray jsonTags) throws JSONException {
        List<ServerModels.Tag> tags = new ArrayList<>();

        for (int n = 0; n != jsonTags.length(); ++n) {
            JSONObject jsonTag = jsonTags.getJSONObject(n);
            ServerModels.Tag tag = new ServerModels.Tag();
            tag.text = jsonTag.getString("text");
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Only "id" and "title" are required; absent numbers become 0, absent strings become "", and
     * each nested block (images, source, tags, parsed ingredients, yields, possible image URLs) is
     * filled only when its key is present, otherwise the model keeps its own default.
     */
    private ServerModels.Recipe parseRecipe(JSONObject json) throws JSONException {
        ServerModels.Recipe recipe = new ServerModels.Recipe();
        recipe.id = json.getInt("id");
        recipe.title = json.getString("title");

        recipe.originalCookTime = json.optInt("originalCookTime", 0);
        recipe.originalCookTimeSpanLower = json.optInt("originalCookTimeSpanLower", 0);

        recipe.rating = json.optInt("rating", 0);
        recipe.cookTime = json.optInt("cookTime", 0);

        // Each image entry needs both "url" and "imageSize"; ImageSize.valueOf takes only the
        // exact constant name, and any other string throws IllegalArgumentException rather than
        // JSONException.
        if (json.has("imageUrls")) {
            JSONArray jsonImageUrls = json.getJSONArray("imageUrls");
            for (int n = 0; n != jsonImageUrls.length(); ++n) {
                JSONObject jsonImageUrl = jsonImageUrls.getJSONObject(n);
                ServerModels.ImageUrl imageUrl = new ServerModels.ImageUrl();
                imageUrl.url = jsonImageUrl.getString("url");
                imageUrl.imageSize = ServerModels.ImageSize.valueOf(jsonImageUrl.getString("imageSize"));
                recipe.imageUrls.add(imageUrl);
            }
        }

        recipe.description = json.optString("description");
        recipe.instructions = json.optString("instructions");
        recipe.instructionsMarkup = json.optString("instructionsMarkup");
        recipe.ingredients = json.optString("ingredients");
        recipe.ingredientsMarkup = json.optString("ingredientsMarkup");
        recipe.advice = json.optString("advice");
        recipe.notes = json.optString("notes");
        recipe.portions = json.optInt("portions", 0);
        recipe.portionsSpanLower = json.optInt("portionsSpanLower", 0);
        recipe.selectedPortions = json.optString("selectedPortions");
        recipe.portionType = json.optString("portionType");
        if (json.has("source")) {
            JSONObject jsonRecipeSource = json.getJSONObject("source");
            ServerModels.RecipeSource recipeSource = parseRecipeSource(jsonRecipeSource);
            recipe.source = recipeSource;
        }
        // An absent or unparseable createdAt or updatedAt becomes the current time, while
        // lastCookedAt stays null, so callers can tell a recipe that was never cooked.
        recipe.createdAt = parseDateTimeField(json, "createdAt");
        recipe.updatedAt = parseDateTimeField(json, "updatedAt");
        recipe.lastCookedAt = parseDateTimeFieldOrDefault(json, "lastCookedAt", null);
        recipe.cookCount = json.optInt("cookCount", 0);
        recipe.isPublic = json.optBoolean("isPublic", false);
        recipe.isOwn = json.optBoolean("isOwn", false);
        if (json.has("tags")) {
            JSONArray jsonTags = json.getJSONArray("tags");
            recipe.tags = parseTags(jsonTags);
        }

        if (json.has("parsedIngredients")) {
            JSONObject jsonParsedIngredients = json.getJSONObject("parsedIngredients");
            ServerModels.RecipeIngredients ingredients = parseRecipeIngredients(jsonParsedIngredients);
            recipe.parsedIngredients = ingredients;
        }

        if (json.has("selectableYields")) {
            JSONObject jsonSelectableYields = json.getJSONObject("selectableYields");
            ServerModels.RecipeSelectableYields yields = parseSelectableYields(jsonSelectableYields);
            recipe.selectableYields = yields;
        }

        if (json.has("possibleImageUrls")) {
            // A fresh list is assigned only when the key exists, so an absent key leaves whatever
            // possibleImageUrls held in the new Recipe.
            recipe.possibleImageUrls = new ArrayList<>();
            JSONArray jsonUrls = json.getJSONArray("possibleImageUrls");
            for (int n = 0; n != jsonUrls.length(); ++n) {
                recipe.possibleImageUrls.add(jsonUrls.getString(n));
            }
        }

        return recipe;
    }

    /**
     * "id" defaults to 0 and only "name" is required; "distance" is copied only when present, so
     * an absent distance leaves the model's own default in place.
     */
    private ServerModels.Store parseStore(JSONObject json) throws JSONException {
        ServerModels.Store store = new ServerModels.Store();
        store.id = json.optInt("id");
        store.name = json.getString("name");
        if (json.has("distance")) {
            store.distance = json.getInt("distance");
        }
        store.isAddedByUser = json.optBoolean("isAddedByUser", false);
        return store;
    }

    /**
     * The null fallbacks make absent link targets come back as null instead of "", so a caller can
     * test which of email, fbId, googleId or name the link carries; "status" must be an exact
     * UserLinkStatus name or valueOf throws.
     */
    private ServerModels.UserLink parseUserLink(JSONObject json) throws JSONException {
        ServerModels.UserLink userLink = new ServerModels.UserLink();
        userLink.id = json.getInt("id");
        userLink.linkId = json.optString("linkId", null);
        userLink.email = json.optString("email", null);
        userLink.facebookId = json.optString("fbId", null);
        userLink.googleId = json.optString("googleId", null);
        userLink.name = json.optString("name", null);
        userLink.status = ServerModels.UserLinkStatus.valueOf(json.getString("status"));
        return userLink;
    }

    /**
     * Gson maps the whole body onto VersionInfo; a null body yields null, and malformed JSON
     * throws JsonParseException, which getVersionInfo catches.
     */
    private ServerModels.VersionInfo parseVersionInfo(String jsonText) {
        return gson.fromJson(jsonText, ServerModels.VersionInfo.class);
    }

    /**
     * Produces one {"id", "level"} object per entry in list order; an empty list yields an empty
     * array, though checkItem only calls this with a non-empty list.
     */
    private JSONArray buildNetworksJson(List<ServerModels.Net> nets) throws JSONException {
        JSONArray networks = new JSONArray();
        for (ServerModels.Net net : nets) {
            JSONObject json = new JSONObject();
            json.put("id", net.id);
            json.put("level", net.level);
            networks.put(json);
        }
        return networks;
    }

    /**
     * Expects a top-level JSON array of objects each holding "text" and keeps only those strings
     * in order, e.g. [{"text":"milk"},{"text":"bread"}] becomes ["milk", "bread"].
     */
    private List<String> parseTextList(String jsonText) throws JSONException {
        List<String> matches = new ArrayList<>();

        JSONArray jsonMatches = new JSONArray(jsonText);
        for (int n = 0; n != jsonMatches.length(); ++n) {
            JSONObject jsonMatch = jsonMatches.getJSONObject(n);

            String text = jsonMatch.getString("text");

            matches.add(text);
        }

        return matches;
    }

    /**
     * The array is attached before it is filled; org.json keeps the reference, so entries added
     * afterwards still appear in the result. A null score leaves "score" out, so the body is
     * {"voiceMatches":[{"text":...,"score":...}]} with the score only where known.
     */
    private JSONObject buildVoiceMatchesJson(List<ServerModels.VoiceMatch> voiceMatches) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray voiceMatchesJson = new JSONArray();
        json.put("voiceMatches", voiceMatchesJson);

        for (ServerModels.VoiceMatch voiceMatch : voiceMatches) {
            JSONObject voiceMatchJson = new JSONObject();
            voiceMatchJson.put("text", voiceMatch.text);
            Float score = voiceMatch.score;
            if (score != null) {
                voiceMatchJson.put("score", score);
            }
            voiceMatchesJson.put(voiceMatchJson);
        }

        return json;
    }

    /**
     * Requests made by this class build their URLs from BackendHosts.apiUrl, not from this value.
     */
    public static String getBaseUrl() {
        return "https://www.groceries.example/";
    }

    /**
     * Returns "" for null or empty input, otherwise "?" plus name=value pairs joined by "&"; only
     * values are URL-encoded, e.g. [("query", "milk & eggs")] becomes "?query=milk+%26+eggs", so
     * names must already be URL-safe.
     */
    private String buildQueryString(List<NameValuePair> params) {
        if (params == null || params.size() == 0) {
            return "";
        }

        String queryString = "";

        try {
            queryString = "?";
            for (NameValuePair param : params) {
                // A length above 1 means at least one pair already follows the "?", so the
                // separator goes only between pairs.
                if (queryString.length() > 1) {
                    queryString += "&";
                }
                queryString += param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
        }

        return queryString;
    }

    /**
     * Returns false; the login and register methods call it in their finally blocks and discard
     * the result.
     */
    public static boolean isTestMode() {
        return false;
    }

    /**
     * Sends coordinates as decimal strings from Double.toString under the names "lat" and "long",
     * e.g. 59.33 becomes "59.33".
     */
    private static void addLocationParams(List<NameValuePair> params, Location location) {
        params.add(new BasicNameValuePair("lat", Double.toString(location.getLatitude())));
        params.add(new BasicNameValuePair("long", Double.toString(location.getLongitude())));
    }

    /**
     * Used as a method reference in searchStores so the optional query can be mapped to text for
     * the log line.
     */
    private static String toStringValue(String s) {
        return s.toString();
    }

    private static String locationToString(Location location) {
        return location.toString();
    }

    /**
     * Wraps one list of item ids as a category; the list is assigned, not copied, so later changes
     * to the caller's list show in the request object until it is serialized.
     */
    private static ServerModels.ManualSortedPlaceCategory buildManualSortCategory(List<Integer> itemIds) {
        ServerModels.ManualSortedPlaceCategory manualSortCategory = new ServerModels.ManualSortedPlaceCategory();
        manualSortCategory.itemIds = itemIds;
        return manualSortCategory;
    }

    /**
     * Note the flag order differs from post: here acceptClientErrors comes before
     * isContentRequired. Form params win over paramString, and the JSON content type is set only
     * for the string body.
     */
    private ServerResponse patch(String relativeUrl, List<NameValuePair> params, String paramString, boolean acceptClientErrors, boolean isContentRequired) {
        refreshLoginIfExpired();

        log.info("Patching to '" + relativeUrl + "'");

        HttpPatchRequest request = new HttpPatchRequest(BackendHosts.apiUrl + relativeUrl);
        try {
            if (params != null) {
                request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } else if (paramString != null) {
                request.setEntity(new StringEntity(paramString, "UTF-8"));
                request.setHeader("Content-type", "application/json");
            }
        } catch (UnsupportedEncodingException ex) {
            // If encoding fails the request still goes out, but with no body.
            log.error(ex, "Could not convert the request params to UTF-8");
            CrashReporter.getInstance().recordException(ex);
        }

        return execute(request, isContentRequired, acceptClientErrors, true);
    }

    /**
     * Login and anonymous-registration methods use this helper; the request goes out only after
     * the expiry check below, and the reply is judged by executeRequest with the given flags.
     */
    private ServerResponse post(String relativeUrl, List<NameValuePair> params, String paramString, boolean isContentRequired, boolean acceptClientErrors) {
        // Login requests post to "Sessions"; skipping the expiry check there keeps a login from
        // first starting a relogin with the old credentials.
        if (!relativeUrl.equals("Sessions")) {
            refreshLoginIfExpired();
        }

        log.info("Posting to '" + relativeUrl + "'");

        HttpPost request = new HttpPost(BackendHosts.apiUrl + relativeUrl);
        try {
            if (params != null) {
                request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } else if (paramString != null) {
                request.setEntity(new StringEntity(paramString, "UTF-8"));
                request.setHeader("Content-type", "application/json");
            }
        } catch (UnsupportedEncodingException ex) {
            log.error(ex, "Could not convert the request params to UTF-8");
            CrashReporter.getInstance().recordException(ex);
        }

        return execute(request, isContentRequired, acceptClientErrors, true);
    }

    /**
     * Picks one body in priority order: form params, then a JSON string, then a file; client
     * errors are never accepted here, so any 4xx not handled elsewhere throws.
     */
    private ServerResponse put(String relativeUrl, List<NameValuePair> params, String paramString, File fileToUpload, String fileContentType, boolean isContentRequired) {
        refreshLoginIfExpired();

        log.info("Putting to '" + relativeUrl + "'");

        HttpPut request = new HttpPut(BackendHosts.apiUrl + relativeUrl);
        try {
            if (params != null) {
                request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } else if (paramString != null) {
                request.setEntity(new StringEntity(paramString, "UTF-8"));
                request.setHeader("Content-type", "application/json");
            } else if (fileToUpload != null) {
                // A length of -1 means unknown, and chunked transfer lets the file stream without
                // first measuring it.
                InputStreamEntity entity = new InputStreamEntity(new FileInputStream(fileToUpload), -1);
                entity.setContentType(fileContentType);
                entity.setChunked(true);
                request.setEntity(entity);
            }
        } catch (UnsupportedEncodingException ex) {
            log.error(ex, "Could not convert the request params to UTF-8");
            CrashReporter.getInstance().recordException(ex);
        } catch (FileNotFoundException ex) {
            // When the file cannot be opened the failure is logged and reported, and the PUT is
            // still sent, with no body.
            log.error(ex, "Could not open the file to put: %s", fileToUpload.getAbsolutePath());
            CrashReporter.getInstance().recordException(ex);
        }

        return execute(request, isContentRequired, false, true);
    }

    /**
     * Convenience form of put for requests that upload no file.
     */
    private ServerResponse putSimple(String relativeUrl, List<NameValuePair> params, String paramString, boolean isContentRequired) {
        return put(relativeUrl, params, paramString, null, null, isContentRequired);
    }

    /**
     * Returns defaultValue for null input and for text the ISO parser rejects; the rejected case
     * is also logged and reported, the null case is not.
     */
    private DateTime parseDateTime(String str, DateTime defaultValue) {
        if (str != null) {
            // ISODateTimeFormat.dateTime requires fractional seconds, so a value ending in seconds
            // and "Z" gets ".000" added first, e.g. "T10:15:30Z" becomes "T10:15:30.000Z".
            if (str.matches(".*\\:\\d\\dZ$")) {
                str = str.substring(0, str.length() - 1) + ".000Z";
            }
            try {
                return ISODateTimeFormat.dateTime().parseDateTime(str);
            } catch (IllegalArgumentException ex) {
                log.error(ex, "Cannot convert addedAt date string " + str);
                CrashReporter.getInstance().recordException(ex);
            }
        }
        return defaultValue;
    }

    /**
     * Requires a body in the reply and treats client errors as failures.
     */
    private ServerResponse patchJson(String relativeUrl, JSONObject json) {
        return patch(relativeUrl, null, json.toString(), false, true);
    }

    /**
     * Same as patchJson, but the caller decides whether an empty reply is allowed.
     */
    private ServerResponse patchJsonChecked(String relativeUrl, JSONObject json, boolean isContentRequired) {
        return patch(relativeUrl, null, json.toString(), false, isContentRequired);
    }

    /**
     * Content is required and client errors are rejected, so on success the returned string is
     * non-null unless the reply was a 304.
     */
    private String postForString(String relativeUrl, List<NameValuePair> params) {
        return post(relativeUrl, params, null, true, false).content;
    }

    /**
     * JSON variant of postForString with the same rules for the reply.
     */
    private String postJsonForString(String relativeUrl, JSONObject json) {
        return post(relativeUrl, null, json.toString(), true, false).content;
    }

    /**
     * Passes the caller's flags through so the reply may be empty or carry a 400, 404, 406 or 409
     * status.
     */
    private String postJsonForContent(String relativeUrl, JSONObject json, boolean isContentRequired, boolean acceptClientErrors) {
        return postJsonForContentWithFlags(relativeUrl, json, isContentRequired, acceptClientErrors, true);
    }

    /**
     * A null json sends a POST with no body, as registerRecipeView does; the returned content is
     * null whenever the reply had no body and the flags allowed that.
     */
    private String postJsonForContentWithFlags(String relativeUrl, JSONObject json, boolean isContentRequired, boolean acceptClientErrors,
                                               boolean acceptNoContent) {
        return post(relativeUrl, null, json == null ? null : json.toString(), isContentRequired, acceptClientErrors).content;
    }

    /**
     * PUT with a JSON body and no file; isContentRequired decides whether an empty reply throws.
     */
    private ServerResponse putJson(String relativeUrl, JSONObject json, boolean isContentRequired) {
        return putSimple(relativeUrl, null, json.toString(), isContentRequired);
    }

    /**
     * Fails fast before building headers or touching the connection pool; when the connectivity
     * query itself throws, isNetworkConnected reports true and the request goes ahead.
     */
    private void checkNetworkAvailable() {
        if (!isNetworkConnected()) {
            throw new NetworkException("Network connection unavailable");
        }
    }

    /**
     * Returns the first ETag header or null; requestWithEtag stores it in CachedResponse so the
     * caller can send it back as If-None-Match next time.
     */
    private String getEtag(ServerResponse response) {
        Header etagHeader = response.httpResponse.getFirstHeader("ETag");
        if (etagHeader != null) {
            return etagHeader.getValue();
        } else {
            return null;
        }
    }

    public static String formatDateTime(DateTime dateTime) {
        // Converts to UTC before formatting, so the text always ends in Z and carries
        // milliseconds. That is the shape parseDateTime reads back.
        return dateTime.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTime());
    }

    /**
     * Returns null when the reply has no "parsedIngredients" key and an empty list when the key
     * holds an empty array, so callers can tell those two cases apart; "itemId" defaults to 0.
     */
    private List<ServerModels.ActiveRecipeIngredient> parseActiveRecipeIngredients(JSONObject json) throws JSONException {
        List<ServerModels.ActiveRecipeIngredient> ingredients = null;
        if (json.has("parsedIngredients")) {
            ingredients = new ArrayList<>();
            JSONArray jsonParsedIngredients = json.getJSONArray("parsedIngredients");
            for (int n = 0; n != jsonParsedIngredients.length(); ++n) {
                JSONObject jsonParsedIngredient = jsonParsedIngredients.getJSONObject(n);
                ServerModels.ActiveRecipeIngredient ingredient = new ServerModels.ActiveRecipeIngredient();
                ingredient.text = jsonParsedIngredient.optString("text");
                ingredient.selected = jsonParsedIngredient.optBoolean("selected", false);
                ingredient.itemId = jsonParsedIngredient.optInt("itemId", 0);
                ingredients.add(ingredient);
            }
        }
        return ingredients;
    }

    /**
     * Despite the header name, the value is read as a base-10 int, e.g. "12345" gives 12345; a
     * missing header gives -1 silently, and a non-numeric value gives -1 after logging and a crash
     * report.
     */
    private int getMd5Sum(ServerResponse response) {
        try {
            Header md5Header = response.httpResponse.getFirstHeader("X-MD5-Sum");
            if (md5Header != null) {
                String md5String = md5Header.getValue();
                if (md5String != null) {
                    return Integer.parseInt(md5String);
                }
            }
        } catch (NumberFormatException ex) {
            log.error(ex, "Could not get MD5 sum header from response");
            CrashReporter.getInstance().recordException(ex);
        }
        return -1;
    }

    /**
     * Every call through here runs with acceptNoContent false; only requestWithEtag calls
     * executeRequest directly with its own value.
     */
    private ServerResponse execute(HttpUriRequest request, boolean isContentRequired, boolean acceptClientErrors, boolean expectJson) {
        return executeRequest(request, isContentRequired, acceptClientErrors, expectJson, false);
    }

    /**
     * "id" and "recipeId" are required; portions are read from the "portions2" key, and an absent
     * occasionDate becomes new DateTime(0), the instant at millisecond zero, rather than null.
     */
    private ServerModels.ActiveRecipe parseActiveRecipe(JSONObject json) throws JSONException {
        ServerModels.ActiveRecipe activeRecipe = new ServerModels.ActiveRecipe();
        activeRecipe.id = json.getInt("id");
        activeRecipe.recipeId = json.getInt("recipeId");
        activeRecipe.itemListId = json.optInt("itemListId");
        activeRecipe.isPurchased = json.optBoolean("isPurchased", false);
        activeRecipe.portions = json.optString("portions2");
        activeRecipe.occasion = json.optString("occasion");
        activeRecipe.occasionDate = parseDateTimeFieldOrDefault(json, "occasionDate", new DateTime(0));
        activeRecipe.notes = json.optString("notes");
        activeRecipe.ingredients = json.optString("ingredients");
        activeRecipe.ingredientsMarkup = json.optString("ingredientsMarkup");
        activeRecipe.parsedIngredients = parseActiveRecipeIngredients(json);

        return activeRecipe;
    }

    /**
     * Sends the request and sorts the outcome into three ends: a ServerResponse for accepted
     * codes, NetworkException for connectivity-like failures and 401/403, and ServerException for
     * the rest. The body is read before the status is checked so an error reply's JSON can be
     * attached to the exception.
     */
    private ServerResponse executeRequest(HttpUriRequest request, boolean isContentRequired, boolean acceptClientErrors, boolean expectJson,
                                          boolean acceptNoContent) {
        // Runs before the try, so a missing network throws NetworkException directly and no
        // connection is opened.
        checkNetworkAvailable();

        HttpEntity entity = null;

        try {
            // addHeader is used, so the User-Agent header is added on each send rather than
            // replaced.
            if (userAgent != null) {
                request.addHeader("User-Agent", userAgent);
            }
            if (expectJson) {
                // setHeader replaces any existing Accept header, so repeated sends of one request
                // never carry two.
                request.setHeader("Accept", "application/json");
            }

            ServerResponse serverResponse = new ServerResponse();

            // The Firebase Performance wrapper runs the request on httpClient and records its
            // timing; it returns the same HttpResponse the client would.
            serverResponse.httpResponse = FirebasePerfHttpClient.execute(httpClient, request);
            entity = serverResponse.httpResponse.getEntity();

            if (entity != null) {
                // getContentLength returns -1 when the length is unknown, e.g. for chunked
                // replies; that counts as content and is read, and only an explicit 0 skips
                // reading.
                boolean hasContent = entity.getContentLength() != 0;
                if (hasContent) {
                    if (expectJson) {
                        try {
                            serverResponse.content = EntityUtils.toString(entity);

                            // An empty body is stored as null, so callers only need to test for
                            // null.
                            if (serverResponse.content != null && (serverResponse.content.length() == 0)) {
                                serverResponse.content = null;
                            }

                            // A body starting with "<" is taken as an HTML page (for example from
                            // a proxy) and becomes a NetworkException carrying at most its first
                            // 20 characters.
                            if (serverResponse.content != null && serverResponse.content.startsWith("<")) {
                                throw new NetworkException("Reponse was HTML: "
                                        + (serverResponse.content.length() > 20 ? serverResponse.content.substring(0, 20) : serverResponse.content));
                            }

                            // A literal JSON null becomes a Java null, so it then counts as no
                            // content in the checks below.
                            if (serverResponse.content != null && serverResponse.content.equals("null")) {
                                serverResponse.content = null;
                            }

                        } catch (IOException ex) {
                            String message = String.format("Could not convert response to string for %s to %s: %s", request.getMethod(), request.getURI()
                                    .toString(), ex.getMessage());
                            log.warn(message);
                            throw new NetworkException(message);
                        }
                    } else {
                        try {
                            // Non-JSON replies keep raw bytes in contentBytes and leave content
                            // null.
                            serverResponse.contentBytes = EntityUtils.toByteArray(entity);
                        } catch (IOException ex) {
                            String message = String.format("Could not convert response to string for %s to %s: %s", request.getMethod(), request.getURI()
                                    .toString(), ex.getMessage());
                            log.warn(message);
                            throw new NetworkException(message);
                        }
                    }
                }
            }

            String errorString = null;
            String errorCode = null;

            int statusCode = serverResponse.httpResponse.getStatusLine().getStatusCode();
            serverResponse.statusCode = statusCode;
            // Always accepted: 200, 201, 202 and 304. 204 and 205 are accepted unless content is
            // required and acceptNoContent is false. 400, 404, 406 and 409 are accepted only when
            // acceptClientErrors is set, and then the caller reads the body.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_ACCEPTED || statusCode == HttpStatus.SC_CREATED
                    || statusCode == HttpStatus.SC_NOT_MODIFIED
                    || (!(isContentRequired && !acceptNoContent) && (statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_RESET_CONTENT))
                    || (acceptClientErrors && (statusCode == HttpStatus.SC_BAD_REQUEST || statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_NOT_ACCEPTABLE || statusCode == HttpStatus.SC_CONFLICT))) {

                // The last clause holds for every status except 304, so a 304 never fails here,
                // while e.g. a 200 with an empty body, or an accepted 404 with none, throws when
                // content is required and acceptNoContent is false.
                if (isContentRequired && !acceptNoContent && serverResponse.content == null && (statusCode != HttpStatus.SC_NOT_MODIFIED || statusCode == 404)) {
                    String message = request.getMethod() + " to '" + request.getURI().getPath() + "' failed (no result)";
                    log.warn(message);
                    throw new NetworkException(message);
                }
            } else if (statusCode == HttpStatus.SC_BAD_GATEWAY || statusCode == HttpStatus.SC_GATEWAY_TIMEOUT || statusCode == HttpStatus.SC_REQUEST_TIMEOUT
                       || statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER
                       || statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                String message = String.format("%s to '%s' returned code %d, which is considered a network failure", request.getMethod(), request.getURI()
                        .getPath(), statusCode);
                log.warn(message);
                throw new NetworkException(message);
            } else if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_UNAUTHORIZED) {
                // Mark that we are no longer logged in
                String message = String.format("%s to '%s' returned code %d, which is considered login failure", request.getMethod(), request.getURI()
                        .getPath(), statusCode);
                log.warn(message);
                // isLoginExpired needs loggedIn, so after this, later requests do not log in again
                // by themselves; a caller has to run a login method.
                loggedIn = false;
                throw new NetworkException(message);
            } else {
                String errorMessage = String.format("%s to '%s' returned code %d: %s", request.getMethod(), request.getURI().getPath(), statusCode,
                        serverResponse.content);
                log.severe(errorMessage);
                if (serverResponse.content != null && serverResponse.content.length() != 0) {
                    // Try to get json data from the response regarding the error
                    try {
                        JSONObject json = new JSONObject(serverResponse.content);
                        // optString yields "" for absent fields, so errorCode and errorString are
                        // empty strings, not null, when the reply JSON lacks them.
                        errorString = json.optString("errorString");
                        errorCode = json.optString("error");
                    } catch (JSONException ex) {
                        // Do nothing
                    }
                }

                throw new ServerException(errorMessage, statusCode, errorCode, errorString);
            }
            return serverResponse;
        } catch (HttpResponseException ex) {
            int statusCode = ex.getStatusCode();
            log.warning(ex, "%s to '%s' failed: %d", request.getMethod(), request.getURI().getPath(), statusCode);
            throw new ServerException(ex, statusCode);
        } catch (SocketTimeoutException ex) {
            String message = String.format("%s to '%s' threw SocketTimeoutException, which is considered a network failure", request.getMethod(), request
                    .getURI().getPath());
            log.warn(message);
            throw new NetworkException(message);
        } catch (IOException ex) {
            String message = String.format("%s to '%s' threw IOException, which is considered a network failure: %s", request.getMethod(), request.getURI()
                    .getPath(), ex.getMessage());
            log.warn(message);
            throw new NetworkException(message);

        } catch (NetworkException ex) {
            throw ex;

        } catch (ServerException ex) {
            throw ex;

        } catch (Exception ex) {
            String message = String.format("%s to '%s' threw unknown exception, which is considered a client failure: %s", request.getMethod(), request.getURI()
                    .getPath(), ex.getMessage());
            log.warn(message);
            CrashReporter.getInstance().recordException(ex);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        } finally {
            // Consuming the entity releases the pooled connection; skipping it on any path,
            // including the throwing ones, would leave that connection held and shrink the
            // 100-connection pool.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException ex) {
                    log.error(ex, "Caught exception trying to consume the content");
                }
            }
        }
    }

    private DateTime parseDateTimeField(JSONObject json, String fieldName) {
        // The null fallback makes an absent field reach parseDateTime as null rather than "".
        // Here a missing or unparseable value becomes the current time; use
        // parseDateTimeFieldOrDefault where that is not wanted.
        String dateString = json.optString(fieldName, null);
        return parseDateTime(dateString, new DateTime());
    }

    /**
     * Same as parseDateTimeField, but an absent or unparseable value yields the caller's default,
     * e.g. null for lastCookedAt.
     */
    private DateTime parseDateTimeFieldOrDefault(JSONObject json, String fieldName, DateTime valueIfNull) {
        String dateString = json.optString(fieldName, null);
        return parseDateTime(dateString, valueIfNull);
    }

    /**
     * "itemListName" is required and shareInfos is always a fresh list, empty when the key is
     * absent; "isOwner" and "sharedWithIsOwner" are required in each entry.
     */
    private ServerModels.ItemListShare parseItemListShare(JSONObject json) throws JSONException {
        ServerModels.ItemListShare list = new ServerModels.ItemListShare();
        list.itemListId = json.optInt("itemListId");
        list.itemListName = json.getString("itemListName");
        list.shareInfos = new ArrayList<>();

        if (json.has("shareInfos")) {
            JSONArray jsonShareInfos = json.getJSONArray("shareInfos");
            for (int n = 0; n != jsonShareInfos.length(); ++n) {
                JSONObject jsonShareInfo = jsonShareInfos.getJSONObject(n);
                ServerModels.ItemListShareInfo shareInfo = new ServerModels.ItemListShareInfo();

                String statusString = jsonShareInfo.getString("status");
                try {
                    // An unknown status string is logged and reported and leaves status unset,
                    // while the rest of the entry is still read and added.
                    shareInfo.status = ServerModels.ItemListShareStatus.valueOf(statusString);
                } catch (IllegalArgumentException ex) {
                    log.error(ex, "Cannot convert item list share info status " + statusString);
                    CrashReporter.getInstance().recordException(ex);
                }
                shareInfo.sharedWithLoginId = jsonShareInfo.optInt("sharedWithLoginId");
                shareInfo.sharedWithName = jsonShareInfo.optString("sharedWithName");
                shareInfo.linkId = jsonShareInfo.optString("linkId");
                shareInfo.isOwner = jsonShareInfo.getBoolean("isOwner");
                shareInfo.sharedWithIsOwner = jsonShareInfo.getBoolean("sharedWithIsOwner");

                list.shareInfos.add(shareInfo);
            }
        }
        return list;
    }

    /**
     * "name", "isDefault" and "isPrivate" are required; an absent manualSortOrderIsGrouped
     * defaults to true, not false.
     */
    private ServerModels.ItemList parseItemList(JSONObject json) throws JSONException {
        ServerModels.ItemList list = new ServerModels.ItemList();
        list.id = json.optInt("id");
        list.name = json.getString("name");
        list.isDefault = json.getBoolean("isDefault");
        list.isSharedToMe = json.optBoolean("isSharedToMe", false);
        list.isPrivate = json.getBoolean("isPrivate");
        list.manualSortOrderIsGrouped = json.optBoolean("manualSortOrderIsGrouped", true);

        return list;
    }

    /**
     * "id", "text", "isPermanent" and "listId" are required; possibleMatches is always a fresh
     * list, and an absent addedAt becomes the current time.
     */
    private ServerModels.Item parseItem(JSONObject json) throws JSONException {
        ServerModels.Item item = new ServerModels.Item();
        item.id = json.getInt("id");
        item.text = json.getString("text");
        item.isPermanent = json.getBoolean("isPermanent");
        item.matchingItem = json.optString("matchingItem");
        item.matchingItemText = json.optString("matchingItemText");
        item.placeCategory = json.optString("placeCategory");
        item.possibleMatches = new ArrayList<>();
        if (json.has("possibleMatches")) {
            JSONArray jsonPossibleMatches = json.getJSONArray("possibleMatches");
            for (int n = 0; n != jsonPossibleMatches.length(); ++n) {
                String possibleMatch = jsonPossibleMatches.getString(n);
                item.possibleMatches.add(possibleMatch);
            }
        }
        item.knownItemText = json.optString("knownItemText");
        item.listId = json.getInt("listId");
        item.isTaken = json.optBoolean("isTaken", false);
        // Integer.MIN_VALUE marks an absent value, so it can be told apart from a real 0.
        item.checkedAfterStart = json.optInt("checkedAfterStart", Integer.MIN_VALUE);
        item.isChecked = json.optBoolean("isChecked", false);
        item.manualSortIndex = json.optInt("manualSortIndex", 0);
        item.groupedSortIndex = json.optInt("groupedSortIndex", 0);
        item.addedAt = parseDateTimeField(json, "addedAt");
        item.groupedText = json.optString("groupedText");
        item.searchedText = json.optString("searchedText");
        if (json.has("activeRecipeIds")) {
            // A list is created only when the key exists, so an absent key leaves activeRecipesIds
            // as the new Item holds it.
            item.activeRecipesIds = new ArrayList<>();
            JSONArray jsonActiveRecipesIds = json.getJSONArray("activeRecipeIds");
            for (int n = 0; n != jsonActiveRecipesIds.length(); ++n) {
                item.activeRecipesIds.add(jsonActiveRecipesIds.getInt(n));
            }
        }

        return item;
    }

    /**
     * Only optional lookups are used, so this never throws JSONException; absent flags read as
     * false.
     */
    private ServerModels.Me parseMe(JSONObject json) {
        ServerModels.Me me = new ServerModels.Me();
        me.isAdmin = json.optBoolean("isAdmin", false);
        me.hasPremium = json.optBoolean("hasPremium", false);
        return me;
    }

    /**
     * "default" is read only when "list" exists, so a reply without a list leaves both the list
     * and defaultYield at the model's defaults.
     */
    public ServerModels.RecipeSelectableYields parseSelectableYields(JSONObject json) throws JSONException {
        ServerModels.RecipeSelectableYields yields = new ServerModels.RecipeSelectableYields();
        if (json.has("list")) {
            yields.defaultYield = json.optString("default");
            JSONArray jsonList = json.getJSONArray("list");
            for (int n = 0; n != jsonList.length(); ++n) {
                String jsonItem = jsonList.getString(n);
                yields.list.add(jsonItem);
            }
        }
        return yields;
    }

    public ServerModels.Recipe getRecipe(int id) {
        // fetchData requires content, so the body is present unless the reply was a 304.
        String jsonString = fetchData("RecipeBox/" + id).body;
        try {
            JSONObject json = new JSONObject(jsonString);
            ServerModels.Recipe recipe = parseRecipe(json);
            return recipe;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert recipe: " + jsonString);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * The whole list goes in one PATCH to "Items/Favorites" as "manualItemTexts"; an empty reply
     * is allowed and the reply body is not read.
     */
    public void setManualFavoriteTexts(List<String> manualFavoriteTexts) {
        log.info("Setting %d manual favorite item texts", manualFavoriteTexts.size());

        try {
            JSONObject json = new JSONObject();
            JSONArray manualItemTexts = new JSONArray();
            for (String itemText : manualFavoriteTexts) {
                manualItemTexts.put(itemText);
            }
            json.put("manualItemTexts", manualItemTexts);

            patchJsonChecked("Items/Favorites", json, false);
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Builds the box from a summary list of ids and update times; count is the number of entries
     * and updatedAt is the latest one, or null for an empty list.
     */
    public ServerModels.RecipeBox getRecipeBox() {
        ServerModels.RecipeBox recipeBox = new ServerModels.RecipeBox();

        String jsonString = "";
        try {
            jsonString = fetchData("RecipeBox").body;
            JSONObject json = new JSONObject(jsonString);
            JSONArray jsonRecipes = json.getJSONArray("list");
            DateTime maxUpdatedAt = null;
            for (int n = 0; n != jsonRecipes.length(); ++n) {
                JSONObject jsonRecipe = jsonRecipes.getJSONObject(n);
                ServerModels.RecipeInfo recipeInfo = new ServerModels.RecipeInfo();
                recipeInfo.id = jsonRecipe.getInt("id");
                recipeInfo.updatedAt = parseDateTimeField(jsonRecipe, "updatedAt");
                recipeBox.recipes.add(recipeInfo);

                // An entry without a readable updatedAt was given the current time by
                // parseDateTimeField, so it makes the box's updatedAt the current time too.
                if (maxUpdatedAt == null || maxUpdatedAt.isBefore(recipeInfo.updatedAt)) {
                    maxUpdatedAt = recipeInfo.updatedAt;
                }
            }
            recipeBox.info.count = recipeBox.recipes.size();
            recipeBox.info.updatedAt = maxUpdatedAt;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert recipe box: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
        log.info("Got " + recipeBox.recipes.size() + " recipes");
        return recipeBox;
    }

    /**
     * Sends only "rating" and "cookTime"; patchJson requires a body in the reply, so an empty
     * reply throws even though the body is not read.
     */
    public void setRecipeCookedParams(int id, int rating, int minutes) {
        log.info("Set recipe %d cooked params: %d %d", id, rating, minutes);

        JSONObject jsonRecipe = new JSONObject();
        try {
            jsonRecipe.put("rating", rating);
            jsonRecipe.put("cookTime", minutes);

            patchJson("RecipeBox/" + id, jsonRecipe);
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert edited recipe");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Returns null when the server answers 304 for the cached ETag; otherwise the result holds the
     * parsed cart and the new ETag, which the caller passes back next time.
     */
    public ResultHolder<String, ServerModels.ShoppingCart> getShoppingCart(int itemListId, String retailerId, String countryCode, String postalCode,
                                                                           Integer storeId, String cachedEtag) {
        log.info("Getting shopping cart for list %d and retailer %s", itemListId, retailerId);

        try {
            List<NameValuePair> params = new ArrayList<>();
            // The location parameters are either storeId alone or postal code plus country code;
            // with neither, the cart is requested with no location parameters.
            if (storeId != null) {
                params.add(new BasicNameValuePair("storeId", Integer.toString(storeId)));
            } else if (postalCode != null && countryCode != null) {
                params.add(new BasicNameValuePair("postalCode", postalCode));
                params.add(new BasicNameValuePair("countryCode", countryCode));
            }

            CachedResponse cachedResponse = fetchDataWithEtag("Shopping/" + itemListId + "/Cart/" + retailerId + buildQueryString(params),
                                                              cachedEtag);

            if (cachedResponse.notModified) {
                log.info("Shopping cart not modified");
                return null;
            }

            ResultHolder<String, ServerModels.ShoppingCart> result = new ResultHolder<>();
            // With no ETag, a 204 is still accepted because fetchDataWithEtag allows no content;
            // the body is then null and Gson returns null, so result.value can be null.
            result.value = gson.fromJson(cachedResponse.body, ServerModels.ShoppingCart.class);
            result.key = cachedResponse.etag;
            return result;
        } catch (JsonParseException ex) {
            log.warning(ex, "Failed to convert shopping comparison: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Returns the recipe as the server echoes it after the change, which needs a body in the
     * reply.
     */
    public ServerModels.Recipe setSelectedPortions(int recipeId, String selectedPortions) {
        log.info("Set recipe %d selected portions: %s", recipeId, selectedPortions);

        JSONObject jsonRecipe = new JSONObject();
        try {
            jsonRecipe.put("selectedPortions", selectedPortions);

            ServerResponse response = patchJson("RecipeBox/" + recipeId, jsonRecipe);
            JSONObject jsonParsed = new JSONObject(response.content);
            ServerModels.Recipe recipe = parseRecipe(jsonParsed);
            return recipe;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert edited recipe");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Unlike the cart, postal code and coordinates can both be sent at once; coordinates are added
     * only when a location is present.
     */
    public ServerModels.ShoppingComparison getShoppingComparison(int itemListId, String countryCode, String postalCode, Maybe<Location> maybeLocation) {
        log.info("Getting shopping comparison for list %d", itemListId);

        try {
            List<NameValuePair> params = new ArrayList<>();
            if (postalCode != null && countryCode != null) {
                params.add(new BasicNameValuePair("postalCode", postalCode));
                params.add(new BasicNameValuePair("countryCode", countryCode));
            }
            maybeLocation.ifPresent(location -> addLocationParams(params, location));

            CachedResponse cachedResponse = fetchData("Shopping/" + itemListId + "/Comparison" + buildQueryString(params));
            ServerModels.ShoppingComparison comparison = gson.fromJson(cachedResponse.body, ServerModels.ShoppingComparison.class);
            return comparison;
        } catch (JsonParseException ex) {
            log.warning(ex, "Failed to convert shopping comparison: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    public void setManualLogin(boolean value) {
        manualLogin = value;
    }

    /**
     * hash comes from the X-MD5-Sum header, or -1 when the header is absent.
     */
    public ServerModels.Stores getStores() {
        log.info("Getting stores");

        try {
            ServerModels.Stores stores = new ServerModels.Stores();
            CachedResponse response = fetchData("Stores");
            stores.hash = response.md5Sum;
            JSONObject json = new JSONObject(response.body);
            JSONArray jsonStores = json.getJSONArray("list");
            for (int n = 0; n != jsonStores.length(); ++n) {
                JSONObject jsonStore = jsonStores.getJSONObject(n);
                ServerModels.Store store = parseStore(jsonStore);
                stores.list.add(store);
            }
            log.info("Got " + stores.list.size() + " stores");
            return stores;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert stores: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Builds the whole body before sending, so a JSON failure throws ServerException and nothing
     * reaches the server; the reply body is not needed.
     */
    public void sortItems(Integer itemListId, List<Integer> orderedItemIds, ServerModels.ItemListSortOrder basedOnSortOrder) {
        log.info("Sorting items in list %d", itemListId);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("listId", itemListId);
            jsonRequest.put("basedOnSortOrder", basedOnSortOrder);
            JSONArray jsonItemIds = new JSONArray();
            // The array is attached first and filled afterwards; org.json keeps the reference, so
            // the ids still reach the body.
            jsonRequest.put("sortedIds", jsonItemIds);
            for (Integer itemId : orderedItemIds) {
                jsonItemIds.put(itemId);
            }
        } catch (JSONException e) {
            log.error(e, "Could not sort item data to json");
            throw new ServerException(e, HttpStatus.SC_BAD_REQUEST);
        }

        putJson("Items/ManualSort", jsonRequest, false);
        log.info("Sorted items in list %d", itemListId);
    }

    /**
     * linkId goes into the path as it is, with no URL encoding.
     */
    public ServerModels.UserLink getUserLink(String linkId) {
        log.info("Getting user link %s", linkId);

        try {
            CachedResponse response = fetchData("Me/UserLinks/" + linkId);

            // fetchData requires content, so body can only be null here after a 304, which is
            // turned into a ServerException.
            if (response.body == null) {
                log.warn("No data returned!");
                throw new ServerException("No data returned", HttpStatus.SC_NO_CONTENT);
            }

            JSONObject json = new JSONObject(response.body);
            ServerModels.UserLink userLink = parseUserLink(json);

            return userLink;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert a user link");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Returns the updated item from the reply; a JSON failure is logged and reported and yields
     * null instead of throwing.
     */
    public ServerModels.Item checkItem(Integer itemId, boolean isChecked, ServerModels.ItemCheckedReason checkedReason, int secondsAgo,
                                       List<ServerModels.Net> networks, Double lat, Double lng, int positionAccuracy, int manuallySelectedStoreId, int steps) {
        log.info((isChecked ? "Checking" : "Unchecking") + " visit item " + itemId + ", " + secondsAgo + " seconds ago");

        try {
            JSONObject json = new JSONObject();
            json.put("isChecked", isChecked);
            // The Unknown reason is left out of the body rather than sent.
            if (checkedReason != ServerModels.ItemCheckedReason.Unknown) {
                json.put("checkedReason", checkedReason.toString());
            }
            json.put("secondsAgo", secondsAgo);
            // A latitude of 0 means no position, and the longitude is sent only with the latitude;
            // accuracy is sent only when it is neither 0 nor Integer.MAX_VALUE, e.g. 25 metres is
            // sent.
            if (lat != 0) {
                json.put("latitude", lat);
                json.put("longitude", lng);
                if (positionAccuracy != Integer.MAX_VALUE && positionAccuracy != 0) {
                    json.put("positionAccuracy", positionAccuracy);
                }
            }
            if (networks != null && networks.size() != 0) {
                json.put("networks", buildNetworksJson(networks));
            }

            // Zero means no store was picked and no steps were counted, so those keys are left
            // out.
            if (manuallySelectedStoreId != 0) {
                json.put("manuallySelectedStoreId", manuallySelectedStoreId);
            }
            if (steps != 0) {
                json.put("steps", steps);
            }

            ServerResponse response = putJson("Items/" + itemId + "/Checked", json, true);
            JSONObject jsonParsed = new JSONObject(response.content);
            ServerModels.Item item = parseItem(jsonParsed);

            log.info("Toggled visit item");
            return item;
        } catch (JSONException ex) {
            log.error(ex, "Could not convert taken information to Json");
            CrashReporter.getInstance().recordException(ex);
        }

        return null;
    }

    /**
     * Same reply shape as the other lists: an object whose "list" array holds the entries, with
     * hash from the X-MD5-Sum header.
     */
    public ServerModels.UserLinks getUserLinks() {
        log.info("Getting user links");

        try {
            CachedResponse response = fetchData("Me/UserLinks");

            if (response.body == null) {
                log.warn("No data returned!");
                throw new ServerException("No data returned", HttpStatus.SC_NO_CONTENT);
            }

            JSONObject json = new JSONObject(response.body);
            ServerModels.UserLinks userLinks = new ServerModels.UserLinks();
            userLinks.hash = response.md5Sum;
            JSONArray jsonUserLinks = json.getJSONArray("list");
            for (int n = 0; n != jsonUserLinks.length(); ++n) {
                JSONObject jsonUserLink = jsonUserLinks.getJSONObject(n);
                ServerModels.UserLink userLink = parseUserLink(jsonUserLink);
                userLinks.list.add(userLink);
            }

            return userLinks;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert user links: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Each inner list of item ids becomes one category in order, and Gson writes the request
     * object to JSON.
     */
    public void updateItemListSortedByStore(int itemListId, int storeId, List<List<Integer>> placeCategories) {
        log.info("Update item list %d sorted by store %d", itemListId, storeId);

        ServerModels.ItemListManualSortRequest manualSort = new ServerModels.ItemListManualSortRequest();
        manualSort.placeCategories = placeCategories.stream()
                                                    .map(Server::buildManualSortCategory)
                                                    .collect(Collectors.toList());

        String jsonString = gson.toJson(manualSort);

        // Locale.ROOT keeps %d in ASCII digits even when the device locale uses other numerals, so
        // the path stays valid.
        String relativeUrl = String.format(Locale.ROOT, "ItemLists/%d/SortedByStore/%d", itemListId, storeId);
        putSimple(relativeUrl, null, jsonString, false);
    }

    public String getEmail() {
        return email;
    }

    /**
     * storeId wins over postal code plus country code; the reply must carry a body, although it is
     * not read.
     */
    public void updateShoppingCartEntry(int itemListId, String retailerId, String countryCode, String postalCode, Integer storeId, String entryId,
                                        String productId, int quantity) {
        log.info("Updating shopping cart entry %s with product id %s and count %d", entryId, productId, quantity);

        try {
            JSONObject params = new JSONObject();
            params.put("productId", productId);
            params.put("count", quantity);
            if (storeId != null) {
                params.put("storeId", storeId);
            } else if (countryCode != null && postalCode != null) {
                params.put("postalCode", postalCode);
                params.put("countryCode", countryCode);
            }

            String relativeUrl = String.format(Locale.ROOT, "Shopping/%d/Cart/%s/%s/Product", itemListId, retailerId, entryId);

            putSimple(relativeUrl, null, params.toString(), true);
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Asks for info about the installed versionCode; a reply Gson cannot read returns null instead
     * of throwing.
     */
    public ServerModels.VersionInfo getVersionInfo() {
        log.info("Getting version info");

        ServerModels.VersionInfo info = null;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String url = "AppVersionInfo/Android/" + packageInfo.versionCode;
            CachedResponse response = fetchData(url);
            info = parseVersionInfo(response.body);
        } catch (JsonParseException ex) {
            log.warning(ex, "Failed to convert version info: ");
        } catch (PackageManager.NameNotFoundException ex) {
            log.warning(ex, "Failed to get package info: ");
            throw new ServerException(ex, 400);
        } catch (ServerException ex) {
            // Keep the session marked as logged in
            loggedIn = true;
            // Throw the exception to the caller
            throw ex;
        } catch (NetworkException ex) {
            // Keep the session marked as logged in
            loggedIn = true;
            // Throw the exception to the caller
            throw ex;
        }

        return info;
    }

    /**
     * Client errors are accepted, so a 400, 404, 406 or 409 returns false instead of throwing, and
     * a 304 also gives false; other failures such as 500 still throw.
     */
    public boolean validatePremiumPurchase(String productId, String orderId, String purchaseToken, DateTime purchasedAt, String orderData,
                                           String orderSignature) {
        log.info("Validating premium purchase");

        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseToken", purchaseToken);
            json.put("purchasedAt", formatDateTime(purchasedAt));
            json.put("data", orderData);
            json.put("signature", orderSignature);

            ServerResponse result = post("Purchases/Android", null, json.toString(), false, true);

            // Only codes from 200 to 299 count as success, e.g. 201 gives true and 409 gives
            // false.
            boolean success = (result.statusCode >= 200 && result.statusCode < 300);
            return success;
        } catch (JSONException ex) {
            throw new NetworkException("Failed to convert purchase validation");
        }
    }

    /**
     * Posts with no body; neither content nor client errors are accepted, so a 4xx reply throws.
     */
    public void registerRecipeView(int recipeId) {
        postJsonForContent("Recipes/" + recipeId + "/Views", null, false, false);
    }

    /**
     * Mark active recipe as cooked
     *
     * @param activeRecipeId Active recipe's id to mark as cooked.
     */
    public void markActiveRecipeCooked(int activeRecipeId) {
        // A JSON failure is only logged and reported, and the request is then not sent; patchJson
        // needs a body in the reply.
        log.info("Cooked active recipe %d", activeRecipeId);

        try {
            JSONObject json = new JSONObject();
            json.put("isCooked", true);

            patchJson("ActiveRecipes/" + activeRecipeId, json);

        } catch (JSONException ex) {
            log.error(ex, "Could not convert cookedActiveRecipe information to Json.");
            CrashReporter.getInstance().recordException(ex);
        }

        log.info("Active recipe %d is now cooked", activeRecipeId);
    }

    /**
     * Without an ETag content is still required, but a 204 is accepted and yields a null body.
     */
    protected CachedResponse fetchDataWithEtag(String relativeUrl, String cachedEtag) {
        return requestWithEtag(relativeUrl, null, true, cachedEtag);
    }

    /**
     * Posts the device id as a form to "Accounts"; client errors are accepted so a JSON refusal
     * can be read, and a false "success" becomes a RegisterException whose type comes from the
     * status code.
     */
    public AnonymousLoginResult createAnonymousAccount() {
        log.info("Creating anonymous account");

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("deviceId", deviceId));

        String tag = "";
        // This local shadows the field, so the uid set below is returned to the caller but not
        // stored for relogin; setAnonymousCredentials has to be called for that.
        String anonymousUid;
        try {
            ServerResponse response = post("Accounts", params, null, true, true);
            tag = response.content;
            JSONObject json = new JSONObject(tag);
            boolean success = json.optBoolean("success", false);
            if (!success) {
                String errorString = json.optString("errorString");
                log.warn("Registration anonymous account failed: " + errorString);
                // sneakyThrow never returns; the throw in front only tells the compiler this
                // branch ends here.
                throw sneakyThrow(new RegisterException(response.statusCode, errorString));
            }
            anonymousUid = json.optString("anonymousUid");
            accessToken = json.optString("accessToken");
            ticket = json.optString("ticket");
            accountId = json.optString("accountId");
            sessionStore.setUsername(accountId);
            loggedIn = true;
            loginTimeNanos = System.nanoTime();
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert register reply: %s", tag);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        } finally {
            isTestMode();
        }

        log.notice("Registration " + (loggedIn ? "ok as " + anonymousUid : "not ok"));
        // created is always true for this call, since it makes a new account.
        return new AnonymousLoginResult(true, accessToken, anonymousUid);
    }

    /**
     * Reports true when the connectivity query throws, so a failing query never blocks requests.
     */
    public boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            return activeNetwork != null && activeNetwork.isConnected();

        } catch (Exception ex) {
            log.error(ex, "Exception while getting network info");
            CrashReporter.getInstance().recordException(ex);
        }

        return true;
    }

    public boolean isLoginExpired() {
        // 1000L*1000*1000*60*60 is 3,600,000,000,000 ns, one hour; the L on the first literal
        // keeps the product in long arithmetic, where int would overflow. The result is always
        // false while logged out.
        return loggedIn && System.nanoTime() - loginTimeNanos > 1000L * 1000 * 1000 * 60 * 60;
    }

    /**
     * Content is not required, so a 204 or an empty 200 counts as success; client errors throw.
     */
    protected void delete(String relativeUrl) {
        refreshLoginIfExpired();

        HttpDelete request = new HttpDelete(BackendHosts.apiUrl + relativeUrl);

        execute(request, false, false, true);
    }

    /**
     * True when any stored credential is present, even if no login has succeeded yet.
     */
    public boolean hasCredentials() {
        return accessToken != null || email != null || anonymousUid != null || googleIdToken != null;
    }

    public void deleteAccount() {
        log.info("Deleting account!");
        delete("accounts");
        log.info("Account deleted");
    }

    public void setHideAllAutomaticFavorites(boolean value) {
        log.info("Hide all automatic favorites: %s", value);

        try {
            JSONObject json = new JSONObject();
            json.put("hideAllAutomaticItems", value);

            patchJsonChecked("Items/Favorites", json, false);
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    public void deleteActiveRecipe(int id) {
        log.info("Deleting active recipe %d", id);
        delete("ActiveRecipes/" + id);
        log.info("Active recipe %d deleted", id);
    }

    public void hideAutomaticFavorite(String itemText, boolean value) {
        log.info("Hide automatic favorite %s: %s", itemText, value);

        try {
            JSONObject json = new JSONObject();
            json.put("hideAutomaticItemText", itemText);
            json.put("hideAutomaticItemValue", value);

            patchJsonChecked("Items/Favorites", json, false);
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    public void deleteItem(int id) {
        log.info("Deleting item " + id);
        delete("Items/" + id);
        log.info("Item " + id + " deleted ");
    }

    public boolean isLoggedIn() {
        return loggedIn && !isLoginExpired();
    }

    public void deleteItemList(int id) {
        log.info("Deleting item list " + id);
        delete("ItemLists/" + id);
        log.info("item list " + id + " deleted ");
    }

    /**
     * Returns true only for 200, so an accepted 202 or 204 reports false even though no exception
     * was thrown.
     */
    public boolean deleteItemListShare(int itemListId, int shareId) {
        log.info("Deleting itemlist %d share %d", itemListId, shareId);

        refreshLoginIfExpired();

        String relativeUrl = "ItemLists/" + itemListId + "/Shares/" + shareId;
        HttpDelete request = new HttpDelete(BackendHosts.apiUrl + relativeUrl);
        ServerResponse response = execute(request, false, false, true);

        log.info("Itemlist %d share %d deleted", itemListId, shareId);

        return response.statusCode == HttpStatus.SC_OK;
    }

    public void deleteUserLink(int id) {
        log.info("Deleting link " + id);
        delete("Me/UserLinks/" + id);
        log.info("Link " + id + " deleted ");
    }

    public void deleteUserLinkByLinkId(String linkId) {
        log.info("Deleting link " + linkId);

        // The id goes into the query string URL-encoded, e.g. "Me/UserLinks?linkId=abc".
        List<NameValuePair> foo = new ArrayList<>(2);
        foo.add(new BasicNameValuePair("linkId", linkId));

        delete("Me/UserLinks" + buildQueryString(foo));
        log.info("Link " + linkId + " deleted ");
    }

    public void deleteRecipe(int id) {
        log.info("Deleting recipe %d", id);
        delete("RecipeBox/" + id);
        log.info("Recipe %d deleted", id);
    }

    public void deleteStore(int id) {
        log.info("Deleting store " + id);
        delete("Stores/" + id);
        log.info("Store " + id + " deleted ");
    }

    /**
     * Picks a login path from the stored credentials in fixed order; with none set it falls
     * through to loginWithEmail using whatever email and password hold, possibly null.
     */
    public LoginResult relogin() {
        if (accessToken != null) {
            return loginWithAccessToken(accessToken);
        } else if (googleIdToken != null) {
            return loginWithGoogle(googleIdToken, googleUserName, false);
        } else if (anonymousUid != null) {
            return loginAnonymous(anonymousUid, password);
        } else {
            return loginWithEmail(email, password, false);
        }
    }

    /**
     * Sends If-None-Match only for a non-empty ETag; with one, content is not required so 304 and
     * 204 are accepted; without one, content is required unless acceptNoContent is set.
     */
    protected CachedResponse requestWithEtag(String relativeUrl, List<NameValuePair> params, boolean acceptNoContent, String cachedEtag) {
        refreshLoginIfExpired();

        log.info("Requesting '%s'", relativeUrl);

        String queryString = buildQueryString(params);
        HttpGet request = new HttpGet(BackendHosts.apiUrl + relativeUrl + queryString);

        if (cachedEtag != null && cachedEtag.length() != 0) {
            request.setHeader("If-None-Match", cachedEtag);
        }

        ServerResponse response = executeRequest(request, cachedEtag == null || cachedEtag.length() == 0, false, true, acceptNoContent);

        // notModified is true only for a 304, and body is then null; md5Sum is -1 and etag null
        // when the headers are absent.
        return new CachedResponse(response.content, getMd5Sum(response), getEtag(response), response.statusCode == HttpStatus.SC_NOT_MODIFIED);
    }

    /**
     * Keeps the given token on success unless the reply carries a new non-empty one; a refusal
     * clears the whole session, including every stored credential, before throwing LoginException.
     */
    public LoginResult loginWithAccessToken(String accessToken) {
        String content = "";
        log.info("Logging in using access token");

        // The flag in this object and the stored preference are ORed, so either one marks the
        // login as manual.
        boolean isManual = manualLogin || Preferences.getInstance().isManualLogin();
        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("accessToken", accessToken));
        params.add(new BasicNameValuePair("deviceId", deviceId));
        params.add(new BasicNameValuePair("isManual", Boolean.toString(isManual)));

        ServerResponse response;

        try {
            response = post("Sessions", params, null, true, true);
            content = response.content;
            JSONObject json = new JSONObject(content);

            // getBoolean needs "success"; a reply without it raises JSONException, which becomes a
            // ServerException with status 400 and marks the session logged out.
            boolean success = json.getBoolean("success");
            if (success) {
                this.accessToken = accessToken;
                String newAccessToken = json.optString("accessToken");
                // optString returns "" for an absent key, so the isEmpty test also covers a reply
                // with no token.
                if (newAccessToken != null && !newAccessToken.isEmpty()) {
                    this.accessToken = newAccessToken;
                }

                ticket = json.optString("ticket");
                accountId = json.optString("accountId");
                sessionStore.setUsername(accountId);
                loggedIn = true;
                loginTimeNanos = System.nanoTime();
            } else {
                clearSession();
                log.warn("Login with access token failed: %s", json.has("errorString") ? json.getString("errorString") : "");
                throw sneakyThrow(new LoginException());
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert access token login reply from: %s", content);
            loggedIn = false;
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        } finally {
            isTestMode();
        }

        log.notice("Login " + (loggedIn ? "ok" : "not ok"));
        // created is true only when the server answered 201.
        return new LoginResult(response.statusCode == HttpStatus.SC_CREATED, this.accessToken);
    }

    /**
     * On success the uid and password are stored through setAnonymousCredentials, which clears the
     * session, access token included, only when the uid differs from the stored one; a refusal
     * throws without clearing anything.
     */
    public LoginResult loginAnonymous(String anonymousUid, String password) {
        log.info("Logging in as anonymous user with id %s", anonymousUid);

        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("anonymousUid", anonymousUid));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("deviceId", deviceId));

        String content = "";

        try {
            ServerResponse response = post("Sessions", params, null, true, true);
            content = response.content;

            JSONObject json = new JSONObject(content);
            boolean success = json.getBoolean("success");
            if (success) {
                setAnonymousCredentials(anonymousUid, password);
                String newAccessToken = json.optString("accessToken");
                if (newAccessToken != null && !newAccessToken.isEmpty()) {
                    this.accessToken = newAccessToken;
                }

                ticket = json.optString("ticket");
                accountId = json.optString("accountId");
                sessionStore.setUsername(accountId);
                loggedIn = true;
                loginTimeNanos = System.nanoTime();
            } else {
                String errorString = json.optString("errorString", "");
                log.warn("Anonymous login failed: %s", errorString);
                throw sneakyThrow(new LoginException(response.statusCode, errorString));
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert anonymous login reply from: %s", content);
            loggedIn = false;
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        } finally {
            isTestMode();
        }

        log.notice("Login " + (loggedIn ? "ok" : "not ok"));
        return new LoginResult(false, accessToken);
    }

    /**
     * With isNewAccount the current account is converted by a PATCH to "Accounts" with
     * create=false; otherwise a session is opened. The email and password are not stored here, so
     * relogin can reuse them only after setEmailCredentials.
     */
    public LoginResult loginWithEmail(String email, String password, boolean isNewAccount) {
        if (isNewAccount) {
            log.info("Logging in anonymous account as email user");
        } else {
            log.info("Logging in as email user");
        }

        List<NameValuePair> params = new ArrayList<>(3);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("deviceId", deviceId));
        if (isNewAccount) {
            params.add(new BasicNameValuePair("create", "false"));
        }

        try {
            ServerResponse response = null;
            try {
                if (isNewAccount) {
                    response = patch("Accounts", params, null, true, true);
                } else {
                    response = post("Sessions", params, null, true, true);
                }
                JSONObject json = new JSONObject(response.content);
                boolean success = json.getBoolean("success");
                if (success) {
                    String newAccessToken = json.optString("accessToken");
                    if (newAccessToken != null && !newAccessToken.isEmpty()) {
                        this.accessToken = newAccessToken;
                    }
                    ticket = json.optString("ticket");
                    accountId = json.optString("accountId");
                    sessionStore.setUsername(accountId);
                    loggedIn = true;
                    loginTimeNanos = System.nanoTime();
                } else {
                    String errorString = json.optString("errorString", "");
                    log.warn("Login with " + email + " failed: %s", errorString);
                    // The status selects the flags, e.g. an accepted 404 refusal gives a
                    // LoginException whose username and password flags are both true.
                    throw sneakyThrow(new LoginException(response.statusCode, errorString));
                }
            } catch (ServerException ex) {
                // Since 400, 404, 406 and 409 are accepted and 401/403 become NetworkException, a
                // client error here is one outside those lists, e.g. 422, which becomes a plain
                // LoginException.
                if (ex.isClientError()) {
                    log.warn("Login with " + email + " failed");
                    throw sneakyThrow(new LoginException());
                }
                throw ex;
            } catch (JSONException ex) {
                String reason = String.format("Failed to convert login reply %s", response);
                log.warn(reason);
                loggedIn = false;
                // An unreadable reply counts as a network failure here, unlike the other login
                // methods, which throw ServerException.
                throw new NetworkException(ex);
            }
        } finally {
            isTestMode();
        }

        log.notice("Login " + (loggedIn ? "ok" : "not ok"));
        return new LoginResult(false, accessToken);
    }

    /**
     * Uses a PATCH to "Accounts" for an existing account being converted and a POST to "Sessions"
     * otherwise; a refusal clears the whole session before throwing LoginException.
     */
    public LoginResult loginWithGoogle(String googleIdToken, String googleUserName, boolean isNewAccount) {
        if (isNewAccount) {
            log.info("Logging in anonymous account as Google user %s", googleUserName);
        } else {
            log.info("Logging in using Google as %s", googleUserName);
        }

        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("gIdToken", googleIdToken));
        params.add(new BasicNameValuePair("deviceId", deviceId));

        ServerResponse response;

        String content = "";
        try {
            if (isNewAccount) {
                response = patch("Accounts", params, null, true, true);
            } else {
                response = post("Sessions", params, null, true, true);
            }
            content = response.content;
            JSONObject json = new JSONObject(content);

            boolean success = json.getBoolean("success");
            if (success) {
                String newAccessToken = json.optString("accessToken");
                if (newAccessToken != null && !newAccessToken.isEmpty()) {
                    this.accessToken = newAccessToken;
                }
                ticket = json.optString("ticket");
                accountId = json.optString("accountId");
                sessionStore.setUsername(accountId);
                loggedIn = true;
                loginTimeNanos = System.nanoTime();
            } else {
                clearSession();
                log.warn("Login with google failed: %s", json.has("errorString") ? json.getString("errorString") : "");
                throw sneakyThrow(new LoginException());
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert google login reply from: %s", content);
            loggedIn = false;
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        } finally {
            isTestMode();
        }

        log.notice("Login " + (loggedIn ? "ok" : "not ok"));
        return new LoginResult(response.statusCode == HttpStatus.SC_CREATED, accessToken);
    }

    /**
     * Without a storeId, postal code and country code are both put; org.json drops a key whose
     * value is null, so a null one is left out of the body.
     */
    public void orderShoppingCart(int listId, String retailerId, String countryCode, String postalCode, Integer storeId, List<String> cartEntryIds) {
        log.info("Ordering shopping cart for item list %d and retailer %s", listId, retailerId);

        try {
            JSONObject json = new JSONObject();
            if (storeId != null) {
                json.put("storeId", storeId);
            } else {
                json.put("postalCode", postalCode);
                json.put("countryCode", countryCode);
            }
            // JSONArray copies the id list into the body.
            json.put("cartEntryIds", new JSONArray(cartEntryIds));
            String relativeUrl = String.format(Locale.ROOT, "Shopping/%d/Order/%s", listId, retailerId);
            postJsonForContent(relativeUrl, json, false, false);
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Only non-null fields and a non-zero list id are sent, so the server keeps the others; on a
     * JSON failure the request is still sent with whatever was already put, and the reply must
     * have a body.
     */
    public void editActiveRecipe(int id, String portions, int itemListId, String occasion, String notes) {
        JSONObject json = new JSONObject();
        try {
            if (portions != null) {
                json.put("portions", portions);
            }
            if (itemListId != 0) {
                json.put("itemListId", itemListId);
            }
            if (occasion != null) {
                json.put("occasion", occasion);
            }
            if (notes != null) {
                json.put("notes", notes);
            }
        } catch (JSONException ex) {
            log.error(ex, "Failed to convert edit active recipe request data");
            CrashReporter.getInstance().recordException(ex);
        }

        putJson("ActiveRecipes/" + id, json, true);
    }

    /**
     * barcodeType must be non-null whenever barcode is, since its toString is called; a null
     * matchingItem drops the key, because org.json removes a key put with null.
     */
    public ServerModels.Item editItem(Integer id, String text, int itemListId, String matchingItem, boolean isPermanent, String barcode,
                                      ServerModels.BarcodeType barcodeType) {
        log.info("Editing item %d - %s - %d - %s - %s", id, text, itemListId, matchingItem, isPermanent);

        String content = "";
        JSONObject jsonItem = new JSONObject();
        try {
            jsonItem.put("text", text);
            jsonItem.put("listId", itemListId);
            jsonItem.put("matchingItem", matchingItem);
            jsonItem.put("isPermanent", isPermanent);
            if (barcode != null) {
                jsonItem.put("barcode", barcode);
                jsonItem.put("barcodeType", barcodeType.toString());
            }

            ServerResponse response = putJson("Items/" + id, jsonItem, true);
            content = response.content;
            JSONObject jsonParsedItem = new JSONObject(content);
            ServerModels.Item item = parseItem(jsonParsedItem);
            return item;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert edited item: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Returns the created item parsed from the reply; an absent list id (0) lets the server choose
     * the list, and the list id is sent as a string here.
     */
    public ServerModels.Item addItem(String text, Integer itemListId, int secondsAgo, String barcode, ServerModels.BarcodeType barcodeType,
                                     String voiceSearchText, ServerModels.ItemSource itemSource) {
        log.info("Adding item " + text + " to list " + itemListId);

        String content = "";
        try {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("text", text);
            jsonItem.put("secondsAgo", secondsAgo);
            if (itemListId != 0) {
                jsonItem.put("listId", itemListId.toString());
            }

            if (barcode != null && barcode.length() != 0) {
                jsonItem.put("barcode", barcode);
                jsonItem.put("barcodeType", barcodeType.toString());
            }

            if (voiceSearchText != null && voiceSearchText.length() != 0) {
                jsonItem.put("voiceSearchText", voiceSearchText);
            }

            if (itemSource != ServerModels.ItemSource.Unknown) {
                jsonItem.put("source", itemSource.toString());
            }

            content = postJsonForContent("Items", jsonItem, true, false);
            JSONObject jsonParsedItem = new JSONObject(content);
            ServerModels.Item item = parseItem(jsonParsedItem);

            log.info("Added item " + item.id);
            return item;
        } catch (ServerException ex) {
            // Client errors are not accepted here, so e.g. a 400 with {"error":"TextTooLong"}
            // comes back from executeRequest as a ServerException with that errorCode and is
            // rethrown as ItemTextTooLongException.
            if (ex.isClientError()) {
                if ("MaxLimitPerItemList".equals(ex.errorCode)) {
                    throw new MaxItemsPerItemListException(ex);
                }
                if ("TextTooLong".equals(ex.errorCode)) {
                    throw new ItemTextTooLongException(ex);
                }
            }
            throw ex;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert added item: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * The server's echo of the list is parsed and returned, so the result reflects what the server
     * stored.
     */
    public ServerModels.ItemList editItemList(Integer itemListId, String itemListName, boolean isPrivate) {
        log.info("Editing item list %d - %s", itemListId, itemListName);

        String content = "";
        JSONObject jsonList = new JSONObject();
        try {
            jsonList.put("name", itemListName);
            jsonList.put("isPrivate", isPrivate);

            ServerResponse response = putJson("ItemLists/" + itemListId, jsonList, true);
            content = response.content;
            JSONObject jsonParsedList = new JSONObject(content);
            ServerModels.ItemList itemList = parseItemList(jsonParsedList);

            return itemList;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert edited item list: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * The list id is sent as a string only when non-zero, like addItem; content is required.
     */
    public ServerModels.Item addBarcodeItem(String barcode, ServerModels.BarcodeType type, int itemListId, int secondsAgo) {
        log.info("Adding barcode item " + barcode + " to list " + itemListId);

        String content = "";
        try {
            JSONObject json = new JSONObject();
            json.put("barcode", barcode);
            json.put("barcodeType", type.toString());
            json.put("secondsAgo", secondsAgo);

            if (itemListId != 0) {
                json.put("listId", Integer.toString(itemListId));
            }

            content = postJsonForString("Items", json);

            JSONObject jsonParsedItem = new JSONObject(content);
            ServerModels.Item item = parseItem(jsonParsedItem);

            log.info("Added item " + item.id);
            return item;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert added item: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * putOpt skips null values, so null fields leave the recipe unchanged on the server, while
     * title, tags and rating are always sent.
     */
    public ServerModels.Recipe editRecipe(int id, String title, String description, String source, List<String> tags, Integer portions,
            String portionType, Integer cookTime, int intRating, String ingredients, String instructions, String advice, String notes, byte[] imageData,
            String imageUrl) {
        log.info("Editing recipe %d", id);

        JSONObject jsonRecipe = new JSONObject();
        try {
            jsonRecipe.put("title", title);
            jsonRecipe.putOpt("description", description);
            jsonRecipe.putOpt("source", source);
            JSONArray jsonTags = new JSONArray(tags);
            jsonRecipe.put("tags", jsonTags);
            if (portions != null) {
                jsonRecipe.put("portions", portions.intValue());
            }
            jsonRecipe.putOpt("portionType", portionType);
            if (cookTime != null) {
                jsonRecipe.put("cookTime", cookTime.intValue());
            }
            jsonRecipe.put("rating", intRating);
            jsonRecipe.putOpt("ingredients", ingredients);
            jsonRecipe.putOpt("instructions", instructions);
            jsonRecipe.putOpt("advice", advice);
            jsonRecipe.putOpt("notes", notes);

            if (imageData != null && imageData.length != 0) {
                log.info("Image size: %d", imageData.length);
                // Base64.DEFAULT adds line breaks, so the text is about four thirds of the input
                // plus newlines, e.g. 3000 bytes become 4000 characters before the breaks.
                String imageLines = Base64.encodeToString(imageData, Base64.DEFAULT);
                log.info("Encoded image size: %d", imageLines.length());
                jsonRecipe.put("image", imageLines);
            }

            jsonRecipe.putOpt("imageUrl", imageUrl);

            ServerResponse response = putJson("RecipeBox/" + id, jsonRecipe, true);
            String content = response.content;

            JSONObject jsonParsed = new JSONObject(content);
            ServerModels.Recipe actualRecipe = parseRecipe(jsonParsed);

            return actualRecipe;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert edited recipe");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Each ingredient to add is sent with its text and selection flag; empty portions, a zero list
     * id and empty occasion or notes are left out. A JSON failure is logged and the partly built
     * body is still posted.
     */
    public void planRecipe(int recipeId, String portions, int itemListId, List<ServerModels.IngredientToAdd> ingredientsToAdd, String occasion, String notes) {
        JSONObject activeRecipe = new JSONObject();
        try {
            activeRecipe.put("recipeId", recipeId);
            if (ingredientsToAdd != null && ingredientsToAdd.size() != 0) {
                JSONArray jsonIngredientsToAdd = new JSONArray();

                for (int n = 0; n != ingredientsToAdd.size(); ++n) {
                    JSONObject jsonIngredientToAdd = new JSONObject();
                    jsonIngredientToAdd.put("isSelected", ingredientsToAdd.get(n).isSelected);
                    jsonIngredientToAdd.put("text", ingredientsToAdd.get(n).text);
                    jsonIngredientsToAdd.put(jsonIngredientToAdd);
                }
                activeRecipe.put("ingredients", jsonIngredientsToAdd);
            }

            // TextUtils.isEmpty covers both null and "".
            if (!TextUtils.isEmpty(portions)) {
                activeRecipe.put("portions", portions);
            }

            if (itemListId != 0) {
                activeRecipe.put("itemListId", itemListId);
            }

            if (occasion != null && occasion.length() != 0) {
                activeRecipe.put("occasion", occasion);
            }

            if (notes != null && notes.length() != 0) {
                activeRecipe.put("notes", notes);
            }
        } catch (JSONException ex) {
            log.error(ex, "Failed to convert plan recipe request data");
            CrashReporter.getInstance().recordException(ex);
        }

        postJsonForString("ActiveRecipes", activeRecipe);
    }

    /**
     * Returns the created list from the reply, so the id comes from the server.
     */
    public ServerModels.ItemList addItemList(String itemListName, boolean isPrivate) {
        log.info("Adding " + (isPrivate ? "private" : "public") + " item list " + itemListName);

        String content = "";
        try {
            JSONObject jsonList = new JSONObject();
            jsonList.put("name", itemListName);
            jsonList.put("isPrivate", isPrivate);

            content = postJsonForString("ItemLists", jsonList);

            JSONObject jsonParsedList = new JSONObject(content);
            ServerModels.ItemList itemList = parseItemList(jsonParsedList);

            log.info("Added item list " + itemList.id);
            return itemList;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert added item list: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Content is required and no ETag is sent, so a 204 or an empty body throws.
     */
    protected CachedResponse fetchData(String relativeUrl) {
        return fetchDataWithParams(relativeUrl, null);
    }

    /**
     * Only one target is sent, in the order email, fbId, googleId; with none of them it is an open
     * share holding only the linkId.
     */
    public ServerModels.ItemListShare shareItemList(int itemListId, String linkId, String email, String facebookId, String googleId) {
        if (email != null) {
            log.info("Adding share %s with email for item list %d", linkId, itemListId);
        } else if (facebookId != null) {
            log.info("Adding share %s with facebookId %s for item list %d", linkId, facebookId, itemListId);
        } else if (googleId != null) {
            log.info("Adding share %s with googleId %s for item list %d", linkId, googleId, itemListId);
        } else {
            log.info("Adding anonymous share %s for item list %d", linkId, itemListId);
        }

        String content = "";
        try {
            JSONObject jsonShare = new JSONObject();
            jsonShare.put("linkId", linkId);
            if (email != null) {
                jsonShare.put("email", email);
            } else if (facebookId != null) {
                jsonShare.put("fbId", facebookId);
            } else if (googleId != null) {
                jsonShare.put("googleId", googleId);
            }

            String relativeUrl = "ItemLists/" + itemListId + "/Shares";
            content = postJsonForString(relativeUrl, jsonShare);

            JSONObject jsonParsedShare = new JSONObject(content);
            ServerModels.ItemListShare itemList = parseItemListShare(jsonParsedShare);

            return itemList;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to share item list %d: %s", itemListId, content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * No ETag and content required; params are appended as an encoded query string.
     */
    protected CachedResponse fetchDataWithParams(String relativeUrl, List<NameValuePair> params) {
        return requestWithEtag(relativeUrl, params, false, null);
    }

    /**
     * The same one-target rule as shareItemList applies, and "isConfirming" is sent only to ask
     * for the activation email again.
     */
    public ServerModels.UserLink addLink(String linkId, String email, String facebookId, String googleId, boolean resendActivationEmail) {
        if (email != null) {
            log.info("Adding link %s with email", linkId);
        } else if (facebookId != null) {
            log.info("Adding link %s with facebookId %s", linkId, facebookId);
        } else if (googleId != null) {
            log.info("Adding link %s with googleId %s", linkId, googleId);
        } else {
            log.info("Adding anonymous link %s", linkId);
        }

        String content = "";
        try {
            JSONObject jsonLink = new JSONObject();
            jsonLink.put("linkId", linkId);
            if (email != null) {
                jsonLink.put("email", email);
            } else if (facebookId != null) {
                jsonLink.put("fbId", facebookId);
            } else if (googleId != null) {
                jsonLink.put("googleId", googleId);
            }
            if (resendActivationEmail) {
                jsonLink.put("isConfirming", true);
            }

            content = postJsonForString("Me/UserLinks", jsonLink);

            JSONObject jsonParsedshare = new JSONObject(content);
            ServerModels.UserLink userLink = parseUserLink(jsonParsedshare);

            return userLink;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to link: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Unlike editRecipe, empty strings, empty tag lists and zero portions or cook time are left
     * out entirely; only title and rating are always sent.
     */
    public ServerModels.Recipe addRecipe(String title, String description, String source, List<String> tags, Integer portions, String portionType,
                                         Integer cookTime, int rating, String ingredients, String instructions, String advice, String notes,
                                         byte[] imageData) {
        log.info("Adding recipe %s", title);

        JSONObject jsonRecipe = new JSONObject();
        try {
            jsonRecipe.put("title", title);
            if (description != null && description.length() != 0) {
                jsonRecipe.put("description", description);
            }
            if (source != null && source.length() != 0) {
                jsonRecipe.put("source", source);
            }

            if (tags != null && tags.size() != 0) {
                JSONArray jsonTags = new JSONArray(tags);
                jsonRecipe.put("tags", jsonTags);
            }
            if (portions != null && portions != 0) {
                jsonRecipe.put("portions", portions.intValue());
            }

            if (portionType != null && portionType.length() != 0) {
                jsonRecipe.put("portionType", portionType);
            }
            if (cookTime != null && cookTime != 0) {
                jsonRecipe.put("cookTime", cookTime.intValue());
            }

            jsonRecipe.put("rating", rating);

            if (ingredients != null && ingredients.length() != 0) {
                jsonRecipe.put("ingredients", ingredients);
            }
            if (instructions != null && instructions.length() != 0) {
                jsonRecipe.put("instructions", instructions);
            }
            if (advice != null && advice.length() != 0) {
                jsonRecipe.put("advice", advice);
            }
            if (notes != null && notes.length() != 0) {
                jsonRecipe.put("notes", notes);
            }

            if (imageData != null && imageData.length != 0) {
                log.info("Image size: %d", imageData.length);
                String imageLines = Base64.encodeToString(imageData, Base64.DEFAULT);
                log.info("Encoded image size: %d", imageLines.length());
                jsonRecipe.put("image", imageLines);
            }

            String content = postJsonForString("RecipeBox", jsonRecipe);

            JSONObject jsonParsed = new JSONObject(content);
            ServerModels.Recipe actualRecipe = parseRecipe(jsonParsed);

            return actualRecipe;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert edited recipe");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Same endpoint as addRecipe, but only a URL is sent and the reply recipe is parsed the same
     * way.
     */
    public ServerModels.Recipe addRecipeFromUrl(String webUrl) {
        log.info("Adding recipe from url: %s", webUrl);

        JSONObject json = new JSONObject();
        try {
            json.put("url", webUrl);

            String content = postJsonForString("RecipeBox", json);

            JSONObject jsonParsed = new JSONObject(content);
            ServerModels.Recipe actualRecipe = parseRecipe(jsonParsed);

            return actualRecipe;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert edited recipe");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Builds its GET directly instead of through requestWithEtag, so no expiry check or relogin
     * happens first; content is required.
     */
    public ServerModels.AccountInfo getAccountInfo(String email, String googleId) {
        log.info("Getting account info");

        try {
            List<NameValuePair> params = new ArrayList<>();
            if (email != null) {
                params.add(new BasicNameValuePair("email", email));
            }
            if (googleId != null) {
                params.add(new BasicNameValuePair("googleId", googleId));
            }

            log.info("Requesting '%s'", "Accounts");

            String queryString = buildQueryString(params);
            HttpGet request = new HttpGet(BackendHosts.apiUrl + "Accounts" + queryString);

            ServerResponse response = execute(request, true, false, true);

            JSONObject jsonParsed = new JSONObject(response.content);

            ServerModels.AccountInfo info = new ServerModels.AccountInfo();

            String typeString = jsonParsed.getString("type");

            try {
                // A type name the enum does not know becomes Unknown instead of failing the call.
                info.type = ServerModels.AccountType.valueOf(typeString);
            } catch (IllegalArgumentException ex) {
                log.warning(ex, "Cannot convert account type " + typeString);
                info.type = ServerModels.AccountType.Unknown;
            }

            return info;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert account info: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Mark active recipe as purchased
     *
     * @param activeRecipeId Active recipe's id to mark as purchased.
     */
    public void markActiveRecipePurchased(int activeRecipeId) {
        // Like markActiveRecipeCooked, a JSON failure only logs, and the request is then not sent.
        log.info("Purchased active recipe %d", activeRecipeId);

        try {
            JSONObject json = new JSONObject();
            json.put("isPurchased", true);

            patchJson("ActiveRecipes/" + activeRecipeId, json);

        } catch (JSONException ex) {
            log.error(ex, "Could not convert purchasedActiveRecipe information to Json.");
            CrashReporter.getInstance().recordException(ex);
        }

        log.info("Active recipe %d is now purchased", activeRecipeId);
    }

    /**
     * Returns the store parsed from the reply, so the id comes from the server.
     */
    public ServerModels.Store addStore(String storeName) {
        log.info("Adding store " + storeName);

        String content = "";
        try {
            JSONObject jsonStore = new JSONObject();
            jsonStore.put("name", storeName);

            content = postJsonForString("Stores", jsonStore);

            JSONObject jsonParsedStore = new JSONObject(content);
            ServerModels.Store store = parseStore(jsonParsedStore);

            log.info("Added store " + store.id);
            return store;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert added store: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Each entry goes through parseActiveRecipe; one malformed entry fails the whole call with a
     * ServerException.
     */
    public ServerModels.ActiveRecipes getActiveRecipes() {
        log.info("Getting active recipes");

        ServerModels.ActiveRecipes activeRecipes = new ServerModels.ActiveRecipes();
        try {
            CachedResponse response = fetchData("ActiveRecipes");
            activeRecipes.hash = response.md5Sum;
            JSONObject json = new JSONObject(response.body);
            JSONArray jsonActiveRecipes = json.getJSONArray("list");
            for (int n = 0; n != jsonActiveRecipes.length(); ++n) {
                JSONObject jsonActiveRecipe = jsonActiveRecipes.getJSONObject(n);
                ServerModels.ActiveRecipe activeRecipe = parseActiveRecipe(jsonActiveRecipe);
                activeRecipes.list.add(activeRecipe);
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert active recipes: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
        log.info("Got " + activeRecipes.list.size() + " active recipes");
        return activeRecipes;
    }

    /**
     * offset and limit are always sent, limit taken from count; each facet repeats the "facet"
     * parameter, e.g. ["a","b"] adds "&facet=a&facet=b", and facetLimit is sent only when
     * non-zero.
     */
    public ServerModels.ProductSearchResult getProductAlternatives(int itemListId, String retailerId, String cartEntryId, String countryCode, String postalCode,
                                                                   Integer storeId, int offset, int count, List<String> facets, int facetLimit) {
        log.info("Getting alternatives for cart entry %s at %s", cartEntryId, retailerId);

        try {
            List<NameValuePair> params = new ArrayList<>();
            if (storeId != null) {
                params.add(new BasicNameValuePair("storeId", Integer.toString(storeId)));
            } else if (countryCode != null && postalCode != null) {
                params.add(new BasicNameValuePair("postalCode", postalCode));
                params.add(new BasicNameValuePair("countryCode", countryCode));
            }
            params.add(new BasicNameValuePair("offset", Integer.toString(offset)));
            params.add(new BasicNameValuePair("limit", Integer.toString(count)));
            if (facets != null && !facets.isEmpty()) {
                for (String facet : facets) {
                    params.add(new BasicNameValuePair("facet", facet));
                }
            }
            if (facetLimit != 0) {
                params.add(new BasicNameValuePair("facetLimit", Integer.toString(facetLimit)));
            }
            CachedResponse cachedResponse = fetchData("Shopping/" + itemListId + "/Cart/" + retailerId + "/" + cartEntryId + "/Alternatives" + buildQueryString(params));

            ServerModels.ProductSearchResult searchResult = gson.fromJson(cachedResponse.body, ServerModels.ProductSearchResult.class);
            return searchResult;
        } catch (JsonParseException ex) {
            log.warning(ex, "Failed to convert cart entry alternatives: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * With isNewAccount the current account is converted by a PATCH to "Accounts" with
     * create=true; otherwise a new account is posted. Success stores the session like a login, and
     * created is always true.
     */
    public LoginResult register(String email, String password, boolean isNewAccount) {
        if (isNewAccount) {
            log.info("Logging in anonymous account as new user");
        } else {
            log.info("Registering with email");
        }

        List<NameValuePair> params = new ArrayList<>(3);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("deviceId", deviceId));

        if (isNewAccount) {
            params.add(new BasicNameValuePair("create", "true"));
        }

        String content = "";
        try {
            ServerResponse response;
            if (isNewAccount) {
                response = patch("Accounts", params, null, true, true);
            } else {
                response = post("Accounts", params, null, true, true);
            }
            content = response.content;
            JSONObject json = new JSONObject(content);
            // A missing "success" field counts as failure.
            boolean success = json.optBoolean("success", false);
            if (success) {
                String newAccessToken = json.optString("accessToken");
                if (newAccessToken != null && !newAccessToken.isEmpty()) {
                    this.accessToken = newAccessToken;
                }
                ticket = json.optString("ticket");
                accountId = json.optString("accountId");
                sessionStore.setUsername(accountId);
                loggedIn = true;
                loginTimeNanos = System.nanoTime();
            } else {
                String errorString = json.optString("errorString");
                log.warn("Registration of " + email + " failed: " + errorString);
                throw sneakyThrow(new RegisterException(response.statusCode, errorString));
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert register reply: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        } finally {
            isTestMode();
        }

        log.notice("Registration " + (loggedIn ? "ok" : "not ok"));
        return new LoginResult(true, accessToken);
    }

    /**
     * Clears only the session parts and keeps the stored credentials, since relogin needs them; a
     * LoginException becomes a NetworkException, and any other failure is rethrown unchanged.
     */
    public void refreshLoginIfExpired() {
        if (isLoginExpired()) {
            try {
                log.notice("Login expired");
                loggedIn = false;
                loginTimeNanos = 0;
                ticket = null;
                accountId = null;
                sessionStore.setUsername(null);

                relogin();
            } catch (Exception ex) {
                // Login failures are thrown undeclared, so they are recognised by type here
                if (!(ex instanceof LoginException)) {
                    throw ex;
                }
                log.warning(ex, "Could not login when the login expired");
                throw new NetworkException(ex);
            }
        }
    }

    /**
     * Same location rule as the cart: storeId alone, else postal code plus country code.
     */
    public ServerModels.CheckoutInfo getCheckoutInfo(int itemListId, String retailerId, String countryCode, String postalCode, Integer storeId) {
        log.info("Getting checkout info for %s", retailerId);

        try {
            List<NameValuePair> params = new ArrayList<>();
            if (storeId != null) {
                params.add(new BasicNameValuePair("storeId", Integer.toString(storeId)));
            } else if (countryCode != null && postalCode != null) {
                params.add(new BasicNameValuePair("postalCode", postalCode));
                params.add(new BasicNameValuePair("countryCode", countryCode));
            }

            CachedResponse cachedResponse = fetchData("Shopping/" + itemListId + "/CheckoutInfo/" + retailerId
                    + buildQueryString(params));

            ServerModels.CheckoutInfo checkoutInfo = gson.fromJson(cachedResponse.body, ServerModels.CheckoutInfo.class);
            return checkoutInfo;
        } catch (JsonParseException ex) {
            log.warning(ex, "Failed to convert checkout info: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * The reply is not read and may be empty, but a client error throws.
     */
    public void requestPasswordReset(String value) {
        log.info("Requesting ResetPassword to email");

        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("email", value));

        post("Accounts/ForgotPassword", params, null, false, false);
    }

    /**
     * Wipes every credential as well as the session; manualLogin, the client and the device id are
     * kept.
     */
    public void clearSession() {
        loggedIn = false;
        email = null;
        password = null;
        googleIdToken = null;
        googleUserName = null;
        anonymousUid = null;
        ticket = null;
        accessToken = null;
        accountId = null;
        sessionStore.setUsername(null);
        loginTimeNanos = 0;
    }

    /**
     * Requests the API root with the cached ETag and returns null on 304; each absent hash reads
     * as -1, the same value getMd5Sum gives for a missing header.
     */
    public ResultHolder<String, ServerModels.DataIndicators> getDataIndicators(String cachedEtag) {
        log.info("Getting data indicators");

        try {
            CachedResponse cachedResponse = fetchDataWithEtag("", cachedEtag);

            if (cachedResponse.notModified) {
                log.info("Data indicators not modified");
                return null;
            }

            ResultHolder<String, ServerModels.DataIndicators> result = new ResultHolder<>();
            result.value = new ServerModels.DataIndicators();
            result.key = cachedResponse.etag;

            // With an ETag a 204 is accepted and yields a null body, which is turned into a
            // ServerException here.
            if (cachedResponse.body == null) {
                log.warn("No indicators returned!");
                throw new ServerException("No indicators returned", HttpStatus.SC_NO_CONTENT);
            }

            JSONObject json = new JSONObject(cachedResponse.body);

            result.value.activeRecipesHash = json.optInt("activeRecipesHash", -1);
            result.value.favoriteItemsHash = json.optInt("favoriteItemsHash", -1);
            result.value.itemListsHash = json.optInt("itemListsHash", -1);
            result.value.itemsHash = json.optInt("itemsHash", -1);
            result.value.storesHash = json.optInt("storesHash", -1);
            JSONObject recipeBoxIndicatorsJson = json.optJSONObject("recipeBoxIndicators");
            ServerModels.RecipeBoxInfo recipeBox = new ServerModels.RecipeBoxInfo();
            recipeBox.count = recipeBoxIndicatorsJson.getInt("count");
            recipeBox.updatedAt = parseDateTimeFieldOrDefault(recipeBoxIndicatorsJson, "updatedAt", null);
            result.value.recipeBoxInfo = recipeBox;

            return result;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert indicators: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * GET with the text as the "query" parameter; the reply is a top-level array, and each entry
     * needs "text".
     */
    public List<ServerModels.ItemSearchResult> searchItems(String searchText) {
        log.info("Searching for items using '" + searchText + "'");

        List<ServerModels.ItemSearchResult> itemSearchResults = new ArrayList<>();
        String content = "";
        try {
            List<NameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("query", searchText));

            content = fetchDataWithParams("ItemSearch", params).body;

            JSONArray jsonItems = new JSONArray(content);
            for (int n = 0; n != jsonItems.length(); ++n) {
                JSONObject jsonItem = jsonItems.getJSONObject(n);
                ServerModels.ItemSearchResult itemSearchResult = new ServerModels.ItemSearchResult();

                itemSearchResult.text = jsonItem.getString("text");
                itemSearchResult.matchingItemText = jsonItem.optString("matchingItemText");

                itemSearchResults.add(itemSearchResult);
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert items search result: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
        log.info("Got " + itemSearchResults.size() + " items");
        return itemSearchResults;
    }

    /**
     * Same endpoint as shareItemList, but with "isConfirming" set the request accepts an existing
     * share instead of creating one.
     */
    public ServerModels.ItemListShare confirmItemListShare(int itemListId, String linkId) {
        log.info("Confirming itemlist %d share %s", itemListId, linkId);

        String content = "";
        try {
            JSONObject jsonShare = new JSONObject();
            jsonShare.put("linkId", linkId);
            jsonShare.put("isConfirming", true);

            String relativeUrl = "ItemLists/" + itemListId + "/Shares";
            content = postJsonForString(relativeUrl, jsonShare);

            JSONObject jsonParsedShare = new JSONObject(content);
            ServerModels.ItemListShare itemList = parseItemListShare(jsonParsedShare);

            return itemList;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to link: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * The query and coordinates go as a form body in a POST, not in the URL, and the reply is a
     * top-level array of stores.
     */
    public ServerModels.StoreSearchResults searchStores(Maybe<String> maybeQuery, Maybe<Location> maybeLocation) {
        log.info("Searching for stores using %s, location is %s", maybeQuery.map(Server::toStringValue).orElse(""), maybeLocation.map(
                Server::locationToString).orElse("unknown"));

        String content = "";
        ServerModels.StoreSearchResults stores = new ServerModels.StoreSearchResults();
        stores.stores = new ArrayList<>();
        stores.query = maybeQuery;
        try {
            List<NameValuePair> params = new ArrayList<>(2);
            if (maybeQuery.isPresent()) {
                params.add(new BasicNameValuePair("query", maybeQuery.get()));
            }
            if (maybeLocation.isPresent()) {
                params.add(new BasicNameValuePair("lat", Double.toString(maybeLocation.get().getLatitude())));
                params.add(new BasicNameValuePair("long", Double.toString(maybeLocation.get().getLongitude())));
            }

            content = postForString("StoreSearch", params);

            JSONArray jsonStores = new JSONArray(content);
            for (int n = 0; n != jsonStores.length(); ++n) {
                JSONObject jsonSuggestion = jsonStores.getJSONObject(n);
                ServerModels.Store store = parseStore(jsonSuggestion);

                stores.stores.add(store);
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert stores: %s", content);
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
        log.info("Got " + stores.stores.size() + " stores");
        return stores;
    }

    /**
     * Get favorite items.
     *
     * @return List of favorite items.
     */
    public ServerModels.FavoriteItems getFavoriteItems() {
        // Unlike the other list getters, a JSON failure is only logged, so the entries parsed
        // before it are returned with the hash.
        log.info("Getting favorite items");

        ServerModels.FavoriteItems favoriteItems = new ServerModels.FavoriteItems();
        try {
            CachedResponse response = fetchData("Items/Favorites");
            favoriteItems.hash = response.md5Sum;

            if (response.body == null) {
                log.warn("No favorite items returned!");
                throw new ServerException("No favorite items returned", HttpStatus.SC_NO_CONTENT);
            }

            JSONObject json = new JSONObject(response.body);
            JSONArray jsonItems = json.getJSONArray("list");
            for (int n = 0; n != jsonItems.length(); ++n) {
                JSONObject jsonItem = jsonItems.getJSONObject(n);
                ServerModels.FavoriteItem favoriteItem = new ServerModels.FavoriteItem();

                favoriteItem.text = jsonItem.getString("text");
                // The model field is filled from the "matchingItem" key.
                favoriteItem.matchingItemText = jsonItem.optString("matchingItem");

                favoriteItems.list.add(favoriteItem);
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert favorite items: ");
        }
        log.info("Got " + favoriteItems.list.size() + " favorite items");
        return favoriteItems;
    }

    /**
     * Posts to the same "ItemSearch" path that searchItems reads with GET; returns null when the
     * reply body is empty, which here happens only with a 304.
     */
    public List<String> searchVoiceMatch(List<ServerModels.VoiceMatch> voiceMatches) {
        log.info("Searching for voice match using " + voiceMatches.size() + " matches");

        JSONObject json;
        try {
            json = buildVoiceMatchesJson(voiceMatches);
        } catch (JSONException ex) {
            log.error(ex, "Could not convert voice matches information to Json. Voice matches = " + voiceMatches.size() + ": ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }

        String jsonText = postJsonForString("ItemSearch", json);

        List<String> matches = null;
        if (jsonText != null && jsonText.length() != 0) {
            try {
                matches = parseTextList(jsonText);
            } catch (JSONException ex) {
                log.error(ex, "Failed to convert voice matches information from Json. Json = " + jsonText + ": ");
                throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
            }
        }
        return matches;
    }

    public ServerModels.ItemListShare getItemListShare(int itemListId, String email) {
        log.info("Getting item list %d share %s info", itemListId, email);

        try {
            // The email goes into the path as it is, with no URL encoding.
            String relativeUrl = "ItemLists/" + itemListId + "/Shares/" + email;
            CachedResponse response = fetchData(relativeUrl);

            JSONObject json = new JSONObject(response.body);
            ServerModels.ItemListShare itemListShare = parseItemListShare(json);

            return itemListShare;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert item list share: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    public ServerModels.ItemLists getItemLists() {
        log.info("Getting item lists");

        ServerModels.ItemLists itemLists = new ServerModels.ItemLists();
        try {
            CachedResponse response = fetchData("ItemLists");
            itemLists.hash = response.md5Sum;
            JSONObject json = new JSONObject(response.body);
            JSONArray jsonItemLists = json.getJSONArray("list");
            for (int n = 0; n != jsonItemLists.length(); ++n) {
                JSONObject jsonItemList = jsonItemLists.getJSONObject(n);
                ServerModels.ItemList itemList = parseItemList(jsonItemList);
                itemLists.list.add(itemList);
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert item list: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
        log.info("Got " + itemLists.list.size() + " item lists");
        return itemLists;
    }

    /**
     * Builds its POST directly, with no expiry check or relogin first; JSON and encoding failures
     * are only logged, while network and server failures from execute still reach the caller.
     */
    public void sendBugReport(ServerModels.BugReport bugReport) {
        JSONObject json = new JSONObject();
        try {
            json.put("description", bugReport.description);
            boolean canContact = bugReport.canContact;
            // Contact details go out only when the reporter allowed contact.
            if (canContact) {
                json.put("canContact", canContact);
                json.put("email", bugReport.email);
            }
            json.put("packageName", bugReport.packageName);
            json.put("appVersionCode", bugReport.appVersionCode);
            json.put("appVersionName", bugReport.appVersionName);
            json.put("os", bugReport.os);
            json.put("osVersion", bugReport.osVersion);
            json.put("device", bugReport.device);
            json.put("log", bugReport.log);
            json.put("exception", bugReport.exception);
            json.put("exceptionStackTrace", bugReport.exceptionStackTrace);
            json.put("exceptionMessage", bugReport.exceptionMessage);
            // formatDateTime converts to UTC with milliseconds, the form parseDateTime reads back.
            json.put("at", formatDateTime(bugReport.at));
            json.put("errorMessage", bugReport.errorMessage);

            String relativeUrl = "Me/BugReport";

            log.info("Posting to '" + relativeUrl + "'");

            HttpPost request = new HttpPost(BackendHosts.apiUrl + relativeUrl);
            try {
                request.setEntity(new StringEntity(json.toString(), "UTF-8"));
                request.setHeader("Content-type", "application/json");
                execute(request, false, false, true);
            } catch (UnsupportedEncodingException ex) {
                log.error(ex, "Could not convert the request params to UTF-8");
                CrashReporter.getInstance().recordException(ex);
            }
        } catch (JSONException ex) {
            log.error(ex, "Failed to convert bug report request data");
            CrashReporter.getInstance().recordException(ex);
        }
    }

    /**
     * Each share runs through parseItemListShare; hash comes from the X-MD5-Sum header.
     */
    public ServerModels.ItemListShares getItemListShares() {
        log.info("Getting item lists share info");

        ServerModels.ItemListShares itemListShares = new ServerModels.ItemListShares();
        try {
            CachedResponse response = fetchData("ItemLists/Shares");
            itemListShares.hash = response.md5Sum;
            JSONObject json = new JSONObject(response.body);
            JSONArray jsonItemListShares = json.getJSONArray("list");
            for (int n = 0; n != jsonItemListShares.length(); ++n) {
                JSONObject jsonItemListShare = jsonItemListShares.getJSONObject(n);
                ServerModels.ItemListShare itemListShare = parseItemListShare(jsonItemListShare);
                itemListShares.list.add(itemListShare);
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert item list shares: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
        log.info("Got " + itemListShares.list.size() + " item list shares");
        return itemListShares;
    }

    /**
     * The feedback context is sent by its enum name; on a JSON failure the partly built body is
     * still sent, and the reply may be empty.
     */
    public void sendFeedback(ServerModels.Feedback feedback) {
        JSONObject json = new JSONObject();
        try {
            json.put("context", feedback.context.name());
            json.put("text", feedback.text);
            boolean canContact = feedback.canContact;
            if (canContact) {
                json.put("canContact", canContact);
                json.put("email", feedback.email);
            }
            json.put("packageName", feedback.packageName);
            json.put("appVersionCode", feedback.appVersionCode);
            json.put("appVersionName", feedback.appVersionName);
            json.put("os", feedback.os);
            json.put("osVersion", feedback.osVersion);
            json.put("device", feedback.device);
        } catch (JSONException ex) {
            log.error(ex, "Failed to convert feedback request data");
            CrashReporter.getInstance().recordException(ex);
        }

        postJsonForContentWithFlags("Me/Feedback", json, false, false, false);
    }

    public ServerModels.Items getItems() {
        log.info("Getting items");

        ServerModels.Items items = new ServerModels.Items();
        try {
            CachedResponse response = fetchData("Items");
            items.hash = response.md5Sum;

            // fetchData requires content, so body can only be null here after a 304.
            if (response.body == null) {
                log.warn("No items returned!");
                throw new ServerException("No items returned", HttpStatus.SC_NO_CONTENT);
            }

            JSONObject json = new JSONObject(response.body);
            JSONArray jsonItems = json.getJSONArray("list");
            for (int n = 0; n != jsonItems.length(); ++n) {
                JSONObject jsonItem = jsonItems.getJSONObject(n);
                ServerModels.Item item = parseItem(jsonItem);
                items.list.add(item);
            }
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert items: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
        log.info("Got " + items.list.size() + " items");
        return items;
    }

    /**
     * Setting the stored token again changes nothing; a different token, null included, first
     * clears the whole session and every other credential.
     */
    public void setAccessToken(String accessToken) {
        if (this.accessToken == null || !this.accessToken.equals(accessToken)) {
            clearSession();

            this.accessToken = accessToken;
        }
    }

    /**
     * Returns null on 304; otherwise both id arrays are required, and the new ETag is stored only
     * after both parsed.
     */
    public ResultHolder<String, ServerModels.ItemsSortedByStore> getItemsSortedByStore(int itemListId, int storeId, String cachedEtag) {
        log.info("Getting items in list %d sorted by store %d", itemListId, storeId);

        ResultHolder<String, ServerModels.ItemsSortedByStore> result = new ResultHolder<>();

        ServerModels.ItemsSortedByStore items = new ServerModels.ItemsSortedByStore();
        items.unknownItems = new ArrayList<>();
        items.sortedItems = new ArrayList<>();
        result.value = items;
        try {
            String relativeUrl = "ItemLists/" + itemListId + "/SortedByStore/" + storeId;
            CachedResponse response = fetchDataWithEtag(relativeUrl, cachedEtag);

            if (response.notModified) {
                log.info("Items sorted by store not modified");
                return null;
            }

            JSONObject json = new JSONObject(response.body);

            JSONArray jsonUnknownIds = json.getJSONArray("unknownItems");
            for (int n = 0; n != jsonUnknownIds.length(); ++n) {
                items.unknownItems.add(jsonUnknownIds.getInt(n));
            }
            JSONArray jsonSortedIds = json.getJSONArray("sortedItems");
            for (int n = 0; n != jsonSortedIds.length(); ++n) {
                items.sortedItems.add(jsonSortedIds.getInt(n));
            }

            result.key = response.etag;
            return result;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert items sorted by store: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Set occasion for an active recipe
     *
     * @param activeRecipeId Active recipe's id to mark occasion for.
     * @param occasion       Occasion for active recipe.
     */
    public ServerModels.ActiveRecipe setActiveRecipeOccasion(int activeRecipeId, String occasion) {
        log.info("Set active recipe %d occasion: %s", activeRecipeId, occasion);

        try {
            JSONObject json = new JSONObject();
            json.put("occasion", occasion);

            ServerResponse response = patchJson("ActiveRecipes/" + activeRecipeId, json);
            JSONObject jsonParsed = new JSONObject(response.content);
            ServerModels.ActiveRecipe activeRecipe = parseActiveRecipe(jsonParsed);

            return activeRecipe;
        } catch (JSONException ex) {
            log.error(ex, "Could not convert setActiveRecipeOccasion information to Json.");
            CrashReporter.getInstance().recordException(ex);
        }

        return null;
    }

    /**
     * Returns null on 304; otherwise the whole body goes to Gson and the new ETag is returned with
     * it.
     */
    public ResultHolder<String, ServerModels.ManualFavoriteData> getManualFavoriteData(String cachedEtag) {
        log.info("Getting manual favorite data");

        try {
            CachedResponse response = fetchDataWithEtag("Items/ManualFavoriteData", cachedEtag);

            if (response.notModified) {
                log.info("Manual favorite data not modified");
                return null;
            }

            ResultHolder<String, ServerModels.ManualFavoriteData> result = new ResultHolder<>();
            result.value = gson.fromJson(response.body, ServerModels.ManualFavoriteData.class);
            result.key = response.etag;
            return result;
        } catch (JsonParseException ex) {
            log.warning(ex, "Failed to convert manual favorite data: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * The password is stored only when the uid changes, so the same uid with a new password keeps
     * the old one.
     */
    public void setAnonymousCredentials(String anonymousUid, String password) {
        if (this.anonymousUid == null || !this.anonymousUid.equals(anonymousUid)) {
            clearSession();

            this.anonymousUid = anonymousUid;
            this.password = password;
        }
    }

    public ServerModels.Me getMe() {
        log.info("Getting me");

        try {
            CachedResponse response = fetchData("Me");
            if (response.body == null) {
                log.warn("No data returned!");
                throw new ServerException("No data returned", HttpStatus.SC_NO_CONTENT);
            }
            JSONObject json = new JSONObject(response.body);
            ServerModels.Me me = parseMe(json);
            // The hash comes from the X-MD5-Sum header, not from the JSON body.
            me.hash = response.md5Sum;

            return me;
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert me: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * As with the anonymous credentials, a new password for the same email is not stored.
     */
    public void setEmailCredentials(String email, String password) {
        if (this.email == null || !this.email.equals(email)) {
            clearSession();

            this.email = email;
            this.password = password;
        }
    }

    /**
     * Without a "list" key the result keeps its default list; absent text becomes "" and
     * isProbablyNeeded defaults to false.
     */
    public ServerModels.RecipeIngredients parseRecipeIngredients(JSONObject json) throws JSONException {
        ServerModels.RecipeIngredients ingredients = new ServerModels.RecipeIngredients();
        if (json.has("list")) {
            JSONArray jsonIngredients = json.getJSONArray("list");
            for (int n = 0; n != jsonIngredients.length(); ++n) {
                JSONObject jsonIngredient = jsonIngredients.getJSONObject(n);
                ServerModels.RecipeIngredient ingredient = new ServerModels.RecipeIngredient();
                ingredient.text = jsonIngredient.optString("text");
                ingredient.isProbablyNeeded = jsonIngredient.optBoolean("isProbablyNeeded", false);
                ingredients.list.add(ingredient);
            }
        }
        return ingredients;
    }

    /**
     * Same location rule as the cart; the whole body goes to Gson.
     */
    public ServerModels.ProductInfo getProductInfo(String retailerId, String productId, String countryCode, String postalCode, Integer storeId) {
        log.info("Getting product info for product %s at %s", productId, retailerId);

        try {
            List<NameValuePair> params = new ArrayList<>();
            if (storeId != null) {
                params.add(new BasicNameValuePair("storeId", Integer.toString(storeId)));
            } else if (countryCode != null && postalCode != null) {
                params.add(new BasicNameValuePair("postalCode", postalCode));
                params.add(new BasicNameValuePair("countryCode", countryCode));
            }

            CachedResponse cachedResponse = fetchData("Shopping/Retailer/" + retailerId + "/Product/" + productId + buildQueryString(params));

            ServerModels.ProductInfo info = gson.fromJson(cachedResponse.body, ServerModels.ProductInfo.class);
            return info;
        } catch (JsonParseException ex) {
            log.warning(ex, "Failed to convert product info: ");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Sends only "isDefault": true; the reply must have a body even though it is not read.
     */
    public void setItemListDefault(int id) {
        log.info("Setting item list default " + id);

        JSONObject jsonList = new JSONObject();
        try {
            jsonList.put("isDefault", true);

            patchJson("ItemLists/" + id, jsonList);

            log.info("item list " + id + " is now default");
        } catch (JSONException ex) {
            log.warning(ex, "Failed to convert item list");
            throw new ServerException(ex, HttpStatus.SC_BAD_REQUEST);
        }
    }

    /**
     * Throws the given exception without the compiler requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs; T is inferred as
        // unchecked at each call, which lets checked exceptions pass without being declared.
        throw (T) thrown;
    }

    public static class AnonymousLoginResult extends LoginResult {
        public final String anonymousUid;

        public AnonymousLoginResult(boolean created, String accessToken, String anonymousUid) {
            super(created, accessToken);
            this.anonymousUid = anonymousUid;
        }
    }

    /**
     * notModified is set only for a 304, and body is then null; md5Sum is -1 when the reply had no
     * X-MD5-Sum header.
     */
    protected class CachedResponse {
        String body;
        int md5Sum;
        String etag;
        boolean notModified;

        public CachedResponse(String body, int md5Sum, String etag, boolean notModified) {
            this.body = body;
            this.md5Sum = md5Sum;
            this.etag = etag;
            this.notModified = notModified;
        }
    }

    /**
     * content is filled for JSON replies and contentBytes for others; both stay null when the
     * reply had no body.
     */
    private class ServerResponse {
        public int statusCode;
        public HttpResponse httpResponse;
        public String content;
        public byte[] contentBytes;
    }

    public static class LoginException extends RuntimeException {
        private final boolean usernameIncorrect;
        private final boolean passwordIncorrect;
        private final String errorString;

        /**
         * Leaves both flags false and errorString null, for refusals that carry no status.
         */
        public LoginException() {
            super("Failed to login");

            usernameIncorrect = false;
            passwordIncorrect = false;
            errorString = null;
        }

        public LoginException(int statusCode, String errorString) {
            super("Username or password incorrect");

            // Both flags come from the same test, so a 404 sets both true and any other status,
            // e.g. 400, sets both false.
            usernameIncorrect = statusCode == HttpStatus.SC_NOT_FOUND;
            passwordIncorrect = statusCode == HttpStatus.SC_NOT_FOUND;

            this.errorString = errorString;
        }

        public boolean isUsernameIncorrect() {
            return usernameIncorrect;
        }
    }

    /**
     * An inner class with a private constructor, so only this Server creates it; it keeps the
     * status and error codes of the wrapped exception.
     */
    public class MaxItemsPerItemListException extends ServerException {
        private MaxItemsPerItemListException(ServerException ex) {
            super(ex);
        }
    }

    public class ItemTextTooLongException extends ServerException {
        private ItemTextTooLongException(ServerException ex) {
            super(ex);
        }
    }

    public static class ServerException extends RuntimeException {
        private final int statusCode;
        private final String errorCode;
        private final String errorString;

        /**
         * Both error fields stay null here; only the four-argument and copying constructors fill
         * them.
         */
        public ServerException(Exception ex, int statusCode) {
            super(ex);

            this.statusCode = statusCode;

            this.errorCode = null;
            this.errorString = null;
        }

        /**
         * The given text becomes the exception message, while getErrorString still returns null.
         */
        public ServerException(String errorString, int statusCode) {
            super(errorString);

            this.statusCode = statusCode;

            this.errorCode = null;
            this.errorString = null;
        }

        public ServerException(String errorMessage, int statusCode, String errorCode, String errorString) {
            super(errorMessage);

            this.statusCode = statusCode;

            this.errorCode = errorCode;
            this.errorString = errorString;
        }

        /**
         * Copies status and error fields so subclasses such as ItemTextTooLongException report the
         * same codes as the exception they wrap.
         */
        public ServerException(ServerException ex) {
            super(ex);

            this.statusCode = ex.statusCode;

            this.errorCode = ex.errorCode;
            this.errorString = ex.errorString;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorString() {
            return errorString;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public boolean hasStatusCode() {
            // Status values come from HTTP replies or fixed codes such as 400 and 204, so a
            // non-positive value means none was set.
            return this.statusCode > 0;
        }

        public boolean isClientError() {
            // Covers 400 to 499, e.g. 400 and 422 are client errors and 500 is not.
            return this.statusCode >= 400 && this.statusCode < 500;
        }

        public boolean isServiceUnavailable() {
            return this.statusCode == 503;
        }
    }

    public static class NetworkException extends RuntimeException {
        private Exception cause;

        public NetworkException(Exception ex) {
            super(ex);
            // Only this constructor keeps the cause in the field; the message constructor leaves
            // it null.
            cause = ex;
        }

        public NetworkException(String message) {
            super(message);
        }
    }

    public static class LoginResult {
        /**
         * Some logins set created from a 201 reply, while the register methods always pass true
         * and the email and anonymous logins always pass false.
         */
        public final boolean created;
        public final String accessToken;

        public LoginResult(boolean created, String accessToken) {
            this.created = created;
            this.accessToken = accessToken;
        }
    }

    public static class RegisterException extends RuntimeException {
        private RegisterErrorType errorType;
        private String errorString;

        public RegisterException(int statusCode, String errorString) {
            super("Registration failed: " + errorString);

            this.errorString = errorString;

            // 404 maps to InvalidPassword, 409 to DuplicateEmail and 400 to InvalidEmail; other codes give Unknown.
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                this.errorType = RegisterErrorType.InvalidPassword;
            } else if (statusCode == HttpStatus.SC_CONFLICT) {
                this.errorType = RegisterErrorType.DuplicateEmail;
            } else if (statusCode == HttpStatus.SC_BAD_REQUEST) {
                this.errorType = RegisterErrorType.InvalidEmail;
            } else {
                this.errorType = RegisterErrorType.Unknown;
            }
        }

        public String getErrorString() {
            return errorString;
        }

        public RegisterErrorType getErrorType() {
            return errorType;
        }

        public enum RegisterErrorType {Unknown, InvalidPassword, DuplicateEmail, InvalidEmail}
    }
}
