/*
 * Tests the folder list that BoxStream shows: listing and sorting, entering and leaving folders,
 * the folder kept across restarts, a failed listing, the rows the adapter enables, favorites and
 * the action bar. Listings complete in the background, so each step that changes folder waits
 * until BoxStream installs a new adapter. Context menus are driven through java.lang.reflect.Proxy
 * objects, which capture what the app adds to the menu and pass the chosen row's menu info back to
 * it.
 */
package com.syvevel.boxstream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing folders, favorites and the action bar. */
public class BrowseTest extends AppTestBase {
    /**
     * The order expected for the root folder, which must match the adapter's rows exactly, with no
     * ".." row at the root.
     */
    private static final List<String> ROOT = asList("A.mp3", "b.mp3", "c.mp3", "notes.txt", "Rock");

    private static void open(BoxStream boxStream, String name) {
        // A new listing installs a new adapter, so comparing by identity shows when the folder has
        // changed.
        ListAdapter old = boxStream.getListAdapter();
        click(boxStream, name);
        AppHost.waitFor(() -> boxStream.getListAdapter() != old);
    }

    private static AdapterView.AdapterContextMenuInfo info(BoxStream boxStream, String name) {
        int position = row(boxStream, name);
        // The row's position is used both as position and id, with no target view.
        return new AdapterView.AdapterContextMenuInfo(null, position, position);
    }

    /** The string ids the row's context menu offers. */
    private static List<Object> contextMenu(BoxStream boxStream, String name) {
        List<Object> added = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add"))
                        added.add(args[3]);
                    // Calls whose return type the proxy implements, such as the header setters of
                    // ContextMenu, get the proxy back so that chained calls keep working; every
                    // other call gets null.
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        boxStream.onCreateContextMenu(menu, boxStream.getListView(), info(boxStream, name));
        return added;
    }

    private static void selectContextItem(BoxStream boxStream, String name) {
        AdapterView.AdapterContextMenuInfo info = info(boxStream, name);
        // Whatever method the app calls on this item, the result is the row's menu info, so only
        // getMenuInfo gives a usable answer.
        boxStream.onContextItemSelected((MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
                new Class<?>[] {MenuItem.class}, (proxy, method, args) -> info));
    }

    @Test
    public void listsPagesSortedEntersFoldersGoesUpAndRemembersTheFolder() throws Exception {
        BoxStream boxStream = host.start();
        assertEquals(ROOT, AppHost.rows(boxStream));

        open(boxStream, "Rock");
        assertEquals(asList("..", "x.mp3"), AppHost.rows(boxStream));

        // Destroying the activity must remove both the activity and its adapter from the model's
        // list of views, so the model holds no reference to a dead screen.
        host.boxStreamController.pause().stop().destroy();
        List<?> views = (List<?>) AppHost.read(host.service().getModel(), "m_views");
        assertFalse(views.contains(boxStream) || views.contains(boxStream.getListAdapter()));
        host.stop();
        // With the service stopped and a plain intent, BoxStream reopens in Rock, so the current
        // folder is stored outside the activity.
        BoxStream again = host.openBoxStream(new Intent(host.app, BoxStream.class));
        assertEquals(asList("..", "x.mp3"), AppHost.rows(again));
        open(again, "..");
        assertEquals(ROOT, AppHost.rows(again));
    }

    @Test
    public void failedListingShowsItsMessageAndAnEmptyList() throws Exception {
        BoxStream boxStream = host.start();
        // Rock is removed after the root listing, so the listing fails only when the folder is
        // opened.
        new File(root, "Rock/x.mp3").delete();
        new File(root, "Rock").delete();
        open(boxStream, "Rock");
        // Even on failure the screen shows the ".." row, so there is always a way back up.
        assertEquals(asList(".."), AppHost.rows(boxStream));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not_found"));
    }

