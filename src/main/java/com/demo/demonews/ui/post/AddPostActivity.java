/*
 * Lets a logged-in user write a news post, choose a category, fill that category's extra fields
 * and optionally attach one image and one video, then sends it through the repository. Categories
 * load when the screen opens, and each category choice requests that category's extra-field
 * definitions, which renderXFields turns into views recorded in four key-indexed maps. On publish,
 * getXFieldValue reads those maps both to check required fields and to build a JSON object of the
 * filled values. With no attachment the post goes as a plain map body; with any attachment, the
 * files are first copied into the cache directory on a worker thread and sent as multipart form
 * parts.
 */
package com.demo.demonews.ui.post;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.net.dto.ApiResponse;
import com.demo.demonews.data.net.dto.CategoryDto;
import com.demo.demonews.data.net.dto.XFieldDto;
import com.demo.demonews.data.repo.NewsRepository;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPostActivity extends AppCompatActivity {

    private final NewsRepository repo = new NewsRepository();
    private final Gson gson = new Gson();

    /**
     * Starts empty so the range checks and the publish guard work before the category request
     * answers. It is replaced as a whole by the response array, whose order matches the spinner
     * positions.
     */
    private CategoryDto[] categories = new CategoryDto[0];
    /**
     * Definitions behind the views now shown. Validation and JSON building loop over these, so
     * renderXFields replaces them together with the view maps.
     */
    private XFieldDto[] currentXFields = new XFieldDto[0];
    /** The category whose extra fields were asked for last; answers for another one are stale. */
    private int xfieldsCategory;

    /**
     * Container that is shown only when the current category has at least one extra field.
     */
    private View blockXfields;
    private LinearLayout llXfields;

    /**
     * Views of the rendered extra fields, keyed by field key and split by how their value is read:
     * text edits, single-choice spinners, yes/no switches and checkbox groups. All four maps are
     * cleared on every render.
     */
    private final Map<String, TextInputEditText> xText = new HashMap<>();
    private final Map<String, Spinner> xSelect = new HashMap<>();
    private final Map<String, SwitchMaterial> xYesNo = new HashMap<>();
    private final Map<String, List<MaterialCheckBox>> xChecks = new HashMap<>();

    private ActivityResultLauncher<String> pickImageLauncher;
    private ActivityResultLauncher<String> pickVideoLauncher;
    /**
     * Null when nothing was picked or the picker was cancelled. Either one being non-null switches
     * publishing to the multipart path.
     */
    private Uri pickedImage;
    private Uri pickedVideo;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_add_post);

        // Returns before any view wiring or network call, so none of the later setup runs without
        // a session.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setNavigationOnClickListener(v -> finish());

        Spinner sp = findViewById(R.id.sp_category);
        TextInputEditText etTitle = findViewById(R.id.et_title);
        TextInputEditText etShort = findViewById(R.id.et_short);
        TextInputEditText etFull = findViewById(R.id.et_full);
        TextInputEditText etTags = findViewById(R.id.et_tags);

        TextView tvErr = findViewById(R.id.tv_error);
        CircularProgressIndicator progress = findViewById(R.id.progress);

        ImageView ivPreview = findViewById(R.id.iv_preview);
        TextView tvVideoName = findViewById(R.id.tv_video_name);

        blockXfields = findViewById(R.id.block_xfields);
        llXfields = findViewById(R.id.ll_xfields);

        // Result launchers have to be registered while the activity is being created, before it
        // starts. A cancelled pick delivers null, which clears any earlier choice and hides the
        // preview.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            pickedImage = uri;
            if (uri != null) {
                ivPreview.setVisibility(View.VISIBLE);
                Glide.with(this).load(uri).centerCrop().into(ivPreview);
            } else {
                ivPreview.setVisibility(View.GONE);
            }
        });

        pickVideoLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            pickedVideo = uri;
            if (uri != null) {
                tvVideoName.setVisibility(View.VISIBLE);
                // Falls back to a generic label when the display name cannot be read.
                String name = queryName(getContentResolver(), uri);
                tvVideoName.setText(name != null ? name : "Видео выбрано");
            } else {
                tvVideoName.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btn_pick_image).setOnClickListener(v -> pickImageLauncher.launch("image/*"));
        findViewById(R.id.btn_pick_video).setOnClickListener(v -> pickVideoLauncher.launch("video/*"));

        // Positions map one-to-one onto categories because the spinner adapter is built from that
        // same array.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The range check covers positions reported before or outside the loaded category
                // list; those show no extra fields.
                if (position >= 0 && position < categories.length) {
                    loadXFieldsForCategory(categories[position].id);
                } else {
                    renderXFields(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                renderXFields(null);
            }
        });

        findViewById(R.id.btn_publish).setOnClickListener(v -> {
            // Each input is trimmed, and a null Editable reads as an empty string.
            String title = etTitle.getText() == null ? "" : etTitle.getText().toString().trim();
            String shortStory = etShort.getText() == null ? "" : etShort.getText().toString().trim();
            String fullStory = etFull.getText() == null ? "" : etFull.getText().toString().trim();
            String tags = etTags.getText() == null ? "" : etTags.getText().toString().trim();
            // Built from the extra-field views as they are now, before any check; when a check
            // fails, the result goes unused.
            String xfieldsJson = buildXFieldsJson();

            // An empty category array means the category request failed or returned nothing, so
            // publishing is refused.
            if (title.isEmpty() || shortStory.isEmpty() || categories.length == 0) {
                tvErr.setText("Заполните заголовок, короткий текст и выберите категорию");
                tvErr.setVisibility(View.VISIBLE);
                return;
            }

            String missingXField = validateRequiredXFields();
            if (missingXField != null) {
                tvErr.setText(missingXField);
                tvErr.setVisibility(View.VISIBLE);
                return;
            }

            // Checked separately because a spinner can report -1 when nothing is selected, even
            // after categories have loaded.
            int selected = sp.getSelectedItemPosition();
            if (selected < 0 || selected >= categories.length) {
                tvErr.setText("Выберите категорию");
                tvErr.setVisibility(View.VISIBLE);
                return;
            }

            tvErr.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            // Either attachment forces the multipart path, where the text fields also travel as
            // form parts.
            boolean hasFiles = pickedImage != null || pickedVideo != null;

            if (!hasFiles) {
                // The category goes as its integer id, and the extra fields as one JSON string
                // under "xfields".
                Map<String, Object> body = new HashMap<>();
                body.put("title", title);
                body.put("short_story", shortStory);
                body.put("full_story", fullStory);
                body.put("tags", tags);
                body.put("category", categories[selected].id);
                body.put("xfields", xfieldsJson);

                // Success needs an HTTP success, a body and its ok flag. Anything else shows a
                // generic error and keeps the form filled so it can be sent again.
                repo.createPost(body).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> resp) {
                        progress.setVisibility(View.GONE);
                        if (resp.isSuccessful() && resp.body() != null && resp.body().ok) {
                            Toast.makeText(AddPostActivity.this, "Новость добавлена", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            tvErr.setText("Не удалось добавить новость");
                            tvErr.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                        // Hiding the progress indicator returns the form to an idle state for a
                        // retry.
                        progress.setVisibility(View.GONE);
                        tvErr.setText("Сеть недоступна: " + t.getMessage());
                        tvErr.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }

            // Only the file copying and body building run inside this try, on a worker thread, as a
            // large video takes a while to copy. The network result arrives later through the
            // callback.
            new Thread(() -> { try {
                // A part stays null for an attachment that was not picked and is passed on as
                // null.
                MultipartBody.Part imagePart = null;
                MultipartBody.Part videoPart = null;

                if (pickedImage != null) {
                    imagePart = buildImagePart(pickedImage);
                }
                if (pickedVideo != null) {
                    videoPart = buildVideoPart(pickedVideo);
                }

                RequestBody rbTitle = RequestBody.create(title, MediaType.parse("text/plain"));
                RequestBody rbShort = RequestBody.create(shortStory, MediaType.parse("text/plain"));
                // Full text and tags are sent as empty parts when blank, not left out.
                RequestBody rbFull = RequestBody.create(fullStory == null ? "" : fullStory, MediaType.parse("text/plain"));
                RequestBody rbTags = RequestBody.create(tags == null ? "" : tags, MediaType.parse("text/plain"));
                // The category id goes as decimal text, so id 7 becomes the part "7".
                RequestBody rbCat = RequestBody.create(String.valueOf(categories[selected].id), MediaType.parse("text/plain"));
                RequestBody rbXfields = RequestBody.create(xfieldsJson == null ? "" : xfieldsJson, MediaType.parse("text/plain"));

                repo.createPostMultipart(rbTitle, rbShort, rbFull, rbTags, rbCat, rbXfields, imagePart, videoPart)
                        .enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> resp) {
                                progress.setVisibility(View.GONE);
                                if (resp.isSuccessful() && resp.body() != null && resp.body().ok) {
                                    Toast.makeText(AddPostActivity.this, "Новость добавлена", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    tvErr.setText("Не удалось добавить новость");
                                    tvErr.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                                progress.setVisibility(View.GONE);
                                tvErr.setText("Сеть недоступна: " + t.getMessage());
                                tvErr.setVisibility(View.VISIBLE);
                            }
                        });
            } catch (Throwable err) { runOnUiThread(() -> {
                // Copying or part-building errors are posted back to the UI thread because views
                // may only be touched there.
                progress.setVisibility(View.GONE);
                tvErr.setText("Не удалось подготовить файлы: " + err.getMessage());
                tvErr.setVisibility(View.VISIBLE);
            }); } }).start();
        });

        // Categories are requested once when the screen opens. A good answer fills the spinner and
        // starts loading the extra fields for the first category.
        repo.categories().enqueue(new Callback<ApiResponse<CategoryDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<CategoryDto[]>> call, Response<ApiResponse<CategoryDto[]>> resp) {
                if (resp.isSuccessful() && resp.body() != null && resp.body().ok && resp.body().data != null) {
                    categories = resp.body().data;
                    String[] names = new String[categories.length];
                    for (int i = 0; i < categories.length; i++) {
                        names[i] = categories[i].name;
                    }
                    sp.setAdapter(new ArrayAdapter<>(AddPostActivity.this, android.R.layout.simple_spinner_dropdown_item, names));
                    if (categories.length > 0) {
                        // Requests the first category's fields directly, so its form section is
                        // built as soon as the list arrives.
                        loadXFieldsForCategory(categories[0].id);
                    }
                } else {
                    // On failure the categories stay empty, so the publish guard above rejects any
                    // attempt.
                    Toast.makeText(AddPostActivity.this, "Не удалось загрузить категории", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<CategoryDto[]>> call, Throwable t) {
                Toast.makeText(AddPostActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests the extra-field definitions for one category and renders them, skipping any answer
     * that arrives after another category was chosen.
     */
    private void loadXFieldsForCategory(int categoryId) {
        // Set before enqueuing, so an older request that answers later fails the id check. For
        // example, choosing id 3 and then id 5 makes a late answer for 3 compare 3 with 5 and
        // return early.
        xfieldsCategory = categoryId;
        repo.xfields(categoryId).enqueue(new Callback<ApiResponse<XFieldDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<XFieldDto[]>> call, Response<ApiResponse<XFieldDto[]>> resp) {
                if (categoryId != xfieldsCategory) return;
                if (resp.isSuccessful() && resp.body() != null && resp.body().ok) {
                    // The data may be null, and renderXFields treats null as a category with no
                    // extra fields.
                    renderXFields(resp.body().data);
                } else {
                    renderXFields(null);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<XFieldDto[]>> call, Throwable t) {
                if (categoryId != xfieldsCategory) return;
                renderXFields(null);
            }
        });
    }

    /**
     * Rebuilds the whole extra-field section from scratch. Maps and views are cleared first, so
     * values from a previous category never leak into validation or the JSON.
     */
    private void renderXFields(XFieldDto[] fields) {
        xText.clear();
        xSelect.clear();
        xYesNo.clear();
        xChecks.clear();
        llXfields.removeAllViews();

        if (fields == null) {
            fields = new XFieldDto[0];
        }
        // Stored even when empty, so that validation then finds no required fields.
        currentXFields = fields;

        if (fields.length == 0) {
            blockXfields.setVisibility(View.GONE);
            return;
        }

        blockXfields.setVisibility(View.VISIBLE);

        for (XFieldDto f : fields) {
            // Entries without a key are skipped because the key indexes every map. Later loops
            // over currentXFields skip them too.
            if (f == null || f.key == null) continue;

            // The type is matched after trimming and lowercasing. A missing type, like any unknown
            // one, ends up in the plain-text branch at the bottom.
            String type = f.type == null ? "text" : f.type.trim().toLowerCase();
            // The title falls back to the key. Required fields get a star in the hint, so a
            // required field titled "Author" shows "Author *".
            String title = f.title != null && !f.title.trim().isEmpty() ? f.title.trim() : f.key;
            String hint = title + (f.required ? " *" : "");

            // The description view is built once and added after whichever widget the branch below
            // creates.
            TextView desc = null;
            if (f.desc != null && !f.desc.trim().isEmpty()) {
                desc = new TextView(this);
                desc.setText(f.desc.trim());
                desc.setAlpha(0.7f);
            }

            if (type.equals("textarea")) {
                TextInputLayout til = new TextInputLayout(this);
                til.setHint(hint);

                TextInputEditText et = new TextInputEditText(this);
                et.setMinLines(4);
                et.setGravity(Gravity.TOP);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                if (f.defaultValue != null && !f.defaultValue.isEmpty()) {
                    et.setText(f.defaultValue);
                }

                til.addView(et);
                llXfields.addView(til);
                if (desc != null) llXfields.addView(desc);

                xText.put(f.key, et);
                continue;
            }

            if (type.equals("date")) {
                TextInputLayout til = new TextInputLayout(this);
                til.setHint(hint);

                TextInputEditText et = new TextInputEditText(this);
                // Not focusable, so no keyboard opens. A tap opens the date picker, which writes
                // the chosen date as year-month-day.
                et.setFocusable(false);
                et.setClickable(true);
                et.setInputType(InputType.TYPE_CLASS_DATETIME);
                if (f.defaultValue != null && !f.defaultValue.isEmpty()) {
                    et.setText(f.defaultValue);
                }
                et.setOnClickListener(v -> openDatePicker(et));

                til.addView(et);
                llXfields.addView(til);
                if (desc != null) llXfields.addView(desc);

                xText.put(f.key, et);
                continue;
            }

            if (type.equals("yesno")) {
                SwitchMaterial sw = new SwitchMaterial(this);
                sw.setText(hint);
                // The switch starts on only for "1", or for "yes" or "true" in any case. Any other
                // default, null included, leaves it off.
                sw.setChecked("1".equals(f.defaultValue) || "yes".equalsIgnoreCase(f.defaultValue) || "true".equalsIgnoreCase(f.defaultValue));
                llXfields.addView(sw);
                if (desc != null) llXfields.addView(desc);

                xYesNo.put(f.key, sw);
                continue;
            }

            // Branch order matters: this test catches select, selects, multiselect and radio
            // before the checkbox test below is reached.
            if (type.contains("select") || type.equals("radio")) {
                TextView tvName = new TextView(this);
                tvName.setText(hint);
                tvName.setTypeface(null, android.graphics.Typeface.BOLD);
                llXfields.addView(tvName);

                Spinner sp = new Spinner(this);

                // Explicit options win; otherwise options are parsed out of the raw values string.
                String[] options = f.options != null && f.options.length > 0
                        ? f.options
                        : parseOptionsFallback(f.values);

                // The dash placeholder keeps the spinner from being empty. getXFieldValue reads it
                // back as empty, so a required field left on it still fails validation.
                if (options.length == 0) {
                    options = new String[]{"—"};
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options);
                sp.setAdapter(adapter);

                if (f.defaultValue != null && !f.defaultValue.isEmpty()) {
                    // The default is matched ignoring case and outer spaces. With no match, the
                    // first option stays selected.
                    int index = indexOfIgnoreCase(options, f.defaultValue);
                    if (index >= 0) {
                        sp.setSelection(index);
                    }
                }

                llXfields.addView(sp);
                if (desc != null) llXfields.addView(desc);

                // Multi-value selects become a checkbox group. The heading, spinner and description
                // added above are taken back out of the layout and the spinner is never put in
                // xSelect, so the value is read from xChecks as a comma-joined list.
                if (f.multiple || type.equals("selects") || type.equals("multiselect")) {
                    llXfields.removeView(tvName);
                    llXfields.removeView(sp);
                    if (desc != null) llXfields.removeView(desc);
                    renderCheckboxGroup(f, hint, options, desc);
                } else {
                    xSelect.put(f.key, sp);
                }
                continue;
            }

            // Unlike the spinner branch, no placeholder is added here, so empty options give a
            // heading with no boxes, and the field reads as empty.
            if (type.contains("check")) {
                String[] options = f.options != null && f.options.length > 0
                        ? f.options
                        : parseOptionsFallback(f.values);
                renderCheckboxGroup(f, hint, options, desc);
                continue;
            }

            // Only the keyboard differs; the value is still stored and read back as text.
            if (type.equals("number") || type.equals("int") || type.equals("integer")) {
                TextInputLayout til = new TextInputLayout(this);
                til.setHint(hint);

                TextInputEditText et = new TextInputEditText(this);
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (f.defaultValue != null && !f.defaultValue.isEmpty()) {
                    et.setText(f.defaultValue);
                }

                til.addView(et);
                llXfields.addView(til);
                if (desc != null) llXfields.addView(desc);

                xText.put(f.key, et);
                continue;
            }

            // Plain single-line text for "text" and for any type not matched above.
            TextInputLayout til = new TextInputLayout(this);
            til.setHint(hint);

            TextInputEditText et = new TextInputEditText(this);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            if (f.defaultValue != null && !f.defaultValue.isEmpty()) {
                et.setText(f.defaultValue);
            }

            til.addView(et);
            llXfields.addView(til);
            if (desc != null) llXfields.addView(desc);

            xText.put(f.key, et);
        }
    }

    /**
     * Adds a bold heading, one checkbox per option and then the description, and stores the boxes
     * under the field key. The default is a comma-separated list, and a box starts checked when
     * any piece matches its option ignoring case and outer spaces; a default of "red, Blue" checks
     * the options "Red" and "blue".
     */
    private void renderCheckboxGroup(XFieldDto field, String hint, String[] options, TextView desc) {
        TextView tvName = new TextView(this);
        tvName.setText(hint);
        tvName.setTypeface(null, android.graphics.Typeface.BOLD);
        llXfields.addView(tvName);

        List<MaterialCheckBox> boxes = new ArrayList<>();
        for (String option : options) {
            MaterialCheckBox cb = new MaterialCheckBox(this);
            cb.setText(option);

            if (field.defaultValue != null && !field.defaultValue.isEmpty()) {
                String[] values = field.defaultValue.split(",");
                for (String value : values) {
                    if (value.trim().equalsIgnoreCase(option.trim())) {
                        cb.setChecked(true);
                        break;
                    }
                }
            }

            llXfields.addView(cb);
            boxes.add(cb);
        }

        if (desc != null) llXfields.addView(desc);
        xChecks.put(field.key, boxes);
    }

    /**
     * Opens the date picker at the current date and writes the chosen date into the given field.
     */
    private void openDatePicker(TextInputEditText target) {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dlg = new DatePickerDialog(this, (view, year, month, day) -> {
            // The picker's month index is zero-based, so 1 is added. Month and day are padded to
            // two digits, so month index 8 and day 4 become "09" and "04".
            int realMonth = month + 1;
            String text = year + "-" + (realMonth < 10 ? "0" + realMonth : String.valueOf(realMonth))
                    + "-" + (day < 10 ? "0" + day : String.valueOf(day));
            target.setText(text);
        }, y, m, d);
        dlg.show();
    }

    /**
     * Returns a message naming the first required field, in definition order, whose value is blank
     * after trimming; null means all are filled. A switch reads as "0" or "1", so a required
     * yes/no field always passes.
     */
    private String validateRequiredXFields() {
        for (XFieldDto f : currentXFields) {
            if (f == null || !f.required || f.key == null) continue;

            String value = getXFieldValue(f.key);
            if (value == null || value.trim().isEmpty()) {
                String title = f.title != null && !f.title.trim().isEmpty() ? f.title.trim() : f.key;
                return "Заполните поле: " + title;
            }
        }
        return null;
    }

    /**
     * Collects the non-blank value of each extra field into a map and serialises it with Gson. A
     * filled text field "k1" with "abc" and a switch "k2" that is off give {"k1":"abc","k2":"0"},
     * because "0" is not blank.
     */
    private String buildXFieldsJson() {
        Map<String, String> data = new HashMap<>();

        for (XFieldDto f : currentXFields) {
            if (f == null || f.key == null) continue;
            String value = getXFieldValue(f.key);
            if (value == null) value = "";
            if (!value.trim().isEmpty()) {
                data.put(f.key, value);
            }
        }

        return gson.toJson(data);
    }

    /**
     * Looks the key up in the text, select, yes/no and checkbox maps in that order and returns ""
     * when none has it. Checked boxes are joined with bare commas, for example "Red,Blue".
     */
    private String getXFieldValue(String key) {
        if (xText.containsKey(key)) {
            TextInputEditText et = xText.get(key);
            return et == null || et.getText() == null ? "" : et.getText().toString().trim();
        }

        if (xSelect.containsKey(key)) {
            Spinner sp = xSelect.get(key);
            Object selected = sp == null ? null : sp.getSelectedItem();
            if (selected == null) return "";
            String text = String.valueOf(selected);
            if ("—".equals(text)) return "";
            return text.trim();
        }

        if (xYesNo.containsKey(key)) {
            SwitchMaterial sw = xYesNo.get(key);
            return sw != null && sw.isChecked() ? "1" : "0";
        }

        if (xChecks.containsKey(key)) {
            List<MaterialCheckBox> boxes = xChecks.get(key);
            if (boxes == null) return "";

            List<String> selected = new ArrayList<>();
            for (MaterialCheckBox cb : boxes) {
                if (cb != null && cb.isChecked()) {
                    selected.add(String.valueOf(cb.getText()));
                }
            }
            return TextUtils.join(",", selected);
        }

        return "";
    }

    /**
     * Turns a free-form values string into option labels. Line breaks and br tags become newlines,
     * and the string is split on the first separator found in the order newline, semicolon, comma,
     * pipe. Each piece keeps only the text after its first '=' and then after its first ':', so
     * "1=Red;2=Blue" gives "Red" and "Blue".
     */
    private String[] parseOptionsFallback(String values) {
        if (values == null) return new String[]{};

        String clean = values.trim();
        if (clean.isEmpty()) return new String[]{};

        clean = clean.replace("<br />", "\n")
                .replace("<br/>", "\n")
                .replace("<br>", "\n")
                .replace("\r\n", "\n")
                .replace("\r", "\n");

        // Only one separator is used, so "a;b,c" splits into "a" and "b,c".
        String separator = null;
        if (clean.contains("\n")) separator = "\n";
        else if (clean.contains(";")) separator = ";";
        else if (clean.contains(",")) separator = ",";
        else if (clean.contains("|")) separator = "|";

        String[] parts;
        if (separator == null) {
            parts = new String[]{clean};
        } else {
            // Pattern.quote is needed because split takes a regex, and a bare "|" there means
            // alternation.
            parts = clean.split(Pattern.quote(separator));
        }

        List<String> result = new ArrayList<>();
        for (String part : parts) {
            if (part == null) continue;
            String value = part.trim();
            if (value.isEmpty()) continue;

            // Both prefixes are stripped in turn, so "k=a:b" becomes "a:b" and then "b".
            if (value.contains("=")) {
                value = value.substring(value.indexOf("=") + 1).trim();
            }
            if (value.contains(":")) {
                value = value.substring(value.indexOf(":") + 1).trim();
            }

            if (!value.isEmpty()) {
                result.add(value);
            }
        }

        return result.toArray(new String[0]);
    }

    /**
     * Returns the first index whose item equals the value ignoring case and outer spaces, or -1
     * when either argument is null or nothing matches.
     */
    private int indexOfIgnoreCase(String[] items, String value) {
        if (items == null || value == null) return -1;
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if (item != null && item.trim().equalsIgnoreCase(value.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the picked image into a cache file and wraps it as the "image" form part. It runs on
     * the worker thread started by the publish handler, which catches any exception thrown here.
     */
    private MultipartBody.Part buildImagePart(Uri uri) throws Exception {
        ContentResolver resolver = getContentResolver();
        String name = queryName(resolver, uri);
        if (name == null || name.isEmpty()) name = "image.jpg";

        // The millisecond prefix keeps repeated uploads of one name apart. getName keeps only the
        // last path segment, so a display name with slashes still lands directly in the cache
        // directory.
        File out = new File(getCacheDir(), "upload_" + System.currentTimeMillis() + "_" + new File(name).getName());

        try (InputStream in = resolver.openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {

            // openInputStream can return null; the exception raised here reaches the publish
            // handler, which shows it as a preparation error.
            if (in == null) throw new IllegalStateException("Cannot open stream");

            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
        }

        // Uses the resolver's MIME type, falling back to a generic image type when it is unknown.
        String mime = resolver.getType(uri);
        RequestBody body = RequestBody.create(out, MediaType.parse(mime == null ? "image/*" : mime));
        // The display name, or the default, goes as the uploaded filename, not the cache file
        // name.
        return MultipartBody.Part.createFormData("image", name, body);
    }

    /**
     * Same as buildImagePart, with video defaults and the form field name "video".
     */
    private MultipartBody.Part buildVideoPart(Uri uri) throws Exception {
        ContentResolver resolver = getContentResolver();
        String name = queryName(resolver, uri);
        if (name == null || name.isEmpty()) name = "video.mp4";

        File out = new File(getCacheDir(), "upload_" + System.currentTimeMillis() + "_" + new File(name).getName());

        try (InputStream in = resolver.openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {

            if (in == null) throw new IllegalStateException("Cannot open stream");

            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
        }

        String mime = resolver.getType(uri);
        RequestBody body = RequestBody.create(out, MediaType.parse(mime == null ? "video/*" : mime));
        return MultipartBody.Part.createFormData("video", name, body);
    }

    /**
     * Reads DISPLAY_NAME from the first row of the content query. It returns null when there is no
     * cursor, no row, no such column or any error, and the finally block closes the cursor on
     * every path.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor c = null;
        try {
            c = resolver.query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    return c.getString(idx);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }
}
