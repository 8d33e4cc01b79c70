package com.belrelia.sdk.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrelia.sdk.core.analytics.AnalyticsManager;
import com.belrelia.sdk.core.models.UserPreference;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.activities.AccountInfoActivity;
import com.belrelia.sdk.ui.activities.SignInActivity;
import com.belrelia.sdk.ui.interfaces.LinkedAccountHandler;

import java.util.ArrayList;

/**
 * Adapter that is doing the binding between the data and its view.
 * Feel free to add any action that has to be executed when you click on a row.
 */
public class LinkedAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ////////// Constants /////////////////////
    //////////////////////////////////////////
    private static final int FOOTER_VIEW = 1;
    private static final String IS_SETTINGS_FLOW = "isSettingsFlow";


    ////////// Members ///////////////////////
    //////////////////////////////////////////
    private final ArrayList<String> values;
    private final Context context;


    ////////// Methods ///////////////////////
    //////////////////////////////////////////

    /**
     * Default constructor
     *
     * @param context - the context received from the parent view
     * @param values  - the data that needs to be displayed
     */
    public LinkedAccountsAdapter(Context context, ArrayList<String> values) {
        this.values = values;
        this.context = context;
    }

    /**
     * Creates a view holder to be displayed
     *
     * @param viewGroup - the parent view of the new view
     * @param viewType  - the type of the view
     * @return - the view holder created
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        // The footer is created only while logged in; a logged-out footer type falls through to an
        // ordinary row, matching getItemCount, which adds no extra slot then.
        if (viewType == FOOTER_VIEW && UserPreference.getInstance().isUserLoggedIn()) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.linked_account_footer, viewGroup, false);
            return new CustomFooterViewHolder(itemView);
        }
        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.settings_row, viewGroup, false);
        return new CustomViewHolder(itemView);
    }

    /**
     * Sets the data that need to be displayed for a specific instance
     *
     * @param holder   - the holder that needs to be filled
     * @param position - the position of the information
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CustomViewHolder) {
            CustomViewHolder viewHolder = (CustomViewHolder) holder;
            String[] linkedAccount = values.get(position).split(",");
            viewHolder.accountName.setText(linkedAccount.length > 0 ? linkedAccount[0] : "");
            viewHolder.accountEmail.setText(linkedAccount.length > 1 ? linkedAccount[1] : "");
            // The email line is hidden while logged out, so rows made before sign-in need
            // refreshListData to show it again.
            if (!UserPreference.getInstance().isUserLoggedIn()) {
                viewHolder.accountEmail.setVisibility(View.GONE);
            } else {
                viewHolder.accountEmail.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return - The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // While logged in the count is one more than values, for the footer; 2 values give 3
        // items, and the footer sits at position 2.
        int itemCount = values != null ? values.size() : 0;
        if (UserPreference.getInstance().isUserLoggedIn()) {
            itemCount += 1;
        }
        return itemCount;
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     *
     * @param position - position to query
     * @return - integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // The position just past the last value is the footer slot. This reads values directly, so
        // it expects a non-null list even though getItemCount allows null.
        if (position == this.values.size()) {
            return FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }

    /**
     * Holder class that holds the contain from a row
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView accountName;
        protected TextView accountEmail;

        /**
         * Default constructor
         *
         * @param view - the view associated with the row
         */
        public CustomViewHolder(View view) {
            super(view);
            // Rows are painted white whatever the layout background is.
            view.setBackgroundColor(Color.WHITE);
            view.setOnClickListener(this);
            accountName = (TextView) view.findViewById(R.id.account_name);
            accountEmail = (TextView) view.findViewById(R.id.account_email);
        }

        /**
         * Action executed when tap row from recycler view
         *
         * @param view - the view clicked
         */
        @Override
        public void onClick(View view) {
            // Logged-in users open account details; logged-out users are sent to sign in from the
            // settings flow.
            if (UserPreference.getInstance().isUserLoggedIn()) {
                AnalyticsManager.getInstance().trackAction("linked accounts page", "tapped", "account_info");
                Intent accountInfoIntent = new Intent(LinkedAccountsAdapter.this.context, AccountInfoActivity.class);
                LinkedAccountsAdapter.this.context.startActivity(accountInfoIntent);
            } else {
                Intent signInIntent = new Intent(LinkedAccountsAdapter.this.context, SignInActivity.class);
                signInIntent.putExtra(IS_SETTINGS_FLOW, true);
                // The handler is stored statically on SignInActivity, so only the handler from the
                // latest tap stays registered.
                SignInActivity.setLinkedAccountHandler(new LinkedAccountHandler() {
                    @Override
                    public void refreshListData() {
                        // After sign-in the list is replaced by a single "my accounts,email" row,
                        // which onBindViewHolder splits back into name and email.
                        LinkedAccountsAdapter.this.values.clear();
                        LinkedAccountsAdapter.this.values.add(LinkedAccountsAdapter.this.context.getResources().getString(R.string.title_row_my_accounts) +
                            "," + UserPreference.getInstance().getEmail());
                        // This shows the email on this holder at once; notifyDataSetChanged
                        // rebinds the rest.
                        accountEmail.setVisibility(View.VISIBLE);
                        LinkedAccountsAdapter.this.notifyDataSetChanged();
                    }
                });
                LinkedAccountsAdapter.this.context.startActivity(signInIntent);
            }
        }
    }

    /**
     * Class to contain the footer view.
     */
    public class CustomFooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Default constructor
         *
         * @param view - the view associated with the footer
         */
        public CustomFooterViewHolder(View view) {
            super(view);
        }
    }
}
