/*
 * Lists the given actions followed by one extra header row that the constructor appends, using two
 * row layouts. getItemViewType marks the last position as the header, and getView inflates and
 * binds by that type, filling the name and icon only on action rows.
 */
package com.cv.valtenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valtenix.app.R;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.RowActionModel;

import java.util.ArrayList;
import java.util.List;

class MoreActionAdapter extends BaseAdapter {
    private ArrayList<RowActionModel> actions;

    LayoutInflater inflater;

    public MoreActionAdapter(Context context,List<RowActionModel> actionItems) {
            // The caller's list is copied, so appending the header row leaves that list unchanged.
            this.actions = new ArrayList<>(actionItems);
            inflater = LayoutInflater.from(context);
            RowActionModel rm=new RowActionModel();
            rm.setSettingName("HEADER");
            rm.setIconRes(R.string.material_icon_bulb);
            // Appended last, which is the position getItemViewType treats as the header: with 3
            // actions the count is 4 and position 3 is the header.
            this.actions.add(rm);
    }

    public RowActionModel getAction(int position) {

        return actions.get(position);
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
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header row, type 1 an action row.
        if (position==actions.size()-1) {return 0;} else return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two types returned above, so ListView only hands back a convertView inflated
        // for the same type.
        return 2;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        int type = getItemViewType(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (type) {
                case 0:
                    // The header holder gets no fields, so nothing is bound for this row below.
                    convertView = inflater.inflate(R.layout.more_action_header, null);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.more_action_list_item, null);
                    viewHolder.name = (RobotoTextView) convertView.findViewById(R.id.action_name);
                    viewHolder.icon = (MaterialDesignIconsTextView) convertView.findViewById(R.id.action_icon);
                    break;
                default:
                    break;
            }
            if (convertView != null)
                convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Action rows only; the null checks cover a holder whose fields were not found in the
        // layout.
        if (type == 1) {
            if (viewHolder != null && viewHolder.name != null)
                viewHolder.name.setText(this.actions.get(position).getDisplaySettingNameRes());
            if (viewHolder != null && viewHolder.icon != null)
                viewHolder.icon.setText(this.actions.get(position).getIconRes());
        }

        return (convertView);
    }
    static class ViewHolder {
        RobotoTextView name;
        MaterialDesignIconsTextView icon;
    }
}
