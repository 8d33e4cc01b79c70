/*
 * Shows the questions of one FAQ category, with the category id read from the fragment's
 * arguments. A tap passes the question text and the Faq id to the host activity through Callback,
 * so the host decides how the answer is shown.
 */
package com.bridania.master.social.faq;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridania.master.base.BaseListFragment;
import com.bridania.master.model.Faq;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of one FAQ category; a tap asks the host to show the answer.
 */
public class FaqQuestionsFragment extends BaseListFragment {

    private static final String ARG_CATEGORY_ID = "category_id";

    /**
     * Holds the Faq rows in the same order as the adapter's texts, so a row position indexes both.
     */
    private List<Faq> questions;

    public interface Callback {
        void showFaqDetails(String title, long faqId);
    }

    /**
     * The host shows the title; the list needs only the category.
     */
    public static FaqQuestionsFragment newInstance(String title, long categoryId) {
        Bundle args = new Bundle();
        args.putLong(ARG_CATEGORY_ID, categoryId);
        FaqQuestionsFragment fragment = new FaqQuestionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on arguments set by newInstance; a fragment built any other way has null
        // arguments here.
        questions = Faq.getQuestions(getArguments().getLong(ARG_CATEGORY_ID));
        List<String> texts = new ArrayList<>();
        for (Faq faq : questions) {
            texts.add(faq.getQuestion());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, texts));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The host activity must implement Callback, or the cast on the next line throws
        // ClassCastException.
        Faq faq = questions.get(position);
        ((Callback) getActivity()).showFaqDetails(faq.getQuestion(), faq.getId());
    }
}
