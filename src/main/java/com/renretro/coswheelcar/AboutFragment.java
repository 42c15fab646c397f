/*
 * Inflates the About layout and fills its version label with the versionName that the package
 * manager reports for this app's own package.
 */
package com.renretro.coswheelcar;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The About page: the app's name and its version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView version = (TextView) view.findViewById(R.id.about_version);
        try {
            // The lookup is for the app's own package name. If it fails, the label keeps the text
            // from the layout.
            String name = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version, name));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    public interface OnFragmentInteractionListener {
        public void onAboutFragmentInteraction(Uri uri);
    }
}
