/*
 * Holds an immutable playlist and two ways to produce one. Serializer stores it in private storage
 * as one JSON object with a write-time timestamp, the metadata and a tracks array, and reads it
 * back; Expander builds one from parallel arrays. Each helper keeps a volatile state that another
 * thread can set to CANCELLED: read and addTracks check it between chunks or tracks and stop
 * early, and neither read nor build then overwrites it with FINISHED.
 */
package com.MiraLor.coldplay.allsongsoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and its tracks in order.
 */
public class Playlist
{
    public final String id;
    public final String name;
    public final String artist;
    public final String artwork;
    public final String album;
    public final String genre;
    public final List<Track> tracks;

    private Playlist(String id, String name, String artist, String artwork, String album, String genre,
                     List<Track> tracks)
    {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.artwork = artwork;
        this.album = album;
        this.genre = genre;
        // The list is copied before wrapping, so tracks an Expander adds after build do not change
        // a playlist already built.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Makes a playlist of what the serializer read.
     */
    public Playlist(Serializer serializer, Context context)
    {
        // Needs serializer.playlist set, by a FINISHED read or the one-argument constructor; on a
        // fresh serializer whose read failed or was cancelled it is null and this throws
        // NullPointerException.
        this(serializer.playlist.id, serializer.playlist.name, serializer.playlist.artist,
                serializer.playlist.artwork, serializer.playlist.album, serializer.playlist.genre,
                serializer.playlist.tracks);
    }

    public static final class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Reads or writes one playlist file in the app's private storage. The file keeps the time it
     * was written, so that a reader can judge its age.
     */
    public static class Serializer
    {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile State state = State.PENDING;
        /**
         * When the playlist was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public Serializer()
        {
        }

        public Serializer(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Ends FAILED when the file's contents are not a playlist.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String filename) throws IOException
        {
            // Only PENDING becomes RUNNING, so a state already CANCELLED stays and the loop below
            // reads nothing.
            if (state == State.PENDING)
                state = State.RUNNING;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
            }
            // A cancelled read leaves playlist and timestamp as they were.
            if (isCancelled())
                return;

            try
            {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // tracks, timestamp and id are required: a missing one throws JSONException and
                // the read ends FAILED; the other fields fall back to null.
                JSONArray jsonTracks = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();

                for (int i = 0; i < jsonTracks.length(); ++i)
                {
                    JSONObject track = jsonTracks.getJSONObject(i);
                    // Fields that were null when written are absent in the file, since
                    // JSONObject.put with null removes the key, and optString reads them back as
                    // null.
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("name", null),
                        json.optString("artist", null), json.optString("artwork", null),
                        json.optString("album", null), json.optString("genre", null), tracks);
                // A cancel that arrives while parsing keeps CANCELLED even though playlist is
                // already set.
                if (!isCancelled())
                    state = State.FINISHED;
            }
            catch (JSONException e)
            {
                // Bad content is reported through state, not thrown; only I/O failures such as a
                // missing file reach the caller.
                state = State.FAILED;
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            // Unlike read, write sets RUNNING from any state, and the timestamp taken here is what
            // a later read restores.
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONArray jsonTracks = new JSONArray();
                for (Track track : playlist.tracks)
                {
                    jsonTracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // A null id is dropped from the file like any null field, and a read of that file
                // then ends FAILED.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("artist", playlist.artist)
                        .put("artwork", playlist.artwork).put("album", playlist.album)
                        .put("genre", playlist.genre).put("tracks", jsonTracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.FINISHED;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a new playlist from a source's id, name and metadata and the tracks it is given.
     */
    public static class Expander
    {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        private final String id;
        private final String name;
        /**
         * Grows across addTracks calls; build copies it.
         */
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each index of the four arrays, which have one length.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (state == State.PENDING)
                state = State.RUNNING;

            // Bounded by files.length: with three files and two titles, two tracks are added and
            // then ArrayIndexOutOfBoundsException is thrown. A cancel stops the loop before the
            // next track.
            for (int i = 0; (i < files.length) && !isCancelled(); ++i)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));

            return this;
        }

        public Playlist build()
        {
            // Still returns a playlist when cancelled, holding the tracks added so far; state
            // stays CANCELLED so the caller can tell.
            if (!isCancelled())
                state = State.FINISHED;

            return new Playlist(id, name, artist, artwork, album, genre, tracks);
        }

        public void cancel()
        {
            // May be called from another thread; state is volatile, so addTracks sees it before
            // its next track.
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
