/*
 * Builds the profile screen and puts in its userName text what Tool.varGet returns for the key
 * "login".
 */
package com.gardarel.roominru;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ProfileFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        TextView name = view.findViewById(R.id.userName);
        // requireContext throws when the fragment is detached, which it is not while onCreateView
        // runs.
        name.setText(Tool.varGet(requireContext(), "login"));
        return view;
    }
}
