/*
 * Keeps two maps keyed by user id, one of tracks and one of views. Whenever both exist for a user,
 * it adds the view as a renderer of the track and records the track on the view. Every public
 * method is synchronized on the single shared instance, so the maps and the bindings always change
 * together. Moving a view to another user, replacing a track or releasing a user first removes the
 * view from the old track, so a view does not stay a renderer of a track it no longer shows.
 */
package com.taldato.bailingvideo.engine.view;

import android.content.Context;

import com.blink.VideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Joins each user's video track with that user's view, whichever of the two arrives first. The
 * local user's track and view go under localUserId. Releasing a user's view unbinds it from the
 * track and forgets both.
 */
public class BlinkVideoViewManager {

    /**
     * The context handed to the media engine for hardware video; the app sets it.
     */
    public static Context baseContext;

    private static final BlinkVideoViewManager instance = new BlinkVideoViewManager();

    /**
     * The key of the local user's track and view.
     */
    public final String localUserId = "local";

    private final Map<String, BlinkVideoView> renders = new HashMap<String, BlinkVideoView>();

    private final Map<String, VideoTrack> tracks = new HashMap<String, VideoTrack>();

    private BlinkVideoViewManager() {
    }

    public static BlinkVideoViewManager getInstance() {
        return instance;
    }

    /**
     * Shows the local video in the view, mirrored as for the front camera.
     */
    public synchronized void setLocalRender(BlinkVideoView view) {
        view.setMirror(true);
        setRender(localUserId, view);
    }

    public synchronized void setRemoteRender(BlinkVideoView view, String uid) {
        setRender(uid, view);
    }

    public synchronized BlinkVideoView getLocalRender() {
        return renders.get(localUserId);
    }

    /**
     * Keeps the user's track and shows it in the user's view if there is one already. A null
     * track forgets the user's track.
     */
    public synchronized void setVideoTrack(String uid, VideoTrack track) {
        // Map.remove and Map.put both return the previous track, so old is the track the view may
        // still be rendering. With a null track, bind below leaves the view recording no track.
        VideoTrack old = track == null ? tracks.remove(uid) : tracks.put(uid, track);
        BlinkVideoView view = renders.get(uid);
        if (view == null) {
            return;
        }
        // Setting the same track again skips the removal, so the view is not taken off and then
        // added back.
        if (old != null && old != track) {
            old.removeRenderer(view);
        }
        bind(track, view);
    }

    /**
     * Unbinds and forgets the user's view and track.
     */
    public synchronized void releaseRender(String uid) {
        BlinkVideoView view = renders.remove(uid);
        VideoTrack track = tracks.remove(uid);
        unbind(track, view);
    }

    public synchronized void releaseAllRenders() {
        // Iterates over a copy because releaseRender removes from renders. Tracks of users that
        // never had a view are then dropped by clear.
        for (String uid : new ArrayList<String>(renders.keySet())) {
            releaseRender(uid);
        }
        tracks.clear();
    }

    private void setRender(String uid, BlinkVideoView view) {
        // A view shows one user at a time: it leaves any other user it was showing.
        for (Map.Entry<String, BlinkVideoView> entry : new ArrayList<Map.Entry<String, BlinkVideoView>>(renders.entrySet())) {
            if (entry.getValue() == view && !entry.getKey().equals(uid)) {
                renders.remove(entry.getKey());
                unbind(tracks.get(entry.getKey()), view);
            }
        }
        VideoTrack track = tracks.get(uid);
        // If the user had a different view, that view is unbound from the user's track, so only
        // the new view renders it.
        BlinkVideoView old = renders.put(uid, view);
        if (old != null && old != view) {
            unbind(track, old);
        }
        bind(track, view);
    }

    private static void bind(VideoTrack track, BlinkVideoView view) {
        if (track != null) {
            track.addRenderer(view);
        }
        view.setVideoTrack(track);
    }

    private static void unbind(VideoTrack track, BlinkVideoView view) {
        if (view == null) {
            return;
        }
        if (track != null) {
            track.removeRenderer(view);
        }
        view.setVideoTrack(null);
    }
}
