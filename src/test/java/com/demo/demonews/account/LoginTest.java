/*
 * Drives the sign-in flows through real activities. It covers the stand-alone login screen, the
 * login and register dialogs on the main tabs, and logout. Each test types through the AccountBase
 * helpers, clicks, then waits for the network answer and checks the session, toasts, dialog error
 * text and the log. Tests that need a signed-in start register or log in before building
 * MainActivity. Tests that check guest behaviour build it first.
 */
package com.demo.demonews.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.repo.MessagesRepository;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.login.LoginActivity;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Log in (screen and dialog), register, log out. */
public class LoginTest extends AccountBase {

    @Test
    public void loginScreenRefusesWrongPasswordThenLogsInAndCloses() {
        // Not made visible; performClick still runs the click listeners.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button btn = a.findViewById(R.id.btn_login);
        // The spaces around the login are dropped before sending, as the later check that the user
        // name is "demo" shows.
        type(a.getWindow().getDecorView(), R.id.et_login, " demo ");
        type(a.getWindow().getDecorView(), R.id.et_password, "demo12");
        btn.performClick();
        // Task by task: the button must be disabled before the answer is shown.
        while (btn.isEnabled() && ShadowToast.getTextOfLatestToast() == null) shadowOf(getMainLooper()).runOneTask();
        // The loop stops after the first task that either disables the button or shows a toast.
        // Finding it disabled there proves the disabling came before the wrong-password toast.
        assertFalse("disabled while the call runs", btn.isEnabled());
        waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(btn.isEnabled());
        // A refused login neither signs in nor closes the screen.
        assertFalse(app.session().isLoggedIn() || a.isFinishing());

        type(a.getWindow().getDecorView(), R.id.et_password, "demo123");
        btn.performClick();
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.logged_in), ShadowToast.getTextOfLatestToast());
        // The demo account on the test server has id 1.
        assertEquals(1, app.session().userId());
        assertEquals("demo", app.session().userName());
        // The log keeps neither the password sent nor the token got.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("auth/login")));
        // The token is read after the successful login, so it is the one just received.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("demo123") || l.msg.contains(app.session().token())));
    }

    @Test
    public void rotatedWhileLoginOrRegistrationRunsKeepsTheTabAndSignsIn() {
        // The controller is kept because recreate swaps the activity; c.get() returns the new
        // instance afterwards.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        c.get().findViewById(R.id.nav_profile).performClick();
        waitFor(() -> true);
        c.get().findViewById(R.id.btn_login).performClick();
        AlertDialog d = dialog(c.get(), "login");
        View form = d.findViewById(R.id.tv_error).getRootView();
        type(form, R.id.et_login, "demo");
        type(form, R.id.et_password, "demo123");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Recreated while the login call is in flight, so the new instance must still see the
        // sign-in land.
        c.recreate();
        waitFor(() -> app.session().isLoggedIn() && networkIdle());
        Toolbar bar = c.get().findViewById(R.id.toolbar);
        // The profile title and the hidden sort action show that the selected tab survived
        // recreation.
        assertEquals("Профиль", bar.getTitle().toString());
        assertFalse(bar.getMenu().findItem(R.id.action_sort).isVisible());

        // The neutral button of the login dialog switches to the register dialog.
        dialog(c.get(), "login").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog r = dialog(c.get(), "register");
        View root = r.findViewById(R.id.tv_error).getRootView();
        String name = fresh();
        type(root, R.id.et_name, name);
        type(root, R.id.et_password, "secret1");
        // Without this tick the registration is refused before any call is made, as the register
        // test shows.
        root.findViewById(R.id.cb_privacy).performClick();
        r.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second recreation, this time during the registration call; the new name in the session
        // proves that it completed.
        c.recreate();
        waitFor(() -> name.equals(app.session().userName()) && networkIdle());
    }

    @Test
    public void loginDialogChecksFieldsAndRedrawsTheTabs() throws Exception {
        // Each guest tab offers the dialog.
        for (int tab : new int[]{R.id.nav_profile, R.id.nav_notifications}) {
            MainActivity m = mainOn(tab);
            m.findViewById(R.id.btn_login).performClick();
            // The negative button only closes the dialog, so the next loop pass starts clean with
            // a new MainActivity.
            dialog(m, "login").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // A fresh user with one unread message from another fresh user.
        String name = fresh();
        AuthDto me = register(name, "secret1");
        // This second register replaces the session, so the message below is sent by the second
        // user to the first.
        register(fresh(), "secret2");
        new MessagesRepository().send(me.user_id, "привет").execute();
        // The session is cleared so the main screen starts as a guest, with the unread message
        // waiting on the server.
        app.session().clear();

        MainActivity m = mainOn(R.id.nav_messages);
        BadgeDrawable badge = ((BottomNavigationView) m.findViewById(R.id.bottom_nav)).getOrCreateBadge(R.id.nav_messages);
        assertTrue(shown(m, R.id.empty_auth));
        assertFalse(badge.isVisible());
        m.findViewById(R.id.btn_login).performClick();
        AlertDialog d = dialog(m, "login");
        View v = d.findViewById(R.id.tv_error);
        type(v.getRootView(), R.id.et_login, name);
        // Only the login is typed, so the local check answers at once and the text is asserted
        // without waiting.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Введите логин и пароль", text(v.getRootView(), R.id.tv_error));
        // This password belongs to the other user, so the refusal comes from the server and
        // arrives later.
        type(v.getRootView(), R.id.et_password, "secret2");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Неверный логин или пароль".equals(text(v.getRootView(), R.id.tv_error)));
        assertTrue(v.isShown());

        type(v.getRootView(), R.id.et_password, "secret1");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing());
        RecyclerView rv = m.findViewById(R.id.rv);
        // After sign-in the messages list fills with one conversation and the badge counts 1,
        // without the screen being rebuilt.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 && badge.isVisible());
        assertEquals(1, badge.getNumber());
        assertFalse(shown(m, R.id.empty_auth));
        assertEquals(name, app.session().userName());
    }

    @Test
    public void registerFromLoginDialogChecksInputAndLogsTheNewUserIn() {
        MainActivity m = mainOn(R.id.nav_profile);
        m.findViewById(R.id.btn_login).performClick();
        AlertDialog login = dialog(m, "login");
        login.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog d = dialog(m, "register");
        // Opening the register dialog closes the login one.
        assertFalse(login.isShowing());
        View root = d.findViewById(R.id.tv_error).getRootView();
        Button create = d.getButton(AlertDialog.BUTTON_POSITIVE);

        String name = fresh();
        type(root, R.id.et_name, name);
        type(root, R.id.et_password, "secret1");
        create.performClick();
        // The name and password are valid here, so the consent check must be what fails.
        assertEquals("Нужно согласие на обработку персональных данных", text(root, R.id.tv_error));
        root.findViewById(R.id.cb_privacy).performClick();
        // " ab " fails the length check, so the spaces are not counted.
        type(root, R.id.et_name, " ab ");
        create.performClick();
        assertEquals("Логин от 3 символов, пароль от 6", text(root, R.id.tv_error));
        type(root, R.id.et_name, name);
        type(root, R.id.et_password, "12345");
        // The error view is hidden first because the expected text would be the same as before;
        // seeing it shown again proves that the five-character password was refused.
        root.findViewById(R.id.tv_error).setVisibility(View.GONE);
        create.performClick();
        assertTrue(root.findViewById(R.id.tv_error).isShown());

        type(root, R.id.et_name, "Demo");
        type(root, R.id.et_password, "secret1");
        create.performClick();
        // "Demo" is refused by the server, and a failed registration leaves the session signed
        // out.
        waitFor(() -> "Не удалось зарегистрироваться".equals(text(root, R.id.tv_error)));
        assertFalse(app.session().isLoggedIn());

        // The password and the consent tick are kept from the earlier attempts.
        type(root, R.id.et_name, name);
        create.performClick();
        waitFor(() -> !d.isShowing() && name.equals(text(m, R.id.profile_name)));
        assertEquals(name, app.session().userName());
        assertTrue(shown(m, R.id.btn_logout));
    }

    @Test
    public void logoutFromProfileTabShowsGuestState() throws Exception {
        login("demo", "demo123");
        MainActivity m = mainOn(R.id.nav_profile);
        // Waits for the profile to load fully, so logout is not raced by a late load.
        waitFor(() -> "demo".equals(text(m, R.id.profile_name)) && shown(m, R.id.profile_land) && networkIdle());
        m.findViewById(R.id.btn_logout).performClick();
        // Logout clears the session synchronously, before any wait.
        assertFalse(app.session().isLoggedIn());
        // The token becomes an empty string, not null.
        assertEquals("", app.session().token());
        assertEquals("Вы вышли", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertEquals(m.getString(R.string.guest), text(m, R.id.profile_name));
        assertFalse(shown(m, R.id.profile_land) || shown(m, R.id.btn_logout));
        assertTrue(shown(m, R.id.btn_login));
        m.findViewById(R.id.nav_messages).performClick();
        // After logout the messages tab shows the sign-in placeholder instead of the list.
        waitFor(() -> shown(m, R.id.empty_auth));
        assertFalse(shown(m, R.id.swipe));
    }
}
