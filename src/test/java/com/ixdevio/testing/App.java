package com.ixdevio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * Plays Android for the app under Robolectric: starts the stand-in server, launches the launcher
 * activity, starts every activity and service the app starts, hands results back to the activity
 * that asked, and runs the main looper while the app's background work (network, tasks) goes on.
 */
public class App {
    static StandInServer server;

    /** One started activity: its controller, and who asked for it with which request code. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        Intent intent;
        int requestCode;
        boolean resumed;
        boolean stopped;

        void pause() {
            if (resumed) {
                controller.pause();
                resumed = false;
            }
        }

        void stop() {
            pause();
            if (!stopped) {
                controller.stop();
                stopped = true;
            }
        }

        void resume() {
            if (stopped) {
                controller.restart();
                stopped = false;
            }
            if (!resumed) {
                controller.resume().visible();
                resumed = true;
            }
        }
    }

    public final List<Entry> stack = new ArrayList<>();
    /** Intents the app started that no class of its own answers (share choosers, viewers, stores). */
    public final List<Intent> external = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();

    /** The stand-in server, started once per test JVM on the port the app's default server string names. */
    public static StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(8741);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Starts the app as the launcher would, in a new process (nothing kept in memory). */
    public static App launch() {
        server();
        forget();
        // As on a device, the public folders (Pictures, Movies, ...) lie in the external storage folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        App app = new App();
        running = app;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                        "com.ixdevio.ixdevio.lib.HomeScreenActivity"));
        app.start(main, null, -1);
        app.settle();
        return app;
    }

    /**
     * Starts the app and signs a new user up through its own sign-up screen; returns once the home
     * screen of the first run (CollectionsActivity) is up.
     */
    public static App signUp(String userName) {
        App app = launch();
        app.signUpHere(userName);
        app.waitFor(com.ixdevio.ixdevio.lib.CollectionsActivity.class);
        return app;
    }

    /** From the log-in screen: signs a new user up through the sign-up screen; returns once they are logged in. */
    public void signUpHere(String userName) {
        App app = this;
        app.waitFor(com.ixdevio.ixdevio.lib.Login_Activity.class);
        app.back();
        app.waitFor(com.ixdevio.ixdevio.lib.LoginMethodActivity.class);
        app.click(com.ixdevio.ixdevio.lib.R.id.signUpButton);
        app.waitFor(com.ixdevio.ixdevio.lib.SignUpActivity_ixdevio.class);
        app.type(com.ixdevio.ixdevio.lib.R.id.fullName, userName + " Example");
        app.type(com.ixdevio.ixdevio.lib.R.id.userName, userName);
        app.type(com.ixdevio.ixdevio.lib.R.id.email, userName + "@example.com");
        app.type(com.ixdevio.ixdevio.lib.R.id.password, PASSWORD);
        app.click(com.ixdevio.ixdevio.lib.R.id.signup_terms_checkbox);
        app.click(com.ixdevio.ixdevio.lib.R.id.signUpButton);
        app.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitUntil(() -> userName.equals(loggedInUserName()) && (current() instanceof com.ixdevio.ixdevio.lib.CollectionsActivity
                || current() instanceof com.ixdevio.ixdevio.lib.ActivitiesActivity), userName + " logged in");
    }

    static String loggedInUserName() {
        String uuid = com.ixdevio.stuff_from_passport_lib.api.PassportUser.getLoggedInUserUuid();
        com.ixdevio.stuff_from_passport_lib.api.User u = uuid == null ? null
                : com.ixdevio.stuff_from_passport_lib.model.UserStore.getInstance().getWithToken(uuid);
        return u == null ? null : u.getUserName();
    }

    // ---- Social jobs: log out, the side menu, popup menus, list rows

    /** Logs out through the side menu's Log out and its confirmation; returns on the log-in screen. */
    public void logOut() {
        menu(com.ixdevio.ixdevio.lib.R.id.pm_logout);
        ((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // As on a device, the short log-out task (it drops the uuid) ends before the restarted home screen is up.
        long end = System.currentTimeMillis() + 60000;
        while (com.ixdevio.stuff_from_passport_lib.api.PassportUser.getLoggedInUserUuid() != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        waitFor(com.ixdevio.ixdevio.lib.Login_Activity.class);
    }

    /** Opens the side menu of the top screen with its header button, then clicks one of the menu's buttons. */
    public void menu(int buttonId) {
        openMenu();
        click(buttonId);
    }

    public void openMenu() {
        click(find(v -> "header pull out menu".equals(v.getContentDescription()), "the menu button"));
    }

    /** Taps the list row that shows the text (the list's item click). */
    public void clickRow(String text) {
        View row = rowOf(text);
        android.widget.AbsListView list = (android.widget.AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    public void longClick(View view) {
        view.performLongClick();
        settle();
    }

    /** The first shown text view of the top screen whose text holds text (waits for it). */
    public View withText(String text) {
        View[] found = new View[1];
        waitUntil(() -> (found[0] = first(current().getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text))) != null, "\"" + text + "\"");
        return found[0];
    }

    /** The view with that id nearest to the text (e.g. a button in the list row that shows the text). */
    public View near(String text, int id) {
        for (android.view.ViewParent p = withText(text).getParent(); p instanceof View; p = p.getParent()) {
            View v = ((View) p).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view " + id + " near \"" + text + "\" on " + describe());
    }

    static View first(View view, java.util.function.Predicate<View> which) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (which.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = first(((ViewGroup) view).getChildAt(i), which);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** From the log-in screen: logs in with the e-mail address and the test password; returns once logged in. */
    public void logIn(String email) {
        waitFor(com.ixdevio.ixdevio.lib.Login_Activity.class);
        type(com.ixdevio.ixdevio.lib.R.id.usernameText, email);
        type(com.ixdevio.ixdevio.lib.R.id.passwordText, PASSWORD);
        click(com.ixdevio.ixdevio.lib.R.id.loginButton);
        waitUntil(() -> !(current() instanceof com.ixdevio.ixdevio.lib.Login_Activity
                || current() instanceof com.ixdevio.ixdevio.lib.LoginMethodActivity
                || current() instanceof com.ixdevio.ixdevio.lib.HomeScreenActivity), "logged in");
    }

    /** The list row (a child of a list view) that shows the text. */
    public View rowOf(String text) {
        View v = withText(text);
        while (!(v.getParent() instanceof android.widget.AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Long-presses a list row and clicks the item of its context menu with that title. */
    public void contextMenu(View row, String title) {
        longClick(row);
        android.widget.ListView items = ((android.app.AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title + " on " + describe());
    }

    final java.util.Map<Intent, Object[]> externalCallers = new java.util.IdentityHashMap<>();

    /** Answers the app's last ACTION_GET_CONTENT (another app's picker) with the file, as that picker would. */
    public void pick(java.io.File file) {
        for (int i = external.size() - 1; i >= 0; i--) {
            Intent asked = external.get(i);
            Object[] from = externalCallers.get(asked);
            if (Intent.ACTION_GET_CONTENT.equals(asked.getAction()) && from != null && from[0] != null) {
                Entry caller = (Entry) from[0];
                shadowOf(caller.controller.get()).receiveResult(asked, Activity.RESULT_OK,
                        new Intent().setData(android.net.Uri.fromFile(file)));
                settle();
                return;
            }
        }
        throw new AssertionError("no picker was asked for");
    }

    /** Clicks the item at index of the list dialog on top. */
    public void clickDialogItem(int index) {
        android.widget.ListView items = ((android.app.AlertDialog) dialog()).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        settle();
    }

    /** Clicks an item of the popup menu shown last. */
    public void clickPopup(int itemId) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    /** Scrolls a list of the top screen to its last row, so it lays that row out (and pages). */
    public void scrollToEnd(android.widget.AbsListView list) {
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            settle();
        }
    }

    public void scrollToTop(android.widget.AbsListView list) {
        for (int i = 0; i < 50 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            list.scrollListBy(-list.getHeight() / 2);
            settle();
        }
    }

    public static final String PASSWORD = "secret1";

    /** Makes an account on the stand-in directly (its sign-up call), for tests that start logged out. */
    public static void account(String userName) throws java.io.IOException {
        server();
        String body = "display_name=" + userName + "&user_name=" + userName + "&email_address=" + userName
                + "%40example.com&password=" + PASSWORD + "&password2=" + PASSWORD + "&platform=android";
        // A plain socket, so that the session cookie of the answer stays out of the app's cookie store.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 8741)) {
            socket.getOutputStream().write(("POST /post_user HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded"
                    + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
            String status = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
            if (!status.contains(" 200 ")) {
                throw new java.io.IOException(status);
            }
        }
    }

    /**
     * Ends the app's process as Android would: closes its screens and forgets what it kept in
     * memory (the logged-in user and the session cookies), keeping what it saved on disk.
     */
    public void kill() {
        forget();
    }

    /** The app of the running process, if any. */
    static App running;

    /** Ends the running process: its screens and services close, and what it kept in memory is gone. */
    static void forget() {
        if (running != null) {
            App old = running;
            running = null;
            while (!old.stack.isEmpty()) {
                old.close(old.stack.remove(old.stack.size() - 1));
            }
            for (Service service : old.services) {
                service.onDestroy();
            }
            old.services.clear();
            old.settle();
        }
        // What the app keeps in statics for its process starts anew (statics outlive a test here).
        try {
            java.lang.reflect.Field started = com.ixdevio.audio.MusicPlayerService.class.getDeclaredField("serviceStarted");
            started.setAccessible(true);
            started.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.ixdevio.stuff_from_passport_lib.api.PassportUser.setLoggedInUserUuid(null);
        if (java.net.CookieHandler.getDefault() instanceof java.net.CookieManager) {
            ((java.net.CookieManager) java.net.CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(current()), type.getSimpleName() + " on top");
        return (T) current();
    }

    public void waitUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
            }
            step();
        }
        settle();
    }

    /** Runs until nothing has happened for a short while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 400) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** One round: the main looper's due work, then started and finished activities and services. */
    boolean step() {
        boolean busy = false;
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        busy |= startPending();
        busy |= finishPending();
        busy |= answerPermissions();
        if (!busy) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        return busy;
    }

    boolean startPending() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = application.getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        application.clearNextStartedActivities();
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        for (ShadowActivity.IntentForResult s : started) {
            start(s.intent, caller, s.requestCode);
        }
        return startPendingServices() | !started.isEmpty();
    }

    /** Starts the services the app asked for since the last call. */
    boolean startPendingServices() {
        boolean busy = false;
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            busy = true;
            startService(service);
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent, Entry caller, int requestCode) {
        Class<? extends Activity> type = classOf(intent, Activity.class);
        if (type == null) {
            external.add(intent);
            externalCallers.put(intent, new Object[] {caller, requestCode});
            answerExternal(intent, caller, requestCode);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.remove(stack.size() - 1));
            }
            caller = null;
        }
        if (caller != null) {
            caller.pause();
        }
        Entry entry = new Entry();
        entry.controller = (ActivityController<? extends Activity>) Robolectric.buildActivity(type, intent);
        entry.caller = caller;
        entry.intent = intent;
        entry.requestCode = requestCode;
        stack.add(entry);
        entry.controller.create();
        startPendingServices();
        entry.stopped = true;
        if (!entry.controller.get().isFinishing()) {
            entry.controller.start().postCreate(null);
            entry.stopped = false;
            entry.resume();
        }
        if (caller != null) {
            caller.stop();
        }
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        Class<? extends Service> type = classOf(intent, Service.class);
        for (Service running : services) {
            if (running.getClass() == type) {
                running.onStartCommand(intent, 0, 1);
                return;
            }
        }
        if (type == null) {
            external.add(intent);
            return;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.add(controller.get());
        // Later binds to this running service get its binder (onBind runs once, as on Android, here
        // when the service starts: every bind of this app follows a start).
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, controller.get().onBind(intent));
        controller.startCommand(0, 1);
    }

    /** Closes finished activities from the top down and hands each result to its caller. */
    boolean finishPending() {
        boolean busy = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.controller.get().isFinishing()) {
                continue;
            }
            busy = true;
            stack.remove(i);
            boolean wasTop = i == stack.size();
            close(entry);
            Entry caller = entry.caller;
            if (caller != null && stack.contains(caller) && entry.requestCode >= 0) {
                ShadowActivity finished = shadowOf(entry.controller.get());
                shadowOf(caller.controller.get()).receiveResult(entry.intent, finished.getResultCode(),
                        finished.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Entry top = stack.get(stack.size() - 1);
                if (!top.controller.get().isFinishing()) {
                    top.resume();
                }
            }
        }
        return busy;
    }

    void close(Entry entry) {
        if (entry.controller.get().isDestroyed()) {
            return;
        }
        entry.stop();
        entry.controller.destroy();
    }

    /** Types into a text field of the top screen. */
    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Clicks a view of the top screen, then lets the app go on. */
    public void click(int id) {
        view(id).performClick();
        settle();
    }

    /**
     * Clicks the first row of a list or grid of the top screen whose adapter item matches (the row's
     * own click listener if it has one, else the list's item click), then lets the app go on.
     */
    public void clickRow(int listId, java.util.function.Predicate<Object> which) {
        android.widget.AbsListView list = (android.widget.AbsListView) view(listId);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (which.test(list.getAdapter().getItem(p))) {
                int shown = p - list.getFirstVisiblePosition();
                View row = shown >= 0 && shown < list.getChildCount() ? list.getChildAt(shown)
                        : list.getAdapter().getView(p, null, list);
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, p, list.getAdapter().getItemId(p));
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no such row in list " + listId + " on " + describe());
    }

    public View view(int id) {
        View view = current().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + describe());
        }
        return view;
    }

    /** The dialog on top, once one shows. */
    public Dialog dialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), "a dialog");
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog on top. */
    public void clickDialog(int which) {
        ((android.app.AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** The home key: the top screen goes to the background (stopped), as the whole app then is. */
    public void home() {
        stack.get(stack.size() - 1).stop();
        settle();
    }

    /** Leaves the app with the back key of the top screen. */
    public void back() {
        current().onBackPressed();
        settle();
    }

    @SuppressWarnings("unchecked")
    static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(component.getClassName());
            return kind.isAssignableFrom(type) ? (Class<? extends T>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The texts of the visible text views of the top screen and its dialogs, one a line. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append(activity == null ? "(no activity)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), out);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append("  ").append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append("  (").append(hint).append(")\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the top screen into a PNG file. */
    public void screenshot(String path) throws Exception {
        View root = current().getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- Picked files, permissions, clicks by text or image (for the content jobs)

    private final List<java.util.function.Function<Intent, Intent>> answers = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answeredPermission;

    /**
     * Answers the next intent the app starts for a result in another app (a file picker, the
     * camera) with RESULT_OK and the data intent reply gives; reply may write the file the
     * intent names (EXTRA_OUTPUT).
     */
    public void answerNext(java.util.function.Function<Intent, Intent> reply) {
        answers.add(reply);
    }

    void answerExternal(Intent intent, Entry caller, int requestCode) {
        if (answers.isEmpty() || caller == null || requestCode < 0) {
            return;
        }
        Intent data = answers.remove(0).apply(intent);
        caller.pause();
        shadowOf(caller.controller.get()).receiveResult(intent, Activity.RESULT_OK, data);
        caller.resume();
    }

    /** Another app (a share, a link in a browser) starts a screen of this app with this intent. */
    public void open(Intent intent) {
        start(intent, null, -1);
        settle();
    }

    /** Plays the user who allows what the top screen asks for (runtime permissions). */
    boolean answerPermissions() {
        Activity top = current();
        ShadowActivity.PermissionsRequest asked = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (asked == null || asked == answeredPermission) {
            return false;
        }
        answeredPermission = asked;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        return true;
    }

    /** Clicks the visible view of the top screen or its dialogs that shows this text (or line). */
    public void clickText(String text) {
        clickView(find(v -> v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText()))
                || String.valueOf(((TextView) v).getText()).startsWith(text + "\n")), "text " + text));
    }

    /** Clicks the visible image view of the top screen or its dialogs made from this drawable. */
    public void clickImage(int drawable) {
        clickView(find(v -> v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null
                && shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() == drawable, "image " + drawable));
    }

    /** Clicks v or the first parent that listens; a row of a list gets its item click. */
    public void clickView(View v) {
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.hasOnClickListeners()) {
                at.performClick();
                settle();
                return;
            }
            if (at.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        throw new AssertionError("nothing listens for a click on " + v);
    }

    /** The first visible view matching, in the dialogs on top first, then the top screen. */
    public View find(java.util.function.Predicate<View> match, String what) {
        View[] found = new View[1];
        waitUntil(() -> {
            List<View> roots = new ArrayList<>();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                if (dialogs.get(i).isShowing()) {
                    roots.add(dialogs.get(i).getWindow().getDecorView());
                }
            }
            if (current() != null) {
                roots.add(current().getWindow().getDecorView());
            }
            for (View root : roots) {
                found[0] = find(root, match);
                if (found[0] != null) {
                    return true;
                }
            }
            return false;
        }, what);
        return found[0];
    }

    static View find(View view, java.util.function.Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), match);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    // ---- Browsing: clicks on views without ids, Enter, pull to refresh, scrolling

    /** Clicks this view of the top screen (e.g. a header button that has no id), then lets the app go on. */
    public void click(View view) {
        view.performClick();
        settle();
    }

    /** Presses Enter in a text field of the top screen. */
    public void enter(int id) {
        View field = view(id);
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        settle();
    }

    static <T extends View> T first(View view, Class<T> type) {
        if (view.getVisibility() == View.VISIBLE && type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Pulls the first pull-to-refresh view of the top screen down, as a finger would. */
    public void pull() {
        android.support.v4.widget.SwipeRefreshLayout swiper =
                first(current().getWindow().getDecorView(), android.support.v4.widget.SwipeRefreshLayout.class);
        try {
            java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swiper.setRefreshing(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swiper)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** Scrolls the first list or grid of the top screen to its end (or top), letting it load what it pages in. */
    public void scroll(boolean toEnd) {
        scroll(first(current().getWindow().getDecorView(), android.widget.AbsListView.class), toEnd);
    }

    /** Scrolls this list or grid to its end (or top), letting it load what it pages in. */
    public void scroll(android.widget.AbsListView list, boolean toEnd) {
        int count = -1;
        while (count != list.getCount()) {
            count = list.getCount();
            list.setSelection(toEnd ? count - 1 : 0);
            settle();
            if (!toEnd) {
                break;
            }
        }
    }
}
