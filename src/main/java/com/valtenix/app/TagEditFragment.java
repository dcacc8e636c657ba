/*
 * Shows the tags of one template in a list backed by TagListAdapter, with a field for adding new
 * ones, as a screen run by a ScreenHost. onActivityCreated loads a stored template from
 * ClipboardDatabase or builds an unsaved one with id -1 seeded from a "tags" argument. onConfirm
 * writes the tags of an unsaved template back into the arguments. When the fragment's context is a
 * Service, a header with a back button reopens the note editor for the template in the service's
 * action window pager.
 */
package com.valtenix.app;

import android.app.Service;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cv.valtenix.adapter.TagListAdapter;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.db.ClipboardDatabase;
import com.cv.valtenix.db.PrefsStore;
import com.cv.valtenix.font.MaterialDesignIconsTextView;
import com.cv.valtenix.font.RobotoTextView;
import com.cv.valtenix.host.HostedScreen;
import com.cv.valtenix.host.ScreenHost;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.views.TextItemEditView;

public class TagEditFragment extends Fragment implements HostedScreen {

    /**
     * Id -1 marks a template not yet stored; onConfirm and the back button branch on it.
     */
    TemplateTextBean template;
    long templateId;
    private TagListAdapter adapter;
    ListView listView;
    LinearLayout emptyView;
    PrefsStore preferences;
    boolean editMode = false;
    boolean hideHeader = false;
    private ScreenHost presenter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_tag_view, container, false);
        listView = (ListView) v.findViewById(R.id.tag_list_view);
        emptyView = (LinearLayout) inflater.inflate(R.layout.empty_list_template_text, null);
        preferences = AppUtils.getPreferences();
        return v;
    }

    @Override
    public void setScreenHost(ScreenHost presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean onConfirm(ScreenHost presenter) {
        // The folders picked for an unsaved template go back to the caller in the arguments.
        if (template != null && template.getId() == -1L) getArguments().putSerializable("tags", new java.util.HashSet<TagBean>(template.getTagBeanList()));
        return false;
    }

    @Override
    public boolean onCancel(ScreenHost presenter) {
        presenter.closeDialog();
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // Only EXTRA_INFO true with an id above 0 loads a stored template. EXTRA_INFO true
            // with id 0 builds a new template, yet editMode is still set to true.
            if (getArguments().getBoolean("EXTRA_INFO")
                    && getArguments().getLong("id") > 0) {
                templateId = getArguments().getLong("id");
                template = ClipboardDatabase.getInstance().getTemplateById(templateId);
            } else {
                template = new TemplateTextBean();
                template.setId(-1L);
                // The set from the arguments is copied into the template's list; onConfirm later
                // turns that list back into a HashSet under the same key.
                if (getArguments().getSerializable("tags") != null) template.getTagBeanList().addAll((java.util.Set<TagBean>) getArguments().getSerializable("tags"));
            }
            editMode = getArguments().getBoolean("EXTRA_INFO");
        }

        adapter = new TagListAdapter(getContext(), template, editMode);
        listView.setAdapter(adapter);

        MaterialDesignIconsTextView backBtn = (MaterialDesignIconsTextView) getView().findViewById(R.id.back_from_edit);
        LinearLayout backLyt = (LinearLayout) getView().findViewById(R.id.template_edit_header);

        // Inside an activity the header and back button stay hidden, so the cast to
        // ClipboardControllerService in openNoteEditor is reached only from this Service branch.
        if (!(getContext() instanceof Service) || hideHeader) {
            backLyt.setVisibility(View.GONE);
        } else {

            backLyt.setVisibility(View.VISIBLE);

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (template.getId() == -1L) {
                        // Appends || after each tag name, so tags A and B give "A||B||", and no
                        // tags give an empty string.
                        StringBuilder tagNames = new StringBuilder();

                        if (template.getTagBeanList() != null) {

                            for (TagBean bean : template.getTagBeanList()) {
                                tagNames.append(bean.getTagName()).append("||");
                            }
                        }
                        template.setTagNameString(tagNames.toString());

                        openNoteEditor(template);
                    } else {
                        // A stored template is reloaded through the adapter by id and then given
                        // the text and header of the in-memory template before it is opened.
                        TemplateTextBean bean = adapter.loadTemplate(template.getId());
                        bean.setTemplateText(template.getTemplateText());
                        bean.setTemplateTextHeader(template.getTemplateTextHeader());

                        openNoteEditor(bean);
                    }
                }
            });
        }

        final EditText tagName = (EditText) getView().findViewById(R.id.new_tag_name);

        final MaterialDesignIconsTextView tagAdd = (MaterialDesignIconsTextView) getView().findViewById(R.id.new_tag_save);
        tagAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagName != null) {
                    if (tagName.getText() != null) {
                        // The input is cleared after each add.
                        adapter.addTag(tagName.getText().toString());
                        tagName.setText("");
                    }
                }
            }
        });

        // Margins are in pixels. The empty view is added to the list's parent because setEmptyView
        // only toggles the visibility of a view already in the hierarchy.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(30, 20, 30, 0);
        emptyView.setLayoutParams(lp);
        RobotoTextView emptyTextView = (RobotoTextView) emptyView.findViewById(R.id.empty_text);
        emptyTextView.setText(R.string.folder_info);
        ViewGroup vg = (ViewGroup) listView.getParent();
        vg.addView(emptyView);
        listView.setEmptyView(emptyView);
    }

    /**
     * Builds a note editor view for the given template and shows it alone in the action window's
     * pager.
     */
    private void openNoteEditor(TemplateTextBean template) {
        View view = new TextItemEditView(getContext(), template);
        view.setTag("note_edit");
        ((ClipboardControllerService) getContext()).getActionWindow()
                .pagerAdapter
                .showSinglePage(((ClipboardControllerService) getContext()).getActionWindow().viewPager,
                        view, 0);
    }
}
