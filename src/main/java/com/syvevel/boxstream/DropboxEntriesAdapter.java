/*
 * Backs the directory list with Dropbox entries and, when the path has a parent, an extra ".." row
 * at position 0. Positions map to entries by subtracting m_offset, which is 1 with that row and 0
 * without, and each accessor treats positions below the offset as the breadcrumb. As a
 * BoxStreamView registered with the model, it keeps the latest metadata map and current track path
 * and redraws on each change; the other view callbacks do nothing. Per-row fetch flags let callers
 * mark positions whose metadata was requested.
 */
package com.syvevel.boxstream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

class DropboxEntriesAdapter extends ArrayAdapter implements BoxStreamView {
    /**
     * Media metadata keyed by lower-case Dropbox path, with getView falling back to the name as
     * key; null until updateMetadata is first called.
     */
    private Map<String, MediaMetadata> m_mediaMetadata;
    @NotNull private final List<Metadata> m_entries;
    @NotNull private final Context       m_context;
    private int m_offset;
    /**
     * One flag per row, breadcrumb included, sized once in the constructor.
     */
    private boolean[] m_fetching;
    private String m_currentTrack;

    public DropboxEntriesAdapter(@NotNull Context context, @NotNull List<Metadata> entries, boolean addBreadcrumb) {
        // The superclass gets an array of the entries, but getCount, getItem and getView are
        // overridden to read m_entries directly.
        super(context, R.layout.db_entry_list_item, entries.toArray());
        m_context     = context;
        m_entries     = entries;
        m_offset      = addBreadcrumb? 1 : 0;
        // With 3 entries and a breadcrumb the array has 4 slots, matching getCount().
        m_fetching    = new boolean[entries.size() + m_offset];

        Arrays.fill(m_fetching , false);
    }

    /**
     * Skips the breadcrumb row, which isEnabled always treats as enabled; the result is false if
     * any entry is neither a folder nor an audio file.
     */
    public boolean areAllItemsEnabled() {
        boolean ret = true;
        for (Metadata metadata : m_entries) {
            if (!isEntryEnabled(metadata)) {
                ret = false;
            }
        }
        return ret;
    }

    public boolean isEnabled(int i) {
        // With a breadcrumb, i = 0 is enabled by the offset check alone and i = 1 tests entry 0.
        return m_offset > i || isEntryEnabled(m_entries.get(i - m_offset));
    }

    public boolean isFetching(int i) {
        // An out-of-range i above the end fails the assertion; a negative i fails on the array
        // access instead.
        Assert.assertTrue(i < m_fetching.length);
        return m_fetching[i];
    }

    public void setFetching(int i) {
        Assert.assertTrue(i < m_fetching.length);
        m_fetching[i] = true;
    }

    private boolean isEntryEnabled(Metadata metadata) {
        // Folders are always enabled; files only when Utils.isAudioFile accepts their name.
        return metadata instanceof FolderMetadata || Utils.isAudioFile(metadata.getName());
    }

