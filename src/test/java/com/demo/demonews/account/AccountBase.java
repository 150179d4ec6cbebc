/*
 * Shared helpers for the account tests: they make unique users and sign them in through
 * AuthRepository, saving the answer into the app session, then build MainActivity on a chosen tab
 * and find its dialogs and the screens it starts. The tests sign in before building a screen when
 * it must start signed in, and build without signing in for a guest start.
 */
package com.demo.demonews.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.demo.demonews.AppTest;
import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.repo.AuthRepository;
import com.demo.demonews.ui.MainActivity;

import java.io.IOException;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the account tests: fresh users, the main screen on a tab, dialogs, next screens. */
abstract class AccountBase extends AppTest {
    /**
     * Counts up across every test in the JVM, so two names made in the same millisecond still
     * differ.
     */
    private static int seq;

    /**
     * AppCompat keeps the activities of earlier tests in this sandbox registered, and a night mode
     * change would recreate them all.
     */
    @Before
    @After
    public void forgetOldActivities() {
        // Runs both before and after each test, so the list is empty when a test starts and when
        // it ends.
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
    }

    /**
     * The low six digits of the clock plus the counter: 1712345678901 ms with seq 3 give
     * "u678901x3". The shortest possible result is "u0x0", so a name is always at least four
     * characters.
     */
    static String fresh() { return "u" + System.currentTimeMillis() % 1000000 + "x" + seq++; }

    /** A new user with e-mail NAME@mail.test and full name "Full NAME", signed in. */
    static AuthDto register(String name, String password) throws IOException {
        // Blocks on the call, then hands the answer to keep.
        return keep(new AuthRepository().register(name, name + "@mail.test", password, "Full " + name).execute().body());
    }

    /**
     * Returns null when the server refuses the pair; ProfileTest uses this to show that an old
     * password no longer works.
     */
    static AuthDto login(String name, String password) throws IOException {
        return keep(new AuthRepository().login(name, password).execute().body());
    }

    /**
     * On refusal the session is left as it was. On success the token, id, name and avatar replace
     * it.
     */
    private static AuthDto keep(ApiResponse<AuthDto> r) {
        if (!r.ok) return null;
        DemoNewsApp.get().session().saveAuth(r.data.token, r.data.user_id, r.data.user_name, r.data.user_avatar);
        return r.data;
    }

    /** MainActivity started as the launcher does, switched to a bottom tab by a tap. */
    static MainActivity mainOn(int navId) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        m.findViewById(navId).performClick();
        waitFor(() -> true);
        shadowOf(m).clearNextStartedActivities(); // the notification permission request
        return m;
    }

    /**
     * Polls until a fragment with this tag has a showing dialog, then looks it up again. The
     * fragment must build an AlertDialog, or the cast fails.
     */
    static AlertDialog dialog(FragmentActivity a, String tag) {
        waitFor(() -> {
            DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The screen `from` started next, created as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes and removes the oldest queued start, so consecutive calls see consecutive screens.
        // The source must already have started something.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().visible().get();
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    static void type(View root, int id, String s) { ((TextView) root.findViewById(id)).setText(s); }

    /** True once Glide has put a picture from the server in the view (not the placeholder). */
    static boolean picture(Activity a, int id) { return loadedPicture(a.findViewById(id)); }
}
