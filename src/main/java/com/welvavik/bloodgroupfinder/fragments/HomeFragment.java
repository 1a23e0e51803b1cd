/*
 * Lists facts in a RecyclerView inside a NestedScrollView and opens a detail screen for the tapped
 * fact. onCreateView keeps the inflated view in v. onActivityCreated, which runs later, loads
 * three parallel string arrays from resources and attaches the adapter. The adapter reads those
 * arrays by position both when binding rows and when handling clicks, so the arrays must be loaded
 * before the adapter is set.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.activities.HomeDetailActivity;

public class HomeFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mlLayoutManager;

    RecyclerView.Adapter mAdapterRecycler;
    private String mParam1;
    private String mParam2;
    /**
     * facts, facts_pic and facts_title are parallel: one position reads the same index from all
     * three. getItemCount uses facts.length, so the other two arrays must be at least that long.
     */
    String facts[];
    String facts_pic[];
    String facts_title[];
    View v;
    NestedScrollView nsv;


    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Keeps the root view in v because onActivityCreated looks up its children there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return v = inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nsv = (NestedScrollView) v.findViewById(R.id.nested);
        // Returns the scroll view to the top each time the hosting activity is created.
        nsv.smoothScrollTo(0, 0);
        facts = getResources().getStringArray(R.array.facts_val);
        facts_pic = getResources().getStringArray(R.array.facts_pic);
        facts_title = getResources().getStringArray(R.array.facts_title);
        mlLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mlLayoutManager);
        mAdapterRecycler = new AdapterFactsRecyclerGrid();
        // Turning nested scrolling off lets the enclosing NestedScrollView do all the scrolling,
        // so the list moves with the rest of the page.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapterRecycler);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public class AdapterFactsRecyclerGrid extends RecyclerView.Adapter<HomeFragment.AdapterFactsRecyclerGrid.ViewHolder> {


        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView header;
            public TextView desc, titleHead, title;

            public ViewHolder(View vv) {
                super(vv);
                desc = (TextView) vv.findViewById(R.id.desc);
                header = (ImageView) vv.findViewById(R.id.header);
                titleHead = (TextView) vv.findViewById(R.id.headerTxt);
                title = (TextView) vv.findViewById(R.id.title);

                // Both the row and its header image call the same onClick, so a tap on either one
                // opens the detail screen.
                vv.setOnClickListener(this);
                vv.findViewById(R.id.header).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's current index into the fact arrays. The three
                // extras carry the text, picture name and title for that index.
                Intent i = new Intent(getActivity(), HomeDetailActivity.class);
                i.putExtra("txt", facts[getAdapterPosition()]);
                i.putExtra("pic", facts_pic[getAdapterPosition()]);
                // The last position sends "tb1" in place of its title. For example, with five
                // titles, position 4 sends "tb1" and positions 0 to 3 send their own titles.
                i.putExtra("title", facts_title.length - 1 == getAdapterPosition() ? "tb1" : facts_title[getAdapterPosition()]);
                startActivity(i);
                // Called right after startActivity so that the slide animations apply to this
                // transition.
                getActivity().overridePendingTransition(R.anim.slide_in,
                        R.anim.slide_out);
                switch (v.getId()) {

                    case R.id.header:

                    case R.id.desc:

                    default:
                        break;
                }

            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AdapterFactsRecyclerGrid.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_frag_item_list, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The picture name, upper-cased, serves as the header text.
            holder.titleHead.setText(facts_pic[position].toUpperCase());
            holder.desc.setText(facts[position]);
            holder.title.setText(facts_title[position]);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each row its own view type, so a holder is only reused
            // for the same position.
            return position;
        }

        @Override
        public int getItemCount() {
            return facts.length;
        }
    }
}
