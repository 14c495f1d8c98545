package sharex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.mse.share.R;
import com.qihoo.browser.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Lists the activities that can handle a share intent, one row per distinct label, and leaves out
 * packages named in SharePopup.sharePackages. Clicking a row launches that activity and dismisses
 * the owning popup.
 */
public final class ShareTargetAdapter extends BaseAdapter {

    private Context context;

    /**
     * Read once when the adapter is built, so a later theme change needs a new adapter. False when
     * there is no host.
     */
    private boolean nightMode = Common.getHost() != null && Common.getHost().isNightMode();

    private Intent baseIntent;

    private List<TargetItem> items;

    private PackageManager packageManager;

    private LayoutInflater inflater;

    private ShareMorePopup shareMenu;

    public ShareTargetAdapter(Context context, Intent intent, ShareMorePopup shareMore) {
        this.context = context;
        this.packageManager = this.context.getPackageManager();
        shareMenu = shareMore;
        // Works on a copy with the component cleared, so each row can set its own explicit
        // component without touching the caller's intent.
        baseIntent = new Intent(intent);
        baseIntent.setComponent(null);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<ResolveInfo> resolveInfoList = this.packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        if (resolveInfoList != null) {
            int count = resolveInfoList.size();
            if (count > 0) {
                ResolveInfo origin = resolveInfoList.get(0);
                // Truncates the list at the first entry whose priority or default flag differs
                // from the first entry, keeping only the leading run. After the inner loop count
                // equals i, so the outer loop ends as well.
                for (int i = 1; i < count; i++) {
                    ResolveInfo r1 = resolveInfoList.get(i);
                    if (origin.priority != r1.priority || origin.isDefault != r1.isDefault) {
                        while (i < count) {
                            resolveInfoList.remove(i);
                            count--;
                        }
                    }
                }
                // Sorting by display name puts equal labels next to each other, which the grouping
                // pass below relies on.
                if (count > 1) {
                    ResolveInfo.DisplayNameComparator rComparator
                            = new ResolveInfo.DisplayNameComparator(this.packageManager);
                    Collections.sort(resolveInfoList, rComparator);
                }
                items = new ArrayList<TargetItem>();
                ResolveInfo origin0 = resolveInfoList.get(0);
                CharSequence label0 = origin0.loadLabel(this.packageManager);
                // Walks runs of equal labels. start..i-1 is the current run; it is closed when the
                // label changes and once more after the loop for the last run. A null label falls
                // back to the package name.
                int start = 0;
                for (int i = 1; i < count; i++) {
                    if (label0 == null)
                        label0 = origin0.activityInfo.packageName;
                    ResolveInfo r1 = resolveInfoList.get(i);
                    CharSequence label1 = r1.loadLabel(this.packageManager);
                    if (label1 == null)
                        label1 = r1.activityInfo.packageName;
                    if (!label1.equals(label0)) {
                        addGroup(resolveInfoList, start, i - 1,
                                origin0, label0);
                        start = i;
                        origin0 = r1;
                        label0 = label1;
                    }
                }
                addGroup(resolveInfoList, start, count - 1,
                        origin0, label0);
            }
        }
        // Drops every item whose package appears in SharePopup.sharePackages. With no query
        // results items becomes this empty list, so getCount() returns 0.
        List<TargetItem> list = new ArrayList<ShareTargetAdapter.TargetItem>();
        if (items == null) {
            items = list;
        }
        for (int i = 0; i < items.size(); i++) {
            boolean canAdd = true;
            for (int j = 0; j < SharePopup.sharePackages.length; j++) {
                if (SharePopup.sharePackages[j].equals(items.get(i).info.activityInfo.packageName)) {
                    canAdd = false;
                }
            }
            if (canAdd) {
                list.add(items.get(i));
            }
        }
        items = list;
    }

