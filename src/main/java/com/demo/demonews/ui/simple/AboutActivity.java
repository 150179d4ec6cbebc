/*
 * Shows the About screen and runs an in-app update flow. checkUpdates compares a remotely
 * configured version code with the installed one and, if the configured one is newer and a
 * download URL exists, offers a dialog. Accepting calls startApkDownload, which first makes sure
 * the app may install packages, then streams the APK on a shared single-thread executor into app
 * storage while a non-cancelable dialog shows progress. On success, promptInstall hands the file
 * to the system installer through a FileProvider URI. onCreate wires the screen's buttons,
 * including a manual check that reports results by toast, whereas automatic checks stay silent.
 */
package com.demo.demonews.ui.simple;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.demo.demonews.R;
import com.demo.demonews.data.AppConfigManager;
import com.google.android.material.button.MaterialButton;

public class AboutActivity extends AppCompatActivity {
    /**
     * One client for all update downloads; because it is static it outlives any single activity
     * instance.
     */
    private static final okhttp3.OkHttpClient UPDATE_HTTP = new okhttp3.OkHttpClient();
    /**
     * A single worker thread, so a second download queued by tapping again waits until the current
     * one finishes instead of writing the same file at the same time.
     */
    private static final java.util.concurrent.ExecutorService UPDATE_EXEC = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Shared by automatic and manual checks; manual only decides whether the no-update and failure
     * outcomes show a toast and whether the app is told that the user started the check. Any
     * exception, including a failed package lookup, ends in the outer catch.
     */
    public static void checkUpdates(AppCompatActivity activity, boolean manual) {
        try {
            if (manual) {
                // Failures in the app-wide hooks are swallowed so that bookkeeping cannot abort
                // the check itself.
                try { com.demo.demonews.DemoNewsApp.get().markUpdateManualTriggered(); } catch (Throwable ignore) { }
            }
            AppConfigManager cfg = AppConfigManager.get(activity);
            // A missing configured code defaults to 0, which the next test treats as no update.
            int code = cfg.updateVersionCode(0);
            String name = cfg.updateVersionName();
            String url = cfg.updateApkUrl();
            String changelog = cfg.updateChangelog();
            // An update is offered only when the configured code is positive, strictly greater
            // than the installed versionCode, and the URL is non-blank; for example, config 12
            // against installed 12 is rejected, while 13 against 12 goes on.
            if (code <= 0 || (code <= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode) || url == null || url.trim().isEmpty()) {
                if (manual) android.widget.Toast.makeText(activity, "Обновлений нет", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            String tag = name != null && !name.trim().isEmpty() ? ("Доступно обновление " + name.trim()) : "Доступно обновление";
            StringBuilder msg = new StringBuilder();
            msg.append("Доступна новая версия приложения.");
            if (changelog != null && !changelog.trim().isEmpty()) {
                msg.append("\n\nЧто нового:\n").append(changelog.trim());
            }
            // Recorded before the dialog appears, whether or not the user later accepts.
            try { com.demo.demonews.DemoNewsApp.get().markUpdateDialogShown(); } catch (Throwable ignore) { }
            com.google.android.material.dialog.MaterialAlertDialogBuilder b = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
            b.setTitle(tag)
                    .setMessage(msg.toString())
                    .setCancelable(true)
                    .setPositiveButton("Обновить", (d, w) -> {
                        // Exceptions thrown while setting up the download on the main thread are
                        // caught here; failures inside the background task are reported by that
                        // task instead.
                        try { startApkDownload(activity, url, name); } catch (Throwable t) {
                            android.widget.Toast.makeText(activity, "Не удалось начать загрузку APK", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Позже", (d, w) -> d.dismiss())
                    .show();
        } catch (Throwable t) {
            if (manual) android.widget.Toast.makeText(activity, "Ошибка проверки обновления", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run on the main thread, since it inflates and shows a dialog before handing the work to
     * UPDATE_EXEC.
     */
    private static void startApkDownload(AppCompatActivity activity, String url, String versionName) {
        // On Android O+ ensure we can install unknown apps
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                android.content.pm.PackageManager pm = activity.getPackageManager();
                // If the app may not install packages yet, the user is sent to the per-app
                // settings page and must tap the update button again; nothing is downloaded in
                // this call.
                if (pm != null && !pm.canRequestPackageInstalls()) {
                    try {
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        i.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(i);
                        android.widget.Toast.makeText(activity, "Разрешите установку из неизвестных источников и нажмите \"Обновить\" снова", android.widget.Toast.LENGTH_LONG).show();
                    } catch (Throwable ignore2) {
                        android.widget.Toast.makeText(activity, "Разрешите установку из неизвестных источников в настройках", android.widget.Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } catch (Throwable ignore) { }
        }
        // Progress dialog
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(activity);
        // Inflated with a null parent because the dialog hosts the view.
        android.view.View view = inflater.inflate(R.layout.dialog_apk_download, null, false);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvPercent = view.findViewById(R.id.tv_percent);
        android.widget.ProgressBar pb = view.findViewById(R.id.progress);
        tvTitle.setText(versionName != null && !versionName.trim().isEmpty() ? ("Загрузка обновления " + versionName.trim()) : "Загрузка обновления");
        tvPercent.setText("0%");

        // A one-element array lets the cancel lambda see the Call that the worker assigns later;
        // it is null until the worker reaches that point, so an early cancel only dismisses the
        // dialog.
        final okhttp3.Call[] callRef = new okhttp3.Call[1];
        // Back presses and outside taps are disabled, so the cancel button is the only user exit,
        // and it also aborts the HTTP call.
        AlertDialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton("Отмена", (d, w) -> {
                    // Cancelling makes the blocked execute or read in the worker throw, which
                    // sends it to the error branch that deletes the partial file.
                    try { if (callRef[0] != null) callRef[0].cancel(); } catch (Throwable ignore) {}
                    d.dismiss();
                })
                .create();
        dialog.show();

        UPDATE_EXEC.execute(() -> {
            okhttp3.Response resp = null;
            okhttp3.ResponseBody body = null;
            java.io.File out = null;
            java.io.FileOutputStream fos = null;
            try {
                okhttp3.Request req = new okhttp3.Request.Builder().url(url).get().build();
                callRef[0] = UPDATE_HTTP.newCall(req);
                resp = callRef[0].execute();
                // A non-2xx status is turned into an exception so that the same cleanup path
                // handles it.
                if (!resp.isSuccessful() || resp.body() == null) throw new RuntimeException("HTTP " + resp.code());
                body = resp.body();
                // Stays -1 when the length is unknown, which later switches the progress bar to
                // indeterminate.
                long total = -1L;
                try { total = body.contentLength(); } catch (Throwable ignore) {}
                // Prefers the app-specific external Downloads directory and falls back to the
                // internal files directory when that returns null.
                java.io.File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = activity.getFilesDir();
                if (!dir.exists()) {
                    try { dir.mkdirs(); } catch (Throwable ignore) {}
                }
                out = new java.io.File(dir, "app_update.apk");
                // The file name is fixed, so each download replaces the previous one.
                try { if (out.exists()) out.delete(); } catch (Throwable ignore) {}
                java.io.InputStream in = body.byteStream();
                fos = new java.io.FileOutputStream(out);
                byte[] buf = new byte[8192];
                int n;
                long sum = 0L;
                final long totalFinal = total;
                // Views may only be touched on the main thread, so every progress change is posted
                // through runOnUiThread.
                activity.runOnUiThread(() -> {
                    pb.setIndeterminate(totalFinal <= 0L);
                    if (totalFinal > 0L) { pb.setMax(100); pb.setProgress(0); }
                });
                // Remembers the last posted percentage, so the UI thread gets at most about 101
                // updates instead of one for every 8 KB buffer.
                int lastPct = -1;
                while ((n = in.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                    sum += n;
                    if (totalFinal > 0L) {
                        // For example, 3,000,000 of 6,000,000 bytes gives 50; min caps the value
                        // at 100 if more bytes arrive than were declared. pct is a fresh local on
                        // each pass, so each posted lambda shows that pass's value.
                        int pct = (int) Math.min(100L, (sum * 100L) / totalFinal);
                        if (pct != lastPct) {
                            lastPct = pct;
                            activity.runOnUiThread(() -> { tvPercent.setText(pct + "%"); pb.setProgress(pct); });
                        }
                    }
                }
                // The file is closed before the installer is asked to read it.
                fos.flush(); fos.close();
                in.close();
                final java.io.File finalFile = out;
                activity.runOnUiThread(() -> {
                    // Guarded because the dialog's window may already be gone by the time this
                    // runs.
                    try { dialog.dismiss(); } catch (Throwable ignore) {}
                    try { promptInstall(activity, finalFile); } catch (Throwable t) {
                        android.widget.Toast.makeText(activity, "Файл загружен, но установить не удалось", android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Throwable t) {
                // Cleanup partial file on error, after closing it and the download
                try { if (fos != null) fos.close(); } catch (Throwable ignore2) {}
                // Closing the response releases the connection; the file is deleted last, after
                // its stream is closed.
                try { if (resp != null) resp.close(); } catch (Throwable ignore2) {}
                try { if (out != null) out.delete(); } catch (Throwable ignore2) {}
                activity.runOnUiThread(() -> {
                    try { dialog.dismiss(); } catch (Throwable ignore) {}
                    android.widget.Toast.makeText(activity, "Ошибка загрузки APK", android.widget.Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The file must lie under a path exposed by the FileProvider registered as the package name
     * plus .provider; otherwise getUriForFile throws and the generic catch reports it.
     */
    private static void promptInstall(AppCompatActivity activity, java.io.File file) {
        try {
            android.net.Uri apkUri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Gives the installer temporary read access to the content URI, since it cannot open
            // the app's private file path directly.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(activity, "Нет приложения для установки APK", android.widget.Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            android.widget.Toast.makeText(activity, "Не удалось запустить установку APK", android.widget.Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        com.demo.demonews.util.RemoteThemeApplier.apply(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Set title as "О приложении: <appName>"
            String appName = AppConfigManager.get(this).appName(getString(R.string.app_name));
            // Uses the configured app name, or the string resource when the config has none.
            getSupportActionBar().setTitle("О приложении: " + appName);
        }
        // Up navigation simply closes the screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        MaterialButton btnRate = findViewById(R.id.btn_rate);
        MaterialButton btnCheckUpdates = findViewById(R.id.btn_check_updates);
        TextView tvVersion = findViewById(R.id.tv_version);
        TextView tvAbout = findViewById(R.id.tv_about);

        MaterialButton btnSite = findViewById(R.id.btn_site);
        // Override about text from AppConfig if available
        String aboutText = AppConfigManager.get(this).aboutText();
        // Missing or blank config text keeps the layout's default text.
        if (aboutText != null && !aboutText.trim().isEmpty()) {
            tvAbout.setText(aboutText);
        }

        // Version
        try {
            // If the package lookup fails, the catch shows a placeholder instead of crashing.
            String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("Версия: " + ver);
        } catch (Throwable t) {
            tvVersion.setText("Версия: --");
        }

        btnSite.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://demonews.example/"));
                startActivity(i);
            } catch (Throwable t) {
                android.widget.Toast.makeText(this, "Не удалось открыть сайт", android.widget.Toast.LENGTH_SHORT).show();
            }
        });

        // Tries the store app's scheme first; if no activity handles it, falls back to the web
        // details page, and shows a toast only when both fail.
        btnRate.setOnClickListener(v -> {
            String pkg = getPackageName();
            try {
                Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + pkg));
                startActivity(market);
            } catch (Throwable t) {
                try {
                    Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                    startActivity(web);
                } catch (Throwable t2) {
                    android.widget.Toast.makeText(this, "Не удалось открыть Play Market", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Manual update check from About screen
        btnCheckUpdates.setOnClickListener(v -> {
            // Passing true makes the outcome visible even when there is no update or the check
            // fails.
            checkUpdates(this, true);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so system bar styling is applied
        // again after returning to this screen.
        com.demo.demonews.util.UiThemeUtils.applySystemBars(this);
    }
}
