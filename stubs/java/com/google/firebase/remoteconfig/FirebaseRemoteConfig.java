// Stand-in for Firebase Remote Config, which fetches values from Google's servers. Nothing is
// fetched here: every value is a default, read from the app's defaults XML
// (<defaultsMap><entry><key/><value/></entry>...) or given as a Map. Map defaults stand above XML
// defaults whatever the order, so a test's value is not undone by the app setting its XML
// defaults later from a background thread. One instance per application: a new Application (as
// in each Robolectric test) gets a fresh one.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$",
            Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Application application;
    private final Map<String, String> xmlDefaults = new ConcurrentHashMap<>();
    private final Map<String, String> mapDefaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseRemoteConfig(current);
        }
        return instance;
    }

    public String getString(String key) {
        String value = mapDefaults.get(key);
        if (value == null) {
            value = xmlDefaults.get(key);
        }
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public boolean getBoolean(String key) {
        // Any string that does not match TRUE gives false, an unset key included, as the real
        // getBoolean does.
        return TRUE.matcher(getString(key)).matches();
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Replaces the XML defaults with those of the given res/xml file. */
    public void setDefaults(int resourceId) {
        Map<String, String> read = new ConcurrentHashMap<>();
        try (XmlResourceParser parser = application.getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        read.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("cannot read remote config defaults " + resourceId,
                    e);
        }
        xmlDefaults.clear();
        xmlDefaults.putAll(read);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        setDefaults(resourceId);
        return Tasks.forResult(null);
    }

    /** Replaces the Map defaults; values are kept as their String.valueOf. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mapDefaults.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            // A byte[] value is kept as its identity string here, whereas the real class decodes
            // it with new String(bytes).
            mapDefaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Nothing is fetched, so nothing new is activated: the task succeeds with false. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }
}
