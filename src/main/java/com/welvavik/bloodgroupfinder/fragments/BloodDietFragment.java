/*
 * Shows a fixed four-row list of diet and exercise advice per blood group inside a scrolling page.
 * Four parallel string arrays hold the text, and row i of the inner adapter reads index i from
 * each of them. onCreateView inflates the layout and keeps it in v. onActivityCreated then uses v
 * to find the scroll view and the RecyclerView and attach the adapter, so the view must exist
 * before that step runs.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.R;

public class BloodDietFragment extends Fragment {
    View v;
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapterRecycler;
    RecyclerView.LayoutManager mlLayoutManager;
    NestedScrollView nsv;
    /**
     * Parallel arrays: the entry at index i in benif, nbenif and exercise is shown in the same row
     * as groups[i]. getItemCount takes its count from groups, so the other three arrays need at
     * least as many entries as groups.
     */
    String groups[] = {"O Group","A Group","B Group","AB Group"};
    /**
     * Each entry is one multi-line bulleted block, and its embedded line breaks are kept when the
     * TextView shows it.
     */
    String benif[] = {"• Seafood\n" +
            "• Red meat\n" +
            "• only cold water fish\n" +
            "• Spinach\n" +
            "• Kale",
            "• Soy product\n" +
                    "• Pineapple\n" +
                    "• Olive oil\n" +
                    "• Onion\n" +
                    "• Brocally",
            "• Red meat\n" +
                    "• Brocally\n" +
                    "• Dairy products\n" +
                    "• Onions\n" +
                    "• Pineapple",
            "• Tofu\n" +
                    "• Dairy product\n" +
                    "• Brocally\n" +
                    "• Cauliflower\n" +
                    "• Seafood"};
    String nbenif[] = {"• Wheat\n" +
            "• Corn\n" +
            "• Kidney beans\n" +
            "• Navy beans\n" +
            "• Lentils",
            "• Red meat\n" +
                    "• Milk\n" +
                    "• Lima bean\n" +
                    "• Kidney bean\n" +
                    "• Orange",
            "• Chicken\n" +
                    "• Corn\n" +
                    "• Lentils\n" +
                    "• Peanut\n" +
                    "• Buckwheat",
            "• Chicken\n" +
                    "• Corn\n" +
                    "• Buckwheat\n" +
                    "• Kidney beans\n" +
                    "• Lima beans"};
    /**
     * Each entry is a heading line followed by one line of items separated by tabs, so the items
     * sit side by side instead of one per line.
     */
    String exercise[] = {"Intense physical exercise such as:\n" +
                "• Martial Arts\t• Aerobics\t• Running",
            "Calming & centering exercise such as:\n" +
                    "• Yoga\t• Tai chi",
            "Moderate physical exercise with a mental component such as:\n" +
                    "• Hiking \t• Tennis\t• Cycling\t• Swimming",
            "Calming & centering exercises combined with moderate exercise such as:\n" +
                    "• Cycling\t• Yoga\t• Tennis "};

    private OnFragmentInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Keeps the inflated root in v as well as returning it, because onActivityCreated finds its
       // child views through this field.
       return  v = inflater.inflate(R.layout.fragment_diet, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nsv=(NestedScrollView)v.findViewById(R.id.nested);
        // Starts the page at its top.
        nsv.smoothScrollTo(0,0);
        mlLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView=(RecyclerView)v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mlLayoutManager);
        mAdapterRecycler = new AdapterDietRecyclerGrid();
        // The RecyclerView sits inside the NestedScrollView; turning off its own nested scrolling
        // lets the outer view handle all scrolling, so the list and the content around it move
        // together.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapterRecycler);
    }

    /**
     * Forwards uri only when a listener is set; onDetach clears it, so calls after detaching do
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * As an inner class the adapter reads the fragment's arrays directly, so a rebind shows
     * whatever the arrays hold at that moment.
     */
    public class AdapterDietRecyclerGrid extends RecyclerView.Adapter<AdapterDietRecyclerGrid.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView group;
            public TextView exer;
            public TextView beneficial;
            public TextView avoidable;
            public ViewHolder(View vv) {
                super(vv);
                group = (TextView) vv.findViewById(R.id.group);
                exer = (TextView) vv.findViewById(R.id.excer);
                beneficial = (TextView)vv.findViewById(R.id.beneficial_food);
                avoidable = (TextView)vv.findViewById(R.id.nonbeneficial_food);


            }

            @Override
            public void onClick(View v) {

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_diet_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Example: position 3 shows "AB GROUP" together with benif[3], nbenif[3] and
            // exercise[3].
            holder.group.setText(groups[position].toUpperCase());
            holder.beneficial.setText(benif[position]);
            holder.avoidable.setText(nbenif[position]);
            holder.exer.setText(exercise[position]);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Four rows with the arrays as declared.
            return groups.length;
        }

    }
}
