package com.demo.demonews.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.demo.demonews.DemoNewsApp;
import com.demo.demonews.R;
import com.demo.demonews.data.AppConfigManager;
import com.demo.demonews.data.repo.NotificationsRepository;
import com.demo.demonews.ui.main.MainFragment;
import com.demo.demonews.ui.messages.ChatActivity;
import com.demo.demonews.ui.messages.MessagesFragment;
import com.demo.demonews.ui.messages.search.UserSearchActivity;
import com.demo.demonews.ui.notifications.NotificationsFragment;
import com.demo.demonews.ui.post.PostDetailActivity;
import com.demo.demonews.ui.profile.ProfileFragment;
import com.demo.demonews.ui.search.SearchActivity;
import com.demo.demonews.ui.simple.AboutActivity;
import com.demo.demonews.util.RemoteThemeApplier;
import com.demo.demonews.util.UiThemeUtils;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the four tabs in one container. The toolbar items and title depend on currentTab.
 */
public class MainActivity extends AppCompatActivity {

    private enum Tab {NEWS, MESSAGES, NOTIFICATIONS, PROFILE}

    private BottomNavigationView bottomNav;
    /**
     * onBottomItemSelected changes this; onCreate restores it after recreation.
     */
    private Tab currentTab = Tab.NEWS;
    private final NotificationsRepository countersRepo = new NotificationsRepository();
    
    // Автоматическая проверка обновлений
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    private Runnable autoUpdateRunnable;

