/*
 * Shows one of three blood-group lookups in a frameless dialog, chosen by the "num" argument: 0
 * gives the groups two parents' children may have, 1 gives whom a group can donate to, and 2 gives
 * whom it can receive from. Tapping a selector label opens a popup of eight groups. The pick is
 * stored as an index in selection1 or selection2 and written back to that label. In modes 1 and 2
 * each pick recomputes the answer at once, while mode 0 waits for the done button, which is
 * visible only in that mode. Every find method writes a fixed string into the result view and then
 * passes that text to animateText.
 */
package com.welvavik.bloodgroupfinder.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.utils.CommonFunctions;
import com.welvavik.bloodgroupfinder.views.TypeWriter;

public class Hereditary extends DialogFragment {
    /**
     * Mode taken from the "num" argument. It indexes the three arrays below, so only 0, 1 and 2
     * are valid, and any other value throws ArrayIndexOutOfBoundsException in onCreateView.
     */
    int mNum = 0;
    /**
     * Answer view. Every find method sets its text first and then calls animateText with that same
     * text, so the order of the two calls matters.
     */
    TypeWriter result;
    /**
     * titles, res_msgs and res_default are parallel arrays of three entries, one per mode, and all
     * three are read with mNum.
     */
    public static final String[] titles = {"Hereditary", "Donate Blood",
            "Receive Blood"};
    public static final String[] res_msgs = {
            "Your children may inherit the following blood group",
            "You can donate blood to", "You can receive blood from"};
    /**
     * Text shown before any pick. For each mode it matches, up to spacing and letter case, what
     * the find method gives for index 0, which is the starting selection; for mode 0 the pair (0,
     * 0) yields exactly "O+ or O- or B+ or B-".
     */
    public static final String[] res_default = {"O+ or O- or B+ or B-",
            "B+, Ab+", "B+, B-, O+, O-"};
    /**
     * Indexes 0..7 into CommonFunctions.bloodGroups, set in menu order gr1..gr8. Only selection1 is
     * read in modes 1 and 2.
     */
    int selection1 = 0, selection2 = 0;
    /**
     * Labels that show the picked groups: bldTxt1 is the sel_gr view and bldTxt2 the sel_mth view,
     * and they are also the anchors the popups open from.
     */
    TextView bldTxt1, bldTxt2;

    /**
     * Create a new instance of Hereditary, providing "num" as an argument.
     */

