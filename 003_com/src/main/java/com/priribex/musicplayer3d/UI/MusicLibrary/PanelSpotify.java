/*
 * Search panel that sends the typed text as a track query to the Spotify Web API search endpoint
 * and lists up to 30 matching tracks. A tap on the search icon builds a GET request and adds it to
 * a Volley queue that is created on first use. The response listener hands the raw JSON to
 * showResults, which turns tracks.items into SpotifyTrack objects and binds them through
 * TrackAdapter, or shows a no-result message when the array is empty. The other button only shows
 * a coming-soon dialog.
 */
package com.priribex.musicplayer3d.UI.MusicLibrary;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import volley.AuthFailureError;
import volley.RequestQueue;
import volley.Response;
import volley.VolleyError;

import volleytoolbox.StringRequest;
import volleytoolbox.Volley;

import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanelSpotify extends FrameLayout implements View.OnClickListener
{
  private XImageView searchIcon;
  private EditText queryField;
  private TextView statusText;
  private ListView resultsList;
  private Button spotifyButton;
  /**
   * Created on the first search and reused for every later one.
   */
  private RequestQueue requestQueue;

  /**
   * Flattens one JSON track item into display strings; every field starts as "" so a partly parsed
   * item still holds non-null values.
   */
  private static class SpotifyTrack
  {
    String title = "";
    String album = "";
    String artists = "";
    String durationMs = "";
    String uri = "";
    String albumArtUrl = "";

    SpotifyTrack(JSONObject item)
    {
      // Fields are read in order, so on any exception the ones already read keep their values and
      // the later ones stay "", and title is then replaced by AppUtils.fallbackText("").
      try {

        title = item.getString("name");
        album = item.getJSONObject("album").getString("name");

        JSONArray artistItems = item.getJSONArray("artists");
        // With artists A and B this gives "A, B"; the separator is added only once artists is
        // non-empty.
        for (int i = 0; i < artistItems.length(); ++i) {
          if (artists.length() > 0)
            artists += ", ";
          artists += artistItems.getJSONObject(i).getString("name");
        }

        // getString turns the numeric duration into its decimal text, which getView parses back
        // with Long.parseLong.
        durationMs = item.getString("duration_ms");
        uri = item.getString("uri");

        // Only the first entry of the album's images array is used.
        albumArtUrl = item.getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url");
      }
      catch(Exception ex)
      {
        title = AppUtils.fallbackText("");
      }
    }
  }

  /**
   * Count and rows come from the list passed in, and item ids are simply positions.
   */
  private static class TrackAdapter extends ArrayAdapter<SpotifyTrack>
  {
    private Context context;
    private ArrayList<SpotifyTrack> tracks;

    public TrackAdapter(Context context, int resource, ArrayList<SpotifyTrack> objects)
    {
      super(context, resource, objects);
      this.context = context;
      this.tracks = objects;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public int getCount()
    {
      return tracks.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Rows are inflated once and then reused by the ListView, so the listener is attached only
      // here, while the tag is reset on every bind below to hold the current position.
      if(convertView == null)
      {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.listview_item_in_music_library, null);

        convertView.setOnClickListener(new OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            int position = (int) view.getTag();
          }
        });
      }

      convertView.setTag(position);

      // get the trackInfo object from the ArrayList at position and display the data
      SpotifyTrack p = tracks.get(position);

      final TextView slNo = convertView.findViewById(R.id.textView_SlNo);
      // The layout's serial-number view is hidden for these rows.
      slNo.setVisibility(View.GONE);

      final TextView top = convertView.findViewById(R.id.textView_Top);
      top.setText(p.title);

      final TextView middleLeft = convertView.findViewById(R.id.textView_MiddleLeft);
      middleLeft.setText(p.album);

      final TextView bottom = convertView.findViewById(R.id.textView_Bottom);
      bottom.setText(p.artists);

      final XImageView albumArt = convertView.findViewById(R.id.imageView_AlbumArt);
      // Clearing the bitmap before requesting the new URL stops a reused row from keeping the
      // previous track's art.
      albumArt.setImageBitmap(null);
      albumArt.setImageUrlThroughGlide(Uri.parse(p.albumArtUrl));

      final TextView middleRight = convertView.findViewById(R.id.textView_MiddleRight);
      middleRight.setText(AppUtils.formatDuration(Long.parseLong(p.durationMs)));

      return convertView;
    }
  }

  protected PanelSpotify()
  {
    super(null);
  }

  /**
   * Expects a body with tracks.items; any parse error is only logged, and the list and status text
   * stay as they were.
   */
  private void showResults(String response)
  {
    try {
      JSONObject jobject = new JSONObject(response);
      JSONObject tracksObj = (JSONObject) jobject.get("tracks");
      JSONArray itemsArray = tracksObj.getJSONArray("items");
      if(itemsArray.length() == 0)
      {
        statusText.setVisibility(VISIBLE);
        // For the query abba the status reads the localized no-result text followed by 'abba', and
        // the list loses its adapter and is hidden.
        statusText.setText(LibraryUtils.getString(getContext(), R.string.no_result_found_for) + " '" + queryField.getText().toString() + "'");
        resultsList.setAdapter(null);
        resultsList.setVisibility(GONE);
      }
      else
      {
        final ArrayList<SpotifyTrack> tracks = new ArrayList<>(itemsArray.length());
        for (int i = 0; i < itemsArray.length(); ++i)
        {
          JSONObject item = (JSONObject)itemsArray.get(i);
          // item.get throws if name or uri is missing, which jumps to the catch and drops the
          // whole result set.
          LibraryUtils.log("[%d]  Name=%s  URI = %s", i, item.get("name"), item.get("uri"));
          tracks.add(new SpotifyTrack(item));
        }
        statusText.setVisibility(GONE);
        resultsList.setVisibility(VISIBLE);
        // Resource id 0 is passed because getView inflates its own layout.
        resultsList.setAdapter(new TrackAdapter(getContext(), 0, tracks));
      }
    }
    catch (Exception ex)
    {
      LibraryUtils.log("Error: %s", ex.getMessage());
    }
  }

  @Override
  public void onClick(View view)
  {
    if(view.equals(spotifyButton))
    {
      // No request is made for this button; it only shows a dialog with the beta description and
      // an OK button.
      AppUtils.showDialog(MainActivity.getInstance(),
        "Spotify : Coming Soon",
        LibraryUtils.getString(getContext(), R.string.beta_version_description),
        LibraryUtils.getString(getContext(), R.string.ok),
        null,
        true);
    }
    else if(view.equals(searchIcon))
    {
      final String query = queryField.getText().toString().trim();
      // A blank or whitespace-only query sends nothing.
      if(query.length() == 0)
        return;

      // Percent-escapes the query, e.g. "daft punk" becomes "daft%20punk", so it fits in the URL's
      // query string.
      final String encoded_query = Uri.encode(query);

      if(requestQueue == null)
        requestQueue = Volley.newRequestQueue(getContext());
      // The request asks for the first page (offset 0) of at most 30 track results.
      final String url = String.format(Locale.US, "https://api.spotify.com/v1/search?query=%s&type=track&offset=0&limit=30", encoded_query);
      LibraryUtils.log("URL = %s", url);

      // method 0 is GET
      final StringRequest request = new StringRequest(0, url,
        new Response.Listener<String>()
        {
          @Override
          public void onResponse(String response)
          {
            // A queue from Volley.newRequestQueue delivers responses on the main thread, so
            // showResults can update views directly.
            showResults(response);
          }
        }, new Response.ErrorListener()
      {
        @Override
        public void onErrorResponse(VolleyError error)
        {
          // Logs the error with its HTTP status, or -1 when there is no network response, such as
          // a timeout; the UI is left unchanged.
          LibraryUtils.log("Error --->>>>> %s (%d)", error.toString(),
            error.networkResponse != null ? error.networkResponse.statusCode : -1);
        }
      })
      {
        // Returns an empty map, so nothing is added beyond Volley's default headers.
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError
        {
          final Map<String, String> headers = new HashMap<>(1);
          return headers;
        }
      };

      // Add the request to the RequestQueue.
      requestQueue.add(request);
    }
  }
}
