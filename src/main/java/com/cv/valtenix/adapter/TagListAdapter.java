package com.cv.valtenix.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.valtenix.app.R;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists every tag. When selectable, each checkbox shows whether the tag is linked to the template.
 * A template with id -1 is unsaved, and its links live only in its in-memory tag list. Otherwise
 * links are written to the database straight away.
 */
public class TagListAdapter extends BaseAdapter{

    private List<TagBean> tags = new ArrayList<>();
    private HashMap<Integer, TagBean> tagCache;
    private Context context;
    private boolean selectable=false;

    private TemplateTextBean template;

    LayoutInflater inflater;

    public TagListAdapter(Context context, TemplateTextBean template, boolean selectable)
    {
        this.context=context;

        // Loaded once here, and replaced wholesale by reloadTags after each insert or delete.
        tags = ClipboardDatabase.getInstance().getAllTags();

        this.template=template;
        tagCache = new HashMap<Integer, TagBean>();
        this.selectable=selectable;

        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    private void reloadTags()
    {
        tags = ClipboardDatabase.getInstance().getAllTags();
        this.notifyDataSetChanged();
    }

    private void deleteTag(long tagId)
    {
        ClipboardDatabase.getInstance().deleteTag(tagId);
        this.reloadTags();
    }

    public TemplateTextBean loadTemplate(long id)
    {
        return ClipboardDatabase.getInstance().getTemplateById(id);
    }

    public void addTag(String tagName)
    {
        // Null or blank names are ignored. The name is stored untrimmed, with empty settings.
        if (tagName!=null && !tagName.trim().equals("")) {
            TagBean tb = new TagBean();
            tb.setTagName(tagName);
            tb.setSettings("");
            ClipboardDatabase.getInstance().insertTag(tb);
            this.reloadTags();
        }
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the tag id, so it shifts after a delete.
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
            convertView = inflater.inflate(R.layout.tag_view_list_content, parent, false);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.tag_name);
            holder.deleteIcon = (MaterialDesignIconsTextView) convertView.findViewById(R.id.delete_tag);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.checkBox.setText(tags.get(position).getTagName());
        // When not selectable, a fully transparent drawable hides the check box, leaving only the
        // tag name visible.
        if (selectable==false) {
            ColorDrawable d = new ColorDrawable(0x00000000);
            holder.checkBox.setButtonDrawable(d);
        } else {
            // The template must be non-null here. The delete listener below also reads it, even
            // in non-selectable mode.
            if (template.getId()== -1)
            {
                // Membership uses List.contains, so it depends on how TagBean defines equality.
                if (template.getTagBeanList().contains(tags.get(position)))
                {
                    holder.checkBox.setChecked(true);
                } else holder.checkBox.setChecked(false);
            } else { // Saved template: check the link in the database
                // One database lookup per bound row.
                holder.checkBox.setChecked(ClipboardDatabase.getInstance().isTagLinked(template.getId(),tags.get(position).getTagId()));
            }
        }

        final ViewHolder holderCopy=holder;

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hidden check box of a non-selectable list links nothing.
                if (selectable==false) return;
                // CheckBox toggles before onClick runs, so this reads the new state.
                if (holderCopy.checkBox.isChecked()) {
                    if (template.getId()!=-1) {
                        ClipboardDatabase.getInstance().addTagToTemplate(template.getId(), tags.get(position).getTagId());
                    } else // Unsaved template: keep the tag in memory
                    {
                        // Adding is not guarded against duplicates. Removing drops only the first
                        // equal entry.
                        template.getTagBeanList().add(tags.get(position));
                    }
                } else {
                    if (template.getId()!=-1) {
                        ClipboardDatabase.getInstance().removeTagFromTemplate(template.getId(), tags.get(position).getTagId());
                    } else
                    {
                        template.getTagBeanList().remove(tags.get(position));
                    }
                }
            }
        });

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Reloads the whole list, so positions captured by other rows' listeners refer to
                 // the fresh list once it is rebound.
                 template.getTagBeanList().remove(tags.get(position)); // a deleted tag is no longer picked
                 deleteTag(tags.get(position).getTagId());// Delete from DB and reload
            }
        });

        return convertView;
    }

    static class ViewHolder {
        CheckBox checkBox;
        MaterialDesignIconsTextView deleteIcon;
    }
}
