/*
 * Geocodes the typed destination to at most one address. On a match it opens GuideActivity with
 * that address's latitude, longitude and the typed text, then closes itself. With no match it
 * shows a toast naming the text. The keyboard's search action and the button both lead to
 * search(). From API 33 the result comes back asynchronously and is posted to the UI thread before
 * showResult runs; below that the lookup blocks the calling thread.
 */
package com.renretro.coswheelcar;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Looks up a typed destination with Geocoder and opens GuideActivity for the first match.
 */
public class SearchActivity extends FragmentActivity implements View.OnClickListener {

    private EditText mInput;
    /**
     * Created once in onCreate and reused for every search.
     */
    Geocoder mGeocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mGeocoder = new Geocoder(this);

        mInput = (EditText) findViewById(R.id.search_input);
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    // Returning true consumes the search action. Any other action returns false,
                    // so the default editor handling still runs.
                    return true;
                }
                return false;
            }
        });
        Button searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);

        CWUtils.applyFontToButton(this, getWindow().getDecorView(), "font/normal.otf");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn:
                search();
                break;
        }
    }

    private void search() {
        // Final so the listener's callbacks can use it. Trimming means "  Paris " is looked up as
        // "Paris".
        final String name = mInput.getText().toString().trim();
        // Blank or whitespace-only input does nothing: no lookup and no toast.
        if (name.isEmpty()) return;

        // From API 33 the lookup answers through a listener, on a thread of its own.
        if (Build.VERSION.SDK_INT >= 33) {
            mGeocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    // showResult shows a toast and starts an activity, so it must run on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(name, addresses);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A geocoder error is reported exactly like an empty result.
                            showResult(name, null);
                        }
                    });
                }
            });
        } else {
            try {
                // The blocking call runs on whatever thread called search(); here that is the UI
                // thread, since only the click and editor listeners call it.
                showResult(name, mGeocoder.getFromLocationName(name, 1));
            } catch (IOException e) {
                showResult(name, null);
            }
        }
    }

    private void showResult(String name, List<Address> addresses) {
        // Null (from an error) and an empty list both mean not found.
        if (addresses == null || addresses.isEmpty()) {
            Toast.makeText(this, getString(R.string.search_not_found, name), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the first address is used, and maxResults of 1 asks for no more.
        Address address = addresses.get(0);
        Intent intent = new Intent(this, GuideActivity.class);
        intent.putExtra("lat", address.getLatitude());
        intent.putExtra("long", address.getLongitude());
        intent.putExtra("destination", name);
        startActivity(intent);
        // finish() removes the search screen from the back stack, so leaving the guide does not
        // return to it.
        finish();
    }
}
