/*
 * Supplies the pages of a login pager. Position 0 builds a new login fragment and every other
 * position builds a new registration fragment. The page count is the tabCount given at
 * construction.
 */
package com.welvavik.bloodgroupfinder.pager_adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welvavik.bloodgroupfinder.fragments.LoginFragment;
import com.welvavik.bloodgroupfinder.fragments.RegisterFragment;

public class LoginPagerAdapter extends FragmentStatePagerAdapter {
    LoginFragment mLoginFragment;
    RegisterFragment mRegisterFragment;
    int tabCount;
    Context ctx;

    public LoginPagerAdapter(FragmentManager fm, int tabCount, Context ctx) {
        super(fm);
        this.ctx = ctx;
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment mFragment = null;
        // Any position other than 0 falls to default, so with tabCount 3, positions 1 and 2 would
        // both get a RegisterFragment.
        switch (position) {
            case 0:
                mLoginFragment = new LoginFragment();
                mFragment = mLoginFragment;
                break;
            default:
                mRegisterFragment = new RegisterFragment();
                mFragment = mRegisterFragment;
                break;

        }
        return mFragment;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        // Pages get an empty title, so no title text is shown for any tab.
        return "";
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
