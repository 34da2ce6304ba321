/*
 * Supplies a pager with one freshly built CurtainThemeFragment for each entry of
 * CurtainDrawables.curtainDrawables, passing the page index in a "position" argument; only the
 * visible page is resumed, and off-screen fragments can be destroyed with their state saved.
 */
package ui.theme.pager;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.solvira.Utilities.CurtainDrawables;
import com.solvira.fragment.CurtainThemeFragment;

/**
 * One CurtainThemeFragment a theme, told its position through the "position" argument.
 */
public class ThemePagerAdapter extends FragmentStatePagerAdapter {

    public ThemePagerAdapter(FragmentManager fragmentManager, Context context, Button applyButton) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        CurtainThemeFragment fragment = new CurtainThemeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count follows the drawable array's length, so adding an entry there adds a
        // page.
        return CurtainDrawables.curtainDrawables.length;
    }
}
