package com.mivorio.dev920356.app1061173;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: creates each service that the app starts or binds, hands
 * it its intents, destroys a service that stops itself from a start command, and runs the main
 * looper. Used by the tests and by the start.
 */
public final class Host {
  private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private static int startId;
  private static Application owner;
  /** The lifecycle of the screen that {@link #open} opened last. */
  public static ActivityController<? extends Activity> lastScreen;

  private Host() {
  }

  /** The application of the running test; a new one starts with no services and no receivers. */
  public static synchronized Application app() {
    Application app = RuntimeEnvironment.getApplication();
    if (owner != app) {
      services.clear();
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
      owner = app;
    }
    return app;
  }

  /** The running instance of a service, created (and registered for binding) when first needed. */
  @SuppressWarnings("unchecked")
  public static synchronized <T extends Service> T service(Class<T> cls) {
    app();
    ServiceController<? extends Service> controller = services.get(cls);
    if (controller == null) {
      controller = Robolectric.buildService(cls).create();
      services.put(cls, controller);
      IBinder binder = controller.get().onBind(new Intent(app(), cls));
      // Robolectric binds every service to the last binder given; an IntentService has none
      if (binder != null) {
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), binder);
      }
    }
    return (T) controller.get();
  }

  /** Destroys a running service, as Android does once it is stopped. */
  public static synchronized void destroy(Class<? extends Service> cls) {
    ServiceController<? extends Service> controller = services.remove(cls);
    if (controller != null) {
      controller.destroy();
    }
  }

  /** Hands an intent to its service's start command on the main thread. */
  public static void start(Intent intent) {
    try {
      Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      Service service = service(cls);
      ShadowService shadow = shadowOf(service);
      ReflectionHelpers.setField(shadow, "selfStopped", false);
      ReflectionHelpers.setField(shadow, "stopSelfId", -1);
      service.onStartCommand(intent, 0, ++startId);
      if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == -1) {
        // Android destroys a service that stopped itself once the start command has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
          if (services.get(cls) != null && services.get(cls).get() == service) {
            destroy(cls);
          }
        });
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Hands every intent that the app has started since the last call to its service. */
  public static void deliver() {
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      start(intent);
    }
  }

  /** Delivers started services and runs the main looper until {@code done} holds, at most 10 s. */
  public static void runUntil(Callable<Boolean> done) {
    long end = System.currentTimeMillis() + 10000;
    try {
      while (true) {
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        if (done.call()) {
          return;
        }
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("timed out");
        }
        Thread.sleep(10);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Opens a screen as Android would: the player service exists to be bound, the screen is
   * created, started and resumed, and the services it starts run until its list shows tracks.
   */
  public static <T extends Activity> T open(Class<T> screen) {
    AudioService player = service(AudioService.class);
    ComponentName name = new ComponentName(app(), AudioService.class);
    shadowOf(app()).setComponentNameAndServiceForBindService(name, player.onBind(new Intent().setComponent(name)));
    ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
    lastScreen = controller;
    T activity = controller.get();
    final RecyclerView list = activity.findViewById(R.id.recycler);
    runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    return activity;
  }

  /** Answers the system's "modify system settings" switch for the app. */
  public static void setCanWriteSettings(boolean allowed) {
    shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /** The row of a screen's list at a position, scrolled into view. */
  public static View row(Activity screen, final int position) {
    final RecyclerView list = screen.findViewById(R.id.recycler);
    list.scrollToPosition(position);
    runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Long-presses a row of a screen's list and picks the context menu item with the given title. */
  public static void contextMenu(Activity screen, int position, int title) {
    row(screen, position).performLongClick();
    ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(screen.getString(title))) {
        items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
        runUntil(() -> true);
        return;
      }
    }
    throw new AssertionError("no context menu item " + screen.getString(title));
  }

  /** Records the local broadcasts of the given actions. */
  public static final class Broadcasts extends BroadcastReceiver {
    public final List<Intent> received = new ArrayList<>();

    public Broadcasts(String... actions) {
      IntentFilter filter = new IntentFilter();
      for (String action : actions) {
        filter.addAction(action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }

    public Intent last(String action) {
      for (int i = received.size() - 1; i >= 0; i--) {
        if (action.equals(received.get(i).getAction())) {
          return received.get(i);
        }
      }
      return null;
    }

    /** Runs the host until a broadcast of {@code action} has come, and returns it. */
    public Intent await(final String action) {
      runUntil(() -> last(action) != null);
      return last(action);
    }
  }
}