    public static Hereditary newInstance(int num) {
        // Arguments survive fragment re-creation, while constructor fields do not, so onCreate
        // reads the mode from here. Building the fragment any other way leaves getArguments()
        // null, and onCreate then throws NullPointerException.
        Hereditary f = new Hereditary();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNum = getArguments().getInt("num");

        // DialogFragment applies the style only if it is set before the dialog is built, which is
        // why this call sits in onCreate. It drops the dialog frame and uses the given app theme.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_NoActionBarD);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_here, container,
                false);
        // The hidelay part is visible only in mode 0, the one mode that needs two groups.
        v.findViewById(R.id.hidelay).setVisibility(mNum == 0 ? View.VISIBLE : View.GONE);
        TextView tv = (TextView) v.findViewById(R.id.title);
        TextView res_msg = (TextView) v.findViewById(R.id.res_msg);
        bldTxt1 = (TextView) v.findViewById(R.id.sel_gr);
        bldTxt2 = (TextView) v.findViewById(R.id.sel_mth);
        // A tap on sel_gr passes true, so the pick goes to selection1. The sel_mth tap below
        // passes false, so its pick goes to selection2.
        v.findViewById(R.id.sel_gr).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show_Popup(v, true);

                    }
                });
        v.findViewById(R.id.sel_mth).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        show_Popup(v, false);

                    }
                });
        ((TextView) v.findViewById(R.id.lebal)).setText((mNum == 0) ? "Father"
                : "Blood Group");
        result = (TypeWriter) v.findViewById(R.id.result);
        result.setText(res_default[mNum]);
        result.setCharacterDelay(100);
        tv.setText(titles[mNum]);
        res_msg.setText(res_msgs[mNum]);
        // The done button exists only in mode 0, because modes 1 and 2 refresh from show_Popup
        // instead.
        v.findViewById(R.id.done).setVisibility(
                (mNum == 0) ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.done).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dispatches on mode using the current indexes. For example, mode 0 with
                        // selection1 at 4 and selection2 at 2 lands in the "O or A" branch.
                        if (mNum == 0)
                            findHereDitaryResults(selection1, selection2);
                        else if (mNum == 1)
                            findDonateResults(selection1);
                        else
                            findReceiveBloodResult(selection1);

                    }
                });
        return v;
    }

    /**
     * Maps the receiver's index to the groups it can take blood from. A pos outside 0..7 matches
     * no case, so the previous text stays and is animated again.
     */
    void findReceiveBloodResult(int pos) {
        switch (pos) {

            case 0:
                result.setText("B+ , B- , O+ , O-");
                break;
            case 1:
                result.setText(" B- , O-");
                break;
            case 2:
                result.setText("A+ , A- , O+ , O-");
                break;
            case 3:
                result.setText("A- , O-");
                break;
            case 4:
                result.setText("O+ , O-");
                break;
            case 5:
                result.setText("O-");
                break;
            case 6:
                result.setText("All blood types");
                break;
            case 7:
                result.setText("AB- , B- , A- , O-");
                break;
        }
        result.animateText(result.getText());
    }

    /**
     * Follows the same pattern as findReceiveBloodResult but lists the groups the chosen index can
     * give to. For example, index 4 gives "O+ , A+ , B+ , AB+" and index 5 gives "All blood
     * types".
     */
    void findDonateResults(int pos) {
        switch (pos) {

            case 0:
                result.setText("B+ , AB+");
                break;
            case 1:
                result.setText("B- , B+ , AB- , AB+");
                break;
            case 2:
                result.setText("A+ , AB+");
                break;
            case 3:
                result.setText("A- , A+ , AB- , AB+");
                break;
            case 4:
                result.setText("O+ , A+ , B+ , AB+");
                break;
            case 5:
                result.setText("All blood types");
                break;
            case 6:
                result.setText("AB+ Only");
                break;
            case 7:
                result.setText("AB- , AB+");
                break;

        }
        result.animateText(result.getText());
    }

    /**
     * Pairs are ordered (father, mother); each of the 64 pairs is listed, in both orders.
     */
    void findHereDitaryResults(int father_pos, int mother_pos) {

        // This first test is a separate if, not part of the chain below, and none of the three
        // pairs it matches appears in a later branch, so its text stands. Every other pair falls
        // through the else-if chain to exactly one branch; for example, father 5 and mother 5
        // reach "O-".
        if ((father_pos == 0 && mother_pos == 0) || (father_pos == 0 && mother_pos == 1) || (father_pos == 1 && mother_pos == 0)) {
            result.setText("O+ or O- or B+ or B-");
        }
        if ((father_pos == 1 && mother_pos == 1)) {
            result.setText(" O- or B-");
        } else if ((father_pos == 0 && mother_pos == 6) || (father_pos == 0 && mother_pos == 7) || (father_pos == 1 && mother_pos == 6) || (father_pos == 1 && mother_pos == 7) || (father_pos == 6 && mother_pos == 0) || (father_pos == 6 && mother_pos == 1) || (father_pos == 7 && mother_pos == 0) || (father_pos == 7 && mother_pos == 1)) {
            result.setText("B or A or AB");
        } else if ((father_pos == 0 && mother_pos == 2) || (father_pos == 0 && mother_pos == 3) || (father_pos == 1 && mother_pos == 3) || (father_pos == 1 && mother_pos == 2)) {
            result.setText("O or A or B or AB");
        } else if ((father_pos == 4 && mother_pos == 4) || (father_pos == 4 && mother_pos == 5) || (father_pos == 5 && mother_pos == 4)) {
            result.setText("O+ or O-");
        } else if ((father_pos == 5 && mother_pos == 5)) {
            result.setText("O-");
        } else if ((father_pos == 4 && mother_pos == 2) || (father_pos == 4 && mother_pos == 3) || (father_pos == 5 && mother_pos == 2) || (father_pos == 5 && mother_pos == 3) || (father_pos == 2 && mother_pos == 4) || (father_pos == 3 && mother_pos == 4) || (father_pos == 2 && mother_pos == 5) || (father_pos == 3 && mother_pos == 5)) {
            result.setText("O or A");
        } else if ((father_pos == 4 && mother_pos == 0) || (father_pos == 4 && mother_pos == 1) || (father_pos == 5 && mother_pos == 0) || (father_pos == 5 && mother_pos == 1) || (father_pos == 0 && mother_pos == 4) || (father_pos == 1 && mother_pos == 4) || (father_pos == 0 && mother_pos == 5) || (father_pos == 1 && mother_pos == 5)) {
            result.setText("O or B");
        } else if ((father_pos == 4 && mother_pos == 6) || (father_pos == 6 && mother_pos == 4) || (father_pos == 4 && mother_pos == 7) || (father_pos == 7 && mother_pos == 4) || (father_pos == 5 && mother_pos == 6) || (father_pos == 6 && mother_pos == 5) || (father_pos == 5 && mother_pos == 7) || (father_pos == 7 && mother_pos == 5)) {
            result.setText("A or B");
        } else if ((father_pos == 2 && mother_pos == 2) || (father_pos == 3 && mother_pos == 2) || (father_pos == 2 && mother_pos == 3)) {
            result.setText("A+ or A- or O+ or O-");
        } else if ((father_pos == 3 && mother_pos == 3)) {
            result.setText("A- or O-");
        } else if ((father_pos == 2 && mother_pos == 0) || (father_pos == 0 && mother_pos == 2) || (father_pos == 3 && mother_pos == 0) || (father_pos == 2 && mother_pos == 1) || (father_pos == 3 && mother_pos == 1)) {
            result.setText("O or A or B or AB");
        } else if ((father_pos == 2 && mother_pos == 6) || (father_pos == 6 && mother_pos == 2) || (father_pos == 2 && mother_pos == 7) || (father_pos == 7 && mother_pos == 2) || (father_pos == 3 && mother_pos == 6) || (father_pos == 6 && mother_pos == 3) || (father_pos == 3 && mother_pos == 7) || (father_pos == 7 && mother_pos == 3)) {
            result.setText("A or B or AB");
        } else if ((father_pos == 6 && mother_pos == 6) || (father_pos == 6 && mother_pos == 7) || (father_pos == 7 && mother_pos == 6) || (father_pos == 7 && mother_pos == 7)) {
            result.setText("A or B or AB");
        }
        // Runs after whichever branch matched. With indexes in 0..7, some branch has always set
        // the text by this point.
        result.animateText(result.getText());
    }

    /**
     * Builds a fresh popup on each tap, anchored to the tapped label and filled from popup_menu.
     * isFirst decides which selection and which label the pick updates.
     */
    void show_Popup(View v, final boolean isFirst) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v, Gravity.TOP);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items gr1 to gr8 map to indexes 0 to 7. An item with any other id changes
                // neither a selection nor a label, but the mode 1 or 2 refresh below still runs.
                switch (item.getItemId()) {
                    case R.id.gr1:
                        if (isFirst) {
                            selection1 = 0;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 0;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                    case R.id.gr2:
                        if (isFirst) {
                            selection1 = 1;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 1;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                    case R.id.gr3:
                        if (isFirst) {
                            selection1 = 2;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 2;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                    case R.id.gr4:
                        if (isFirst) {
                            selection1 = 3;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 3;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                    case R.id.gr5:
                        if (isFirst) {
                            selection1 = 4;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 4;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                    case R.id.gr6:
                        if (isFirst) {
                            selection1 = 5;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 5;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                    case R.id.gr7:
                        if (isFirst) {
                            selection1 = 6;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 6;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                    case R.id.gr8:
                        if (isFirst) {
                            selection1 = 7;
                            bldTxt1.setText(CommonFunctions.bloodGroups[selection1]);
                        } else {
                            selection2 = 7;
                            bldTxt2.setText(CommonFunctions.bloodGroups[selection2]);
                        }
                        break;
                }
                // Only modes 1 and 2 refresh on a pick, and both use selection1 alone. In mode 0 a
                // pick only updates a label and the answer waits for done.
                if (mNum == 1)
                    findDonateResults(selection1);
                else if (mNum == 2)
                    findReceiveBloodResult(selection1);
                // Returning false reports the item click as not handled by this listener.
                return false;
            }


        });
        popupMenu.show();
    }
}
