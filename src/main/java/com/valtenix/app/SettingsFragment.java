/*
 * Shows a plain list of three settings pages and opens the tapped one in the activity's
 * content_frame. The rows come from PAGE_TITLES and the click handler maps the same positions to
 * page fragments, so the two must change together. Opening goes through openPage, whose back stack
 * entry makes Back return to this list.
 */
package com.valtenix.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cv.valtenix.views.AdvanceSettingsFragment;
import com.cv.valtenix.views.BubbleSettingsFragment;
import com.cv.valtenix.views.NotificationSettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen (drawer entry 5, also opened with SETTING_FRAGEMENT_OPEN): a list of the
 * settings pages. Each row pushes its page into content_frame on the back stack, so Back returns
 * here and the page sets its own title.
 */
public class SettingsFragment extends Fragment {
    /**
     * Row titles, in the order of the pages opened by onItemClick.
     */
    private static final int[] PAGE_TITLES = {
            R.string.advance_settings,
            R.string.floating_bubble_settings,
            R.string.notification_setting
    };

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on every view creation, so the title comes back when Back pops a page and this view
        // is rebuilt.
        getActivity().setTitle(R.string.settings);
        ListView listView = new ListView(getActivity());
        List<String> rows = new ArrayList<>();
        for (int title : PAGE_TITLES) {
            rows.add(getString(title));
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past 2 match no case and do nothing.
                switch (position) {
                    case 0:
                        openPage(new AdvanceSettingsFragment());
                        break;
                    case 1:
                        openPage(new BubbleSettingsFragment());
                        break;
                    case 2:
                        openPage(new NotificationSettingsFragment());
                        break;
                }
            }
        });
        return listView;
    }

    /**
     * Same transaction as the drawer's screens: slide animations, replace content_frame and a back
     * stack entry named after the page class.
     */
    private void openPage(Fragment page) {
        // A click delivered after the fragment is detached has no activity to open the page in, so
        // it is dropped.
        if (getActivity() == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Enter and exit animations first, then the pop pair that runs when Back removes the page.
        fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left, R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right);
        fragmentTransaction.replace(R.id.content_frame, page);
        // The name is the class name, so opening the same page twice stacks two entries with the
        // same name.
        fragmentTransaction.addToBackStack(page.getClass().getName());
        // Unlike commit, this does not throw once the activity's state is saved; the transaction
        // may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
