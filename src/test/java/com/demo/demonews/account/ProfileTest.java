/*
 * Checks the profile tab and the profile-related screens against the test server. The tests sign
 * in through AccountBase, build MainActivity or a screen directly, and compare what is shown with
 * the user fetched by me(). They also cover guest refusal, tab settings and the theme switch,
 * saving the profile and password, avatar upload and deletion, and paging and removing bookmarks.
 * Several checks depend on session changes reaching screens that are already open.
 */
package com.demo.demonews.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.UserDto;
import com.demo.demonews.data.repo.AuthRepository;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.login.LoginActivity;
import com.demo.demonews.ui.post.AddPostActivity;
import com.demo.demonews.ui.profile.AvatarActivity;
import com.demo.demonews.ui.profile.BookmarksActivity;
import com.demo.demonews.ui.profile.EditProfileActivity;
import com.demo.demonews.ui.profile.ProfileActivity;
import com.demo.demonews.ui.profile.ProfileViewModel;
import com.demo.demonews.ui.simple.AboutActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Profile tab and settings, profile screen, edit profile, avatar, bookmarks. */
public class ProfileTest extends AccountBase {

    /**
     * The expected values come from the server's own view of the signed-in user instead of fixed
     * numbers.
     */
    private static UserDto me() throws Exception { return new AuthRepository().me().execute().body().data; }

    @Test
    public void profileTabShowsGuestOrUserKeepsSettingsAndOpensScreens() throws Exception {
        MainActivity m = mainOn(R.id.nav_profile);
        assertEquals(m.getString(R.string.guest), text(m, R.id.profile_name));
        for (int id : new int[]{R.id.btn_bookmarks, R.id.btn_add_post, R.id.btn_edit_profile, R.id.profile_avatar}) {
            // As a guest each of these opens the login dialog. The wait for the fragment to go
            // makes sure the next lookup does not find the old dialog.
            m.findViewById(id).performClick();
            dialog(m, "login").dismiss();
            waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("login") == null);
        }
        // None of the guarded buttons started a screen.
        assertNull(shadowOf(m).getNextStartedActivity());

        login("demo", "demo123");
        // Signing in after the tab is built updates it in place.
        waitFor(() -> "demo".equals(text(m, R.id.profile_name)) && picture(m, R.id.profile_avatar));
        UserDto u = me();
        assertEquals("Постов: " + u.news_num + " • Комментариев: " + u.comm_num, text(m, R.id.profile_subtitle));
        assertEquals("Место проживания: " + u.land.trim(), text(m, R.id.profile_land));
        assertEquals(u.info.trim(), text(m, R.id.profile_info));

        ((CompoundButton) m.findViewById(R.id.sw_news)).performClick();
        ((CompoundButton) m.findViewById(R.id.sw_messages)).performClick();
        // Each switch started on, since one click turns each off.
        assertFalse(app.settings().notifNewsEnabled() || app.settings().notifMessagesEnabled());

