package com.syvevel.boxstream;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Data structure encapsulating relevant information regarding the current
 * playlist in the app. It keeps track of which track is currently selected
 * by the user and it's position with respect to the rest of the playlist.
 * In addition it is responsible for synchronizing access to the playlist
 * and providing correct information if the playlist is requested to be
 * shuffled.
 */
public class Playlist implements Iterable<Playlist.PlaylistElement> {
    /**
     * Each element in the playlist contains:
     *      -a path which identifies the corresponding track within Dropbox.
     *      -an identifier of how much data is available in the element (MediaMetadata, MediaLink,
     *       MediaPlayer and what state it currently is in.
     *      -a media link pointing to the corresponding media resource within Dropbox.
     */
    public static class PlaylistElement {
        /**
         * States move INIT to PREPARING to PREPARED to PLAYING. reset returns the element to INIT.
         */
        public enum State {
            INIT,
            PREPARING,
            PREPARED,
            PLAYING
        }

        public PlaylistElement(String path) {
            m_path = path;
            m_state = State.INIT;
        }

        public State getState(){
            return m_state;
        }

        public String getPath() {
            return m_path;
        }

        public MediaPlayer getMediaPlayer() {
            return m_mediaPlayer;
        }

        /**
         * Assigning a player marks the element PREPARED, whatever its state was before.
         */
        public void setMediaPlayer(MediaPlayer mediaPlayer) {
            m_mediaPlayer = mediaPlayer;
            m_state = State.PREPARED;
        }

        public void setMediaLink(String mediaLink){
            m_mediaLink = mediaLink;
        }

        public String getMediaLink(){
            return m_mediaLink;
        }

        public void setPreparing(){
            m_state = State.PREPARING;
        }

        public void play(){
            Assert.assertNotNull(m_mediaPlayer);
            m_mediaPlayer.start();
            m_state = State.PLAYING;
        }

        /**
         * State and player change only when a player exists. An element with no player keeps its
         * current state.
         */
        public void reset(){
            if (m_mediaPlayer != null){
                m_mediaPlayer.reset();
                m_mediaPlayer.release();
                m_mediaPlayer = null;
                m_state = State.INIT;
            }
        }

        private String m_path;
        private State m_state;
        private MediaPlayer m_mediaPlayer;
        private String m_mediaLink;
    }

    public Playlist(){
        m_list = new ArrayList<>();
        m_orderedList = null;
        m_position = 0;
        m_invalidated = false;
        Random rand = new Random();
        // The seed is fixed per playlist, so each shuffle of the same list gives the same order.
        m_shufflingSeed = rand.nextInt();
    }

    @Override
    public Iterator<PlaylistElement> iterator() {
        return m_list.iterator();
    }

    /**
     * Enabling and disabling must alternate, as the asserts on m_orderedList enforce.
     */
    public synchronized void shuffle(boolean enable){
        if (enable){
            Assert.assertNull(m_orderedList);

            // Next-player links follow the old order. They are cleared before reordering and
            // rebuilt by relinkMediaPlayers.
            unlinkMediaPlayers();

            m_orderedList = (ArrayList<PlaylistElement>)m_list.clone();

            // The current track moves to the front, so after shuffling hasPrev is false and every
            // other track is ahead. An empty list has no current track to move.
            if (!m_list.isEmpty()) {
                PlaylistElement currentElem = m_list.remove(m_position);
                Collections.shuffle(m_list, new Random(m_shufflingSeed));
                m_list.add(0, currentElem);
            }
            m_position = 0;
        }
        else{
            Assert.assertNotNull(m_orderedList);

            PlaylistElement currentElem = getCurrent();

            Assert.assertNotNull(currentElem);

            unlinkMediaPlayers();

            m_list = m_orderedList;
            // The position is found by path because the current element's index differs between
            // the shuffled and ordered lists.
            m_position = findElementByPath(currentElem.getPath());

            Assert.assertTrue(m_position < m_list.size() && m_position >= 0);

            m_orderedList = null;
        }

        relinkMediaPlayers();
    }

    private synchronized void unlinkMediaPlayers(){
        for(PlaylistElement elem : m_list){
            if (elem.getMediaPlayer() != null){
                elem.getMediaPlayer().setNextMediaPlayer(null);
            }
        }
    }

