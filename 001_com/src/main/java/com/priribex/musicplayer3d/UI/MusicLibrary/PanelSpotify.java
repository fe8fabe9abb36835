/*
 * Search panel that sends the typed text to the Spotify Web API track search and lists the tracks
 * it returns. The constructor inflates panel_spotify into this frame and routes clicks on the
 * search and Spotify buttons to onClick. A search click encodes the query and adds a GET request
 * to a Volley queue that is created on first use. The response body goes to showResults, which
 * parses each item into a Track and binds the list through a TrackAdapter. An empty result hides
 * the list and shows a message, and the Spotify button only opens a coming-soon dialog.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.priribex.library.AndroidUtils;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.R;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanelSpotify
        extends FrameLayout
        implements View.OnClickListener
{
    private EditText searchInput;
    private XImageView searchButton;
    private ListView resultList;
    private TextView messageView;
    private Button spotifyButton;
    private RequestQueue requestQueue;

    public PanelSpotify (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        new WeakReference<View>(this);
        // -1 is MATCH_PARENT for both width and height, so the panel fills its parent.
        setLayoutParams(new LayoutParams(-1,-1));

        LayoutInflater inf = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below can reach them.
        inf.inflate(R.layout.panel_spotify, this, true);
        searchInput = (EditText) findViewById(R.id.spotify_search_input);
        (searchButton = (XImageView) findViewById(R.id.spotify_search_button)).setOnClickListener(this);
        resultList = (ListView) findViewById(R.id.spotify_result_list);
        messageView = (TextView) findViewById(R.id.spotify_message);
        (spotifyButton = (Button) findViewById(R.id.spotify_button)).setOnClickListener(this);
    }

    /**
     * Expects a body whose "tracks" object holds an "items" array; any parse error is logged and
     * leaves the previous list and message as they were.
     */
    private void showResults (String apiResult)
    {
        try
        {
            JSONObject apiResultJsonObject = new JSONObject(apiResult);
            JSONObject trackList = (JSONObject)apiResultJsonObject.get("tracks");
            JSONArray items = trackList.getJSONArray("items");

            if (items.length()==0)
            {
                messageView.setVisibility(VISIBLE);
                // Shows the raw text still in the input field, not the encoded query, so a search
                // for daft punk reads 'daft punk' rather than 'daft+punk'.
                messageView.setText(AndroidUtils.getStringResource(getContext(),R.string.spotify_no_result_for) + " '" + searchInput.getText().toString() + "'");
                // Dropping the adapter removes the rows of a previous search before the list is
                // hidden.
                resultList.setAdapter(null);
                resultList.setVisibility(GONE);
            }
            else
            {
                ArrayList<Track> tracks = new ArrayList<>(items.length());
                for (int i=0; i<items.length(); i++)
                {

                    JSONObject item = (JSONObject) items.get(i);
                    AndroidUtils.logInfoFormat("[%d]  Name=%s  URI = %s",i,item.get("name"),item.get("uri"));
                    // Track catches its own parse errors, so an item that has the name and uri
                    // needed by the log line above becomes a row even when its other fields are
                    // malformed.
                    tracks.add(new Track(item));
                }
                messageView.setVisibility(GONE);
                resultList.setVisibility(VISIBLE);
                resultList.setAdapter(new TrackAdapter(getContext(), 0, tracks));
            }
        }
        catch (Exception e)
        {
            AndroidUtils.logInfoFormat("Error: %s", e.getMessage());
        }
    }

    @Override
    public void onClick (View v)
    {
        // Clicks are told apart by comparing the clicked view with the stored button fields.
        if (v.equals(spotifyButton))
        {
            CommonUtils.createTextDialog(MainActivity.getInstance(), "Spotify : Coming Soon", AndroidUtils.getStringResource(getContext(), R.string.coming_soon_message),
                    AndroidUtils.getStringResource(getContext(),R.string.ok),null,true);
        }
        else if ( v.equals(searchButton))
        {
            String searchText = searchInput.getText().toString().trim();
            // A blank or whitespace-only query sends nothing.
            if (searchText.length()==0) return;
            // Uri.encode turns each space into %20, which is then rewritten as +, so "daft punk"
            // becomes "daft+punk" in the query string.
            searchText = Uri.encode(searchText).replace("%20", "+");
            // The queue is built on the first search and reused by every later one.
            if (requestQueue == null) requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());

            // Locale.US keeps the formatting independent of the device locale; results start at
            // offset 0 and are capped at 30 tracks.
            final String url = String.format(Locale.US,
                    "https://api.spotify.com/v1/search?query=%s&type=track&offset=0&limit=30",
                    searchText);

            AndroidUtils.logInfoFormat("URL = %s",url);


            // Method 0 is Volley's GET; Volley delivers both callbacks on the main thread, which
            // lets showResults change views directly.
            StringRequest stringRequest = new StringRequest(0, url, new Response.Listener<String>()
            {
                @Override
                public void onResponse (String response)
                {
                    showResults(response);
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse (VolleyError error)
                {
                    // Failures are only logged, with the HTTP status when a response exists and
                    // null otherwise; the screen is not updated.
                    AndroidUtils.logInfoFormat("Error --->>>>> %s (%s)", error.toString(), error.networkResponse != null ? error.networkResponse.statusCode : null);
                }
            })
            {
                @Override
                public Map<String,String> getHeaders () throws AuthFailureError
                {
                    // Returns an empty map, so the request carries no extra headers.
                    Map<String,String> params = new HashMap<>(1);
                    return params;
                }
            };

            requestQueue.add(stringRequest);
        }
    }

    /**
     * Display fields for one result row, all kept as strings so the adapter can show them without
     * further checks.
     */
    private static class Track
    {
        String title, album, artists, durationMs, imageUrl;

        Track (JSONObject trackObject)
        {
            // Every field starts empty, so any field the parse below does not reach still reads as
            // "" in the adapter.
            title = album = artists = durationMs = imageUrl = "";
            // Fields are filled in order, so an exception keeps the values already read and leaves
            // later ones empty; a missing "artists" array, for example, leaves artists, duration
            // and image blank.
            try
            {
                title = trackObject.getString("name");
                JSONObject albumObject = (JSONObject)trackObject.getJSONObject("album");
                album = albumObject.getString("name");
                JSONArray artistArray = trackObject.getJSONArray("artists");
                for (int i=0; i<artistArray.length(); i++)
                {
                    // Names are joined with a comma and a space, so artists A and B give "A, B".
                    if (this.artists.length()>0) this.artists += ", ";
                    JSONObject artistObject = artistArray.getJSONObject(i);
                    this.artists += artistObject.getString("name");
                }
                // getString returns the number in text form, such as "215000", and the adapter
                // parses it back to a long.
                durationMs = trackObject.getString("duration_ms");
                trackObject.getString("uri");
                // Only the first entry of the album's images array is used.
                imageUrl = trackObject.getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url");
            }
            catch (Exception e)
            {
                // On any failure the title is replaced by CommonUtils.getOrUnknown(""), even if it
                // had already been read.
                title = CommonUtils.getOrUnknown("");
            }
        }
    }

    /**
     * Binds Track objects to spotify_track_row views; the list passed in is the same one given to
     * ArrayAdapter.
     */
    private static class TrackAdapter
            extends ArrayAdapter<Track>
    {
        private Context context;
        private ArrayList<Track> tracks;

        public TrackAdapter (Context context, int resource,
                             ArrayList<Track> tracks)
        {
            super(context, resource, tracks);
            this.context = context;
            this.tracks = tracks;
        }

        @Override
        public int getCount ()
        {
            return tracks.size();
        }

        @Override
        public long getItemId (int position)
        {
            // The row's position doubles as its id.
            return position;
        }

        @Override
        public View getView (final int position, View convertView, ViewGroup parent)
        {
            // A row is inflated only when the ListView has none to recycle; a recycled row keeps
            // its click listener and is rebound below.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.spotify_track_row, null);
                convertView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick (View view)
                    {
                        ((Integer)view.getTag()).intValue();
                    }
                });
            }
            // The tag is reset on every bind, so a recycled row reports its current position and
            // not the one it was created for.
            convertView.setTag(position);
            final Track track = tracks.get(position);
            TextView numberText = (TextView) convertView.findViewById(R.id.spotify_row_number);
            // The number column is hidden in every row.
            numberText.setVisibility(View.GONE);
            TextView titleText = (TextView) convertView.findViewById(R.id.spotify_row_title);
            titleText.setText(track.title);
            TextView albumText = (TextView) convertView.findViewById(R.id.spotify_row_album);
            albumText.setText(track.album);
            TextView infoText = (TextView) convertView.findViewById(R.id.spotify_row_artists);
            infoText.setText(track.artists);
            XImageView thumbImage = (XImageView)convertView.findViewById(R.id.spotify_row_image);
            // Clearing the image first keeps a recycled row from showing the previous track's
            // cover while Glide loads the new one.
            thumbImage.setImageBitmap(null);
            thumbImage.setImageUrlThroughGlide(Uri.parse(track.imageUrl));

            TextView durationText = (TextView) convertView.findViewById(R.id.spotify_row_duration);
            // An empty duration string shows nothing and is never passed to Long.parseLong.
            durationText.setText(track.durationMs.length() > 0 ? CommonUtils.formatDuration(Long.parseLong(track.durationMs)) : "");

            return convertView;
        }
    }


}