        Class<?>[] opens = {AboutActivity.class, BookmarksActivity.class, AddPostActivity.class, EditProfileActivity.class, AvatarActivity.class};
        int[] ids = {R.id.btn_about, R.id.btn_bookmarks, R.id.btn_add_post, R.id.btn_edit_profile, R.id.profile_avatar};
        // Index i of ids must match index i of opens; each click's started screen is taken in
        // turn.
        for (int i = 0; i < ids.length; i++) {
            m.findViewById(ids[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }

        // Choosing dark is stored, sets the default night mode and recreates the activity.
        m.findViewById(R.id.rb_dark).performClick();
        assertEquals("dark", app.settings().themeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        waitFor(() -> true);
        // Destroyed while changing configurations, so recreated and not finished.
        assertTrue(m.isDestroyed() && m.isChangingConfigurations());
        // The recreated instance is found as the first resumed activity; it must restore the dark
        // choice and the news switch from the stored settings.
        Activity dark = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(((CompoundButton) dark.findViewById(R.id.rb_dark)).isChecked());
        assertFalse(((CompoundButton) dark.findViewById(R.id.sw_news)).isChecked());
    }

    @Test
    public void profileScreenShowsUserOpensEditAndAvatarAndTurnsGuestsAway() throws Exception {
        Activity guest = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A guest is turned away at creation with a toast rather than sent to the login screen.
        assertTrue(guest.isFinishing());
        assertEquals("Нужна авторизация", ShadowToast.getTextOfLatestToast());

        login("demo", "demo123");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().visible().get();
        waitFor(() -> "demo".equals(text(p, R.id.tv_name)) && picture(p, R.id.avatar));
        UserDto u = me();
        assertEquals("Постов: " + u.news_num + " • Комментариев: " + u.comm_num, text(p, R.id.tv_stats));
        // Returns true only when the menu item was handled.
        assertTrue(shadowOf(p).clickMenuItem(R.id.action_edit_profile));
        next(p, EditProfileActivity.class);
        p.findViewById(R.id.avatar).performClick();
        // The edit intent was taken by the previous next call, so this one sees the avatar screen.
        next(p, AvatarActivity.class);
    }

    @Test
    public void editProfilePrefillsSavesAndChangesPassword() throws Exception {
        String name = fresh();
        register(name, "secret1");
        MainActivity m = mainOn(R.id.nav_profile);
        waitFor(() -> name.equals(text(m, R.id.profile_name)));
        // A new user has no place or info, so both rows are hidden.
        assertFalse(shown(m, R.id.profile_land) || shown(m, R.id.profile_info));
        m.findViewById(R.id.btn_edit_profile).performClick();
        EditProfileActivity e = next(m, EditProfileActivity.class);
        // The form fills after an asynchronous load; the e-mail follows the pattern of the
        // register helper.
        waitFor(() -> (name + "@mail.test").equals(text(e, R.id.et_email)));
        assertEquals("Full " + name, text(e, R.id.et_fullname));
        // The spaces are trimmed before saving, as the server value "Тверь" shows.
        type(e.getWindow().getDecorView(), R.id.et_land, " Тверь ");
        type(e.getWindow().getDecorView(), R.id.et_info, "Люблю новости");
        type(e.getWindow().getDecorView(), R.id.et_password, "newpass1");
        e.findViewById(R.id.btn_save).performClick();
        waitFor(e::isFinishing);
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        UserDto u = me();
        assertEquals("Тверь", u.land);
        assertEquals("Люблю новости", u.info);
        // Fields not touched on the form are kept.
        assertEquals("Full " + name, u.fullname);

        MainActivity again = mainOn(R.id.nav_profile);
        waitFor(() -> shown(again, R.id.profile_land));
        assertEquals("Место проживания: Тверь", text(again, R.id.profile_land));

        // The old password is refused. The next login also saves a new session that e2 uses.
        assertNull(login(name, "secret1"));
        assertNotNull(login(name, "newpass1"));
        // A session the server no longer knows: the save is refused and the form stays.
        EditProfileActivity e2 = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The save button turns on only once the profile has loaded.
        waitFor(() -> e2.findViewById(R.id.btn_save).isEnabled());
        // The server forgets the token while the app session still holds it.
        new AuthRepository().logout().execute();
        e2.findViewById(R.id.btn_save).performClick();
        waitFor(() -> shown(e2, R.id.tv_error));
        assertEquals("Не удалось сохранить", text(e2, R.id.tv_error));
        assertFalse(e2.isFinishing());
        // Nor can a form left empty, as the profile did not load, be saved over it.
        EditProfileActivity e3 = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        waitFor(() -> shown(e3, R.id.tv_error));
        assertEquals("Не удалось загрузить профиль", text(e3, R.id.tv_error));
        assertFalse(e3.findViewById(R.id.btn_save).isEnabled());
    }

    @Test
    public void avatarUploadIsServedAndShownThenDeleted() throws Exception {
        register(fresh(), "secret1");
        MainActivity m = mainOn(R.id.nav_profile);
        waitFor(() -> app.session().userName().equals(text(m, R.id.profile_name)));
        m.findViewById(R.id.profile_avatar).performClick();
        AvatarActivity a = next(m, AvatarActivity.class);
        // The screen's own load of the profile lands first, as it does before a person picks.
        waitFor(() -> new ViewModelProvider(a).get(ProfileViewModel.class).user().getValue() != null);
        a.findViewById(R.id.btn_pick).performClick();
        // Taking the pick request also removes it from the queue.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File png = new File(a.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8 by 8 PNG is written to the cache so the file URI has real image bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> "Аватар обновлён".equals(ShadowToast.getTextOfLatestToast()));
        String url = app.session().userAvatar();
        // The session holds the same avatar URL as the server.
        assertEquals(url, me().foto);
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        // The server returns exactly the uploaded bytes at that URL.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(png.toPath()), served));
        // Both the avatar screen and the already-open tab show the new picture.
        waitFor(() -> picture(a, R.id.iv_avatar) && picture(m, R.id.profile_avatar));

        a.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> "Аватар удалён".equals(ShadowToast.getTextOfLatestToast()));
        // Deletion empties the avatar on the server and in the session alike.
        assertEquals("", me().foto);
        assertEquals("", app.session().userAvatar());
        waitFor(() -> !picture(a, R.id.iv_avatar) && !picture(m, R.id.profile_avatar));
        // The avatar screen falls back to the placeholder resource.
        assertEquals(R.drawable.avatar_placeholder, shadowOf(((ImageView) a.findViewById(R.id.iv_avatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bookmarksPageAndLeaveWhenUnbookmarked() throws Exception {
        Activity guest = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        assertTrue(guest.isFinishing());
        // Unlike the profile screen, bookmarks sends a guest to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        register(fresh(), "secret1");
        NewsRepository news = new NewsRepository();
        // For a new user, toggling posts 1 to 11 bookmarks each of them once, so there are 11
        // bookmarks.
        for (int id = 1; id <= 11; id++) news.toggleBookmark(id).execute();
        MainActivity m = mainOn(R.id.nav_profile);
        m.findViewById(R.id.btn_bookmarks).performClick();
        BookmarksActivity b = next(m, BookmarksActivity.class);
        RecyclerView rv = b.findViewById(R.id.rv);
        // The first page holds 10 items; scrolling far down loads the eleventh from the next page.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertFalse(shown(b, R.id.empty_container));
        rv.scrollBy(0, 100000);
        waitFor(() -> rv.getAdapter().getItemCount() == 11);

        for (int left = 10; left >= 0; left--) {
            // Copied so the lambda captures a value that does not change.
            int n = left;
            // After each removal the list lays out again before its first child exists.
            waitFor(() -> rv.getChildCount() > 0);
            rv.getChildAt(0).performLongClick();
            waitFor(() -> rv.getAdapter().getItemCount() == n);
        }
        assertTrue(shown(b, R.id.empty_container));
        // The server's first page of bookmarks is empty too.
        assertEquals(0, news.bookmarks(1, 10).execute().body().data.length);
    }
}
