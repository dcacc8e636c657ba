/*
 * Builds the tag list screen for a note: a list backed by TagListAdapter, an input row for adding
 * tags and a shown-when-empty message. When the hosting context is a Service and the builder is
 * not in editable mode, a back header returns the user to the note editor. The editor is shown by
 * casting the context to ClipboardControllerService and replacing the action window's pager with a
 * single edit page. setEditable must be called before createView, because the header's visibility
 * is decided only during createView.
 */
package com.cv.valtenix.views;

import android.app.Service;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valtenix.app.R;
import com.cv.valtenix.adapter.TagListAdapter;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.service.ClipboardControllerService;

public class TagListViewBuilder {
    private Context context;
    /**
     * The builder has no setter for this value, so every adapter it creates is built with true.
     */
    private boolean selectable = true;
    private boolean editable = false;
    private TagListAdapter tagAdapter;

    /**
     * The context must be a ClipboardControllerService, or the cast throws. The edit view is
     * tagged "note_edit" and shown as the single pager page at index 0.
     */
    private void openNoteEditor(final TemplateTextBean textBean) {
        View view = new TextItemEditView(context, textBean);
        view.setTag("note_edit");
        ClipboardControllerService service = (ClipboardControllerService) context;
        service.getActionWindow().pagerAdapter.showSinglePage(service.getActionWindow().viewPager, view, 0);
    }

    /**
     * Stores the context in a field, so that the click handlers and openNoteEditor later use the
     * same context.
     */
    public View createView(final Context context, final TemplateTextBean templateTextBean) {
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the Layout
        LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.tag_view, null);

        ListView mainListView = (ListView) view.findViewById(R.id.tag_list_view);
        tagAdapter = new TagListAdapter(context, templateTextBean, selectable);
        mainListView.setAdapter(tagAdapter);

        // Header with the back button, shown only inside the service
        MaterialDesignIconsTextView backToEdit = (MaterialDesignIconsTextView) view.findViewById(R.id.back_from_edit);
        final LinearLayout templateEditHeader = (LinearLayout) view.findViewById(R.id.template_edit_header);
        if (context instanceof Service && !editable) {
            templateEditHeader.setVisibility(View.VISIBLE);

            backToEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A note with id -1 is edited from the bean itself. Its tag names are joined
                    // with a trailing "||" after each name, so tags "work" and "home" give
                    // "work||home||". An empty or null tag list gives an empty string.
                    if (templateTextBean.getId() == -1) {
                        StringBuilder tagNameString = new StringBuilder();
                        if(templateTextBean.getTagBeanList() != null) {
                            for (TagBean tag : templateTextBean.getTagBeanList()) {
                                tagNameString.append(tag.getTagName());
                                tagNameString.append("||");
                            }
                        }
                        templateTextBean.setTagNameString(tagNameString.toString());

                        openNoteEditor(templateTextBean);
                    } else {
                        // For other ids, the stored template is reloaded through the adapter, and
                        // the current text and header are copied onto it so that edits made on
                        // screen are kept.
                        TemplateTextBean textBean = tagAdapter.loadTemplate(templateTextBean.getId());
                        textBean.setTemplateText(templateTextBean.getTemplateText());
                        textBean.setTemplateTextHeader(templateTextBean.getTemplateTextHeader());

                        openNoteEditor(textBean);
                    }
                }
            });
        } else {
            templateEditHeader.setVisibility(View.GONE);
        }

        final EditText newTagName = (EditText) view.findViewById(R.id.new_tag_name);
        MaterialDesignIconsTextView newTagSave = (MaterialDesignIconsTextView) view.findViewById(R.id.new_tag_save);

        newTagSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text, including an empty string, is passed to the adapter. The field is then
                // cleared for the next entry.
                if(newTagName != null && newTagName.getText() != null) {
                    tagAdapter.addTag(newTagName.getText().toString());
                    newTagName.setText("");
                }
            }
        });

        // The empty-state view is added to the list's own parent. setEmptyView can only toggle a
        // view that is already in the layout.
        LinearLayout mEmptyView = (LinearLayout) mInflater.inflate(R.layout.empty_list_template_text, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.setMargins(30, 20, 30, 0);
        mEmptyView.setLayoutParams(params);
        RobotoTextView emptyText = (RobotoTextView) mEmptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.folder_info);
        ((ViewGroup)mainListView.getParent()).addView(mEmptyView);
        mainListView.setEmptyView(mEmptyView);

        return view;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
