/*
 * Supplies a ViewPager with pages from a list it holds itself, filled either with two pages taken
 * from the copy list and template list views or with one given view. attachToPager and
 * showSinglePage detach the adapter before replacing the list and then reattach it. The page count
 * then decides, through updateHeader, whether the popup header is shown or hidden. The context is
 * cast to ClipboardControllerService to reach its action window, so attachToPager needs a context
 * of that type.
 */
package com.cv.valtenix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.valtenix.app.R;
import com.cv.valtenix.db.AppUtils;
import com.cv.valtenix.service.ClipboardControllerService;
import com.cv.valtenix.views.AddedTemplateListView;
import com.cv.valtenix.views.BubblePopupView;
import com.cv.valtenix.views.CopyListView;
import com.cv.valtenix.views.TextItemEditView;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends PagerAdapter {
    /**
     * Shared page list: instantiateItem adds these same View objects to the pager, and destroyItem
     * removes them from the container but not from this list, so a page can be shown again later.
     */
    private List<View> views = new ArrayList<>();

    CopyListView leftPageFactory;
    AddedTemplateListView rightPageFactory;

    private Context context;

    public MainPagerAdapter(Context context, CopyListView leftPageFactory, AddedTemplateListView rightPageFactory) {
        this.context = context;

        this.leftPageFactory = leftPageFactory;
        this.rightPageFactory = rightPageFactory;
    }

    // Page view at the given position
    public View getPage(int position) {
        return views.get(position);
    }

    /**
     * Resets the list to exactly the two pages, so a repeated call adds no duplicates.
     */
    public void refreshPages(Context context) {
        views.clear();
        views.add(leftPageFactory.getView());
        views.add(rightPageFactory.getRootView());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    public void attachToPager(ViewPager pager, int position) {
        // Detaching first makes the pager drop its current pages before the list is replaced,
        // instead of asking the adapter about positions that no longer match.
        pager.setAdapter(null);

        views.clear();
        views.add(leftPageFactory.getView());
        views.add(rightPageFactory.getRootView());
        pager.setAdapter(this);
        // Position 0 is the copy list page and position 1 the template list page.
        pager.setCurrentItem(position);

        View headerView = ((ClipboardControllerService) context).getActionWindow().getView().findViewById(R.id.header_switcher_view);
        if (headerView != null) {
            if (headerView.getVisibility() == View.GONE)
                headerView.setVisibility(View.VISIBLE);
        }
        // With the two pages just added, hasMultiplePages is true, so the popup's onShow runs
        // here.
        updateHeader((BubblePopupView) ((ClipboardControllerService) context).getActionWindow().getView());
        AppUtils.hideKeyboard(context, ((ClipboardControllerService) context).getActionWindow().getView());
    }

    public void showSinglePage(ViewPager pager, View view, int position) {
        pager.setAdapter(null);

        views.clear();
        views.add(view);
        pager.setAdapter(this);
    }

    public void updateHeader(BubblePopupView popupView) {
        if (hasMultiplePages()) {
            popupView.onShow();
        } else {
            popupView.onHide();
        }
    }

    public boolean hasMultiplePages() {
        // Two pages after attachToPager give true; one page after showSinglePage gives false.
        return getCount() > 1;
    }

    public void refreshSingleView() {
        try {
            // Only the single-page state is checked, which is the state showSinglePage leaves.
            if (getCount()==1) {
                View v = getPage(0);
                if (v instanceof TextItemEditView) {
                    ((TextItemEditView) v).saveEdits();
                }
            }
        }catch(Exception e)
        {

        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A position past the end, for example 2 when the list holds two pages, yields null
        // instead of throwing.
        if (position > views.size() - 1)
            return null;

        View view = views.get(position);
        // A View can have only one parent and adding one still attached elsewhere throws, so it is
        // detached first.
        if (view.getParent() != null) {
            //Remove the view from it parent
            //This happens if we want to redisplay the same view again
            //without removing it from the previous parent.
            ((ViewGroup) view.getParent()).removeView(view);
        }
        //Add the view the view pager
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself, so an identity comparison is enough.
        return view == object;
    }
}