    @Test
    public void rowsShowABreadcrumbAndEnableOnlyFoldersAndAudio() {
        List<Metadata> entries = new ArrayList<>(asList(new FolderMetadata("Rock", "id:1"),
                Metadata.newBuilder("a.MP3").build(), Metadata.newBuilder("notes.txt").build()));
        // The third argument adds a ".." row at position 0, so three entries yield four rows.
        DropboxEntriesAdapter adapter = new DropboxEntriesAdapter(host.app, entries, true);
        assertEquals(4, adapter.getCount());
        assertEquals("..", adapter.getFilename(0));
        assertEquals(null, adapter.getItem(0));
        assertEquals("..", ((TextView) adapter.getView(0, null, null).findViewById(R.id.list_item_title)).getText());
        // The ".." row, the folder and an audio file with an upper-case extension are enabled; the
        // text file is not.
        assertEquals(asList(true, true, true, false),
                asList(adapter.isEnabled(0), adapter.isEnabled(1), adapter.isEnabled(2), adapter.isEnabled(3)));
        assertFalse(adapter.areAllItemsEnabled());
        // Without the ".." row, the folder is the first row.
        assertEquals("Rock", new DropboxEntriesAdapter(host.app, entries, false).getFilename(0));
    }

    @Test
    public void favoritesAreAddedListedPlayedRemovedAndKept() throws Exception {
        BoxStream boxStream = host.start();
        // A folder gets an empty context menu; an audio file gets only the add item.
        assertEquals(asList(), contextMenu(boxStream, "Rock"));
        assertEquals(asList(R.string.context_add_to_favorites), contextMenu(boxStream, "A.mp3"));
        selectContextItem(boxStream, "A.mp3");
        // Adding the same file twice still leaves a single favorite.
        selectContextItem(boxStream, "A.mp3");

        shadowOf(boxStream).clickMenuItem(R.id.action_favorites);
        // Favorites are listed by their lower-case path, which becomes the row name used to play
        // and remove it.
        assertEquals(asList("/a.mp3"), AppHost.rows(boxStream));
        List<String> kept = new ArrayList<>();
        // Reads the starred list back from storage, which shows that the favorite was saved and
        // not only shown.
        for (UserPlaylist.PlaylistElement element : new UserPlaylist(host.app, Constants.PLAYLIST_STARRED))
            kept.add(element.toString());
        assertEquals(asList("/a.mp3"), kept);

        play(boxStream, "/a.mp3");
        // Playing from the favorites list titles the screen with the file name.
        assertEquals("a.mp3", boxStream.getTitle().toString());

        assertEquals(asList(R.string.context_remove_favorites), contextMenu(boxStream, "/a.mp3"));
        selectContextItem(boxStream, "/a.mp3");
        assertEquals(asList(), AppHost.rows(boxStream));

        ListAdapter favorites = boxStream.getListAdapter();
        // Back from the favorites goes to the folder listing instead of finishing BoxStream.
        boxStream.onBackPressed();
        AppHost.waitFor(() -> boxStream.getListAdapter() != favorites);
        assertEquals(ROOT, AppHost.rows(boxStream));
        assertFalse(boxStream.isFinishing());
    }

    @Test
    public void actionBarSharesRatesDonatesOpensSettingsAndCrashesOnBug() throws Exception {
        BoxStream boxStream = host.start();
        RoboMenu menu = new RoboMenu(boxStream);
        boxStream.onCreateOptionsMenu(menu);

        boxStream.onOptionsItemSelected(menu.findItem(R.id.action_share));
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps the real intent in EXTRA_INTENT, whose text is the app's share
        // string.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(boxStream.getString(R.string.share_email_text), share.getStringExtra(Intent.EXTRA_TEXT));

        boxStream.onOptionsItemSelected(menu.findItem(R.id.action_rate));
        assertEquals("Rate BoxStream", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        boxStream.onOptionsItemSelected(menu.findItem(R.id.action_donate));
        assertEquals("market://details?id=com.syvevel.boxstreamdonate",
                shadowOf(host.app).getNextStartedActivity().getDataString());

        boxStream.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // The bug item throws a RuntimeException from onOptionsItemSelected.
        assertThrows(RuntimeException.class, () -> boxStream.onOptionsItemSelected(menu.findItem(R.id.action_bug)));
    }
}
