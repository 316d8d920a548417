/*
 * Wraps the app's web service: each static helper packs its arguments into RequestParams, appends
 * an endpoint name to BASE_URL and fires an asynchronous GET or POST, so the answer arrives later
 * in the caller's AsyncHttpResponseHandler. The caller then feeds the response body to one of the
 * *ArrayList helpers, which turn a JSON array into Joke, Category, Comment or User objects. Every
 * request goes through a fresh client from getHttpClient, whose overridden get and post record
 * each handler in the shared running map via keep. The only instance state is a static Context,
 * which isInternetOn reads to check connectivity before requests are made.
 */
package com.zenlato.d_originaljokes.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zenlato.d_originaljokes.interfaces.Category;
import com.zenlato.d_originaljokes.interfaces.Comment;
import com.zenlato.d_originaljokes.interfaces.Joke;
import com.zenlato.d_originaljokes.interfaces.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JokeQuoteAsyncHttpClient {
    // The "jokes.baseUrl" system property, when set, points the app at another server.
    private static final String BASE_URL = System.getProperty("jokes.baseUrl", "http://jokes-api.example/jqap-ws/");
    /**
     * Static, so every instance shares it; whichever constructor ran last decides which Context
     * isInternetOn uses.
     */
    static Context context;
    /**
     * Created by the first getInstance call; later calls return that object and ignore their own
     * context argument.
     */
    private static JokeQuoteAsyncHttpClient instance;
    private static AsyncHttpClient http = null;

    /**
     * Assigns the static field, so even a direct construction after getInstance replaces the
     * Context seen by the singleton.
     */
    public JokeQuoteAsyncHttpClient(Context context) {
        JokeQuoteAsyncHttpClient.context = context;
    }
    public static JokeQuoteAsyncHttpClient getInstance(Context context) {
        if (JokeQuoteAsyncHttpClient.instance == null) {
            JokeQuoteAsyncHttpClient.instance = new JokeQuoteAsyncHttpClient(context);
        }
        return JokeQuoteAsyncHttpClient.instance;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null
     * service, a null NetworkInfo or any exception all give false.
     */
    public boolean isInternetOn(){
        boolean isConnected;
        try {
            // A null static context makes this line throw, and the catch below turns that into
            // false rather than a crash.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager !=null)
            {
                NetworkInfo networkInfo  = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when there is no default network, so the null
                // check must come before isConnected.
                isConnected =  ((networkInfo != null) && (networkInfo.isConnected()));
                if(!isConnected)
                    Log.d("Activity", "Internet / Network not found...");
                return isConnected;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // android-async-http 1.4.4 holds a response handler only weakly, so a handler that nothing else
    // holds can be collected before its answer is delivered, and the answer is lost. Each one is
    // kept here until its request is done and the answer has been handled.
    private static final Map<RequestHandle, ResponseHandlerInterface> running = new HashMap<RequestHandle, ResponseHandlerInterface>();

    /**
     * Builds a new client on every call, so no connection settings or headers carry over between
     * requests.
     */
    public static AsyncHttpClient getHttpClient() {
        Log.v("joke_n_quote", "getHttpClient");
        // Only the three-argument get and post are overridden, and every request helper in this
        // class calls one of those two, so each handler passes through keep.
        return new AsyncHttpClient() {
            @Override
            public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
                return keep(super.get(url, params, responseHandler), responseHandler);
            }

            @Override
            public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
                return keep(super.post(url, params, responseHandler), responseHandler);
            }
        };
    }

    /**
     * Records a handler against its RequestHandle and prunes finished requests. Pruning happens
     * only here, so the most recent handler stays in the map until another request is started.
     */
    private static RequestHandle keep(RequestHandle request, ResponseHandlerInterface responseHandler) {
        synchronized (running) {
            // Iterates over a copy of the keys because removals can happen on the main thread
            // while this loop runs, and removing from the live key set would break the iteration.
            for (final RequestHandle done : new ArrayList<RequestHandle>(running.keySet())) {
                // A finished request queued its answer already, so this runs after it.
                if (done.isFinished()) {
                    // Removal is posted to the main looper instead of done here, so the handler
                    // stays reachable until the queued answer ahead of this runnable has run.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The map is shared between this main-thread runnable and whatever
                            // thread calls keep, so every access holds the same lock.
                            synchronized (running) {
                                // If keep runs twice before this executes, the same finished
                                // handle is posted twice; the second remove finds nothing and does
                                // no harm.
                                running.remove(done);
                            }
                        }
                    });
                }
            }
            // Added after the pruning loop, so the new request is never checked for completion in
            // the same call that registers it.
            running.put(request, responseHandler);
        }
        // Returns the library's own handle unchanged, so callers of get and post see the normal
        // result.
        return request;
    }

    /**
     * Unlike the other paged requests, this has no overload with defaults; start and limit must
     * always be given as strings.
     */
    public static void jokesOfUser(String current_user_id, AsyncHttpResponseHandler responseHandler, String start, String limit) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("start",start);
        params.put("limit", limit);

        client.get(BASE_URL + "jokesOfUser", params, responseHandler);
    }

    /**
     * Sends only the user id to the checkBanNotif endpoint; the response format is left entirely
     * to the handler.
     */
    public static void bannedjokesOfUser(String current_user_id, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);

        client.get(BASE_URL + "checkBanNotif", params, responseHandler);
    }

    public static void viewJokeLogs(String joke_id, String current_user_id, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);

        client.get(BASE_URL + "viewJokeLogs", params, responseHandler);
    }

    /**
     * The argument order is user id then joke id, the reverse of viewJokeLogs, so swapping them by
     * habit sends the wrong values.
     */
    public static void banNotifRead(String current_user_id, String joke_id, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);

        client.get(BASE_URL + "banNotifRead", params, responseHandler);
    }

    /**
     * Default page: rows from "0" with "30" per load, forwarded to the five-argument overload.
     */
    public static void searchJokes(String current_user_id, String search, AsyncHttpResponseHandler responseHandler) {

        searchJokes(current_user_id, search,  responseHandler, "0", "30");
    }

    /**
     * Sends the search text as given; RequestParams encodes it into the query string of the GET.
     */
    public static void searchJokes(String current_user_id, String search, AsyncHttpResponseHandler responseHandler, String start, String limit) {
        Log.v("joke_n_quote", "searchJokes");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id", current_user_id);
        params.put("search", search);
        params.put("start", start);
        params.put("limit", limit);
        client.get(BASE_URL + "searchJokes", params, responseHandler);
    }

    public static void jokesListing(String current_user_id, AsyncHttpResponseHandler responseHandler) {

        // Same default page as searchJokes: start "0", limit "30".
        jokesListing(current_user_id, responseHandler, "0", "30");
    }

    public static void jokesListing(String current_user_id, AsyncHttpResponseHandler responseHandler, String start, String limit) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("start",start);
        params.put("limit", limit);

        client.get(BASE_URL + "jokesListing", params, responseHandler);
    }

    public static void jokesFeedTab(String current_user_id, AsyncHttpResponseHandler responseHandler) {

        jokesFeedTab(current_user_id, responseHandler, "0", "30");
    }

    /**
     * For paging, a caller asking for the second load with the default size would pass start "30"
     * and limit "30".
     */
    public static void jokesFeedTab(String current_user_id, AsyncHttpResponseHandler responseHandler, String start, String limit) {
        Log.v("joke_n_quote", "jokesFeedTab");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("start",start); // first row of this load
        params.put("limit", limit); // number of rows per load

        client.get(BASE_URL + "jokesFeedTab", params, responseHandler);
    }

    /**
     * Parses a JSON array of jokes. Every object must hold all six keys; the first missing key
     * throws, and the list returned holds only the jokes read before it. For example, if the
     * fourth element lacks "rating", the result has three jokes. Input that is not a JSON array
     * yields an empty list.
     */
    public static ArrayList<Joke> jokesArrayList(String joke_data){
        ArrayList<Joke> jokes = new ArrayList<Joke>();

        try {
                JSONArray jsonArr = new JSONArray(joke_data);

                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject obj = jsonArr.getJSONObject(i);
                    Joke joke = new Joke();
                    joke.id = obj.getString("id");
                    joke.title = obj.getString("title");
                    joke.joke = obj.getString("joke");
                    joke.author = obj.getString("author");
                    joke.dateCreated = obj.getString("date_created");
                    joke.rating = obj.getString("rating");

                    jokes.add(joke);
                }
            // Both this return and the one after the catch hand back the same list, so callers
            // cannot tell a full parse from a partial one except by its size.
            return jokes;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jokes;
    }

    public static void newJokesFeedTab(String current_user_id, AsyncHttpResponseHandler responseHandler) {

        // Defaults to start "0" and limit "30", like the other feed requests.
        newJokesFeedTab(current_user_id, responseHandler, "0", "30");
    }

    public static void newJokesFeedTab(String current_user_id, AsyncHttpResponseHandler responseHandler, String start, String limit) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("start",start);
        params.put("limit", limit);
        
        client.get(BASE_URL + "newJokesFeedTab", params, responseHandler);
    }

    public static void favoriteJokes(String current_user_id, AsyncHttpResponseHandler responseHandler) {

        // Defaults to start "0" and limit "30".
        favoriteJokes(current_user_id, responseHandler, "0", "30");
    }

    public static void favoriteJokes(String current_user_id, AsyncHttpResponseHandler responseHandler, String start, String limit) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("start",start);
        params.put("limit", limit);

        client.get(BASE_URL + "favoriteJokes", params, responseHandler);
    }

    public static void jokesByCategory(String current_user_id, String category_id,AsyncHttpResponseHandler responseHandler) {
        // This default asks for 50 rows rather than the 30 used by the other listings.
        jokesByCategory(current_user_id, category_id, responseHandler, "0", "50");
    }

    public static void jokesByCategory(String current_user_id, String category_id, AsyncHttpResponseHandler responseHandler, String start, String limit) {
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("category_id",category_id);
        params.put("start",start);
        params.put("limit", limit);

        client.get(BASE_URL + "jokesByCategory", params, responseHandler);
    }

    /**
     * Takes no user id; only the category is sent to jokesCatCount.
     */
    public static void jokesCatCount(String category_id,AsyncHttpResponseHandler responseHandler) {

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("category_id",category_id);

        client.get(BASE_URL + "jokesCatCount", params, responseHandler);
    }

    public static void viewSingleJoke(String current_user_id, String joke_id,AsyncHttpResponseHandler responseHandler) {

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);

        client.get(BASE_URL + "viewSingleJoke", params, responseHandler);
    }

    /**
     * Defaults to the first 30 comments, starting at row "0".
     */
    public static void viewCommentsOfJoke(String current_user_id, String joke_id,AsyncHttpResponseHandler responseHandler) {
        viewCommentsOfJoke(current_user_id, joke_id,responseHandler,"0", "30");
    }

    public static void viewCommentsOfJoke(String current_user_id, String joke_id,AsyncHttpResponseHandler responseHandler, String start, String limit) {

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id", joke_id);
        params.put("start",start);
        params.put("limit",limit);

        client.get(BASE_URL + "viewCommentsOfJoke", params, responseHandler);
    }

    /**
     * The category listing is not tied to a user, so only paging parameters are sent, defaulting
     * to "0" and "30".
     */
    public static void categoryListing(AsyncHttpResponseHandler responseHandler){
        categoryListing( responseHandler, "0", "30");
    }

    public static void categoryListing(AsyncHttpResponseHandler responseHandler, String start, String limit){
        Log.v("joke_n_quote", "categoryListing");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("limit",limit);
        client.get(BASE_URL+"categoryListing", params, responseHandler);
    }

    /**
     * The rating travels as a string under the key "rating"; no range check is made here, so any
     * value check is up to the server.
     */
    public static void rateJoke(String current_user_id, String joke_id, String rate, AsyncHttpResponseHandler responseHandler){
        Log.v("joke_n_quote", "rateJoke");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);
        params.put("rating",rate);
        client.get(BASE_URL+"rateJoke", params, responseHandler);
    }

    /**
     * The comment text is sent as a query parameter of a GET, so its length is bounded by what a
     * URL can carry.
     */
    public static void commentJoke(String current_user_id, String joke_id, String comment, AsyncHttpResponseHandler responseHandler){
        Log.v("joke_n_quote", "commentJoke");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);
        params.put("comment",comment);
        client.get(BASE_URL+"commentJoke", params, responseHandler);
    }

    /**
     * All chosen category ids go in one string under "cat_ids"; how they are joined is up to the
     * caller.
     */
    public static void submitJoke(String current_user_id, String category_ids, String title, String joke, AsyncHttpResponseHandler responseHandler){
        Log.v("joke_n_quote", "submitJoke");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("cat_ids",category_ids);
        params.put("title",title);
        params.put("joke",joke);
        client.get(BASE_URL+"submitJoke", params, responseHandler);
    }

    /**
     * Sends only the user id; the body is meant for userProfileArrayList.
     */
    public static void getUserProfile(String current_user_id, AsyncHttpResponseHandler responseHandler){
        Log.v("joke_n_quote", "getUserProfile");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        client.get(BASE_URL+"getUserProfile", params, responseHandler);
    }

    /**
     * Reads "id" and "name" from each element; a missing key stops the parse and returns the
     * categories read so far.
     */
    public static ArrayList<Category> categoryArrayList(String catdta){
        ArrayList<Category> categories = new ArrayList<Category>();
        try {
            JSONArray jsonArr = new JSONArray(catdta);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                Category cat = new Category();
                cat.id = obj.getString("id");
                cat.name = obj.getString("name");
                categories.add(cat);
            }
            return categories;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Each comment needs "comment", "commentator", "date_created" and "rating"; the id of the
     * comment is not read.
     */
    public static ArrayList<Comment> commentsArrayList(String comment_data){
        ArrayList<Comment> comments = new ArrayList<Comment>();
        try {
            JSONArray jsonArr = new JSONArray(comment_data);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                Comment com = new Comment();
                com.comment = obj.getString("comment");
                com.commentator = obj.getString("commentator");
                com.dateCreated = obj.getString("date_created");
                com.rating = obj.getString("rating");
                comments.add(com);
            }
            return comments;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return comments;
    }

    /**
     * Fills name, bio and pwd, the last from the "passwd" key; a missing key ends the loop early
     * and returns what was parsed.
     */
    public static ArrayList<User> userProfileArrayList(String userProfile_data){
        ArrayList<User> userprof = new ArrayList<User>();
        try {
            JSONArray jsonArr = new JSONArray(userProfile_data);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                User u = new User();
                u.name = obj.getString("name");
                u.bio = obj.getString("bio");
                u.pwd = obj.getString("passwd");
                userprof.add(u);
            }
            return userprof;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userprof;
    }

    /**
     * Sends user and joke id to likeAJoke; the matching undo is unlikeAJoke below.
     */
    public static void likeAJoke(String current_user_id, String joke_id, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "likeAJoke");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);

        client.get(BASE_URL+"likeAJoke", params, responseHandler);
    }

    /**
     * Takes the reporter's name as the first argument, sent as "reporter_name" next to the user
     * and joke ids.
     */
    public static void reportAJoke(String current_user_name,String current_user_id, String joke_id, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "reportAJoke");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();

        params.put("reporter_name", current_user_name);
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);

        client.get(BASE_URL+"reportAJoke", params, responseHandler);
    }

    /**
     * Sends the same two ids as likeAJoke, but to the unfaveAJoke endpoint.
     */
    public static void unlikeAJoke(String current_user_id, String joke_id, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "unlikeAJoke");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);

        client.get(BASE_URL+"unfaveAJoke", params, responseHandler);
    }

    /**
     * Uses POST, like the other account calls, so email and password go in the request body
     * instead of the URL.
     */
    public static void login(String email, String passwd, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "login");
        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("email",email);
        params.put("password",passwd);

        client.post(BASE_URL+"login", params, responseHandler);
    }
    /**
     * Reads only "id" and "name" from each element, so the returned User objects have no bio or
     * pwd.
     */
    public static ArrayList<User> loginArrayList(String login_data){
        ArrayList<User> userlogin = new ArrayList<User>();
        try {
            JSONArray jsonArr = new JSONArray(login_data);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                User u = new User();
                u.id = obj.getString("id");
                u.name = obj.getString("name");
                userlogin.add(u);
            }
            return userlogin;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userlogin;
    }

    /**
     * Sends the password and bio together in one POST.
     */
    public static void editUserProfile(String current_user_id, String password, String bio, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "editUserProfile");

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("password",password);
        params.put("bio",bio);

        client.post(BASE_URL+"editUserProfile", params, responseHandler);
    }

    /**
     * Four fields, all sent in one POST to registerUser.
     */
    public static void registerUser(String username, String password, String bio, String email, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "registerUser");

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("username",username);
        params.put("password",password);
        params.put("bio",bio);
        params.put("email",email);

        client.post(BASE_URL+"registerUser", params, responseHandler);
    }
    /**
     * Same as registerUser minus the bio, sent to registerFbUser.
     */
    public static void registerFbUser(String username, String password, String email, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "registerFbUser");

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("username",username);
        params.put("password",password);
        params.put("email",email);

        client.post(BASE_URL+"registerFbUser", params, responseHandler);
    }

    /**
     * Takes no user id; only the category and joke ids are sent.
     */
    public static void categorizeJoke(String category_id, String joke_id, AsyncHttpResponseHandler responseHandler){
        Log.v("joke_n_quote", "categorizeJoke");

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("category_id", category_id);
        params.put("joke_id", joke_id);
        client.get(BASE_URL+"categorizeJoke", params, responseHandler);
    }

    /**
     * Sends the user id along with the joke id in a GET to deleteJoke.
     */
    public static void deleteJoke(String current_user_id, String joke_id, AsyncHttpResponseHandler responseHandler){

        Log.v("joke_n_quote", "deleteJoke");

        AsyncHttpClient client = getHttpClient();
        RequestParams params = new RequestParams();
        params.put("current_user_id",current_user_id);
        params.put("joke_id",joke_id);
        client.get(BASE_URL+"deleteJoke", params, responseHandler);
    }

}
