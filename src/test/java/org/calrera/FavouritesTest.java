/*
 * Drives the favourites page of MainActivity under Robolectric, with the LocalServer rule in
 * place. Stops reach the page in two ways: typed into the code dialog, or put straight into the
 * StopListManager that ServiceLocator hands out before startAgain runs. Each test then checks the
 * RecyclerView rows against the store. The helpers share one flow: a tap opens a dialog or popup,
 * and answer or popup acts on the newest one. waitFor then polls until the asynchronous list
 * update shows on screen. sortBy switches the page's sort mode through its bottom sheet, which is
 * how the custom-order and group tests reach their modes.
 */
package org.calrera;

import static org.calrera.MainScreenTest.nextStarted;
import static org.calrera.MainScreenTest.startAgain;
import static org.calrera.MainScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.calrera.activities.AddGroupActivity;
import org.calrera.activities.EditGroupActivity;
import org.calrera.activities.SetTagActivity;
import org.calrera.adapters.EditStopsAdapter;
import org.calrera.adapters.FavouriteStopAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;
import org.calrera.favourites.FavouriteSortSheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Page 1 of the main screen: favourite stops added by code, their popup, the sort modes, and the
 * groups with the screens that edit them.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /**
     * The rule gives every test its local server, which the stop lookups reach when a code is
     * typed into the dialog.
     */
    @Rule
    public LocalServer server = new LocalServer();

    /**
     * Fetched through ServiceLocator on each call, so the test reads and writes the same manager
     * the running activity uses.
     */
    private static StopListManager store() {
        return ServiceLocator.getInstance().getStopListManager();
    }

    /** A favourite as AddStopController stores a stop of the local database. */
    private static void storeStop(String id, String name) {
        // Only id and origName are set, so the stop's position has to come from the stops
        // database, as the distance test's dialog check relies on.
        StopListManager.StopItem stop = new StopListManager.StopItem();
        stop.id = id;
        stop.origName = name;
        store().addStop(stop);
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.StopListId);
    }

    private static View row(MainActivity activity, int position) {
        // Throws NullPointerException when the row is not laid out yet, so callers first wait for
        // its holder or use textAt instead.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view in the row at the position, or null while the list is not laid out. */
    private static String textAt(MainActivity activity, int position, int id) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        // Returning null rather than failing lets this sit inside a waitFor condition that keeps
        // polling until the row appears.
        return holder == null ? null : text(holder.itemView, id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types into the dialog's text field and presses OK. */
    private static void answer(String value) throws InterruptedException {
        // Acts on the newest dialog, so the tap that opens it must come just before the call.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found by searching the dialog's view tree, not by an id.
        editText(dialog.getWindow().getDecorView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Blocks until the dialog has closed, so the next step runs after the OK press has been
        // handled.
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // For a view that is not a ViewGroup the loop condition fails at once, so a leaf ends the
        // search without casting.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens a row's popup and picks the entry with the given title. */
    private static void popup(MainActivity activity, int position, int title) {
        // R.id.More is the row's overflow button; the row must already be laid out.
        popup(activity, row(activity, position).findViewById(R.id.More), title);
    }

    private static void popup(MainActivity activity, View more, int title) {
        more.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Titles are compared as text against the string resource, and each matching item gets
            // a click. When nothing matches, nothing happens. The listener is called directly from
            // the shadow instead of through a view click.
            if (item.getTitle().toString().equals(activity.getString(title)))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    /**
     * container is the id of a clickable row in the sort sheet, such as R.id.custom_container or
     * R.id.group_container.
     */
    private static void sortBy(MainActivity activity, int container) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The sheet opens from the toolbar's menu_settings item, and the activity adds it under
        // the tag fav_bottom_sheet.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_settings));
        FavouriteSortSheet sheet = (FavouriteSortSheet) activity.getSupportFragmentManager().findFragmentByTag("fav_bottom_sheet");
        sheet.getView().findViewById(container).performClick();
        // Picking a mode dismisses the sheet; waiting for the fragment to be gone keeps the next
        // step from acting on the list too early.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fav_bottom_sheet") == null);
    }

    @Test
    public void stopsAddedByCodeListedOpenedRemarkedAndRemoved() throws Exception {
        MainActivity activity = startAgain().get();
        // With no stops yet, the empty panel's AddStopHint opens the code dialog; the second stop
        // goes through the floating button fab_gen.
        activity.findViewById(R.id.AddStopHint).performClick();
        answer("55514");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        activity.findViewById(R.id.fab_gen).performClick();
        answer("76676");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // Both names are read and checked as a set, because the test does not fix which row each
        // stop lands in.
        List<String> names = Arrays.asList(text(row(activity, 0), R.id.StopDescrId), text(row(activity, 1), R.id.StopDescrId));
        assertTrue(names.containsAll(Arrays.asList("PICCADILLY CIRCUS", "KNIGHTSBRIDGE STATION")));

        // A code the database and the server do not know adds nothing.
        activity.findViewById(R.id.fab_gen).performClick();
        answer("99999");
        // An unknown code shows only a page_error toast, and the test polls for it because the
        // lookup finishes asynchronously.
        waitFor(() -> activity.getString(R.string.page_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, store().getStopCount());

        // Tapping the code opens the stop's arrivals (taps within a second of boot are dropped).
        int piccadilly = names.indexOf("PICCADILLY CIRCUS");
        // Moves the main looper's clock on by one second, past the window in which taps are
        // dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(activity, piccadilly).findViewById(R.id.stopid_button).performClick();
        // nextStarted returns the intent the tap started; the arrivals screen gets the stop ids
        // inside a WaitingTimeResults extra.
        Intent arrivals = nextStarted(activity);
        assertEquals(WaitingTimeActivity.class.getName(), arrivals.getComponent().getClassName());
        WaitingTimeResults results = arrivals.getParcelableExtra("org.calrera.waitingTimes");
        assertEquals(Arrays.asList("55514"), results.stopIds);

        // A remark is cut to max_note_chars.
        popup(activity, piccadilly, R.string.menu_add_remark);
        // The remark is longer than max_note_chars, so the stored note must be exactly that long:
        // cut, not refused.
        answer("Stand S, the stop by the theatre on the south side of the circus, before the lights");
        int max = activity.getResources().getInteger(R.integer.max_note_chars);
        assertEquals(max, store().findStop("55514").note.length());
        // The row is rebound after the note changes, so its holder is waited for before its Remark
        // text is compared with the stored note.
        waitFor(() -> list(activity).findViewHolderForAdapterPosition(piccadilly) != null);
        assertEquals(store().findStop("55514").note, text(row(activity, piccadilly), R.id.Remark));

        // Removing asks for confirmation, answered through the newest dialog's positive button.
        popup(activity, piccadilly, R.string.menu_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        assertNull(store().findStop("55514"));
        // The one row left is at position 0.
        assertEquals("KNIGHTSBRIDGE STATION", text(row(activity, 0), R.id.StopDescrId));
    }

    @Test
    public void customOrderIsKeptAfterARestart() throws Exception {
        // Stored before startAgain, so both are listed when MainActivity starts.
        storeStop("55514", "Piccadilly Circus");
        storeStop("76676", "Knightsbridge Station");
        ActivityController<MainActivity> controller = startAgain();
        MainActivity activity = controller.get();
        sortBy(activity, R.id.custom_container);

        // A drag of the first row onto the second, as the touch helper reports it.
        RecyclerView list = list(activity);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // A fresh callback is built around the list's adapter, and onMove is called with the
        // holders at 0 and 1. This moves the first row to position 1.
        new FavouriteStopAdapter.SwipeCallback((FavouriteStopAdapter) list.getAdapter())
                .onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));

        // recreate destroys and rebuilds the activity, so the new order can only come from what
        // was stored.
        controller.recreate();
        MainActivity recreated = controller.get();
        waitFor(() -> list(recreated).findViewHolderForAdapterPosition(1) != null);
        assertEquals("KNIGHTSBRIDGE STATION", text(row(recreated, 0), R.id.StopDescrId));
        assertEquals("PICCADILLY CIRCUS", text(row(recreated, 1), R.id.StopDescrId));
        // The order is in the stops file too.
        assertEquals("76676", new StopListManager(RuntimeEnvironment.getApplication()).getStops().get(0).id);
    }

    @Test
    public void distanceSortPutsTheNearerStopFirstAndFlagsIt() throws Exception {
        // Knightsbridge is stored first, so 55514 in the first row can only come from the distance
        // sort.
        storeStop("76676", "Knightsbridge Station");
        storeStop("55514", "Piccadilly Circus");
        // Granted before startAgain, so the activity starts with fine location already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = startAgain().get();

        // Standing at Piccadilly Circus, about 2 km from Knightsbridge.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5098);
        here.setLongitude(-0.1350);
        here.setTime(System.currentTimeMillis());
        // The position is pushed through the shadow LocationManager; the rows re-sort
        // asynchronously, hence the poll on the first row's code.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
        waitFor(() -> "55514".equals(textAt(activity, 0, R.id.stopid_button)));
        // The shadow reports the resource a drawable came from: favourite_green for the nearest
        // stop's Status and favourite_gray for the other.
        assertEquals(R.drawable.favourite_green, shadowOf(row(activity, 0).findViewById(R.id.Status).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.favourite_gray, shadowOf(row(activity, 1).findViewById(R.id.Status).getBackground()).getCreatedFromResId());

        // The stop's position (from the stops database) and its distance from here.
        popup(activity, 0, R.string.menu_show_pos);
        // The position dialog's text is read from the platform's android.R.id.message view.
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(details.contains("51.50965"));
        float[] metres = new float[1];
        // The expected distance uses the same platform formula, from the stop's coordinates to
        // here. It is cut to whole metres to match the dialog text.
        Location.distanceBetween(51.50965, -0.13530, here.getLatitude(), here.getLongitude(), metres);
        assertTrue(details.contains(activity.getString(R.string.distance) + ": " + (int) metres[0] + " " + activity.getString(R.string.meters)));

        // Knightsbridge moved to the current position (the network choice) comes first.
        popup(activity, 1, R.string.menu_update);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the update dialog moves Knightsbridge to here, so its stored latitude becomes
        // 51.5098. It is then nearer than Piccadilly at 51.50965 and sorts first.
        waitFor(() -> "76676".equals(textAt(activity, 0, R.id.stopid_button)));
        assertEquals(51.5098, store().findStop("76676").latitude, 1e-9);
    }

    /**
     * Only laid-out holders are checked, so this returns null while the matching row is off screen
     * or not bound yet; callers poll on that.
     */
    private static View groupRow(RecyclerView groups, String label) {
        for (int i = 0; i < groups.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = groups.findViewHolderForAdapterPosition(i);
            if (holder != null && text(holder.itemView, R.id.group_label).equals(label))
                return holder.itemView;
        }
        return null;
    }

    @Test
    public void groupCreatedFilledRenamedTaggedAndOpened() throws Exception {
        storeStop("55514", "Piccadilly Circus");
        storeStop("76676", "Knightsbridge Station");
        ActivityController<MainActivity> controller = startAgain();
        MainActivity activity = controller.get();
        sortBy(activity, R.id.group_container);
        // In group mode the same AddStopHint asks for a group name.
        activity.findViewById(R.id.AddStopHint).performClick();
        answer("commute");
        RecyclerView groups = list(activity);
        waitFor(() -> groups.findViewHolderForAdapterPosition(0) != null);
        // The name typed as commute is listed as Commute, and later "Work trip" shows as "Work
        // Trip": group labels are shown capitalised word by word.
        assertTrue(groupRow(groups, "Commute") != null);
        // The id of the only group, checked later against the editor and arrivals intents.
        long id = store().getStopGroups().get(0).getId();

        // MainActivity is paused while the other screens run, and its group rows are checked again
        // only after it resumes.
        controller.pause();
        for (String stop : Arrays.asList("55514", "76676")) {
            // Each pass opens AddGroupActivity for one stop and taps the first group, Commute; the
            // picker must finish after the tap.
            AddGroupActivity picker = Robolectric.buildActivity(AddGroupActivity.class,
                    new Intent(activity, AddGroupActivity.class).putExtra("stop_id", stop)).setup().visible().get();
            RecyclerView pickerList = picker.findViewById(R.id.group_list);
            waitFor(() -> pickerList.findViewHolderForAdapterPosition(0) != null);
            pickerList.findViewHolderForAdapterPosition(0).itemView.performClick();
            assertTrue(picker.isFinishing());
        }
        controller.resume();

        // Both stops must show as two child views of the group row's stop_list.
        waitFor(() -> groupRow(groups, "Commute") != null
                && ((ViewGroup) groupRow(groups, "Commute").findViewById(R.id.stop_list)).getChildCount() == 2);
        popup(activity, groupRow(groups, "Commute").findViewById(R.id.more), R.string.edit_group);
        Intent edit = nextStarted(activity);
        // -1 is only the fallback if the intent lacks group_id, so a match proves the right group
        // was passed.
        assertEquals(id, edit.getLongExtra("group_id", -1));
        controller.pause();
        EditGroupActivity editor = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().visible().get();
        RecyclerView editList = editor.findViewById(R.id.stop_list);
        waitFor(() -> editList.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Towards Green Park Station", text(editList.findViewHolderForAdapterPosition(1).itemView, R.id.towards));
        ((EditText) editor.findViewById(R.id.group_name)).setText("Work trip");
        // Choosing the toolbar item with id 1 finishes the editor; the new name shows up later as
        // Work Trip.
        editor.onOptionsItemSelected(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(1));
        assertTrue(editor.isFinishing());

        // SetTagActivity takes the stop under stopID. The label typed there is stored on the stop
        // and also yields a second group, Evenings, holding just that stop.
        SetTagActivity tags = Robolectric.buildActivity(SetTagActivity.class,
                new Intent(activity, SetTagActivity.class).putExtra("stopID", "55514")).setup().visible().get();
        ((EditText) tags.findViewById(R.id.add_label)).setText("Evenings");
        tags.findViewById(R.id.text_ok).performClick();
        assertEquals("Evenings", store().findStop("55514").label);
        assertEquals(Arrays.asList("55514"), store().getStopGroups().get(1).getStopIds());

        controller.resume();
        waitFor(() -> groupRow(groups, "Work Trip") != null);
        View group = groupRow(groups, "Work Trip");
        ViewGroup stops = group.findViewById(R.id.stop_list);
        // Group rows show the stored names as given, not the upper-case names of the favourites
        // list.
        assertEquals("Piccadilly Circus", text(stops.getChildAt(0), R.id.stop_name));
        assertEquals("Towards Trafalgar Square", text(stops.getChildAt(0), R.id.towards));
        assertEquals("Knightsbridge Station", text(stops.getChildAt(1), R.id.stop_name));
        // bottom_view opens arrivals for the whole group, passing the group id and its stop ids in
        // group order.
        group.findViewById(R.id.bottom_view).performClick();
        Intent arrivals = nextStarted(activity);
        assertEquals(WaitingTimeActivity.class.getName(), arrivals.getComponent().getClassName());
        assertEquals(id, arrivals.getLongExtra("org.calrera.groupID", -1));
        WaitingTimeResults results = arrivals.getParcelableExtra("org.calrera.waitingTimes");
        assertEquals(Arrays.asList("55514", "76676"), results.stopIds);

        // The editor also takes a stop out of the group, here the first one dragged below the
        // second.
        EditGroupActivity again = Robolectric.buildActivity(EditGroupActivity.class, edit).setup().visible().get();
        RecyclerView againList = again.findViewById(R.id.stop_list);
        waitFor(() -> againList.findViewHolderForAdapterPosition(1) != null);
        new EditStopsAdapter.StopTouchCallback((EditStopsAdapter) againList.getAdapter()).onMove(againList,
                againList.findViewHolderForAdapterPosition(0), againList.findViewHolderForAdapterPosition(1));
        // Waits until the list is out of its layout pass before the holder at 1 is read.
        waitFor(() -> againList.findViewHolderForAdapterPosition(1) != null && !againList.isComputingLayout());
        againList.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete).performClick();
        again.onOptionsItemSelected(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(1));
        assertEquals(Arrays.asList("76676"), store().getStopGroup(id).getStopIds());

        // group still refers to the Work Trip row found earlier; removal asks for confirmation in
        // an AlertDialog, which is polled for.
        popup(activity, group.findViewById(R.id.more), R.string.remove_group);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> groups.getAdapter().getItemCount() == 1);
        // Only Evenings remains, now at index 0.
        assertEquals("Evenings", store().getStopGroups().get(0).getName());
    }

    @Test
    public void emptyPanelHintsLeadToThePages() throws Exception {
        MainActivity activity = startAgain().get();
        ViewPager pager = activity.findViewById(R.id.mainpager);
        activity.findViewById(R.id.SearchNearHint).performClick();
        // SearchNearHint switches the pager to page 2 and PlanRouteHint to page 0.
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.PlanRouteHint).performClick();
        assertEquals(0, pager.getCurrentItem());
        // ShowBusRoute makes the search_content view visible instead of changing the page.
        activity.findViewById(R.id.ShowBusRoute).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content).getVisibility());
    }
}