    private androidx.activity.result.ActivityResultLauncher<String> notifPermissionLauncher;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_main);

        // The launcher has to be registered during onCreate, before the activity is started. The
        // result is ignored, so a denial changes nothing here.
        notifPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            
        });

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The config name falls back to app_name. Any error keeps the current title.
        try{ setTitle(AppConfigManager.get(this).appName(getString(R.string.app_name))); }catch(Throwable ignored){}
        RemoteThemeApplier.apply(this);
        // Tied to this activity's lifecycle. Each config change reapplies the theme and the title.
        AppConfigManager.get(this).live().observe(this, cfg -> {
            RemoteThemeApplier.apply(this);
            try{ setTitle(AppConfigManager.get(this).appName(getString(R.string.app_name))); }catch(Throwable ignored){}
        });

        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnItemSelectedListener(this::onBottomItemSelected);

        // Only on a fresh start. After recreation the FragmentManager restores the current
        // fragment, and selecting again would replace it with a new instance. This call fires
        // onBottomItemSelected, which attaches the news fragment.
        if(s==null) bottomNav.setSelectedItemId(R.id.nav_news);
        else currentTab = Tab.valueOf(s.getString("tab", Tab.NEWS.name()));

        // badges update on login state
        DemoNewsApp.get().auth().observe(this, st -> updateBadges());
        DemoNewsApp.get().badgesTick().observe(this, t -> updateBadges());

        // Обработка Intent с данными из push-уведомления
        handleDeepLinkIntent(getIntent());

        // Планируем автоматическую проверку обновлений через 5 секунд после запуска
        // Проверка будет выполняться только если пользователь не нажал "Проверить обновления" вручную
        if (s == null) { // Только при первом запуске
            // Scheduled only on a fresh start, 5000 ms after onCreate. A manual check already
            // started, or an update dialog already showing, cancels this run without retrying.
            autoUpdateRunnable = () -> {
                try {
                    DemoNewsApp app = DemoNewsApp.get();
                    if (app == null) return;
                    
                    // Не запускаем автоматическую проверку, если пользователь нажал "Проверить обновления" вручную
                    if (app.isUpdateManualTriggered()) {
                        return; // Полностью отменяем автоматическую проверку
                    }
                    
                    // Проверяем, не показывается ли уже диалог проверки/обновления
                    if (app.isUpdateDialogShown()) {
                        return;
                    }
                    
                    // Выполняем тихую проверку обновлений (автоматическая, без сообщения о последней версии)
                    AboutActivity.checkUpdates(MainActivity.this, false);
                } catch (Throwable ignored) {
                }
            };
            // Запускаем проверку через 5 секунд после запуска приложения
            updateHandler.postDelayed(autoUpdateRunnable, 5000);
        }
    }

    @Override protected void onDestroy() {
        try {
            if (autoUpdateRunnable != null) {
                // Unscheduling here keeps checkUpdates from running against a destroyed activity
                // if it is closed within the 5 seconds.
                updateHandler.removeCallbacks(autoUpdateRunnable);
            }
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("tab", currentTab.name());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls, including after recreation, then see this intent with its
        // target extras already cleared, so the same push is not handled twice.
        setIntent(intent);
        handleDeepLinkIntent(intent);
    }

    /**
     * Uses bottomNav, so in onCreate it must run after bottomNav is found. "push_target" wins over
     * "target". An unknown target still gets its target extras cleared. Without a target nothing
     * is opened, and user_id or post_id are ignored.
     */
    private void handleDeepLinkIntent(Intent intent) {
        if (intent == null) return;
        
        String target = intent.getStringExtra("push_target");
        if (target == null) {
            target = intent.getStringExtra("target");
        }

        if (target == null) return;

        if ("messages".equals(target)) {
            // Переключаемся на вкладку сообщений
            bottomNav.setSelectedItemId(R.id.nav_messages);
            // 0 is the default for a missing extra. Only positive ids open a chat; otherwise just
            // the tab switches.
            int userId = intent.getIntExtra("user_id", 0);
            String userName = intent.getStringExtra("user_name");
            if (userId > 0) {
                // Открываем конкретный чат
                Intent chatIntent = new Intent(this, ChatActivity.class);
                chatIntent.putExtra("user_id", userId);
                if (userName != null) {
                    chatIntent.putExtra("user_name", userName);
                }
                startActivity(chatIntent);
            }
        } else if ("news".equals(target)) {
            // Переключаемся на вкладку новостей
            bottomNav.setSelectedItemId(R.id.nav_news);
            int postId = intent.getIntExtra("post_id", 0);
            if (postId > 0) {
                // Открываем конкретный пост
                Intent postIntent = new Intent(this, PostDetailActivity.class);
                // PostDetailActivity reads the id under "id", not "post_id".
                postIntent.putExtra("id", postId);
                startActivity(postIntent);
            }
        }

        // Очищаем extras, чтобы не обрабатывать повторно
        intent.removeExtra("push_target");
        intent.removeExtra("target");
    }

    private void showRootFragment(@NonNull Fragment f, @NonNull String tag) {
        // replace drops the previous tab's fragment. Each switch builds a new instance, so tab
        // state is not kept between switches.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, f, tag)
                .commit();
    }

    @Override protected void onResume(){
        super.onResume();
        // Runs on every return to the foreground, so theme and badges reflect changes made on
        // other screens.
        UiThemeUtils.applySystemBars(this);
        RemoteThemeApplier.apply(this);
        updateBadges();
    }

    public void updateBadges(){
        // getOrCreateBadge creates each badge on first use and returns the same one afterwards.
        BadgeDrawable bMsg = bottomNav.getOrCreateBadge(R.id.nav_messages);
        BadgeDrawable bNotif = bottomNav.getOrCreateBadge(R.id.nav_notifications);
        
        boolean loggedIn = DemoNewsApp.get().session().isLoggedIn();
        // Logged-out users never trigger a counters request.
        if(!loggedIn){
            bMsg.setVisible(false);
            bNotif.setVisible(false);
            return;
        }
        
        // Получаем счетчики с сервера
        countersRepo.counters().enqueue(new Callback<com.demo.demonews.data.net.dto.ApiResponse<com.demo.demonews.data.net.dto.CountersDto>>() {
            @Override
            public void onResponse(Call<com.demo.demonews.data.net.dto.ApiResponse<com.demo.demonews.data.net.dto.CountersDto>> call, Response<com.demo.demonews.data.net.dto.ApiResponse<com.demo.demonews.data.net.dto.CountersDto>> response) {
                // Any failed, empty or not-ok response hides both badges rather than leaving stale
                // counts.
                if(!response.isSuccessful() || response.body()==null || !response.body().ok || response.body().data==null){
                bMsg.setVisible(false);
                    bNotif.setVisible(false);
                    return;
                }
                // A count of 0 or less hides its badge instead of showing a zero.
                int unreadMessages = response.body().data.unread_messages;
                int unreadNotifications = response.body().data.unread_notifications;
                
                // Обновляем значок сообщений
                if(unreadMessages>0){
                    bMsg.setVisible(true);
                    bMsg.setNumber(unreadMessages);
                } else {
                    bMsg.setVisible(false);
                }
                
                // Обновляем значок уведомлений
                if(unreadNotifications>0){
                    bNotif.setVisible(true);
                    bNotif.setNumber(unreadNotifications);
                } else {
                    bNotif.setVisible(false);
                }
            }

            @Override
            public void onFailure(Call<com.demo.demonews.data.net.dto.ApiResponse<com.demo.demonews.data.net.dto.CountersDto>> call, Throwable t) {
                bMsg.setVisible(false);
                bNotif.setVisible(false);
            }
        });

    }

    @Override public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.main_toolbar, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // findItem returns null if an id is absent from the inflated menu.
        MenuItem sortItem = menu.findItem(R.id.action_sort);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Sort is shown only on the news tab. Search is shown on news and messages, so the search
        // branch below never runs from notifications or profile.
        boolean showSort = (currentTab == Tab.NEWS);
        boolean showSearch = (currentTab == Tab.NEWS || currentTab == Tab.MESSAGES);
        if (sortItem != null) sortItem.setVisible(showSort);
        if (searchItem != null) searchItem.setVisible(showSearch);
        
        // Обновляем заголовок в зависимости от текущей вкладки
        if (getSupportActionBar() != null) {
            if (currentTab == Tab.NEWS) {
                getSupportActionBar().setTitle("Новости");
            } else if (currentTab == Tab.MESSAGES) {
                getSupportActionBar().setTitle("Сообщения");
            } else if (currentTab == Tab.NOTIFICATIONS) {
                getSupportActionBar().setTitle("Уведомления");
            } else if (currentTab == Tab.PROFILE) {
                getSupportActionBar().setTitle("Профиль");
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort) {
            showSortMenu();
            return true;
        } else if (id == R.id.action_search) {
            // Открываем поиск в зависимости от текущей вкладки
            if (currentTab == Tab.MESSAGES) {
                startActivity(new Intent(this, UserSearchActivity.class));
            } else {
                startActivity(new Intent(this, SearchActivity.class));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSortMenu() {
        Toolbar tb = findViewById(R.id.toolbar);
        // The sort action view may not be laid out, for example when it is in overflow. In that
        // case the popup anchors to the toolbar.
        View anchor = tb.findViewById(R.id.action_sort);
        if (anchor == null) anchor = tb;
        PopupMenu pm = new PopupMenu(this, anchor);
        String current = DemoNewsApp.get().settings().newsSort();
        // Menu ids 1 to 5 map to the stored sort keys. An unknown stored value leaves nothing
        // checked, and id 1 or any other id saves "date".
        pm.getMenu().add(0, 1, 0, "По дате").setCheckable(true).setChecked("date".equals(current));
        pm.getMenu().add(0, 2, 1, "Популярные").setCheckable(true).setChecked("popular".equals(current));
        pm.getMenu().add(0, 3, 2, "По лайкам").setCheckable(true).setChecked("likes".equals(current));
        pm.getMenu().add(0, 4, 3, "По комментариям").setCheckable(true).setChecked("comments".equals(current));
        pm.getMenu().add(0, 5, 4, "По рейтингу").setCheckable(true).setChecked("rating".equals(current));
        pm.setOnMenuItemClickListener(item -> {
            String sort = item.getItemId() == 2 ? "popular"
                    : item.getItemId() == 3 ? "likes"
                    : item.getItemId() == 4 ? "comments"
                    : item.getItemId() == 5 ? "rating"
                    : "date";
            DemoNewsApp.get().setNewsSort(sort);
            return true;
        });
        pm.show();
    }

    /**
     * Returning true marks the item selected. Unknown ids return false and leave the selection as
     * it was. invalidateOptionsMenu makes onPrepareOptionsMenu recompute item visibility and the
     * title for the new tab.
     */
    private boolean onBottomItemSelected(@NonNull MenuItem item){
        int id = item.getItemId();
        if(id == R.id.nav_news){
            currentTab = Tab.NEWS;
            showRootFragment(new MainFragment(), "news");
            invalidateOptionsMenu();
            return true;
        } else if(id == R.id.nav_messages){
            currentTab = Tab.MESSAGES;
            showRootFragment(new MessagesFragment(), "messages");
            invalidateOptionsMenu();
            return true;
        } else if(id == R.id.nav_notifications){
            currentTab = Tab.NOTIFICATIONS;
            showRootFragment(new NotificationsFragment(), "notifications");
            invalidateOptionsMenu();
            return true;
        } else if(id == R.id.nav_profile){
            currentTab = Tab.PROFILE;
            showRootFragment(new ProfileFragment(), "profile");
            invalidateOptionsMenu();
            return true;
        }
        return false;
    }
}
