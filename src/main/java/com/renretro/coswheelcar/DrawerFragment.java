/*
 * Lists the drawer's page titles and passes each tapped row's position to the attached activity,
 * which must implement OnFragmentInteractionListener. The listener is taken in onAttach and
 * cleared in onDetach, so a tap that arrives while detached is dropped.
 */
package com.renretro.coswheelcar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The sliding drawer's page list. A tap hands its position, in MainSlidingActivity.Index_Page
 * order, to the host activity.
 */
public class DrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Order is the contract: the tapped position is the index into this array, so 0 is home and 4
     * is about. Reordering it changes which page each position opens.
     */
    private static final int[] PAGE_TITLES = {R.string.home, R.string.locus, R.string.setup, R.string.store, R.string.about};

    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);

        // String ids are resolved each time the view is created, so the titles follow the current
        // locale.
        String[] titles = new String[PAGE_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(PAGE_TITLES[i]);
        }
        ListView list = (ListView) view.findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.fragment_drawer_item, titles));
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            // Only the position is passed on; the row id is ignored.
            mListener.onFragmentInteraction(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity without the interface fails here, as soon as it is attached, with a
            // message that names it.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to its old activity, and the null
        // check in onItemClick skips taps.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int position);
    }
}
