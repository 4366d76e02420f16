/*
 * Collects stateless helpers used across the app's screens: logging, string and span formatting,
 * drawing views and badges into bitmaps, permissions, intents and saved addresses. Most methods
 * take a Context or Activity from the caller and keep nothing between calls. The others reach
 * process-wide state through ServiceLocator.getInstance(), which supplies analytics, the
 * application info for the debug check and the Context for the default preferences. Home and work
 * addresses are the only data written: saveAddress and loadAddress share one key scheme in the
 * default SharedPreferences, so the two must change together.
 */
package org.calrera;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.calrera.data.LocationSearchProvider;
import org.calrera.data.ServiceLocator;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

/**
 * Static helpers shared by the screens: logging and error reporting, text and unit formatting,
 * theme lookups, permissions, saved home/work addresses and small intents.
 */
public final class AppUtils {
    /**
     * Every log helper below writes under this one tag, so filtering the log by it shows all of
     * the app's messages.
     */
    private static final String TAG = "probus";

    /**
     * The private constructor keeps the class from being instantiated; everything in it is static.
     */
    private AppUtils() {
    }

    public static void noOp() {
    }

    /**
     * Errors and warnings only go to the system log with their stack trace; nothing here sends
     * them anywhere else.
     */
    public static void reportError(Throwable e) {
        Log.e(TAG, "error", e);
    }

    public static void reportWarning(Throwable e) {
        Log.w(TAG, "warning", e);
    }

    public static void logMessage(String message) {
        Log.i(TAG, message);
    }

    public static void logDebugMessage(String message) {
        Log.d(TAG, message);
    }