    private synchronized void relinkMediaPlayers(){
        int elemCount = m_list.size();
        // Iterate until size() - 1 because each element links it's media player with the next one.
        // For the last element there's no next element to link it's media player with.
        for (int i = 0; i < elemCount - 1; i++){
            PlaylistElement elem = m_list.get(i);
            if (elem.getMediaPlayer() == null){
                continue;
            }

            PlaylistElement nextElem = m_list.get(i + 1);

            // Sanity check
            Assert.assertNotSame(elem, nextElem);
            if (nextElem == null){
                continue;
            }

            // Only PREPARED successors are chained. A PLAYING or unprepared next element is not
            // linked.
            if (nextElem.getState() == PlaylistElement.State.PREPARED){
                Assert.assertNotSame(elem.getMediaPlayer(), nextElem.getMediaPlayer());
                elem.getMediaPlayer().setNextMediaPlayer(nextElem.getMediaPlayer());
            }
        }
    }

    public void invalidate() {
        Log.i("BoxStream", "Invalidating playlist");
        m_invalidated = true;

        // Players are released before the list is cleared, so no player is left without an owning
        // element.
        releaseAllMediaPlayers();
        clear();
    }

    private void releaseAllMediaPlayers(){
        synchronized (m_list) {
            for (PlaylistElement elem : this) {
                if (elem.getMediaPlayer() != null) {
                    elem.reset();
                }
            }
        }
    }

    public boolean isValid() {
        return !m_invalidated;
    }

    public synchronized void add(@NotNull PlaylistElement elem, boolean current) {
        m_list.add(elem);
        if (current) {
            m_position = m_list.size() - 1;
        }
    }

    private void clear() {
        m_list.clear();
        m_position = 0;
    }

    public boolean hasNext() {
        // On an empty list this is -1 > 0, which is false.
        return m_list.size() - 1 > m_position;
    }

    public boolean hasPrev() {
        return (m_position > 0 && m_list.size() > 1);
    }

    public PlaylistElement getNext() {
        return hasNext() ? m_list.get(m_position + 1) : null;
    }

    public PlaylistElement getPrev() {
        return hasPrev()? m_list.get(m_position - 1) : null;
    }

    public PlaylistElement skipNext() {
        if (!hasNext()){
            return null;
        }

        return m_list.get(++m_position);
    }

    public PlaylistElement skipPrev() {
        if (!hasPrev()){
            return null;
        }

        return m_list.get(--m_position);
    }

    public PlaylistElement getCurrent() {
        return (m_list.size() > 0) ? m_list.get(m_position) : null;
    }

    public PlaylistElement find(String path) {
        synchronized(this) {
            int position = findElementByPath(path);

            return (position >= m_list.size()) ? null : m_list.get(position);
        }
    }

    public synchronized void linkMediaPlayers(PlaylistElement elem) {
        int pos = findElementByPath(elem.getPath());
        if (pos > 0 && pos < m_list.size()) {
            PlaylistElement prevElem = m_list.get(pos - 1);
            // A previous element that is playing is chained only while its player is actually
            // running.
            if ((prevElem.getState() == PlaylistElement.State.PREPARED) ||
                    (prevElem.getState() == PlaylistElement.State.PLAYING &&
                    prevElem.getMediaPlayer().isPlaying())) {
                prevElem.getMediaPlayer().setNextMediaPlayer(elem.getMediaPlayer());
            }
        }

        if (pos < m_list.size() - 1){
            PlaylistElement nextElem = m_list.get(pos + 1);
            if (nextElem.getState() == PlaylistElement.State.PREPARED){
                elem.getMediaPlayer().setNextMediaPlayer(nextElem.getMediaPlayer());
            }
        }
    }

    /**
     * Returns m_list.size() when no element matches the path. Callers must range-check the result,
     * as find does.
     */
    private int findElementByPath(String path) {
        int position = 0;

        synchronized (m_list) {
            while (position < m_list.size() && !m_list.get(position)
                    .getPath().equals(path)) {
                ++position;
            }

            return position;
        }
    }

    private int m_position;
    private int m_shufflingSeed;
    // The ordered list is a copy which saves the order of the playlist prior to
    // a shuffle operation to allow back and forth switching.
    private ArrayList<PlaylistElement> m_list, m_orderedList;
    // Boolean marking if the playlist is no longer valid.
    private boolean m_invalidated;
}
