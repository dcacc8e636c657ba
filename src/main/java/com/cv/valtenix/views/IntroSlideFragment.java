/*
 * Shows one intro page built from values kept in its arguments bundle. The host calls setContent
 * after construction, and onCreateView later reads the same keys to fill the inflated layout.
 * Nothing is kept in fields, so the page content depends on the bundle alone.
 */
package com.cv.valtenix.views;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtenix.app.R;

/**
 * One page of IntroActivity: a title, a text and an image on a background colour.
 */
public class IntroSlideFragment extends Fragment {
    /**
     * These bundle keys are shared by setContent and onCreateView, so a key renamed in one must be
     * renamed in the other.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_BG_COLOR = "bgColor";

    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public IntroSlideFragment() {
    }

    /**
     * Kept in the arguments bundle so the content survives when the framework recreates the
     * fragment through its no-argument constructor.
     */
    public void setContent(String title, String description, @DrawableRes int image, @ColorInt int bgColor) {
        // A fresh bundle replaces any earlier content entirely. Call this before the fragment is
        // added to its host.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putInt(ARG_IMAGE, image);
        args.putInt(ARG_BG_COLOR, bgColor);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.intro_slide_fragment, container, false);
        Bundle args = getArguments();
        // Without arguments the layout's own defaults stay visible. A missing key reads as null
        // text, or as 0 for the image resource and the colour.
        if (args != null) {
            ((TextView) root.findViewById(R.id.intro_slide_title)).setText(args.getString(ARG_TITLE));
            ((TextView) root.findViewById(R.id.intro_slide_description)).setText(args.getString(ARG_DESCRIPTION));
            ((ImageView) root.findViewById(R.id.intro_slide_image)).setImageResource(args.getInt(ARG_IMAGE));
            root.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        }
        return root;
    }
}
