/*
 * Fetches a JSON document through ServiceHandler and turns it into a list of Publication objects,
 * each filled with its Issue objects, plus four settings read from a nested settings object. One
 * shared instance, created by getInstance, keeps the parsed list, the settings and the index of
 * the active publication between calls. loadJSON rebuilds the list and resets that index, and the
 * getters and setActivePublication then work on whatever the last loadJSON left.
 * setActivePublication keeps the stored index and the active flags on the Publication objects in
 * step.
 */
package de.bravovia.wkar.data;

import android.content.Context;
import android.util.Log;

import de.bravovia.wkar.R;
import de.bravovia.wkar.model.BooleanSetting;
import de.bravovia.wkar.model.Issue;
import de.bravovia.wkar.model.Publication;
import de.bravovia.wkar.model.Setting;
import de.bravovia.wkar.model.StringSetting;
import de.bravovia.wkar.service.ServiceHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
    // JSON Node names
    private static final String TAG_SETTINGS = "settings";
    private static final String TAG_SHOWSPLASH = "showsplash";
    private static final String TAG_SPLASHURL = "splashurl";
    private static final String TAG_IMPRESSURL = "impressurl";
    private static final String TAG_HELPURL = "helpurl";

    private static final String TAG_PUBLICATIONS = "publications";
    private static final String TAG_ISSUES = "issues";
    private static final String TAG_PUBLICATION_ID = "PUBLICATION_ID";
    private static final String TAG_CUSTOMER_ID = "CUSTOMER_ID";
    private static final String TAG_ISSUE_ID = "ISSUE_ID";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DATE = "releasedate";
    private static final String TAG_URL = "url";
    private static final String TAG_THUMB = "thumb";
    private static final String TAG_BASEDIR = "basedir";
    /**
     * Log tag for every message in this class, taken from the app name resource in the constructor
     * and null before that.
     */
    private static String appName;
    private Context context;
    private ArrayList<Publication> pubList;
    /**
     * Index into pubList of the active publication; loadJSON resets it to 0 and
     * setActivePublication changes it.
     */
    private Integer activePublication = 0;
    private ServiceHandler handler;
    private String APIUrl;
    /**
     * The four settings stay null until a parse reaches them, and a later failed or skipped parse
     * leaves the previous values in place.
     */
    private StringSetting splashSetting = null;
    private BooleanSetting showSplashSetting = null;
    private StringSetting impressSetting = null;
    private StringSetting helpSetting = null;

    private static JSONParser instance;

    /**
     * Only the context of the first call is kept; later calls return the existing instance and
     * ignore their argument. The method is synchronized so two threads cannot both create an
     * instance.
     */
    public static synchronized JSONParser getInstance(Context context) {
        if (instance == null) {
            Log.v(appName, "JSONParser Singleton created");
            instance = new JSONParser(context);
        }
        return instance;
    }

    private JSONParser(Context context) {
        this.context = context;
        appName = this.context.getString(R.string.app_name);
        Log.v(appName, "JSONParser Constructor");
        this.handler = ServiceHandler.getInstance(context);
    }

    /**
     * Builds a new list on every call, so lists handed out earlier are not refilled. If the
     * resource cannot be read, or parsing stops on a JSONException, the returned list is empty or
     * holds only the publications completed before the failure.
     */
    public ArrayList<Publication> loadJSON() {
        Log.v(appName, "JSONParser loadJSON");
        pubList = new ArrayList<Publication>();
        // The new list starts with its first publication active.
        activePublication = 0;
        // A null result skips parsing entirely, so an empty list is returned and the settings keep
        // their old values.
        String jsonString = handler.readURLResource();
        Log.v(appName, "" + jsonString);
        if (jsonString != null) {
            Log.v(appName, "jsonString != null");
            try {
                JSONObject rootObject = new JSONObject(jsonString);
                Log.v(appName, "JSON: " + rootObject.toString());
                Log.v(appName, "JSON: " + rootObject.length());

                // Getting settings object
                JSONObject settingsObj = rootObject.getJSONObject(TAG_SETTINGS);
                // Every settings key is required: a missing key or a wrong type throws
                // JSONException, which abandons the whole parse before any publication is read.
                this.splashSetting = new StringSetting("splash",settingsObj.getString(TAG_SPLASHURL));
                this.showSplashSetting =new BooleanSetting("showsplash",settingsObj.getBoolean(TAG_SHOWSPLASH));
                this.impressSetting = new StringSetting("impress",settingsObj.getString(TAG_IMPRESSURL));
                this.helpSetting = new StringSetting("help",settingsObj.getString(TAG_HELPURL));

                JSONArray publicationsArr = rootObject.getJSONArray(TAG_PUBLICATIONS);
                Log.v(appName, "settingsArr: " + settingsObj.toString());
                Log.v(appName, "publicationsArr: " + publicationsArr.toString());
                for (int j = 0; j < publicationsArr.length(); j++) {
                    // Getting JSON Object
                    JSONObject currentNode = publicationsArr.getJSONObject(j);
                    // get returns the raw value, so a title that is not a JSON string raises
                    // ClassCastException, which the JSONException handler below does not catch.
                    String title = (String) currentNode.get(TAG_TITLE);
                    Integer publication_id = currentNode.getInt(TAG_PUBLICATION_ID);
                    Integer customer_id = currentNode.getInt(TAG_CUSTOMER_ID);
                    String thumb = currentNode.getString(TAG_THUMB);
                    String basedir = currentNode.getString(TAG_BASEDIR);
                    // The constructor takes the customer id before the publication id.
                    Publication curPublication = new Publication(customer_id, publication_id, title, thumb, basedir, context);
                    // First publication is always active
                    if (j == 0) {
                        // This matches the index 0 that loadJSON set above, so the flag and
                        // getActivePublication agree until setActivePublication is called.
                        curPublication.setActive(true);
                    }
                    JSONArray issuesArray = currentNode.getJSONArray(TAG_ISSUES);
                    Log.v(appName, "JSON[" + j + "]: " + title + " " + currentNode.toString());
                    Log.v(appName, "JSON[issues]: " + issuesArray.toString());
                    for (int k = 0; k < issuesArray.length(); k++) {
                        JSONObject currentIssue = issuesArray.getJSONObject(k);
                        Log.v(appName, "JSON[" + j + "]: issue[" + k + "]" + currentIssue.toString());
                        Integer i_id = currentIssue.getInt(TAG_ISSUE_ID);
                        String i_title = currentIssue.getString(TAG_TITLE);
                        String i_url = currentIssue.getString(TAG_URL);
                        String i_thumb = currentIssue.getString(TAG_THUMB);
                        String i_date = currentIssue.getString(TAG_DATE);
                        // Each issue gets the publication's basedir, so its thumbnail is later
                        // looked up in the publication's directory; note the constructor takes
                        // thumb before url.
                        Issue curIssue = new Issue(i_id, i_title, i_thumb, i_url, basedir, i_date, context);
                        curPublication.addIssue(curIssue);
                    }
                    Log.v(appName, "curPublication" + curPublication.toString());
                    pubList.add(curPublication);
                }
            } catch (JSONException e) {
                Log.e(appName, e.toString());
                e.printStackTrace();
            }
        }
        Log.v(appName, "pubList" + pubList.toString());
        return pubList;
    }

    public ArrayList<Publication> getPublications() {
        return pubList;
    }

    /**
     * Uses the index from setActivePublication, which each loadJSON resets to 0. This throws if
     * pubList is empty, and before the first loadJSON pubList is null.
     */
    public Publication getActivePublication() {
        return pubList.get(activePublication);
    }

    /**
     * Walks every publication so only the one at position is flagged active and all others are
     * cleared. A position outside the list clears every flag but is still stored, and
     * getActivePublication then throws.
     */
    public void setActivePublication(Integer position) {
        for (int i = 0; i < pubList.size(); i++) {
            if (i == position) {
                pubList.get(i).setActive(true);
            } else {
                pubList.get(i).setActive(false);
            }
        }
        this.activePublication = position;
    }

    /**
     * Each settings getter returns null until some loadJSON call has parsed the settings object.
     */
    public Setting getSplashSetting() {
        return this.splashSetting;
    }

    public Setting getShowSplashSetting() {
        return this.showSplashSetting;
    }

    public Setting getHelpSetting() {
        return this.helpSetting;
    }

    public Setting getImpressSetting() {
        return this.impressSetting;
    }
}
