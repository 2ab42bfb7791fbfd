/*
 * Lets the user look up a place by name and return it to the calling screen. Every text change
 * starts a background geocoder lookup, and its results replace the shared mLocations list, which
 * the adapter reads directly, so notifyDataSetChanged redraws the rows. Picking a row sets the
 * result to the row's coordinates and title and then closes the activity. Up navigation leaves
 * through NavUtils and sets no result.
 */
package com.fenvono.europe;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.fenvono.europe.location.GoogleLocationEntity;
import com.fenvono.europe.ui.views.TypefaceSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationSearchActivity extends ListActivity {

    /**
     * Written only in onPostExecute on the main thread and read by the adapter for its count, rows
     * and the selected item.
     */
    private ArrayList<GoogleLocationEntity> mLocations = new ArrayList<>();
    private LocationSearchAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_location_search);

        setActionBarTitle(getString(R.string.location));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mAdapter = new LocationSearchAdapter();
        setListAdapter(mAdapter);

        EditText searchQueryView = (EditText) findViewById(R.id.location_search_query);
        searchQueryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Starts a new lookup with the full current text on every change, not only once
                // typing has stopped.
                new GoogleLocationRequest().execute(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller reads the result under the keys "latlng" (a parcelable LatLng) and
                // "locationTitle".
                GoogleLocationEntity item = mAdapter.getItem(position);

                Bundle b = new Bundle();
                b.putParcelable("latlng", item.latlng);
                b.putString("locationTitle", item.locationTitle);

                Intent intent = new Intent();
                intent.putExtras(b);
                // RESULT_OK together with the extras is what the caller gets back once finish
                // closes this screen.
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes back to the parent activity without setting a result.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    public void setActionBarTitle(String title) {
        SpannableString s = new SpannableString(title);
        // Applies the custom typeface span over the whole title, from index 0 to its length.
        s.setSpan(new TypefaceSpan(this, "museo_slab.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        getActionBar().setTitle(s);
    }

    private class LocationSearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLocations.size();
        }

        @Override
        public GoogleLocationEntity getItem(int position) {
            return mLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, because the entries have no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a row only when there is no recycled view to reuse; a reused row just has
            // its title replaced.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_row_location_search, null);
            }

            TextView locationTitle = (TextView) convertView.findViewById(R.id.location_title);
            locationTitle.setText(getItem(position).locationTitle);

            return convertView;
        }
    }

    /**
     * Runs the geocoder lookup off the main thread and updates the list in onPostExecute, which
     * runs on the main thread.
     */
    private class GoogleLocationRequest extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... params) {

            // Get the text of the search query
            String query = params[0];

            // Instantiate a gecoding instance.
            Geocoder geocoder = new Geocoder(LocationSearchActivity.this);

            // Get the location matching the query
            List<Address> addresses = null;
            try {
                // Asks for at most 20 matches; on IOException the stack trace is printed and the
                // result stays null.
                addresses = geocoder.getFromLocationName(query, 20);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);

            // A null result keeps the previous rows, while an empty result list clears them.
            if (addresses != null) {

                mLocations.clear();

                for (Address address : addresses) {
                    GoogleLocationEntity locationEntity = new GoogleLocationEntity();

                    // Build the location title
                    String locationTitle = "";
                    ArrayList<String> locationTitleData = new ArrayList<>();

                    // The title is built from the first address line, the locality and the
                    // country, in that order, and any part that is null is skipped.
                    String streetName = address.getAddressLine(0);
                    String cityName = address.getLocality();
                    String countryName = address.getCountryName();

                    if (streetName != null)
                        locationTitleData.add(streetName);

                    if (cityName != null)
                        locationTitleData.add(cityName);

                    if (countryName != null)
                        locationTitleData.add(countryName);

                    // Joins the parts with ", " and no trailing separator, for example "Main St
                    // 1", "Berlin", "Germany" gives "Main St 1, Berlin, Germany"; with no parts
                    // the title stays empty.
                    for (int i = 0; i < locationTitleData.size(); i++) {
                        if (i == (locationTitleData.size() - 1)) {
                            locationTitle += locationTitleData.get(i);
                        } else {
                            locationTitle += locationTitleData.get(i) + ", ";
                        }
                    }


                    locationEntity.locationTitle = locationTitle;
                    locationEntity.latlng = new LatLng(address.getLatitude(), address.getLongitude());
                    mLocations.add(locationEntity);
                }

                // Redraws the list from the refilled mLocations.
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
