/*
 * Shows action rows with a name, an icon and an eye toggle, for a reorderable list through the
 * Swappable interface. The adapter works on the caller's list object directly, so swapItems
 * reordering and toggles of the enabled flag change that list, which getActions hands back. Each
 * toggle click also calls the registered change listener, of which at most one is kept, so the
 * owner can react to the new state.
 */
package com.cv.valtenix.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtenix.app.R;
import com.cv.valtenix.common.CompletionListener;
import com.cv.valtenix.db.PrefsStore;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.model.RowActionModel;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.ArrayList;
import java.util.List;

public class RowActionAdapter extends BaseAdapter implements Swappable {
    private ArrayList<RowActionModel> actions;
    private PrefsStore dbHelper;
    private Context context;
    private LayoutInflater inflater;

    private List<CompletionListener> changeListeners=new ArrayList<>();

    // Constructor
    public RowActionAdapter(Context context,ArrayList<RowActionModel> actions) {
        this.context = context;
        // Not copied: the list passed in is the one later reordered and toggled.
        this.actions = actions;
        inflater = LayoutInflater.from(context);
        if (dbHelper == null) {
            dbHelper = new PrefsStore(this.context);
        }
    }

    public RowActionModel getAction(int position) {
        return actions.get(position);
    }

    public ArrayList<RowActionModel> getActions()
    {
        return this.actions;
    }

    @Override
    public void swapItems(int position, int newPosition)
    {
        // Swaps in place; with rows A, B, C, swapItems(0, 2) leaves C, B, A in the shared list.
        java.util.Collections.swap(actions, position, newPosition);
    }

    public void addChangeListener(CompletionListener cl)
    {
        // Keeps at most one listener: registering a new one drops the previous one.
        if (changeListeners.size()>0) changeListeners.clear();
        changeListeners.add(cl);
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public Object getItem(int position) {
        return getAction(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each model rather than its position, so a row keeps its id when swapItems
        // moves it, matching hasStableIds.
        return actions.get(position).getItemId();
    }
    @Override
    public boolean hasStableIds() {
        return true;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView=inflater.inflate(R.layout.row_action_list_view_item, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.action_name);
            viewHolder.icon = (MaterialDesignIconsTextView) convertView.findViewById(R.id.action_icon);
            viewHolder.activeIcon = (MaterialDesignIconsTextView) convertView.findViewById(R.id.action_active);

            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        viewHolder.name.setText(actions.get(position).getDisplaySettingNameRes());
        viewHolder.icon.setText(actions.get(position).getIconRes());
        // Enabled shows an open eye in blue, disabled a closed eye in grey; the click handler
        // below uses the same mapping.
        if (actions.get(position).isEnabled()) {
            viewHolder.activeIcon.setText(R.string.material_icon_eyeopen);
            viewHolder.activeIcon.setTextColor(ContextCompat.getColor(context, R.color.material_blue_500));
        } else {
            viewHolder.activeIcon.setText(R.string.material_icon_eyeclose);
            viewHolder.activeIcon.setTextColor(ContextCompat.getColor(context, R.color.main_color_grey_300));
        }

        // Set again on every bind, because a recycled row would otherwise keep a listener for the
        // position it showed before.
        viewHolder.activeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the model flag and repaints only this icon, without calling
                // notifyDataSetChanged.
                if (actions.get(position).isEnabled()==true) {
                    actions.get(position).setEnabled(false);
                    viewHolder.activeIcon.setText(R.string.material_icon_eyeclose);
                    viewHolder.activeIcon.setTextColor(ContextCompat.getColor(context, R.color.main_color_grey_300));
                } else {
                    actions.get(position).setEnabled(true);
                    viewHolder.activeIcon.setText(R.string.material_icon_eyeopen);
                    viewHolder.activeIcon.setTextColor(ContextCompat.getColor(context, R.color.material_blue_500));
                }

                //Notify observers state has changed
                for (CompletionListener cl:changeListeners)
                {
                    // Null entries are skipped; listeners run after the flag has already changed.
                    if (cl!=null) cl.onComplete();
                }
            }
        });

        return convertView;
    }

    static class ViewHolder {
        TextView name;
        MaterialDesignIconsTextView icon;
        MaterialDesignIconsTextView activeIcon;
    }
}
