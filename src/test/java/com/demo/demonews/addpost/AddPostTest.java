/*
 * Tests the add-post screen end to end. The screen loads categories, then builds extra field
 * widgets for the chosen category inside ll_xfields, checks required input, and publishes either
 * multipart with picked files or JSON. It stays open on refusal or network failure. The helpers
 * walk the ll_xfields view tree to find widgets by their hint or text and read spinners and check
 * boxes. A published post is verified through search, its category feed and its details. Private
 * methods are also called by reflection to test option parsing without a server category.
 */
package com.demo.demonews.addpost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.demo.demonews.AppTest;
import com.demo.demonews.R;
import com.demo.demonews.data.net.ApiClient;
import com.demo.demonews.data.net.dto.AuthDto;
import com.demo.demonews.data.net.dto.PostDetailDto;
import com.demo.demonews.data.net.dto.PostDto;
import com.demo.demonews.data.net.dto.XFieldDto;
import com.demo.demonews.data.repo.AuthRepository;
import com.demo.demonews.data.repo.NewsRepository;
import com.demo.demonews.stub.BackendServer;
import com.demo.demonews.ui.MainActivity;
import com.demo.demonews.ui.post.AddPostActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Signs in by writing a token straight into the session, instead of using the AccountBase helpers.
 */
public class AddPostTest extends AppTest {

