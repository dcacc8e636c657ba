/*
 * Shows the FAQ as a plain two-line list built in code. Each question is paired with the answer at
 * the same index, and the pairs go through a SimpleAdapter into a ListView that is the fragment's
 * whole view.
 */
package com.cv.valtenix.faq;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valtenix.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frequently asked questions (drawer entry 3): each row shows a question with its answer below.
 * Questions and answers are the string arrays faq_questions and faq_answers, paired by index.
 */
public class FaqFragment extends Fragment {

    public FaqFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity title is set each time the view is created, so coming back to this screen
        // shows it again.
        getActivity().setTitle(R.string.faq_settings);
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        List<Map<String, String>> rows = new ArrayList<>();
        // The questions decide the row count: a missing answer shows as empty text, and answers
        // past the last question are never shown.
        for (int i = 0; i < questions.length; i++) {
            Map<String, String> row = new HashMap<>();
            row.put("question", questions[i]);
            row.put("answer", i < answers.length ? answers[i] : "");
            rows.add(row);
        }
        ListView listView = new ListView(getActivity());
        // These keys must match the ones put into each row; the question goes to text1, the upper
        // line, and the answer to text2.
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"question", "answer"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return listView;
    }
}