    @Override public int     getCount()        { return m_entries.size() + m_offset; }
    @Override public Object  getItem(int i)    { return m_offset > i? null : m_entries.get(i - m_offset); }
    @Override public long    getItemId(int i)  { return i; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call instead of reusing convertView, so the colours,
        // visibility and icon set conditionally below never carry over from another row.
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view   = inflater.inflate(R.layout.db_entry_list_item, parent, false);
        Assert.assertNotNull(view);

        TextView tracknameText = view.findViewById(R.id.list_item_title);
        Assert.assertNotNull(tracknameText);

        TextView artistnameText = view.findViewById(R.id.list_item_artist);
        Assert.assertNotNull(artistnameText);

        ImageView itemIcon = view.findViewById(R.id.list_item_icon);
        Assert.assertNotNull(itemIcon);

        if (m_offset > position) {
            tracknameText.setText("..");
            setFolderIcon(itemIcon);
        } else {
            Metadata metadata = m_entries.get(position - m_offset);

            // The lower-case path is the key for both the highlight and the metadata lookup; when
            // getPathLower is null the bare name is used.
            String path = metadata.getPathLower();
            if (path == null) {
                path = metadata.getName();
            }

            if (m_currentTrack != null && m_currentTrack.equals(path)) {
                tracknameText.setTextColor(Color.RED);
            }

            // Any non-audio entry, folders included, is greyed; this runs after the red highlight,
            // so grey wins if both apply.
            if (!Utils.isAudioFile(metadata.getName())) {
                tracknameText.setTextColor(Constants.KITKAT_DIRECTORY_ITEM_COLOR);
            }

            if (metadata instanceof FolderMetadata) {
                setFolderIcon(itemIcon);
            }

            MediaMetadata mediaMetadata = null;
            if (m_mediaMetadata != null) {
                mediaMetadata = m_mediaMetadata.get(path);
            }

            if (mediaMetadata != null) {
                CharSequence title = mediaMetadata.getDescription().getTitle();
                // Falls back to the file name when the metadata has no title; the artist line is
                // made visible only for a non-blank artist.
                tracknameText.setText(title != null ? title.toString().trim() : metadata.getName());

                CharSequence artist = mediaMetadata.getString("android.media.metadata.ARTIST");
                if (artist != null) {
                    String artistString = artist.toString().trim();
                    if (!artistString.isEmpty()) {
                        artistnameText.setVisibility(View.VISIBLE);
                        artistnameText.setText(artistString);
                    }
                }

                // Album art replaces the icon and is shrunk to 90% in both axes.
                Bitmap songImage = mediaMetadata.getDescription().getIconBitmap();
                if (songImage != null) {
                    itemIcon.setImageBitmap(songImage);
                    final float SCALE = 0.9f;
                    itemIcon.setScaleX(SCALE);
                    itemIcon.setScaleY(SCALE);
                }
            } else {
                tracknameText.setText(metadata.getName());
            }
        }

        return view;
    }

    private void setFolderIcon(ImageView itemIcon) {
        itemIcon.setImageResource(R.drawable.musicfolder);
        itemIcon.setAlpha(0.7f);
    }

    public String getFilename(int position) {
        // Returns ".." for the breadcrumb row, the same label getView shows.
        return m_offset > position? ".." : m_entries.get(position - m_offset).getName();
    }

    @Override
    public void updateMetadata(@NotNull Map<String, MediaMetadata> mediaMetadata) {
        // The map reference is stored, not copied; notifyDataSetChanged makes the list call
        // getView again so titles and art refresh.
        m_mediaMetadata = mediaMetadata;
        notifyDataSetChanged();
    }

    @Override
    public void updatePlaybackState(BoxStreamModel.PlaybackState state) {

    }

    @Override
    public void updateCurrentTrack(String currentTrackPath) {
        m_currentTrack = currentTrackPath;
        notifyDataSetChanged();
    }

    @Override
    public void updateHasNext(boolean hasNext) {

    }

    @Override
    public void updateHasPrev(boolean hasPrev) {

    }

    @Override
    public void updateCurrentPosition(int currentPosition) {

    }

    @Override
    public void updateBufferingProgress(int bufferingProgress) {

    }

    public MediaMetadata getMetadata(int position) {
        MediaMetadata mediaMetadata = null;

        // Returns null for the breadcrumb row or before any metadata arrived; unlike getView it
        // uses getPathLower with no name fallback.
        if (m_offset <= position && m_mediaMetadata != null) {
            synchronized (this) {
                mediaMetadata = m_mediaMetadata.get(m_entries.get(position - m_offset).getPathLower());
            }
        }
        return mediaMetadata;
    }

    @Override
    public void updateLooping(boolean enabled) {

    }

    @Override
    public void updateShuffling(boolean enabled) {

    }
}
