/*
 * Shows trash entries read from ClipboardDatabase, newest first, each with content, an optional
 * title, a short date and type text plus delete and restore icons. Both the constructor and reload
 * fetch the items and call sortByDate, and reload also notifies the list. The icons ask the
 * database to remove an item permanently or restore it, then reload so the rows match what the
 * database now holds.
 */
package com.cv.valtenix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.model.TrashBean;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class TrashListAdapter extends BaseAdapter {

    /**
     * Replaced on each reload by a fresh query result; rows index it by position.
     */
    private List<TrashBean> trashItems;

    private Context context;

    LayoutInflater inflater;


    public TrashListAdapter(Context context) {
        this.context=context;

        this.trashItems=ClipboardDatabase.getInstance().getTrashItems(1);
        // Sorted right after loading, since getView shows rows in list order.
        sortByDate();

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reload()
    {
        this.trashItems=ClipboardDatabase.getInstance().getTrashItems(1);
        sortByDate();
        this.notifyDataSetChanged();
    }

    public void sortByDate()
    {
        // Both patterns use UTC, and both sides of a comparison are parsed with the same pattern,
        // so the zone does not change the order.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Collections.sort(trashItems, new java.util.Comparator<TrashBean>() {
            public int compare(TrashBean o1, TrashBean o2) {
                try {
                    // o2 is compared to o1, giving descending order: the later timestamp sorts
                    // first.
                    return sdf.parse(o2.getDate()).compareTo(sdf.parse(o1.getDate()));
                } catch (Exception e) {
                    // If either date fails with the first pattern, both are parsed again with the
                    // second.
                    try {
                        return sdf2.parse(o2.getDate()).compareTo(sdf2.parse(o1.getDate()));
                    } catch (Exception ex) {
                        // Dates neither pattern reads compare as equal; Collections.sort is
                        // stable, so such items keep their order from the query.
                        return 0;
                    }
                }
            }
        });

    }

    @Override
    public int getCount() {
        return trashItems.size();
    }

    @Override
    public Object getItem(int position) {
        return trashItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when reload reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.trash_list_view, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.contentText = (RobotoTextView) convertView.findViewById(R.id.trash_list_content);
            holder.titleText = (RobotoTextView) convertView.findViewById(R.id.trash_list_title);
            holder.dateText = (RobotoTextView) convertView.findViewById(R.id.trash_date);
            holder.typeText=(RobotoTextView) convertView.findViewById(R.id.trash_type);

            holder.deleteIcon=(MaterialDesignIconsTextView) convertView.findViewById(R.id.trash_list_delete);
            holder.restoreIcon=(MaterialDesignIconsTextView) convertView.findViewById(R.id.trash_list_restore);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.contentText.setText(trashItems.get(position).getContent());
        holder.dateText.setText(AppUtils.formatShortDate(trashItems.get(position).getDate()));
        holder.typeText.setText(trashItems.get(position).getTypedesc());

        // A recycled row may have hidden the title for an earlier item, so it is made visible
        // again whenever a title exists.
        if (TextUtils.isEmpty(trashItems.get(position).getTitle()))
        {
            holder.titleText.setVisibility(View.GONE);
        } else {
            holder.titleText.setText(trashItems.get(position).getTitle());
            holder.titleText.setVisibility(View.VISIBLE);
        }

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               // Only NOTES items go to the template delete; any other type is deleted as a copy.
               if (trashItems.get(position).getType() == TrashBean.NOTES) {
                   // A bean carrying only the id is passed to the database call.
                   TemplateTextBean template=new TemplateTextBean();
                   template.setId(trashItems.get(position).getId());
                   ClipboardDatabase.getInstance().deleteTemplatePermanently(template);
               } else {
                   CopyBean cb=new CopyBean();
                   cb.setId(trashItems.get(position).getId());
                   ClipboardDatabase.getInstance().deleteCopyPermanently(cb);
               }
               // Reloading re-reads and re-sorts, so the row at this position then shows another
               // item or is gone.
               reload();
               AppUtils.showSnackbar(context, "Item Deleted Permanently");
           }
        });

        holder.restoreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only CLIPBOARD items are restored as copies; any other type is restored as a
                // template.
                if ( trashItems.get(position).getType() == TrashBean.CLIPBOARD) {
                    CopyBean cb=new CopyBean();
                    cb.setId(trashItems.get(position).getId());
                    ClipboardDatabase.getInstance().restoreCopy(cb);
                    AppUtils.showSnackbar(context, "Item Restored to Clipboard list");
                } else {
                    TemplateTextBean cb=new TemplateTextBean();
                    cb.setId(trashItems.get(position).getId());
                    ClipboardDatabase.getInstance().restoreTemplate(cb);
                    AppUtils.showSnackbar(context, "Item Restored to Notes list");
                }
                reload();
            }
        });
        return convertView;
    }

    static class ViewHolder {
        MaterialDesignIconsTextView deleteIcon,restoreIcon;
        RobotoTextView titleText, contentText,dateText,typeText;
    }
}
