/*
 * Expandable list adapter for recent searches in up to two groups, bus lines first and then stops.
 * setSearchResults rebuilds both lists, looking up each stop's name and direction through the stop
 * info retriever, and then notifies the view. getGroupView and getChildView read the two parallel
 * lists by position. Stop rows show the name, a dimmed ID part and either the direction on a
 * circle or a stop icon; line rows show the upper-cased line with a bus icon.
 */
package org.calrera.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.calrera.AppUtils;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.AbstractStopInfoRetriever;
import org.calrera.data.ServiceLocator;
import org.calrera.utils.AppPrefs;

public class RecentSearchAdapter extends BaseExpandableListAdapter {

    /**
     * One row: text is the raw line or stop id, title and subtitle are the stop name and direction
     * when known, and bus marks a line row.
     */
    public static class SearchItem {
        public String text = null;
        public String title = null;
        public String subtitle = null;
        boolean bus = false;
    }

    private static class ChildHolder {
        TextView textView;
        ImageView iconView;
        TextView subtitleView;
    }

    private static class GroupHolder {
        TextView titleView;
        View spacerView;
    }

    /**
     * childItems and groupTitles are parallel, so index i of each describes the same group. An
     * empty input list adds to neither, so group 0 is whichever of lines or stops is non-empty
     * first.
     */
    private ArrayList<ArrayList<SearchItem>> childItems = new ArrayList<>();
    private ArrayList<String> groupTitles = new ArrayList<>();
    private Context context = null;
    private LayoutInflater inflater = null;
    private Drawable stopIcon = null;
    private Drawable busIcon = null;
    /**
     * The circle background is chosen once from night mode when the adapter is built, not on each
     * bind.
     */
    private Drawable circleBackground = null;

    public RecentSearchAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stopIcon = this.context.getResources().getDrawable(R.drawable.recent_stop);
        busIcon = this.context.getResources().getDrawable(R.drawable.recent_bus);
        if (AppPrefs.isNightMode(context)) {
            circleBackground = this.context.getResources().getDrawable(R.drawable.circle_shape_dark);
        } else {
            circleBackground = this.context.getResources().getDrawable(R.drawable.circle_shape_light);
        }
    }

    /**
     * Both lists must be non-null. An empty list just leaves out its group; when both are empty
     * the adapter has no groups.
     */
    public void setSearchResults(ArrayList<String> lines, ArrayList<String> stops) {
        childItems.clear();
        groupTitles.clear();

        if (lines.size() > 0) {
            groupTitles.add(context.getString(R.string.search_buses));
            ArrayList<SearchItem> list = new ArrayList<>();
            for (String line : lines) {
                SearchItem searchItem = new SearchItem();
                searchItem.text = line;
                searchItem.bus = true;
                list.add(searchItem);
            }
            childItems.add(list);
        }

        if (stops.size() > 0) {
            groupTitles.add(context.getString(R.string.search_stops));
            ArrayList<SearchItem> searchItems = new ArrayList<>();
            final AbstractStopInfoRetriever retriever = ServiceLocator.getInstance().getStopInfoRetriever();
            // One batch lookup covers all stops, and the retriever is closed before the loop,
            // which only reads from the returned map.
            final HashMap<String, AbstractStopInfoRetriever.StopDetails> cachedItems = retriever.getStopInfos(stops);
            retriever.close();
            for (String stop : stops) {
                SearchItem searchItem = new SearchItem();
                searchItem.text = stop;
                // The map is looked up with the id passed through AppUtils.stripLeadingZeros, not
                // the raw id; a stop with no match keeps a null title and subtitle.
                final AbstractStopInfoRetriever.StopDetails stopDetails = cachedItems.get(AppUtils.stripLeadingZeros(stop));
                if (stopDetails != null) {
                    searchItem.title = stopDetails.name;
                    searchItem.subtitle = stopDetails.towards;
                }
                searchItems.add(searchItem);
            }
            childItems.add(searchItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids pack the group into steps of 256 plus the child index: group 1, child 3 gives 259,
        // and group 0, child 3 gives 3.
        int id = groupPosition * 256;
        return (long) id + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and cached in a ChildHolder tag. Recycled rows
        // skip the lookups, so every branch below sets each view's visibility and content itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_search_item, null);
            ChildHolder childHolder = new ChildHolder();
            childHolder.textView = (TextView) convertView.findViewById(R.id.text);
            childHolder.iconView = (ImageView) convertView.findViewById(R.id.img);
            childHolder.subtitleView = (TextView) convertView.findViewById(R.id.txt);
            convertView.setTag(childHolder);
        }
        ChildHolder holder = (ChildHolder) convertView.getTag();
        SearchItem searchItem = childItems.get(groupPosition).get(childPosition);
        String item = searchItem.text;
        if (!searchItem.bus) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String title = searchItem.title != null ? searchItem.title : "";
            if (title.length() > 0) {
                builder.append(AppUtils.toTitleCase(title.toLowerCase())).append(" ");
            }
            // The span starts after the title, so only the bullet, "ID" and the id are drawn in
            // the lighter colour. Without a title the text is the bare id, all of it light.
            int start = builder.length();
            if (title.length() > 0) {
                builder.append(Html.fromHtml(" &#8226; ID "));
            }
            builder.append(item);
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_text_black)),
                    start, end, 0);
            holder.textView.setText(builder, TextView.BufferType.SPANNABLE);
            // A known direction replaces the stop icon with the subtitle on the circle; compound
            // drawables are cleared in case the view still carries one.
            if (searchItem.subtitle != null && searchItem.subtitle.length() > 0) {
                holder.iconView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.subtitleView.setText(searchItem.subtitle);
                holder.subtitleView.setBackground(circleBackground);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageDrawable(stopIcon);
                holder.iconView.setBackground(circleBackground);
            }
        } else {
            // Line rows undo any stop layout left on a recycled view: the icon is shown, the
            // subtitle hidden, and the bus circle is loaded on each bind.
            holder.iconView.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.GONE);
            holder.textView.setText(item.toUpperCase());
            holder.iconView.setImageDrawable(busIcon);
            holder.iconView.setBackground(context.getResources().getDrawable(R.drawable.circle_shape_bus));
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's child list, not its title.
        return childItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return childItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_search_group_item, null);
            GroupHolder groupHolder = new GroupHolder();
            groupHolder.titleView = (TextView) convertView.findViewById(R.id.text);
            groupHolder.spacerView = convertView.findViewById(R.id.topSpace);
            convertView.setTag(groupHolder);
        }
        GroupHolder holder = (GroupHolder) convertView.getTag();
        holder.titleView.setText(groupTitles.get(groupPosition));
        // The top spacer separates groups, so only the first group is drawn without it.
        if (groupPosition == 0) {
            holder.spacerView.setVisibility(View.GONE);
        } else {
            holder.spacerView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