    /**
     * Adds the rows for one run start..end (both inclusive) of entries sharing label li; ri is the
     * first entry of the run. A run of one entry gets no sub-label.
     */
    private void addGroup(List<ResolveInfo> list, int start, int end, ResolveInfo ri,
                          CharSequence li) {
        int num = end - start + 1;
        if (num == 1) {
            TargetItem item = new TargetItem(ri, li, null /* sub-label */);
            if (!containsLabel(item, items)){
                items.add(new TargetItem(ri, li, null /* sub-label */));
            }
        } else {
            // Sub-labels use the application label unless one is null or two repeat. In that case
            // the package name is used for every entry of the run, e.g. two entries whose apps
            // carry the same label.
            CharSequence sub0 = ri.activityInfo.applicationInfo.loadLabel(this.packageManager);
            boolean useSub = sub0 == null;
            if (!useSub) {
                HashSet<CharSequence> subList = new HashSet<CharSequence>();
                subList.add(sub0);
                for (int i = start + 1; i <= end; i++) {
                    ri = list.get(i);
                    CharSequence sub1 = ri.activityInfo.applicationInfo.
                            loadLabel(this.packageManager);
                    if (sub1 == null || subList.contains(sub1)) {
                        useSub = true;
                        break;
                    }
                    subList.add(sub1);
                }
                subList.clear();
            }
            // containsLabel compares only the main label, and every entry of a run shares li. So
            // only the first entry of a run is added, and none if an item with that label already
            // exists.
            for (int i = start; i <= end; i++) {
                ri = list.get(i);
                if (useSub) {
                    TargetItem item = new TargetItem(ri, li, ri.activityInfo.packageName);
                    if (!containsLabel(item, items)){
                        items.add(new TargetItem(ri, li, ri.activityInfo.packageName));
                    }
                } else {
                    TargetItem item = new TargetItem(ri, li, ri.activityInfo.applicationInfo.loadLabel(this.packageManager));
                    if (!containsLabel(item, items)){
                        items.add(new TargetItem(ri, li, ri.activityInfo.applicationInfo.loadLabel(this.packageManager)));
                    }
                }
            }
        }
    }

    /**
     * Matches on the main label alone; sub-labels are ignored.
     */
    private static boolean containsLabel(TargetItem item, List<TargetItem> items) {
        for (TargetItem s : items) {
            if (s.label.equals(item.label)) {
                return true;
            }
        }
        return false;
    }

    final class TargetItem {
        String label;

        CharSequence appLabel;

        ResolveInfo info;

        Intent targetIntent;

        Drawable icon;

        /**
         * Leading whitespace is removed, then trim() strips both ends. label stays null when mainLabel
         * is null. targetIntent starts null, so rows fall back to baseIntent.
         */
        TargetItem(ResolveInfo resolveInfo, CharSequence mainLabel, CharSequence subLabel) {
            info = resolveInfo;
            if (mainLabel != null)
                label = mainLabel.toString().replaceAll("^\\s+", "").trim();
            appLabel = subLabel;
            targetIntent = null;
        }
    }

    @Override
    public final int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Returns the position itself, not the TargetItem.
     */
    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.resolve_list_item, parent, false);
            holder.container = view.findViewById(R.id.resolve_list_layout);
            holder.titleView = view.findViewById(R.id.text1);
            holder.iconView = view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.iconView.setVisibility(View.VISIBLE);
        // Attach the launch intent to the item container.
        Intent targetIntent = null;
        if (items != null) {
            TargetItem item = items.get(position);
            // Each row gets a fresh copy with an explicit component, so a click launches that
            // activity directly. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
            // Activity.
            targetIntent = new Intent(
                    item.targetIntent != null ? item.targetIntent
                            : baseIntent);
            targetIntent
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ActivityInfo ai = item.info.activityInfo;
            targetIntent.setComponent(new ComponentName(
                    ai.applicationInfo.packageName, ai.name));
        }
        // The intent travels through the container's tag, so a recycled view launches the row it
        // was last bound to.
        holder.container.setTag(targetIntent);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = (Intent) v.getTag();
                context.startActivity(intent);
                if (shareMenu != null) {
                    ShareMorePopup popup = shareMenu;
                    // v is the container. An id of 0 skips the popup's menu listener, but the
                    // popup is still dismissed.
                    int id = v.getId();
                    if (id != 0 && popup.listener != null) {
                        popup.listener.onClick(id, popup.showDefaultItems);
                    }
                    popup.dismiss();
                }
            }
        });

        holder.titleView.setTextSize(15);

        if (this.nightMode) {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.g1_n));
            holder.iconView.setAlpha(0.4F);
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(R.color.g1_d));
            holder.iconView.setAlpha(1.0F);
        }

        // Bind the correct information in this view.
        TargetItem item = items.get(position);
        if (holder != null) {
            holder.titleView.setText(item.label);
            // Each icon loads once per item and stays cached on the TargetItem for recycled rows.
            if (item.icon == null) {
                item.icon = item.info.loadIcon(packageManager);
            }
            holder.iconView.setImageDrawable(item.icon);
        }
        return view;
    }

    final class ViewHolder {
        TextView titleView;

        ImageView iconView;

        LinearLayout container;
    }
}
