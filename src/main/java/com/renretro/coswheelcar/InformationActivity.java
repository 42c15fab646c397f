/*
 * Shows a profile screen with a custom title bar, three animated logo layers and a gender spinner,
 * and switches between a read-only normal mode and an edit mode. init wires up the views and ends
 * in normal mode. btn_edit calls showEditMode and btn_save calls showNormalMode; these only change
 * visibility and whether the three text fields are enabled. The left title button finishes the
 * activity.
 */
package com.renretro.coswheelcar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class InformationActivity extends AppCompatActivity implements View.OnClickListener{
    String [] genderList;
    private Spinner mSpinnerGender;

    /**
     * 0 in normal mode and 1 in edit mode, set by showNormalMode and showEditMode.
     */
    private int mMode = 0;
    //某些控件在编辑模式下，需要显示对应的选中框
    private View[] mEditArrow = new View[6];

    private View mGroupSave;
    private View mGroupEdit;

    private EditText mEditName;
    private EditText mEditJob;
    private EditText mEditHobby;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_information);

        ActionBar actionBar = getSupportActionBar();
        //隐藏默认的actionbar，使用自定义actionbar
        actionBar.hide();
        init();
        // The font helper is given the decor view, so it reaches everything setContentView
        // inflated.
        CWUtils.applyFontToButton(this,getWindow().getDecorView(), "font/normal.otf");
    }

    public void init(){
        // The back button sits inside the included action_title bar, so it is looked up within
        // that view.
        ImageButton btn = (ImageButton)findViewById(R.id.action_title).findViewById(R.id.btn_left);
        btn.setOnClickListener(this);

        View logo = findViewById(R.id.include_info_logo);
        ImageView img = (ImageView) logo.findViewById(R.id.border);
        // Each of the three logo layers gets its own animation resource with a linear
        // interpolator, so it moves at a constant rate instead of the default easing.
        Animation operatingAnim = AnimationUtils.loadAnimation(this,
                R.anim.set_logo_rotation_border);
        LinearInterpolator line = new LinearInterpolator();
        operatingAnim.setInterpolator(line);

        img.startAnimation(operatingAnim);

        img = (ImageView) logo.findViewById(R.id.light_top);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.set_logo_rotation_top);
        line = new LinearInterpolator();
        operatingAnim.setInterpolator(line);

        img.startAnimation(operatingAnim);


        img = (ImageView) logo.findViewById(R.id.light_bottom);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.set_logo_rotation_bottom);
        line = new LinearInterpolator();
        operatingAnim.setInterpolator(line);

        img.startAnimation(operatingAnim);

        mGroupSave = findViewById(R.id.group_save);
        mGroupEdit = findViewById(R.id.group_edit);

        // Indexes 0 to 5 fill the whole array, which both mode methods iterate over. An id missing
        // from the layout would leave a null entry there.
        mEditArrow[0] = findViewById(R.id.sanjiao1);
        mEditArrow[1] = findViewById(R.id.sanjiao2);
        mEditArrow[2] = findViewById(R.id.sanjiao3);
        mEditArrow[3] = findViewById(R.id.sanjiao4);
        mEditArrow[4] = findViewById(R.id.sanjiao5);
        mEditArrow[5] = findViewById(R.id.sanjiao6);


        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);

        mEditName = (EditText)findViewById(R.id.edit_nickname);
        mEditJob = (EditText)findViewById(R.id.edtext_job);
        mEditHobby = (EditText)findViewById(R.id.edtext_hobby);
        mSpinnerGender = (Spinner)findViewById(R.id.spinner_gender);
        genderList = getResources().getStringArray(R.array.sping_gender);
        // Each drop-down row is inflated fresh from spinner_item_layout and labelled with the
        // genderList string at its position. The closed spinner uses spinner_checked_text.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,R.layout.spinner_checked_text, genderList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view = View.inflate(getContext(), R.layout.spinner_item_layout, null);
                TextView textView = (TextView) view.findViewById(R.id.spinner_item_label);
                ImageView imageView = (ImageView) view.findViewById(R.id.spinner_item_checked_image);

                textView.setText(genderList[position]);

                if (mSpinnerGender.getSelectedItemPosition() == position) {
                }
                return view;

            }


        };
        adapter.setDropDownViewResource(R.layout.spinner_item_layout);
        mSpinnerGender.setAdapter(adapter);

        // The screen always opens read-only.
        showNormalMode();


    }

    /**
     * Hides the save group and the arrows, shows the edit group and disables the three text
     * fields. showEditMode does the reverse.
     */
    private void showNormalMode(){
        mMode = 0;
        mGroupSave.setVisibility(View.INVISIBLE);
        mGroupEdit.setVisibility(View.VISIBLE);
        for ( View v:mEditArrow){
            v.setVisibility(View.INVISIBLE);
        }

        mEditName.setEnabled(false);
        mEditJob.setEnabled(false);
        mEditHobby.setEnabled(false);
    }

    private void showEditMode(){
        mMode = 1;
        mGroupSave.setVisibility(View.VISIBLE);
        mGroupEdit.setVisibility(View.INVISIBLE);
        for ( View v:mEditArrow){
            v.setVisibility(View.VISIBLE);
        }

        mEditName.setEnabled(true);
        mEditJob.setEnabled(true);
        mEditHobby.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_control, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action, and any other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * btn_save only returns to normal mode, and the entered text stays in the fields.
     */
    @Override
    public void onClick(View v) {
        switch ( v.getId() ){
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_save:
                showNormalMode();
                break;
            case R.id.btn_edit:
                showEditMode();
                break;
        }
    }
}
