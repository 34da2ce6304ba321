/*
 * Shows one curtain theme image picked by a position passed in through the fragment arguments, and
 * tapping that image broadcasts the position with the action "change_curtain" so a running curtain
 * can switch to it. setArguments must run before onCreateView, because the view reads
 * selectedPosition to choose the drawable.
 */
package com.solvira.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.solvira.R;
import com.solvira.Utilities.CurtainDrawables;

public class CurtainThemeFragment extends Fragment implements View.OnClickListener {
    int selectedPosition;
    View rootView;

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.set, container, false);
        ImageView imageViewUnlocked = rootView.findViewById(R.id.curtainImages);
        ImageView imageViewLocked = rootView.findViewById(R.id.curtainImagesLocked);

        imageViewUnlocked.setOnClickListener(v -> {
            // Previews the selected theme on a running curtain.
            Intent intent = new Intent();
            intent.setAction("change_curtain");
            intent.putExtra("theme", selectedPosition);
            requireContext().sendBroadcast(intent);
        });

        // selectedPosition must be a valid index into curtainDrawables or this throws.
        imageViewUnlocked.setImageResource(CurtainDrawables.curtainDrawables[selectedPosition]);

        return rootView;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Bundle.getInt gives 0 when "position" is absent, so the first theme is used; a null args
        // throws here.
        selectedPosition = args.getInt("position");
        Log.e("int position", selectedPosition + "");
    }
}
