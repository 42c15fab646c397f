/*
 * Inflates the store layout and nothing else; its listener interface declares no methods.
 */
package com.renretro.coswheelcar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Store page, offered for Chinese locales: a short notice.
 */
public class StoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    public interface OnFragmentInteractionListener {
    }
}