    @Test
    public void profileButtonPublishesMultipartPostWithFilesAndXFields() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<BottomNavigationView>findViewById(R.id.bottom_nav).setSelectedItemId(R.id.nav_profile);
        waitFor(() -> main.findViewById(R.id.btn_add_post) != null);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.btn_add_post).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Opened directly as a guest, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(AddPostActivity.class).setup().get().isFinishing());

        login(freshToken());
        main.findViewById(R.id.btn_add_post).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Built from the intent the button started, then held until the categories and first
        // fields have loaded.
        AddPostActivity a = open(Robolectric.buildActivity(AddPostActivity.class, next).setup().get());
        choose(a, "Гаджеты", "Бренд *");
        // The brand spinner lists three options with Beta preselected.
        assertEquals(List.of("Alpha", "Beta", "Gamma"), spinnerItems(a, 0));
        assertEquals("Beta", spinner(a, 0).getSelectedItem());
        assertEquals(List.of("До 10 000", "10 000 - 50 000", "Дороже 50 000"), spinnerItems(a, 1));
        assertEquals(List.of("Бренд *", "Цена", "Платформы", "Отметьте все поддерживаемые", "Цвета", "Возможности"),
                views(a).stream().filter(v -> v.getClass() == TextView.class).map(AddPostTest::label).toList());
        // "+" marks the boxes that are checked by default.
        assertEquals("Проверено редакцией+, Android+, iOS, Windows, Linux, Чёрный, Белый, Синий, NFC+, 5G, Wi-Fi+", boxes(a));
        box(a, "Linux").setChecked(true);
        box(a, "Проверено редакцией").setChecked(false);

        String title = "Гаджет " + System.nanoTime();
        type(a, title, "Коротко", "Полный текст", "tech");
        byte[] png = read(getClass().getResourceAsStream("/stub/files/img/teal.png"));
        // The video bytes are arbitrary; only the round trip of the bytes is checked.
        byte[] mp4 = "not really a video".getBytes();
        pick(a, R.id.btn_pick_image, Uri.parse("content://picker/img1"), png);
        pick(a, R.id.btn_pick_video, Uri.parse("content://picker/vid1"), mp4);
        assertTrue(shown(a, R.id.iv_preview));
        assertEquals("Видео выбрано", text(a, R.id.tv_video_name));

        a.findViewById(R.id.btn_publish).performClick();
        waitFor(a::isFinishing);
        // Unique by nanoTime, so the search finds exactly this post.
        PostDetailDto p = published(title, 5);
        assertEquals(List.of("Коротко", "Полный текст", "tech"), List.of(p.short_story, p.full_story, p.tags));
        assertArrayEquals(png, read(new URL(p.image_url).openStream()));
        assertArrayEquals(mp4, read(new URL(p.video_url).openStream()));
        // The unchecked switch is sent as "0", and the checked platforms and features are joined
        // by commas in view order. The colours, with nothing checked, are left out.
        assertEquals(Map.of("verified", "0", "brand", "Beta", "price_range", "До 10 000",
                "platforms", "Android,Linux", "features", "NFC,Wi-Fi"), new Gson().fromJson(p.xfields, Map.class));
    }

    @Test
    public void checksThenSendsJsonWithRequiredTextNumberDefaultAndPickedDate() throws Exception {
        login(freshToken());
        AddPostActivity a = open(Robolectric.buildActivity(AddPostActivity.class).setup().get());
        a.findViewById(R.id.btn_publish).performClick();
        // The empty form is refused locally, so there is no wait.
        assertEquals("Заполните заголовок, короткий текст и выберите категорию", text(a, R.id.tv_error));

        choose(a, "Политика", "Источник *");
        String title = "Политика " + System.nanoTime();
        type(a, title, "Коротко", "", "");
        a.findViewById(R.id.btn_publish).performClick();
        // The required field is named without its " *" mark.
        assertEquals("Заполните поле: Источник", text(a, R.id.tv_error));

        TextView source = field(a, "Источник *"), date = field(a, "Дата события");
        // The number field starts at its default "0".
        assertEquals("0", field(a, "Число голосов").getText().toString());
        source.setText("ТАСС");
        date.performClick();
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 here, so 0 is January and the field shows "2024-01-05".
        dlg.updateDate(2024, 0, 5);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "2024-01-05".equals(date.getText().toString()));

        a.findViewById(R.id.btn_publish).performClick();
        waitFor(a::isFinishing);
        PostDetailDto p = published(title, 2);
        // With no image picked, no image URL is stored.
        assertTrue(p.image_url == null || p.image_url.isEmpty());
        // The untouched vote count is still sent with its default.
        assertEquals(Map.of("source", "ТАСС", "votes", "0", "event_date", "2024-01-05"),
                new Gson().fromJson(p.xfields, Map.class));
    }

    @Test
    public void refusalAndNetworkFailureShowInErrorAndKeepForm() {
        // The server refuses this token, so the publish fails while the form stays.
        login("not-a-token");
        AddPostActivity a = open(Robolectric.buildActivity(AddPostActivity.class).setup().get());
        type(a, "Отказ " + System.nanoTime(), "Коротко", "", "");
        a.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> "Не удалось добавить новость".equals(text(a, R.id.tv_error)));
        assertFalse(a.isFinishing());

        // A second server is started only to get an address. It is stopped after the screen has
        // loaded from it, so the publish cannot connect.
        BackendServer gone = BackendServer.start(0);
        try {
            ApiClient.setBaseUrl(gone.baseUrl());
            AddPostActivity b = open(Robolectric.buildActivity(AddPostActivity.class).setup().get());
            gone.stop();
            type(b, "Без сети", "Коротко", "", "");
            b.findViewById(R.id.btn_publish).performClick();
            // Only the start is compared; the rest of the message may vary.
            waitFor(() -> text(b, R.id.tv_error).startsWith("Сеть недоступна"));
            assertFalse(b.isFinishing());
            assertEquals("Без сети", text(b, R.id.et_title));
        } finally {
            // Restores the shared base URL so later tests reach the main server.
            ApiClient.setBaseUrl(server.baseUrl());
        }
    }

    @Test
    public void optionParsingDefaultsJsonAndRequiredCheck() {
        login("not-a-token");
        AddPostActivity a = open(Robolectric.buildActivity(AddPostActivity.class).setup().get());
        // Replaces the rendered fields with hand-made ones. mood keeps Happy and Sad, drops "c="
        // with its empty label, and matches " sad " to Sad. pipe shows "k=v:w" as w. mix splits on
        // ";" into x and "y,z". The empty select shows a single "—". The switch for flag is
        // labelled "flag *".
        ReflectionHelpers.callInstanceMethod(a, "renderXFields", ClassParameter.from(XFieldDto[].class, new XFieldDto[]{
                xf("mood", "Select ", true, "a=Happy\r\nb=Sad\nc=", " sad "),
                xf("colors", "checkbox", false, "red, green ,blue", "Green"),
                xf("mix", "selects", false, "x;y,z", null),
                xf("pipe", "radio", false, "k=v:w|q", null),
                xf("note", "text", false, null, "  "),
                xf("flag", "yesno", true, null, "No"),
                xf("empty", "select", true, "", null)}));
        assertEquals(List.of("Happy", "Sad"), spinnerItems(a, 0));
        assertEquals("Sad", spinner(a, 0).getSelectedItem());
        assertEquals(List.of("w", "q"), spinnerItems(a, 1));
        assertEquals(List.of("—"), spinnerItems(a, 2));
        // Spinner indexes follow view order: 0 mood, 1 pipe, 2 empty.
        assertEquals("red, green+, blue, x, y,z, flag *", boxes(a));

        type(a, "Правила", "Коротко", "", "");
        a.findViewById(R.id.btn_publish).performClick();
        // The required select with no options blocks publishing and is named by its key.
        assertEquals("Заполните поле: empty", text(a, R.id.tv_error));
        box(a, "blue").setChecked(true);
        // Only chosen or defaulted values are sent: the select sends its label, the switch "0",
        // and the checked colours are joined. mix, the blank note and empty are left out.
        assertEquals(Map.of("mood", "Sad", "colors", "green,blue", "pipe", "w", "flag", "0"),
                new Gson().fromJson((String) ReflectionHelpers.callInstanceMethod(a, "buildXFieldsJson"), Map.class));
    }

    private static XFieldDto xf(String key, String type, boolean required, String values, String def) {
        XFieldDto f = new XFieldDto();
        f.key = key;
        f.type = type;
        f.required = required;
        f.values = values;
        f.defaultValue = def;
        return f;
    }

    /**
     * A unique name each call gives a fresh user whose token has no other posts.
     */
    private String freshToken() throws Exception {
        String name = "poster" + System.nanoTime();
        AuthDto auth = new AuthRepository().register(name, name + "@mail.example", "secret1", "Poster").execute().body().data;
        return auth.token;
    }

    private void login(String token) {
        // Writes the session directly without a call, so any string, even one the server refuses,
        // can be tried.
        app.session().saveAuth(token, 0, "poster");
    }

    /** Waits until the categories are in the spinner and the first category's extra fields are in. */
    private static AddPostActivity open(AddPostActivity a) {
        // ApiClient's call factory is an OkHttpClient, whose dispatcher reports the calls still
        // running.
        OkHttpClient http = (OkHttpClient) ApiClient.get().callFactory();
        // Waits for 7 entries in the category spinner and no running calls, so the first
        // category's field request has ended too.
        waitFor(() -> ((Spinner) a.findViewById(R.id.sp_category)).getCount() == 7
                && http.dispatcher().runningCallsCount() == 0);
        return a;
    }

    private static void choose(AddPostActivity a, String category, String label) {
        Spinner sp = a.findViewById(R.id.sp_category);
        // Sets every matching entry with no break, so the last match wins.
        for (int i = 0; i < sp.getCount(); i++) if (category.equals(sp.getItemAtPosition(i))) sp.setSelection(i);
        waitFor(() -> views(a).stream().anyMatch(v -> label.equals(label(v))));
    }

    private static void type(Activity a, String title, String shortStory, String full, String tags) {
        ((TextView) a.findViewById(R.id.et_title)).setText(title);
        ((TextView) a.findViewById(R.id.et_short)).setText(shortStory);
        ((TextView) a.findViewById(R.id.et_full)).setText(full);
        ((TextView) a.findViewById(R.id.et_tags)).setText(tags);
    }

    /** Answers the GetContent launch with a content:// URI whose bytes the resolver serves. */
    private static void pick(Activity a, int button, Uri uri, byte[] data) {
        // The shadow resolver serves these bytes when the screen opens the URI.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult launched = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.getAction());
        // Answers the captured GetContent request as if a file had been chosen.
        shadowOf(a).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The post found by search and in its category's feed, with its details. */
    private static PostDetailDto published(String title, int category) throws Exception {
        NewsRepository repo = new NewsRepository();
        PostDto[] found = repo.search(title, 1, 10).execute().body().data;
        assertEquals(1, found.length);
        assertEquals(title, found[0].title);
        // The new post must also appear on page 1 of its category feed sorted by date.
        assertTrue(List.of(repo.posts(category, 1, 10, "date", null).execute().body().data).stream()
                .anyMatch(p -> p.id == found[0].id));
        return repo.post(found[0].id).execute().body().data;
    }

    private static List<View> views(Activity a) {
        List<View> out = new ArrayList<>();
        collect(a.findViewById(R.id.ll_xfields), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // Pre-order, depth first, with the container itself first.
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static String label(View v) {
        // A TextInputLayout is known by its hint; any TextView, check boxes included, by its text;
        // other views give null.
        if (v instanceof TextInputLayout) return String.valueOf(((TextInputLayout) v).getHint());
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private static TextView field(Activity a, String hint) {
        for (View v : views(a)) if (v instanceof TextInputLayout && hint.equals(label(v))) return ((TextInputLayout) v).getEditText();
        // Fails with the hint as the message when no field matches.
        throw new AssertionError(hint);
    }

    private static List<Spinner> spinners(Activity a) {
        List<Spinner> out = new ArrayList<>();
        for (View v : views(a)) if (v instanceof Spinner) out.add((Spinner) v);
        return out;
    }

    /**
     * Index i counts spinners in pre-order, across all fields.
     */
    private static Spinner spinner(Activity a, int i) { return spinners(a).get(i); }

    private static List<Object> spinnerItems(Activity a, int i) {
        List<Object> out = new ArrayList<>();
        Spinner sp = spinner(a, i);
        for (int k = 0; k < sp.getCount(); k++) out.add(sp.getItemAtPosition(k));
        return out;
    }

    /** Check boxes and switches in order, "+" marking checked ones. */
    private static String boxes(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(a)) {
            if (!(v instanceof CompoundButton)) continue;
            // Linux unchecked and NFC checked give "Linux, NFC+".
            String s = ((CompoundButton) v).getText() + (((CompoundButton) v).isChecked() ? "+" : "");
            sb.append(sb.length() == 0 ? "" : ", ").append(s);
        }
        return sb.toString();
    }

    private static CompoundButton box(Activity a, String text) {
        // Matches the box's full text, so a required box needs its " *" too.
        for (View v : views(a)) if (v instanceof CompoundButton && text.equals(label(v))) return (CompoundButton) v;
        throw new AssertionError(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static byte[] read(InputStream in) throws Exception {
        // Reads to the end and closes the stream, even on failure.
        try (InputStream s = in) { return s.readAllBytes(); }
    }
}
