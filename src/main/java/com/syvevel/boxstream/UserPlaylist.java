/*
 * Keeps an ordered list of file paths and persists it in the default shared preferences as one
 * string, with the paths joined by a fixed separator. Loading splits that string back into
 * elements. Elements compare equal by path, which is what contains and remove rely on.
 */
package com.syvevel.boxstream;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class UserPlaylist implements Iterable<UserPlaylist.PlaylistElement> {
    private static final String SEPARATOR = "â€šâ€”â€š";
    private ArrayList<PlaylistElement> m_list = new ArrayList<>();

    public UserPlaylist() {

    }

    public UserPlaylist(Context context, String prefKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String serialized = prefs.getString(prefKey, "");
        // A missing or empty preference leaves the playlist empty.
        if (!serialized.isEmpty()) {
            // Example: a stored value of "/a.mp3" + SEPARATOR + "/b.mp3" yields two elements in
            // that order.
            String[] paths = TextUtils.split(serialized, SEPARATOR);
            for (String path : paths) {
                m_list.add(new PlaylistElement(path));
            }
        }
    }

    @Override
    public Iterator<PlaylistElement> iterator() {
        return m_list.iterator();
    }

    public boolean contains(PlaylistElement elem) {
        return m_list.contains(elem);
    }

    /**
     * Duplicates are accepted; remove drops only the first element with an equal path.
     */
    public synchronized void add(@NotNull PlaylistElement element) {
        m_list.add(element);
    }

    public synchronized void remove(@NotNull PlaylistElement element) {
        m_list.remove(element);
    }

    public void saveToPreferences(Context context, String prefKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // join uses each element's toString, which is its path.
        String serialized = TextUtils.join(SEPARATOR, m_list);
        // apply writes the value asynchronously.
        prefs.edit().putString(prefKey, serialized).apply();
    }

    public static class PlaylistElement {
        public String m_path;

        PlaylistElement(String path) {
            m_path = path;
        }

        @Override
        public String toString() {
            return m_path;
        }

        @Override
        public boolean equals(Object obj) {
            return m_path.equals(((PlaylistElement) obj).m_path);
        }
    }
}
