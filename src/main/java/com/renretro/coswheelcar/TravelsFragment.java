/*
 * Shows the recorded trips one day at a time. A JSON map from day numbers to record ids is loaded
 * once, each record file is parsed into a TravelData, and TravelAdapter draws one row per trip.
 * The left and right buttons move mCurPage through the ascending day keys and call getData again,
 * which refills mData and rewrites the date and day-total views. The adapter reads the fragment's
 * mData field directly, so replacing that list and calling notifyDataSetChanged switches the
 * visible day.
 */
package com.renretro.coswheelcar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelsFragment extends Fragment implements View.OnClickListener
{
    private OnFragmentInteractionListener mListener;

    /**
     * Trips of the day on screen. It is replaced on every page change and read by TravelAdapter
     * through this outer field.
     */
    private List<TravelData> mData = new ArrayList<TravelData>();
    private ListView mListView;
    private View mViewContent;
    private TextView mWholeMile;
    private TextView mMileUnit;
    private TextView mTextDate;
    private Button mLeftBtn;
    private Button mRightBtn;
    private TravelAdapter mListAdapter;
    /**
     * Day numbers taken from the map's keys and sorted ascending; a page is an index into this
     * list.
     */
    private List<Integer> mDayKeys=new ArrayList<Integer>();
    private int mCurrentSelectedPosition=0;
    /**
     * Number of keys in the map, set on the first load.
     */
    private int mMaxPage = 0;
    /**
     * Index into mDayKeys of the day on screen; onClick keeps it within 0..size-1.
     */
    private int mCurPage = 0;
    /**
     * Parsed map file, cached after the first successful read so later page changes only read the
     * trip files.
     */
    private JSONObject mMapData=null;

    public static TravelsFragment newInstance(String param1, String param2)
    {
        return new TravelsFragment();
    }

    public TravelsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mViewContent =  inflater.inflate(R.layout.layout_travel, container, false);

        View logo=mViewContent.findViewById(R.id.include_info_logo);
        ImageView imgLogo=(ImageView)logo.findViewById(R.id.border);
        // Each of the three logo layers gets its own rotation animation, and the linear
        // interpolator keeps each spin at a constant speed instead of easing in and out.
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.set_logo_rotation_border);
        LinearInterpolator line = new LinearInterpolator();
        operatingAnim.setInterpolator(line);
        imgLogo.startAnimation(operatingAnim);

        ImageView imgLogo1=(ImageView)logo.findViewById(R.id.light_top);
        operatingAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.set_logo_rotation_top);
        LinearInterpolator line1 = new LinearInterpolator();
        operatingAnim.setInterpolator(line1);
        imgLogo1.startAnimation(operatingAnim);

        ImageView imgLogo2=(ImageView)logo.findViewById(R.id.light_bottom);
        operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.set_logo_rotation_bottom);
        LinearInterpolator line2 = new LinearInterpolator();
        operatingAnim.setInterpolator(line2);
        imgLogo2.startAnimation(operatingAnim);

        mWholeMile = (TextView)mViewContent.findViewById(R.id.text_wholemiles);
        mMileUnit = (TextView)mViewContent.findViewById(R.id.km);
        mTextDate = (TextView)mViewContent.findViewById(R.id.text_date);
        mLeftBtn = (Button)mViewContent.findViewById(R.id.btn_on_left);
        mLeftBtn.setOnClickListener(TravelsFragment.this);

        mRightBtn = (Button)mViewContent.findViewById(R.id.btn_on_right);
        mRightBtn.setOnClickListener(TravelsFragment.this);
        mListView = (ListView)mViewContent.findViewById(R.id.travel_listview);
        // On a read or parse failure the trace is printed and mData stays the empty list, so the
        // list shows no rows.
        try
        {
            mData = getData(mCurPage);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }catch (IOException e)
        {
            e.printStackTrace();
        }

        mListAdapter = new TravelAdapter(getActivity(),mData);
        mListView.setAdapter(mListAdapter);
        mListView.setDivider(getResources().getDrawable(R.drawable.shape_line_drawer));
        mListView.setDividerHeight(1);
        CWUtils.applyFontToButton(getActivity(), mViewContent, "font/normal.otf");
        return mViewContent;
    }

    /**
     * Builds the trip list for one day and updates the date and day-total views. The page is an
     * index into the ascending day keys and must lie in 0..mDayKeys.size()-1.
     */
    private List<TravelData> getData(int page) throws JSONException,IOException
    {
        List<TravelData> list = new ArrayList<TravelData>();

        if(mMapData==null)
        {
            String mapStr=null;
            try
            {
                // If the map file can't be read, an empty list is returned and mMapData stays
                // null, so the next call tries the read again.
                mapStr = CWUtils.getFileString(Constants.mapDataFile);
            } catch (IOException e)
            {
                e.printStackTrace();
                return list;
            }

            mMapData=new JSONObject(mapStr);
            // The first load always starts at the earliest day, whatever page was asked for.
            page = mCurPage = 0;
            mMaxPage = mMapData.length();
            mDayKeys.clear();
        }

        if(mCurPage<= mMaxPage&&mCurPage>=0)
        {
            // Keys are re-read and re-sorted on every call, not only on the first load.
            mDayKeys.clear();

            Iterator it= mMapData.keys();

            while(it.hasNext())
            {
                String key = it.next().toString();
                mDayKeys.add(Integer.parseInt(key));
            }

            // Ascending numeric order puts the earliest day at page 0; keys 3, 1, 2 become 1, 2,
            // 3.
            Collections.sort(mDayKeys, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    int key1 = (int) o1;
                    int key2 = (int) o2;
                    return key1-key2;
                }
            });


            Integer dayKey=null;
            if(mDayKeys.size()!=0)
            {
                // A day's map value is an array of record ids, and each id is also the name of the
                // file holding that trip's JSON.
                dayKey =mDayKeys.get(page);
                JSONArray array =  mMapData.getJSONArray(dayKey.toString());
                int wholeDistance=0;
                for(int i=0;i<array.length();i++)
                {
                    int recordId=array.getInt(i);
                    String info = CWUtils.getFileString(recordId+"");
                    JSONObject jsonObjMile = new JSONObject(info);

                    TravelData m = new TravelData();
                    // Each trip field must hold an integer, and imagename must hold a string, or
                    // the cast throws.
                    m.averageSpeed = (Integer) jsonObjMile.get("averagespeed");
                    m.costTime = (Integer) jsonObjMile.get("costtime");
                    m.beginTime= (Integer) jsonObjMile.get("begintime");
                    m.distance = (Integer) jsonObjMile.get("mileage");
                    // Sum of the day's trip distances, in the same unit as mileage, which is shown
                    // as metres below 1000.
                    wholeDistance+=m.distance;
                    m.maxSpeed = (Integer) jsonObjMile.get("maxspeed");
                    m.saveTime = (Integer) jsonObjMile.get("savetime");
                    m.imgResName=(String)jsonObjMile.get("imagename");
                    list.add(m);
                }
                // The day number is turned into seconds for CWUtils.toLocalTime; for example, day
                // 2 gives 172800. Only the text before the first space of the result is shown.
                String date=CWUtils.toLocalTime(dayKey*3600*24+"");
                mTextDate.setText(date.split(" ")[0]);

                // Totals of 1000 and up are shown in km with one decimal, so 1500 gives 1.5 km;
                // smaller totals show as whole metres, such as 800 m.
                if(wholeDistance>=1000)
                {
                    mWholeMile.setText(String.format("%.1f",(float)wholeDistance/1000));
                    mMileUnit.setText("km");
                }
                else
                {
                    mWholeMile.setText(String.format("%d",wholeDistance));
                    mMileUnit.setText("m");
                }

            }
        }

        return list;
    }

    public void onButtonPressed(Uri uri)
    {
        if (mListener != null)
        {
            mListener.onTravelFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement the listener. If it doesn't, a ClassCastException
            // naming the activity is thrown at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing after the fragment leaves its activity.
        mListener = null;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_on_left:
            {
                try
                {
                    // Stepping left stops at the earliest day instead of going below page 0.
                    mCurPage--;
                    if(mCurPage<0)
                    {
                        mCurPage=0;
                    }

                    mData = getData(mCurPage);
                    // The adapter reads mData itself, so this refresh is enough to show the new
                    // day's trips.
                    mListAdapter.notifyDataSetChanged();
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }catch (IOException e)
                {
                    e.printStackTrace();
                }
                break;
            }

            case R.id.btn_on_right:
            {
                try
                {
                    mCurPage++;
                    // Stepping right stops at the last day key.
                    if(mCurPage>= mDayKeys.size())
                    {
                        mCurPage= mDayKeys.size()-1;
                    }

                    mData = getData(mCurPage);
                    mListAdapter.notifyDataSetChanged();
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }catch (IOException e)
                {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public interface OnFragmentInteractionListener
    {
        public void onTravelFragmentInteraction(Uri uri);
    }

    /**
     * Draws one row for each TravelData in the fragment's current mData, reusing recycled rows
     * through ViewHolder.
     */
    public class TravelAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public TravelAdapter(Context context, List<TravelData> data)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CWUtils.Log("####################################");
            ViewHolder holder = null;
            // A new row is inflated and its child views are looked up once; a recycled row gets
            // them back from its tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_item_travel, null);
                holder.distance = (TextView)convertView.findViewById(R.id.travel_distance);
                holder.distanceUnit = (TextView)convertView.findViewById(R.id.travel_distance_unit);
                holder.time = (TextView)convertView.findViewById(R.id.time);
                holder.saveTime = (TextView)convertView.findViewById(R.id.save_time);
                holder.saveTimeUnit=(TextView)convertView.findViewById(R.id.save_time_unit);
                holder.mileage = (TextView)convertView.findViewById(R.id.mileage);
                holder.mileageUnit = (TextView)convertView.findViewById(R.id.mileage_unit);

                holder.costTime = (TextView)convertView.findViewById(R.id.cost_time);
                holder.costTimeUnit = (TextView)convertView.findViewById(R.id.cost_time_seconds);
                holder.maxSpeed = (TextView)convertView.findViewById(R.id.max_speed);
                holder.maxSpeedUnit = (TextView)convertView.findViewById(R.id.max_speed_unit);
                holder.averageSpeed = (TextView)convertView.findViewById(R.id.average_speed);
                holder.averageSpeedUnit = (TextView)convertView.findViewById(R.id.average_speed_unit);
                holder.img = (ImageView)convertView.findViewById(R.id.image_trace);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            TravelData td = mData.get(position);

            // The same distance fills both the distance and mileage fields. From 1000 up it
            // switches to km with one decimal, so 2500 gives 2.5 km.
            if(td.distance>=1000)
            {
                holder.distance.setText(String.format("%.1f",(float)td.distance/1000));
                holder.distanceUnit.setText("km");

                holder.mileage.setText(String.format("%.1f", (float)td.distance/1000));
                holder.mileageUnit.setText("km");
            }
            else
            {
                holder.distance.setText(""+td.distance);
                holder.distanceUnit.setText("m");

                holder.mileage.setText(""+td.distance);
                holder.mileageUnit.setText("m");
            }

            // beginTime modulo one day gives the seconds since that day began. For example, 90061
            // gives 3661, which is hour 1 and minute 1, shown as 1:1 because the format does not
            // zero-pad.
            int secondOfDay=td.beginTime%(3600*24);
            int hour=secondOfDay/3600;
            int minute=(secondOfDay%3600)/60;

            holder.time.setText(String.format("%d:%d",hour,minute));
            // Durations of 60 seconds and up are shown in minutes with one decimal, so 90 gives
            // 1.5 m; shorter ones stay in seconds.
            if(td.saveTime>=60)
            {
                holder.saveTime.setText(String.format("%.1f",(float)td.saveTime/60));
                holder.saveTimeUnit.setText("m");
            }
            else
            {
                holder.saveTime.setText(""+td.saveTime);
                holder.saveTimeUnit.setText("s");
            }

            if(td.costTime>=60)
            {
                holder.costTime.setText(String.format("%.1f", (float)td.costTime/60));
                holder.costTimeUnit.setText("m");
            }
            else
            {
                holder.costTime.setText(""+td.costTime);
                holder.costTimeUnit.setText("s");
            }

            // Speeds are divided by 1000 and labelled km/h, so 25000 gives 25.0.
            holder.maxSpeed.setText(String.format("%.1f", (float)td.maxSpeed/1000));
            holder.maxSpeedUnit.setText("km/h");

            holder.averageSpeed.setText(String.format("%.1f", (float)td.averageSpeed/1000));
            holder.averageSpeedUnit.setText("km/h");

            // The trip image is read from disk on every bind. When none is found it is hidden with
            // INVISIBLE, so the row keeps its layout space.
            Bitmap bm= CWUtils.getDiskBitmap(td.imgResName);
            if(bm==null)
            {
                holder.img.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.img.setVisibility(View.VISIBLE);
                holder.img.setImageBitmap(bm);
            }

            return convertView;
        }

    }

    /**
     * Holds the child views of one row, so a recycled row can be refilled without looking them up
     * again.
     */
    public final class ViewHolder
    {
        public TextView averageSpeed;
        public TextView averageSpeedUnit;
        public TextView maxSpeed;
        public TextView maxSpeedUnit;
        public TextView costTime;
        public TextView costTimeUnit;
        public TextView mileage;
        public TextView mileageUnit;
        public TextView distance;
        public TextView distanceUnit;
        public TextView time;
        public TextView saveTime;
        public TextView saveTimeUnit;
        public ImageView img;
    }

    /**
     * Values of one trip as read from its record file. getView shows distance as metres, the times
     * as seconds, and the speeds divided by 1000 as km/h.
     */
    public class TravelData
    {
        public int id;
        public int averageSpeed;
        public int distance;
        public int saveTime;
        public int beginTime;
        public int costTime;
        public String imgResName;
        public int maxSpeed;
    }
}
