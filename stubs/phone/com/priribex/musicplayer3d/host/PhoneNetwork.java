/*
 * Stand-in for the Spotify Web API, used by the start and by tests: the phone's network as the
 * app's Volley queues (Volley.newRequestQueue) reach it. A GET of
 * https://api.spotify.com/v1/search searches the small catalogue spotify-catalogue.json beside this
 * class for the tracks whose name, album and artists hold every word of the query, and answers the
 * page that offset and limit ask for, as {"tracks":{"items":[...],"offset":..,"limit":..,"total":..}}.
 * Any other host fails as it does offline. Registered in robolectric.properties (shadows=...).
 */
package com.priribex.musicplayer3d.host;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@Implements(value = Volley.class, isInAndroidSdk = false)
public class PhoneNetwork {
    @Implementation
    protected static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context, new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) throws IOException {
                Uri url = Uri.parse(request.getUrl());
                if (!"api.spotify.com".equals(url.getHost())) throw new UnknownHostException(url.getHost());
                if (!"/v1/search".equals(url.getPath())) return new HttpResponse(404, Collections.emptyList());
                try {
                    byte[] body = search(url).toString().getBytes(StandardCharsets.UTF_8);
                    return new HttpResponse(200, Collections.singletonList(new Header("Content-Type", "application/json; charset=utf-8")), body);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    private static JSONObject search(Uri url) throws IOException, JSONException {
        String[] words = url.getQueryParameter("query").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int offset = Integer.parseInt(Objects.toString(url.getQueryParameter("offset"), "0"));
        int limit = Integer.parseInt(Objects.toString(url.getQueryParameter("limit"), "20"));
        JSONArray tracks;
        try (InputStream in = PhoneNetwork.class.getResourceAsStream("spotify-catalogue.json")) {
            tracks = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("tracks");
        }
        JSONArray items = new JSONArray();
        int total = 0;
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            StringBuilder text = new StringBuilder(track.getString("name")).append(' ').append(track.getJSONObject("album").getString("name"));
            JSONArray artists = track.getJSONArray("artists");
            for (int a = 0; a < artists.length(); a++) text.append(' ').append(artists.getJSONObject(a).getString("name"));
            String found = text.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= found.contains(word);
            if (all && total++ >= offset && items.length() < limit) items.put(track);
        }
        return new JSONObject().put("tracks", new JSONObject().put("items", items)
                .put("offset", offset).put("limit", limit).put("total", total));
    }
}
