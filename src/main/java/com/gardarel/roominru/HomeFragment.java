/*
 * Builds the home screen and hides its contacts-permission warning when Tool.READ_CONTACTS_GRANTED
 * is set.
 */
package com.gardarel.roominru;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The flag is read only on creation, so a later grant takes effect once the view is
        // rebuilt.
        if (Tool.READ_CONTACTS_GRANTED) {
            view.findViewById(R.id.contPermissionWarn).setVisibility(View.GONE);
        }
        return view;
    }
}
