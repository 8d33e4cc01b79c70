/*
 * Lists the FAQ categories as plain text rows. A tap starts FaqDetailsActivity on its questions
 * screen with the category's id and name. Ids are kept in a list that runs parallel to the
 * adapter's names, so a row's position maps straight to its id.
 */
package com.bridania.master.social.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridania.master.base.BaseListFragment;
import com.bridania.master.model.Faq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The FAQ categories; a tap opens the category's questions.
 */
public class FaqCategoriesFragment extends BaseListFragment {

    /**
     * Filled from the same map's keySet as the adapter's names come from its values, so both
     * follow one iteration order and share positions.
     */
    private final List<Long> categoryIds = new ArrayList<>();

    public FaqCategoriesFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Map<Long, String> categories = Faq.getCategories();
        // Cleared first so that a repeated call does not append a second copy of the ids and shift
        // them away from the rows.
        categoryIds.clear();
        categoryIds.addAll(categories.keySet());
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<>(categories.values())));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), FaqDetailsActivity.class);
        // The cast unboxes the id, so the long overload of putExtra is used rather than the
        // Serializable one.
        intent.putExtra(FaqDetailsActivity.INTENT_ID, (long) categoryIds.get(position));
        intent.putExtra(FaqDetailsActivity.INTENT_TITLE, (String) l.getItemAtPosition(position));
        intent.putExtra(FaqDetailsActivity.INTENT_SCREEN, FaqDetailsActivity.SCREEN_QUESTIONS);
        startActivity(intent);
    }
}
