/*
 * Checks the diet list and the Hereditary dialog in its three modes, each opened from
 * HomeActivity's menu. The dialog is found by its "hereditary" tag, groups are chosen by position
 * in the popup's list, and the result is read only after advancing the main looper by ten seconds,
 * since the text is typed in step by step. The children mode recomputes on Done, while the donate
 * and receive modes update as soon as a group is picked and keep Done hidden.
 */
package com.welvavik.bloodgroupfinder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvavik.bloodgroupfinder.activities.HomeActivity;
import com.welvavik.bloodgroupfinder.fragments.Hereditary;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 (blood diet) and 16 (the three calculators). */
public class CalculatorsTest extends AppTestCase {

    /**
     * Reads the fourth row, position 3, which must hold the AB group with its beneficial and other
     * foods and its exercise.
     */
    @Test
    public void dietListsFourGroupsWithFoodsAndExercise() {
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.diet);
        ShadowLooper.idleMainLooper();
        RecyclerView list = home.findViewById(R.id.container).findViewById(R.id.my_recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());
        View ab = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("AB GROUP", text(ab, R.id.group));
        assertEquals(true, text(ab, R.id.beneficial_food).contains("Tofu"));
        assertEquals(true, text(ab, R.id.nonbeneficial_food).contains("Chicken"));
        assertEquals(true, text(ab, R.id.excer).contains("Yoga"));
    }

    /**
     * Before any pick the result already shows a default pair's children; picking positions 4 and
     * 5 sets father O+ and mother O-, and Done recomputes the result to "O+ or O-".
     */
    @Test
    public void childrenOfTwoParentsShowOnDone() {
        Hereditary dialog = open(R.id.children);
        assertEquals("O+ or O- or B+ or B-", result(dialog));
        pick(dialog, R.id.sel_gr, 4);
        pick(dialog, R.id.sel_mth, 5);
        assertEquals("O+", text(dialog.getView(), R.id.sel_gr));
        assertEquals("O-", text(dialog.getView(), R.id.sel_mth));
        dialog.getView().findViewById(R.id.done).performClick();
        assertEquals("O+ or O-", result(dialog));
        // the pairs of the separate first rule keep their text
        assertEquals("O+ or O- or B+ or B-", children(dialog, 1, 0));
        // B and A parents can have an O child; an A father with an O mother is listed too
        assertEquals("O or A or B or AB", children(dialog, 0, 2));
        assertEquals("O or A", children(dialog, 2, 4));
    }

    /** Picks father and mother (bloodGroups order), taps Done and returns the result. */
    static String children(Hereditary dialog, int father, int mother) {
        // Both pickers are set before Done, so no value is left over from the pair picked by the
        // previous call.
        pick(dialog, R.id.sel_gr, father);
        pick(dialog, R.id.sel_mth, mother);
        dialog.getView().findViewById(R.id.done).performClick();
        return result(dialog);
    }

    /**
     * In these modes Done stays hidden and the result follows the pick alone: position 5, O-,
     * gives every type to donate to, and position 7 lists four groups to receive from.
     */
    @Test
    public void donateToAndReceiveFromFollowThePick() {
        Hereditary donate = open(R.id.donate_to);
        assertEquals(View.GONE, donate.getView().findViewById(R.id.done).getVisibility());
        pick(donate, R.id.sel_gr, 5);
        assertEquals("All blood types", result(donate));
        // Dismissed first, so only the receive dialog carries the "hereditary" tag when it is
        // looked up.
        donate.dismiss();
        Hereditary receive = open(R.id.receive_from);
        pick(receive, R.id.sel_gr, 7);
        assertEquals("AB- , B- , A- , O-", result(receive));
    }

    /**
     * executePendingTransactions makes the dialog fragment added by the menu click findable by its
     * tag at once.
     */
    Hereditary open(int item) {
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(item);
        home.getSupportFragmentManager().executePendingTransactions();
        return (Hereditary) home.getSupportFragmentManager().findFragmentByTag("hereditary");
    }

    /** Taps a group picker and the given group (bloodGroups order) in its popup menu. */
    static void pick(Hereditary dialog, int picker, int group) {
        // The picker opens a popup whose content holds a ListView somewhere inside; clicking it by
        // position, with that row's adapter id, imitates a user's tap, and the idles let the popup
        // open and the result update.
        dialog.getView().findViewById(picker).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = listIn(shadowOf(dialog.getActivity().getApplication()).getLatestPopupWindow().getContentView());
        list.performItemClick(null, group, list.getAdapter().getItemId(group));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search of the view tree for the first ListView, returning null when there is
     * none; a view that is not a ViewGroup ends the loop at once through the instanceof test.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /** The result once the type writer has typed it. */
    static String result(Hereditary dialog) {
        // Advances the paused main looper's clock by ten seconds so every delayed typing step runs
        // before the text is read.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return text(dialog.getView(), R.id.result);
    }
}
