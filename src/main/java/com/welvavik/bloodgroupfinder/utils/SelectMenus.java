/*
 * Shows two anchored popup menus, one listing blood groups and one listing distances, and reports
 * the tapped row's index to a listener. setOnSelectBloodGroup or setOnSelectDistance must be
 * called before the matching menu is shown, since each click handler calls its listener directly.
 * Both menus follow the same steps: inflate a row layout, read the theme's selectable background,
 * and open a focusable PopupWindow below the anchor view. Each row is then wired to report its
 * index, take that background and close the popup. Any exception while building a menu is printed
 * and swallowed, so the caller gets no error.
 */
package com.welvavik.bloodgroupfinder.utils;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;

import com.welvavik.bloodgroupfinder.R;
import com.welvavik.bloodgroupfinder.application.Controller;

import static android.content.Context.LAYOUT_INFLATER_SERVICE;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class SelectMenus {
    /**
     * Each listener stays null until its setter runs and is read only when a row is tapped, not
     * when the menu opens.
     */
    OnSelectBloodGroup mOnSelectBloodGroup;
    OnSelectDistance mOnSelectDistance;
    public void setOnSelectDistance(OnSelectDistance mOnSelectDistance){
        this.mOnSelectDistance = mOnSelectDistance;
    }
    public void setOnSelectBloodGroup(OnSelectBloodGroup mOnSelectBloodGroup){
        this.mOnSelectBloodGroup = mOnSelectBloodGroup;
    }
    /**
     * When isFilter is true the ninth row, ItemI with index 8, is hidden, so that index can only
     * be reported when isFilter is false.
     */
    public void selectBloodGroup(final View v, boolean isFilter) {
        try {
            // Inflated with no parent because the popup, not an existing view tree, hosts this
            // layout.
            View layout = ((LayoutInflater) Controller.ctx
                    .getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.row_group, null);
            // Looks up the theme's selectableItemBackground so a tapped row can be given the
            // standard touch-feedback drawable.
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            // Hidden before the measure call below, and a GONE view takes no space, so the popup
            // sizes itself to the remaining eight rows.
            if (isFilter) 
                layout.findViewById(R.id.ItemI).setVisibility(View.GONE);
            // The attribute is resolved against Controller.ctx's theme, so the drawable follows
            // that context's styling.
            TypedArray ta = Controller.ctx.obtainStyledAttributes(attrs);
            final Drawable drawableFromTheme = ta.getDrawable(0);
            // Recycled straight after reading its one drawable, since a TypedArray must be
            // returned once used.
            ta.recycle();
            // Measures the content with no size limits before the popup is created.
            layout.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);

            // The final true makes the popup focusable, so it takes key input and the back key can
            // close it.
            final PopupWindow mDropdown = new PopupWindow(layout,
                    WRAP_CONTENT, WRAP_CONTENT, true);
            // Gives the popup a background drawable; a PopupWindow with one set can be dismissed
            // by touching outside it.
            Drawable background = ContextCompat.getDrawable(Controller.ctx, R.drawable.abc_popup_background_mtrl_mult);
            mDropdown.setBackgroundDrawable(background);

            // The negative offsets, -dp(4f) across and -dp(10f) down, shift the popup left and up
            // from its default spot just below v.
            mDropdown.showAsDropDown(v, -CommonFunctions.dp(4f), -CommonFunctions.dp(10f));
            layout.findViewById(R.id.ItemA).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemA reports index 0; the rows map in order, A to I, onto indices 0
                            // to 8.
                            mOnSelectBloodGroup.onBloodGroupSelected(0);
                            // setBackground exists from Jelly Bean (API 16) on; older versions use
                            // setBackgroundDrawable, which sets the same drawable.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            // Dismissing right after the listener call means one tap both selects
                            // and closes the menu.
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemB).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemB reports index 1, then takes the theme background and closes
                            // the popup like ItemA.
                            mOnSelectBloodGroup.onBloodGroupSelected(1);

                            // Same API-level branch as the first row, since setBackground is
                            // missing below Jelly Bean.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemC).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemC reports index 2; the listener runs before the popup closes.
                            mOnSelectBloodGroup.onBloodGroupSelected(2);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemD).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemD reports index 3, with the same restyle and dismiss steps as
                            // the rows above.
                            mOnSelectBloodGroup.onBloodGroupSelected(3);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemE).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemE reports index 4.
                            mOnSelectBloodGroup.onBloodGroupSelected(4);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemF).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemF reports index 5.
                            mOnSelectBloodGroup.onBloodGroupSelected(5);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemG).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemG reports index 6.
                            mOnSelectBloodGroup.onBloodGroupSelected(6);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemH).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemH reports index 7, the last index a filter menu can return.
                            mOnSelectBloodGroup.onBloodGroupSelected(7);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            // ItemI's handler is attached even when isFilter has hidden it, but a GONE view
            // receives no taps, so index 8 then never arrives.
            layout.findViewById(R.id.ItemI).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // Index 8 is the highest value onBloodGroupSelected can receive.
                            mOnSelectBloodGroup.onBloodGroupSelected(8);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                vi.setBackground(drawableFromTheme);
                            } else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

        } catch (Exception e) {
            // A failure is only printed. The caller is not told, and a popup already shown before
            // the failure stays open.
            e.printStackTrace();
        }
    }
    /**
     * Follows the same steps as selectBloodGroup but inflates row_distance and wires eight rows,
     * ItemA to ItemH, to indices 0 to 7 on the distance listener. What each index means as a
     * distance is left to that listener. There is no filter flag, so no row is hidden.
     */
    public void selectDistance(View v) {
        try {
            View layout = ((LayoutInflater) Controller.ctx
                    .getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.row_distance, null);
            // Reads the same theme background used by the blood group menu, applied to a row once
            // it is tapped.
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            TypedArray ta = Controller.ctx.obtainStyledAttributes(attrs);
            final Drawable drawableFromTheme = ta.getDrawable(0);
            ta.recycle();
            // Measured unbounded, as in the other menu, before the popup is built.
            layout.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);

            // Focusable for the same reason as the other menu, so the back key can close it.
            final PopupWindow mDropdown = new PopupWindow(layout,
                    WRAP_CONTENT, WRAP_CONTENT, true);
            Drawable background = ContextCompat.getDrawable(Controller.ctx, R.drawable.abc_popup_background_mtrl_mult);
            mDropdown.setBackgroundDrawable(background);

            // Uses the same offsets as the blood group menu, so both popups sit at the same spot
            // relative to their anchors.
            mDropdown.showAsDropDown(v, -CommonFunctions.dp(4f), -CommonFunctions.dp(10f));
            layout.findViewById(R.id.ItemA).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemA reports distance index 0 through OnDistanceSelected, whose
                            // name starts with a capital, unlike the blood group callback.
                            mOnSelectDistance.OnDistanceSelected(0);
                            // setBackground needs Jelly Bean or later; older versions fall back to
                            // setBackgroundDrawable.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            // One tap both reports a choice and closes the distance popup.
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemB).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemB reports distance index 1.
                            mOnSelectDistance.OnDistanceSelected(1);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemC).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemC reports distance index 2.
                            mOnSelectDistance.OnDistanceSelected(2);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemD).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemD reports distance index 3.
                            mOnSelectDistance.OnDistanceSelected(3);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemE).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemE reports distance index 4.
                            mOnSelectDistance.OnDistanceSelected(4);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemF).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemF reports distance index 5.
                            mOnSelectDistance.OnDistanceSelected(5);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemG).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemG reports distance index 6.
                            mOnSelectDistance.OnDistanceSelected(6);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });

            layout.findViewById(R.id.ItemH).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View vi) {
                            // ItemH reports distance index 7, the highest index this menu wires.
                            mOnSelectDistance.OnDistanceSelected(7);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                vi.setBackground(drawableFromTheme);
                            }else {
                                vi.setBackgroundDrawable(drawableFromTheme);
                            }
                            mDropdown.dismiss();
                        }
                    });



        } catch (Exception e) {
            // As with the other menu, the error is only printed and no listener is called for it.
            e.printStackTrace();
        }
    }
    /**
     * Receives the tapped row index 0 to 8; when the menu was opened with isFilter true, only 0 to
     * 7 can arrive.
     */
    public interface OnSelectBloodGroup {
        void onBloodGroupSelected(int position);
    }
    /**
     * Receives the tapped row index 0 to 7 from the distance menu.
     */
    public interface OnSelectDistance {
        void OnDistanceSelected(int position);
    }
}
