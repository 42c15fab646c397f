/*
 * Declares only a listener interface; with no onCreateView, Fragment's default gives it no view.
 */
package com.renretro.coswheelcar;

import android.net.Uri;
import android.support.v4.app.Fragment;

public class CommunityFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        public void onCommunityFragmentInteraction(Uri uri);
    }
}
