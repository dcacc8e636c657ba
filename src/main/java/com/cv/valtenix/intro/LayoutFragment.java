/*
 * Inflates one layout resource as the whole view of a fragment; newInstance stores that resource
 * ID in the argument bundle, where onCreateView reads it back.
 */
package com.cv.valtenix.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends Fragment {
    public static LayoutFragment newInstance(int layoutResourceId) {
        LayoutFragment f = new LayoutFragment();
        Bundle b = new Bundle();
        b.putInt("layoutid", layoutResourceId);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment has to be built through newInstance, because a fragment with no arguments
        // bundle would fail on getArguments() here.
        return inflater.inflate(getArguments().getInt("layoutid", -1), container, false);
    }
}
