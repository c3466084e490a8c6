package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device around the app for the tests and the start command. Robolectric runs the app's own
 * Application; this class plays the Android system's part: it starts the activities and services
 * the app asks for (in a back stack, handing results back), binds the app's services, runs the
 * main looper, and reads what the screen shows.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> external = new ArrayList<>();
    private List<ServiceConnection> bound = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    public Host() {
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo service : info.services) {
                wireService(service.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void wireService(String className) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }
        Intent intent = new Intent(app, cls);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        services.put(className, controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), controller.get().onBind(intent));
    }

    /** Starts the app as its launcher icon does and lets it settle. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts an activity from outside the app (a link, a notification) and lets the app settle. */
    public Activity start(Intent intent) {
        push(intent, -1);
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Turns the device: the qualifiers change (e.g. "+land") and the top activity gets the new
     * configuration, as the system hands it (onConfigurationChanged, or a recreate).
     */
    public void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        stack.peek().configurationChange();
        settle();
    }

    /** Intents the app sent to other apps (a browser). */
    public List<Intent> external() {
        return external;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls.getName()).get();
    }

    /**
     * Runs the main looper and the system's part until nothing is left to do: services started,
     * activities started or finished.
     */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                return;
            }
        }
    }

    /** Lets time pass (delayed posts, background threads) until the condition holds. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private boolean step() {
        boolean changed = false;
        Intent started;
        // Robolectric lists a bound service's intent among the started ones too; Android binds
        // without onStartCommand. An intent without extras counts as a bind while connections
        // were bound since the last look.
        List<ServiceConnection> boundNow = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        List<ServiceConnection> before = new ArrayList<>(bound);
        int binds = 0;
        for (ServiceConnection connection : boundNow) {
            if (!before.remove(connection)) {
                binds++;
            }
        }
        bound = boundNow;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (binds > 0 && started.getExtras() == null) {
                binds--;
                continue;
            }
            ServiceController<? extends Service> controller = services.get(started.getComponent().getClassName());
            if (controller != null) {
                controller.withIntent(started).startCommand(0, 1);
                changed = true;
            }
        }
        Activity top = current();
        if (top == null) {
            return changed;
        }
        ShadowActivity shadow = shadowOf(top);
        if (top.isFinishing()) {
            finishTop();
            return true;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return changed;
        }
        int requestCode = -1;
        ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent == next) {
            shadow.getNextStartedActivityForResult();
            requestCode = forResult.requestCode;
        }
        if (PERMISSION_REQUEST.equals(next.getAction())) {
            // the user allows what the app asks for; the answer goes to the activity that asked
            Activity caller = top;
            for (ActivityController<? extends Activity> controller : stack) {
                ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
                if (request != null && answered.add(request)) {
                    caller = controller.get();
                    break;
                }
            }
            String[] permissions = next.getStringArrayExtra(PERMISSION_NAMES);
            shadowOf(app).grantPermissions(permissions);
            int[] results = new int[permissions.length];
            caller.onRequestPermissionsResult(requestCode, permissions, results);
            return true;
        }
        if (next.getComponent() == null && app.getPackageManager().queryIntentActivities(next, 0).isEmpty()) {
            // another app's screen (the browser): recorded, the app stays where it is
            external.add(next);
            return true;
        }
        pauseTop();
        push(next, requestCode);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + name, e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (!stack.isEmpty() && stack.peek().get().getClass() != cls) {
                stack.pop().pause().stop().destroy();
                requestCodes.pop();
            }
            if (!stack.isEmpty()) {
                stack.peek().newIntent(intent).restart().resume();
                return;
            }
        }
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.push(requestCode);
    }

    private void pauseTop() {
        stack.peek().pause().stop();
    }

    private void finishTop() {
        ActivityController<? extends Activity> finished = stack.pop();
        int requestCode = requestCodes.pop();
        ShadowActivity shadow = shadowOf(finished.get());
        finished.pause().stop().destroy();
        if (!stack.isEmpty()) {
            Activity caller = stack.peek().get();
            if (requestCode >= 0) {
                shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            }
            stack.peek().restart().resume();
        }
    }

    /**
     * What the screen shows: the activity, its title, the texts of its visible views, the rows of
     * its lists, an open dialog and the last toast.
     */
    public String screen() {
        Activity top = current();
        StringBuilder out = new StringBuilder();
        if (top == null) {
            return "(no activity)\n";
        }
        out.append("activity: ").append(top.getClass().getName()).append('\n');
        out.append("title: ").append(top.getTitle());
        if (top.getActionBar() != null && top.getActionBar().getSubtitle() != null) {
            out.append(" / ").append(top.getActionBar().getSubtitle());
        }
        out.append('\n');
        List<String> texts = new ArrayList<>();
        collect(top.getWindow().getDecorView(), texts, out);
        out.append("texts: ").append(texts).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts, new StringBuilder());
            out.append("dialog: ").append(dialogTexts).append('\n');
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, List<String> texts, StringBuilder rows) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = new ArrayList<>();
                collect(list.getChildAt(i), row, rows);
                rows.append("row ").append(list.getFirstVisiblePosition() + i).append(": ").append(row).append('\n');
            }
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, rows);
            }
        }
    }
}