    /**
     * Sends a select_content event when analytics is running; the category is the content type
     * and the action the item id.
     */
    public static void logSelectContent(String category, String action) {
        ServiceLocator locator = ServiceLocator.getInstance();
        // Returns quietly when the locator or its analytics instance is missing, so callers may
        // log events at any time without checking first.
        if (locator == null || locator.getAnalytics() == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
        locator.getAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static boolean isDebug() {
        ServiceLocator locator = ServiceLocator.getInstance();
        // FLAG_DEBUGGABLE comes from the installed package's application info, so the answer
        // follows the build's debuggable setting; with no locator it is false.
        return locator != null && (locator.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugEnabled() {
        return isDebug();
    }

    /**
     * Firebase Test Lab devices carry the system setting "firebase.test.lab" = "true".
     */
    public static boolean isFirebaseTestLab(Context context) {
        // Comparing from the literal side makes a missing setting, read as null, give false.
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    public static String currentLanguage(Context context) {
        // Gives the default locale's two-letter language code, for example "en", whatever context
        // is passed.
        return Locale.getDefault().getLanguage();
    }

    /**
     * The app key handed to the journey planner along with a request: the user's language.
     */
    public static String getRequestOptions(Activity activity) {
        return currentLanguage(activity);
    }

    public static void showToast(Context context, int textId) {
        Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
    }

    public static void showCenteredToast(Context context, int textId) {
        showCenteredText(context, context.getString(textId));
    }

    public static void showCenteredText(Context context, String text) {
        // A centred toast is short, while showToast uses the long duration at the default
        // position.
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Stop codes are five digits; a shorter numeric code gets leading zeros, e.g. "123" becomes
     * "00123". Anything else is returned unchanged.
     */
    public static String padNumericCode(String code) {
        if (code == null)
            return "";
        String trimmed = code.trim();
        // Only codes of one to four digits are padded: "  42 " trims to "42" and becomes "00042",
        // while "12345", "A12" and "" come back trimmed and otherwise unchanged.
        if (trimmed.length() > 0 && trimmed.length() < 5 && TextUtils.isDigitsOnly(trimmed))
            return String.format(Locale.UK, "%05d", Integer.parseInt(trimmed));
        return trimmed;
    }

    public static String stripLeadingZeros(String code) {
        if (code == null)
            return null;
        int i = 0;
        // Every leading zero is dropped, so "00123" gives "123" and "000" gives the empty string
        // rather than "0".
        while (i < code.length() && code.charAt(i) == '0')
            i++;
        return code.substring(i);
    }

    public static String toTitleCase(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        // A word starts at the beginning and after whitespace, '-', '(' or '/', so "baker street
        // (n/s)" gives "Baker Street (N/S)".
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            // Only the first letter of each word is changed; the rest is kept, so "LONDON" stays
            // "LONDON".
            sb.append(startOfWord ? Character.toUpperCase(c) : c);
            startOfWord = Character.isWhitespace(c) || c == '-' || c == '(' || c == '/';
        }
        return sb.toString();
    }

    public static String capitalizeFirst(String text) {
        // Null and "" are handed back as they are, since there is no first character to change.
        if (TextUtils.isEmpty(text))
            return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static CharSequence bold(CharSequence text) {
        // The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
        // either end outside it; colored and sized work the same way.
        SpannableString s = new SpannableString(text);
        s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static CharSequence colored(int color, CharSequence text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * The proportion is relative to the surrounding text size, so 0.8f draws the text at 80%.
     */
    public static CharSequence sized(float proportion, CharSequence text) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new RelativeSizeSpan(proportion), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Drops a leading part of the subtitle that repeats the title, e.g. title "Baker Street" and
     * subtitle "Baker Street, London" give "London".
     */
    public static String cleanAddressPart(String title, String subtitle) {
        if (subtitle == null)
            return "";
        // Only the part before the first comma is compared with the title, ignoring case and outer
        // spaces; with no comma or no title the trimmed subtitle is returned.
        int comma = subtitle.indexOf(',');
        if (title != null && comma != -1 && subtitle.substring(0, comma).trim().equalsIgnoreCase(title.trim()))
            return subtitle.substring(comma + 1).trim();
        return subtitle.trim();
    }

    public static String formatAddress(Address address) {
        if (address == null)
            return "";
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is -1 for an address without lines, so the loop is skipped and
        // the feature name is used if there is one.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(address.getAddressLine(i));
        }
        if (sb.length() == 0 && address.getFeatureName() != null)
            sb.append(address.getFeatureName());
        return sb.toString();
    }

    public static String formatDistance(Context context, int meters) {
        // Below a kilometre the value stays in whole metres: 950 gives "950 m" and 1500 gives "1.5
        // km".
        if (meters < 1000)
            return meters + " m";
        return String.format(Locale.UK, "%.1f km", meters / 1000.0);
    }

    public static String formatLatLng(LatLng latLng) {
        // Locale.UK fixes the decimal point to a period, so the comma only separates latitude and
        // longitude, each with six decimals.
        return String.format(Locale.UK, "%.6f,%.6f", latLng.latitude, latLng.longitude);
    }

    /**
     * Route ids are the part of a direction code before its first separator, e.g. "N5-2" gives
     * "N5"; a blank code has none.
     */
    public static String extractRouteId(String code) {
        if (TextUtils.isEmpty(code))
            return null;
        // The code is split at the first '-', '_', ':' or whitespace: "N5-2" gives "N5", and " 73
        // east" trims to "73 east" and gives "73".
        String id = code.trim().split("[-_:\\s]")[0];
        // A code starting with a separator, such as "-N5", splits into an empty first part and
        // yields null.
        return id.length() > 0 ? id : null;
    }

    /**
     * Fills start and end with this weekend's service days, from Saturday 04:30 (or now, when the
     * weekend has begun) to Monday 04:30.
     */
    public static void setServiceDayRange(Date start, Date end) {
        Calendar now = Calendar.getInstance();
        // from starts as today at 04:30 and is moved to this weekend's Saturday below.
        Calendar from = (Calendar) now.clone();
        from.set(Calendar.HOUR_OF_DAY, 4);
        from.set(Calendar.MINUTE, 30);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        // Days to go back (Sunday, Monday before 04:30) or forward to this weekend's Saturday.
        int day = now.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY)
            from.add(Calendar.DAY_OF_MONTH, -1);
        else if (day == Calendar.MONDAY && now.before(from))
            from.add(Calendar.DAY_OF_MONTH, -2);
        else if (day != Calendar.SATURDAY)
            from.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - day);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 2);
        // Mid-weekend, now is later than Saturday 04:30, so the range starts now; earlier in the
        // week it starts at the coming Saturday 04:30.
        start.setTime(Math.max(from.getTimeInMillis(), now.getTimeInMillis()));
        end.setTime(to.getTimeInMillis());
    }

    public static int dpToPx(Context context, float dp) {
        // The result is rounded to whole pixels: 12 dp at density 2.0 gives 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // When the attribute refers to a colour resource, the colour is looked up from that
        // resource. A literal colour sits in data instead, and an unresolved attribute leaves data
        // at 0, which is then returned.
        if (value.resourceId != 0)
            return ContextCompat.getColor(context, value.resourceId);
        return value.data;
    }

    public static Drawable resolveThemeDrawable(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns null when the attribute is not resolved or does not point at a resource.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0)
            return ContextCompat.getDrawable(context, value.resourceId);
        return null;
    }

    public static Drawable scaleDrawable(Context context, Drawable drawable, float scale) {
        // A 24-pixel icon at scale 1.5 becomes 36 pixels. Drawables without an intrinsic size
        // report -1, and the floor of 1 keeps createBitmap from getting a size of zero or less.
        int width = Math.max(1, Math.round(drawable.getIntrinsicWidth() * scale));
        int height = Math.max(1, Math.round(drawable.getIntrinsicHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static BitmapDrawable viewToBitmapDrawable(Context context, View view) {
        // UNSPECIFIED lets the view take its natural size; layout must follow measure so the view
        // and its children are placed before draw.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap rejects a width or height of zero, which an empty view can measure to,
        // hence the floor of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Bounds matching the bitmap let callers draw or embed the drawable without setting a size
        // first.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /**
     * A rounded badge with the text drawn in the foreground colour on the background colour,
     * sized to the default text size.
     */
    public static ImageSpan createBadgeSpan(Context context, int foreground, int background, String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text size is 12 dp converted to pixels, so the badge scales with screen density.
        paint.setTextSize(dpToPx(context, 12));
        paint.setColor(foreground);
        paint.setFakeBoldText(true);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // The ascent is negative, so descent - ascent is the full line height; an ascent of -13
        // and a descent of 4 give a 17-pixel bitmap.
        int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
        back.setColor(background);
        // The corner radius is a quarter of the height, for example 4 px on a 16-pixel badge.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 4f, height / 4f, back);
        // Putting the baseline at -ascent makes the top of the text line up with the top edge of
        // the bitmap.
        canvas.drawText(text, 0, -fm.ascent, paint);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, width, height);
        return new ImageSpan(drawable);
    }

    public static void setKeyboardVisible(Context context, View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when there is no input method service or no view.
        if (imm == null || view == null)
            return;
        if (visible)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        else
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean hasLocationPermission(Context context) {
        // Only fine location is checked, so a grant of coarse location alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        // The answer arrives in the activity's onRequestPermissionsResult with the same
        // requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    public static void sendFeedbackEmail(Activity activity) {
        // ACTION_SENDTO with a mailto: URI offers only email apps; the subject is the app's name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            reportWarning(e);
        }
    }

    public static void openStoreListing(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // The store app is tried first; if no app handles market: links, the web listing opens
            // instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /**
     * Mapbox geocoding when remote config carries a Mapbox key, else the Places SDK.
     */
    public static LocationSearchProvider createAddressSearch(Context context) {
        // The remote config value is read on every call, so a change in remote config applies to
        // the next search built; a missing or empty key chooses PlacesAutocompleteService.
        if (!TextUtils.isEmpty(FirebaseRemoteConfig.getInstance().getString("mbox_key_1")))
            return new MapboxPlaceSearch(context);
        return new PlacesAutocompleteService(context);
    }

    /**
     * A home or work address kept in the default preferences; coordinates are optional.
     */
    public static class SavedAddress {
        public String address;
        /**
         * NaN means "no coordinates". Both values stay NaN when the constructor gets null coords,
         * and hasCoordinates checks both.
         */
        public double latitude = Double.NaN;
        public double longitude = Double.NaN;

        public SavedAddress(String address, LatLng coords) {
            this.address = address;
            if (coords != null) {
                this.latitude = coords.latitude;
                this.longitude = coords.longitude;
            }
        }

        public boolean hasCoordinates() {
            return !Double.isNaN(latitude) && !Double.isNaN(longitude);
        }
    }

    private static SharedPreferences prefs() {
        // The ServiceLocator instance serves as the Context here, so the default preferences of
        // the whole app are used.
        return PreferenceManager.getDefaultSharedPreferences(ServiceLocator.getInstance());
    }

    public static SavedAddress loadAddress(boolean home) {
        // The address text sits under "home_address" or "work_address", and its coordinates under
        // the same key with "_lat" and "_lng" appended.
        String key = home ? "home_address" : "work_address";
        SharedPreferences p = prefs();
        // With nothing saved yet, the address is "" and the coordinates stay NaN.
        SavedAddress result = new SavedAddress(p.getString(key, ""), null);
        // Only the "_lat" key is checked; saveAddress writes and removes both coordinate keys
        // together.
        if (p.contains(key + "_lat")) {
            // SharedPreferences has no double type, so coordinates are stored as their raw long
            // bits, and longBitsToDouble restores the exact value.
            result.latitude = Double.longBitsToDouble(p.getLong(key + "_lat", 0));
            result.longitude = Double.longBitsToDouble(p.getLong(key + "_lng", 0));
        }
        return result;
    }

    public static void saveAddress(SavedAddress address, boolean home) {
        String key = home ? "home_address" : "work_address";
        SharedPreferences.Editor editor = prefs().edit().putString(key, address.address);
        if (address.hasCoordinates()) {
            editor.putLong(key + "_lat", Double.doubleToLongBits(address.latitude));
            editor.putLong(key + "_lng", Double.doubleToLongBits(address.longitude));
        } else {
            // Removing old coordinates keeps a later load from pairing a new address with a
            // previous position.
            editor.remove(key + "_lat").remove(key + "_lng");
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
