/*
 * Abstract RecyclerView adapter that keeps the line directions from a nearby-search result,
 * filtered and ordered for one stop type that the subclass chooses. setSearchResult stores the
 * result, then applyLineDirections loads the ids for getStopType(), keeps the directions whose
 * getChanges() value is among them, sorts them by stop index and rebuilds a favourite flag for
 * each row; applyRoutes then shares the route list. favouriteFlags is a list parallel to
 * lineDirections, so every rebuild of lineDirections has to be followed by refreshFavourites, as
 * applyLineDirections and refresh() both do. Subclasses bind rows from these two lists and reach
 * the click listener through getListener().
 */
package org.calrera;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;

public abstract class LineDirectionAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
    /**
     * Row i of the list is lineDirections.get(i) together with favouriteFlags.get(i); the two
     * lists must stay the same length.
     */
    protected ArrayList<LineDirection> lineDirections = new ArrayList<>();
    protected ArrayList<Boolean> favouriteFlags = new ArrayList<>();

    /**
     * Starts as an empty result; setSearchResult replaces it, and the apply methods then write
     * into whichever object is current.
     */
    private AbstractStopInfoRetriever.NearbySearchResult searchResult = new AbstractStopInfoRetriever.NearbySearchResult();
    protected Context context = null;
    protected LayoutInflater inflater = null;

    /**
     * Stays null until loadStopIds runs; while null, containsStopId returns false, so every
     * direction would be filtered out.
     */
    private int[] stopIds = null;
    protected ArrayList<AbstractStopInfoRetriever.RouteInfo> routes = new ArrayList<>();

    private StopActionListener listener = null;

    private static Comparator lineDirectionComparator = new LineDirectionComparator();

    public LineDirectionAdapter(Context context, StopActionListener listener)
    {

        this.listener = listener;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Rebuilds exactly one flag per direction. A null stop id, or an exception from the lookup
     * (reported, not thrown), gives false, so the flag list always matches lineDirections in size.
     */
    private void refreshFavourites()
    {
        this.favouriteFlags.clear();

        StopListManager stopListManager = ServiceLocator.getInstance().getStopListManager();

        for (LineDirection lineDirection : this.lineDirections)
        {

            boolean isFavourite = false;
            if (lineDirection.getStopId() != null)
            {

                try
                {
                    isFavourite = stopListManager.findStop(lineDirection.getStopId()) != null;
                }
                catch (Exception e)
                {
                    AppUtils.reportError(e);
                }
            }

            this.favouriteFlags.add(isFavourite);
        }

    }

    /**
     * searchResult is assigned before the apply calls, so they write the result's own lists back
     * into the passed object; applyLineDirections runs first so stop ids and rows are ready before
     * routes are attached.
     */
    public void setSearchResult(AbstractStopInfoRetriever.NearbySearchResult result)
    {
        this.searchResult = result;
        applyLineDirections(result);
        applyRoutes(result);
    }

    protected void applyRoutes(AbstractStopInfoRetriever.NearbySearchResult result)
    {

        // The adapter and the search result share one route list by reference; changing one
        // changes the other.
        this.routes = result.routes;
        this.searchResult.routes = this.routes;
    }

    /**
     * Stop ids are reloaded on every call, even when result.lineDirections is null, and in that
     * case the earlier rows and flags are kept. Example: ids {5, 9} and directions whose
     * getChanges() values are 9, 3 and 5 keep the 9 and 5 entries, which are then ordered by
     * getStopIndex().
     */
    protected void applyLineDirections(AbstractStopInfoRetriever.NearbySearchResult result)
    {
        this.searchResult.lineDirections = result.lineDirections;
        loadStopIds(this.getStopType());

        if (result.lineDirections != null)
        {
            this.lineDirections.clear();
            for (LineDirection lineDirection : result.lineDirections)
            {
                if (containsStopId(lineDirection.getChanges()))
                {
                    this.lineDirections.add(lineDirection);
                }
            }

            Collections.sort(this.lineDirections, lineDirectionComparator);
            refreshFavourites();
        }
    }


    abstract protected AbstractStopInfoRetriever.StopType getStopType();

    public AbstractStopInfoRetriever.NearbySearchResult getSearchResult()
    {
        return this.searchResult;
    }

    public ArrayList<LineDirection> getLineDirections()
    {
        return this.lineDirections;
    }


    protected StopActionListener getListener()
    {
        return this.listener;
    }

    /**
     * Ids are just positions, so they change whenever rows move; they do not identify a direction.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return this.lineDirections != null ? this.lineDirections.size() : 0;
    }

    public void refresh()
    {
        refreshFavourites();
        notifyDataSetChanged();
    }

    /**
     * The retriever is closed right after the one query; only the returned id array is kept.
     */
    private void loadStopIds(AbstractStopInfoRetriever.StopType stopType)
    {
        AbstractStopInfoRetriever stopInfoRetriever = ServiceLocator.getInstance().getStopInfoRetriever();
        this.stopIds = stopInfoRetriever.getIdsByType(stopType);
        stopInfoRetriever.close();
    }


    public final LineDirection findLineDirection(String stopId)
    {
        LineDirection result = null;

        // When several directions match, the last match wins. A direction with a null stop id
        // never matches.
        stopId = AppUtils.padNumericCode(stopId);

        // When the padded code is empty, no row is scanned and null is returned.
        if (stopId.length() > 0)
        {
            for (int j = 0; j < this.lineDirections.size(); j++)
            {
                if (stopId.equals(this.lineDirections.get(j).getStopId()))
                {
                    result = this.lineDirections.get(j);
                }
            }
        }

        return result;
    }


    /**
     * Linear scan of the loaded ids; false when no ids have been loaded.
     */
    private boolean containsStopId(int stopId)
    {
        if(this.stopIds != null)
        {
            for(int id: this.stopIds)
            {
                if(id == stopId)
                    return true;
            }
        }

        return false;
    }


}
