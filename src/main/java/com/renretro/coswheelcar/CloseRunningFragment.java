package com.renretro.coswheelcar;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CloseRunningFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CloseRunningFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CloseRunningFragment extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;
    private View mViewContent;
    private TextView mMileage;
    private TextView mMileUnit;
    private TextView mWholeTime;
    private TextView mWholeTimeSecond;
    private TextView mMaxspeed;
    private TextView mAveragespeed;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment CloseRunningFragment.
     */
    public static CloseRunningFragment newInstance(String param1, String param2) {
        // Both parameters are ignored, and no arguments bundle is set.
        return new CloseRunningFragment();
    }

    public CloseRunningFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mViewContent = inflater.inflate(R.layout.layout_main_close, container, false);
        // The data views sit inside an included layout, so they are found through that container.
        View data = mViewContent.findViewById(R.id.include_running_data);
        mMileage = (TextView) data.findViewById(R.id.text_mileage);
        mMileUnit = (TextView) data.findViewById(R.id.milage_unit);
        mWholeTime = (TextView) data.findViewById(R.id.text_wholetime);
        mWholeTimeSecond = (TextView) data.findViewById(R.id.text_wholetime_second);
        mMaxspeed = (TextView) data.findViewById(R.id.text_maxspeed);
        mAveragespeed = (TextView) data.findViewById(R.id.text_averagespeed);

        View includeButton = mViewContent.findViewById(R.id.btn_end_strip);
        // The red background goes on the included container, not on the button itself.
        includeButton.setBackground(getResources().getDrawable(R.drawable.shape_round_button_red));

        Button btn = (Button) includeButton.findViewById(R.id.button);
        btn.setText(R.string.close_trip);
        btn.setOnClickListener(this);

        //Start with zero values.
        updateData(0, 0, 0, 0);

        // Only Buttons get this font. The data TextViews keep their layout font.
        CWUtils.applyFontToButton(getActivity(), mViewContent, "font/normal.otf");
        return mViewContent;
    }

    /**
     * wholeTime is in seconds. Example: 3725 shows "01:02" and ":05". Mileage below 1000 shows in
     * m, otherwise in km with two decimals, so 1530 shows "1.53". Speeds are divided by 1000 and
     * shown with one decimal, so 12500 shows "12.5".
     */
    public void updateData(int mileage, int wholeTime, int maxSpeed, int averageSpeed) {
        int hour = wholeTime / 3600;
        int minutes = (wholeTime % 3600) / 60;
        int seconds = wholeTime % 60;
        mWholeTime.setText(String.format("%02d:%02d", hour, minutes));
        mWholeTimeSecond.setText(String.format(":%02d", seconds));

        if (mileage < 1000) {
            mMileage.setText(mileage+"");
            mMileUnit.setText("m");
        } else {
            mMileage.setText(String.format("%.2f", mileage / 1000.0f));
            mMileUnit.setText("km");
        }

        mMaxspeed.setText(String.format("%.1f", maxSpeed / 1000.0f));
        mAveragespeed.setText(String.format("%.1f", averageSpeed / 1000.0f));

    }

    /**
     * The uri is ignored.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onCloseRunningFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with this message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detach do nothing. Both callers check for null.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button://It is end trip
                showEndTrip();
                break;
            default:
                break;
        }
    }

    public void showEndTrip() {
        if (mListener != null) {
            mListener.onCloseRunningFragmentInteraction();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onCloseRunningFragmentInteraction();
    }



}
