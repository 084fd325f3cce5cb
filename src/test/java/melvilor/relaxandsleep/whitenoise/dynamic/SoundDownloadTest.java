/*
 * Robolectric tests of two download screens and the event they post on success.
 * FireBaseDownloadActivity fetches sound files over HTTP from a local HttpServer, whose address is
 * stored as the app's sound base URL. DynamicDownloadActivity installs modules through the Play
 * split-install API. Both screens share one action label that moves between Download, Downloading
 * n% and Retry; a success posts an IntTriple on the default EventBus, which is collected here as
 * text. The gate semaphore lets a test hold each HTTP request until it releases a permit, and the
 * status field turns every answer into a 404.
 */
package melvilor.relaxandsleep.whitenoise.dynamic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import melvilor.relaxandsleep.whitenoise.MainActivity;
import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.TestSupport;
import melvilor.relaxandsleep.whitenoise.analytics.AnalyticsSource;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.mix.custom.MixCustomActivity;
import melvilor.relaxandsleep.whitenoise.mix.play.PlayActivity;
import melvilor.relaxandsleep.whitenoise.model.IntTriple;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.service.SoundService;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;

import static android.os.Looper.getMainLooper;
import static melvilor.relaxandsleep.whitenoise.TestSupport.card;
import static melvilor.relaxandsleep.whitenoise.TestSupport.page;
import static melvilor.relaxandsleep.whitenoise.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundDownloadTest {

    /**
     * Body served for /birds.ogg; the saved file must match it byte for byte.
     */
    private static final byte[] BIRDS = "birds audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each event is stored as "first,second,third". Tests compare the whole list, so both the
     * count and the order of events matter.
     */
    private final List<String> events = new ArrayList<>();
    /** Each request of the local server waits for one permit, so a test can hold a download. */
    private final Semaphore gate = new Semaphore(0);
    private HttpServer server;
    /**
     * Volatile because the test thread writes it while server threads read it; any value other
     * than 200 makes every path answer 404.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Port 0 lets the system pick a free port, which is read back when the base URL is stored.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // No permits exist at the start, so every request blocks here until the test releases
            // one; one permit lets exactly one request through.
            gate.acquireUninterruptibly();
            boolean found = status == 200 && exchange.getRequestURI().getPath().equals("/birds.ogg");
            // A length of -1 sends no body, which is what the 404 answers use.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BIRDS.length : -1);
            if (found) {
                exchange.getResponseBody().write(BIRDS);
            }
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a request held at the gate doesn't
        // stop the server from taking the next one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Stores the local server's address, with a trailing slash, as the sound base URL so file
        // downloads in these tests go to it.
        SharedPrefs.getInstance(app).setString("pref_key_sound_base_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        TestSupport.bindService(SoundDownloadService.class);
        // Registered so onEvent collects whatever the screens post during each test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Releasing many permits lets any handler still blocked on the gate return before the
        // server stops; stop(0) waits for none of them.
        gate.release(100);
        server.stop(0);
    }

    @Subscribe
    public void onEvent(IntTriple event) {
        events.add(event.first + "," + event.second + "," + event.third);
    }

    /** Mix page -> a mix with a sound to fetch -> download from the local server -> refresh, player plays it. */
    @Test
    public void downloadsMixSoundsFromServerThenPlaysThem() throws Exception {
        SoundService.SoundBinder sounds = TestSupport.binder(TestSupport.bindSoundService());
        MainActivity main = TestSupport.startMain();
        ((ViewGroup) main.findViewById(R.id.list_page)).getChildAt(2).performClick();
        // The tab click's work runs on the main looper, so the looper is idled before the page is
        // searched.
        shadowOf(getMainLooper()).idle();
        // Tapping a mix that still needs a file starts the file download screen, not the player.
        card(page(main, 2), "Forest Birds").performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FireBaseDownloadActivity.class.getName(), intent.getComponent().getClassName());
        FireBaseDownloadActivity screen = Robolectric.buildActivity(FireBaseDownloadActivity.class, intent).setup().get();
        // No permit has been released yet, so the request is held at the gate; after 1.6 s of
        // looper time the label shows only the early 3%.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("Downloading 3%", button(screen).getText().toString());

        // Lets the one request through, so the file arrives.
        gate.release();
        // The download completes on server and client threads outside the looper, so the test
        // waits for the screen to close instead of idling the looper once.
        waitFor(screen::isFinishing);
        File file = new File(app.getFilesDir(), "sounds/birds.ogg");
        assertArrayEquals(BIRDS, Files.readAllBytes(file.toPath()));
        // Once the file is saved, the mix no longer reports a sound to fetch.
        assertFalse(MixManager.getInstance(app).getMix(301).needsDownload());
        // One event, ending in the mix id 301.
        assertEquals(List.of("100,2,301"), events);

        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The player is started with the intent the download screen passed on. After the looper
        // runs, the sound service holds mix 301 with sound 5 first and is playing.
        Robolectric.buildActivity(PlayActivity.class, play).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(301, sounds.getCurrentMix().getId());
        assertEquals(5, sounds.getCurrentSounds().get(0).getId());
        assertTrue(sounds.isPlaying());
    }

    /** Mix editor: a sound fetched from it joins the mix at once, its tile open; save plays it. */
    @Test
    public void soundDownloadedFromTheEditorJoinsTheMixAtOnce() {
        SoundService.SoundBinder sounds = TestSupport.binder(TestSupport.bindSoundService());
        // The service already holds mix 101, and the editor opens on the same position.
        sounds.replaceMix(MixManager.getInstance(app).getMixByIndex(101));
        Intent intent = new Intent(app, MixCustomActivity.class).putExtra("extra_mixsound_position", 101);
        MixCustomActivity edit = Robolectric.buildActivity(MixCustomActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // The fifth tile is kept, so its volume control can be checked after the download without
        // looking the tile up again.
        View birds = ((GridView) edit.findViewById(R.id.grid_sounds)).getChildAt(4);
        birds.findViewById(R.id.img_icon).performClick();
        Intent download = shadowOf(edit).getNextStartedActivity();
        assertEquals(FireBaseDownloadActivity.class.getName(), download.getComponent().getClassName());
        FireBaseDownloadActivity screen = Robolectric.buildActivity(FireBaseDownloadActivity.class, download).setup().get();
        gate.release();
        waitFor(screen::isFinishing);
        // One event, ending in sound id 5.
        assertEquals(List.of("100,1,5"), events);

        // The tile already shows its volume control, without the editor being reopened.
        assertEquals(View.VISIBLE, birds.findViewById(R.id.volume).getVisibility());
        edit.findViewById(R.id.btn_save).performClick();
        shadowOf(getMainLooper()).idle();
        // Saving starts no other screen.
        assertNull(shadowOf(edit).getNextStartedActivity());
        List<Integer> playing = new ArrayList<>();
        for (SoundItem sound : sounds.getCurrentSounds()) {
            playing.add(sound.getId());
        }
        // The downloaded sound 5 comes last, after the sounds the mix already held.
        assertEquals(List.of(1, 3, 5), playing);
        assertTrue(sounds.isPlaying());
    }

    /** The module screen, started with its extras, installs the mix's modules (each name once) through the stand-in. */
    @Test
    public void installsMixModulesOnceEachThenRefreshesAndCloses() {
        // Mix 202 goes through the module screen.
        DynamicDownloadActivity screen = startDynamic(202, true);
        button(screen).performClick();
        // The label changes on the click itself, before the looper runs.
        assertEquals("Downloading 0%", button(screen).getText().toString());
        shadowOf(getMainLooper()).idle();
        assertEquals("Downloading 50%", button(screen).getText().toString());
        // The single install request names one module, nature_sounds, as logged under the
        // WhiteNoise tag.
        assertTrue(logged("startDownload request = SplitInstallRequest{modules=[nature_sounds]}"));

        // One more second of looper time lets the install complete; the screen then closes, posts
        // its event and opens the player.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        assertEquals(List.of("100,2,202"), events);
        assertEquals(PlayActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A mix of bundled sounds only: the file screen closes after its first ticks (and no stray toast later), the module screen at once. */
    @Test
    public void mixNeedingNoDownloadFinishesAtOnce() {
        AnalyticsSource.setFrom(0);
        Intent intent = new Intent(app, FireBaseDownloadActivity.class)
                .putExtra(FireBaseDownloadActivity.EXTRA_IS_MIX_SOUND, true).putExtra(FireBaseDownloadActivity.EXTRA_LEVEL, 101);
        FireBaseDownloadActivity files = Robolectric.buildActivity(FireBaseDownloadActivity.class, intent).setup().get();
        // Mix 101 needs nothing, so three seconds of looper time are enough for the screen to
        // close without any gate permit.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(files.isFinishing());
        assertEquals(List.of("100,2,101"), events);
        // Two more minutes of looper time run any delayed work the closed screen left behind, and
        // none of it may show a toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertNull(ShadowToast.getTextOfLatestToast());

        DynamicDownloadActivity modules = startDynamic(101, true);
        button(modules).performClick();
        // The click finishes the module screen straight away, with no looper idle in between.
        assertTrue(modules.isFinishing());
        // Each screen posts the same event once, so the list holds it twice.
        assertEquals(List.of("100,2,101", "100,2,101"), events);
    }

    /** File screen: no network and a failed download show retry with their toasts; retry restarts; closing while busy asks first. */
    @Test
    public void fileDownloadFailuresShowRetryAndCancelAsks() {
        AnalyticsSource.setFrom(0);
        // The network is reported down before the screen starts, so its first attempt fails at the
        // network check.
        setNetwork(false);
        Intent intent = new Intent(app, FireBaseDownloadActivity.class)
                .putExtra(FireBaseDownloadActivity.EXTRA_IS_MIX_SOUND, false).putExtra(FireBaseDownloadActivity.EXTRA_LEVEL, 5);
        FireBaseDownloadActivity screen = Robolectric.buildActivity(FireBaseDownloadActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        assertRetry(screen, R.string.common_dialog_content_connected);

        // The first request, stopped by the network check, is let go as well.
        setNetwork(true);
        // From now on every path answers 404.
        status = 404;
        // Two permits: one for the request the network check stopped, one for the retry.
        gate.release(2);
        button(screen).performClick();
        waitFor(() -> "Retry".equals(button(screen).getText().toString()));
        assertRetry(screen, R.string.common_dialog_content_fail);

        // The network drops while the file is on its way; its failure then tells to check the network.
        button(screen).performClick();
        // The looper runs once while the network is still up, so the retry starts before the
        // network drops.
        shadowOf(getMainLooper()).idle();
        setNetwork(false);
        gate.release();
        waitFor(() -> "Retry".equals(button(screen).getText().toString()));
        // A 404 that arrives while offline shows the network toast, not the general failure toast.
        assertRetry(screen, R.string.common_dialog_content_connected);

        setNetwork(true);
        status = 200;
        button(screen).performClick();
        // Pressing back during a running download asks in the ConfirmDialog instead of closing.
        screen.onBackPressed();
        answerConfirm(screen, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        answerConfirm(screen, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Frees the request still held at the gate; the cancelled download must post no event in
        // the second that follows.
        gate.release();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(events.isEmpty());
    }

    /** Module screen: closing while busy asks first and cancels the install; a network failure and another failure show retry with their toasts. */
    @Test
    public void moduleInstallCancelAsksAndFailuresShowRetry() throws Exception {
        // Sound 5, not a mix, goes through the module screen.
        DynamicDownloadActivity screen = startDynamic(5, false);
        button(screen).performClick();
        shadowOf(getMainLooper()).idle();
        screen.onBackPressed();
        answerConfirm(screen, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        answerConfirm(screen, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // The cancelled install puts the label back to Download.
        assertEquals("Download", button(screen).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(events.isEmpty());

        // The stand-in never fails, so the failed states are handed to the listener the screen registered.
        DynamicDownloadActivity failing = startDynamic(5, false);
        button(failing).performClick();
        shadowOf(getMainLooper()).idle();
        // Private fields read by reflection: the listener the screen registered and its install
        // session id, so the states handed in match the session the screen is waiting on.
        SplitInstallStateUpdatedListener listener = field(failing, "stateListener");
        int session = field(failing, "sessionId");
        // Error code -6 gives the network toast.
        listener.onStateUpdate(new SplitInstallSessionState(session, 6, -6, 0, 0));
        assertRetry(failing, R.string.common_dialog_content_connected);
        // With the same status, error code -100 gives the general failure toast.
        listener.onStateUpdate(new SplitInstallSessionState(session, 6, -100, 0, 0));
        assertRetry(failing, R.string.common_dialog_content_fail);
    }

    /** Opened without a mix or sound: the file screen stays idle once bound, both screens close without a crash. */
    @Test
    public void screensWithNothingToFetchCloseCleanly() {
        // Started with no extras, so there is nothing to fetch.
        FireBaseDownloadActivity files = Robolectric.buildActivity(FireBaseDownloadActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Back finishes the screen at once; with nothing downloading, no confirm dialog is shown.
        files.onBackPressed();
        assertTrue(files.isFinishing());

        ActivityController<DynamicDownloadActivity> modules = Robolectric.buildActivity(DynamicDownloadActivity.class).setup();
        // Clicking with no mix or sound, then driving the lifecycle down to destroy, must not
        // throw.
        button(modules.get()).performClick();
        modules.pause().stop().destroy();
        // Neither screen posts an event.
        assertTrue(events.isEmpty());
    }

    /**
     * Builds the module screen's extras: level is the mix or sound id, isMix tells which of the
     * two it is, and from is fixed at 1.
     */
    private DynamicDownloadActivity startDynamic(int level, boolean isMix) {
        Intent intent = new Intent(app, DynamicDownloadActivity.class)
                .putExtra(DynamicDownloadActivity.EXTRA_LEVEL, level)
                .putExtra(DynamicDownloadActivity.EXTRA_IS_MIX_SOUND, isMix)
                .putExtra(DynamicDownloadActivity.EXTRA_FROM, 1);
        return Robolectric.buildActivity(DynamicDownloadActivity.class, intent).setup().get();
    }

    /**
     * Both screens use the same view id for their action label.
     */
    private static TextView button(Activity screen) {
        return screen.findViewById(R.id.tv_dynamic_download);
    }

    /**
     * Resets the toast afterwards, so the next check can only see a toast shown after this one.
     */
    private void assertRetry(Activity screen, int toast) {
        assertEquals("Retry", button(screen).getText().toString());
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * Idled first so the dialog fragment is attached, and idled again so the button's result runs
     * before the caller checks the screen.
     */
    private static void answerConfirm(FragmentActivity screen, int which) {
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sets the info of each network the manager already lists to Wi-Fi connected or disconnected;
     * no network is added or removed.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
            shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, state));
        }
    }

    /**
     * Exact, whole-message match among the entries logged under the WhiteNoise tag.
     */
    private static boolean logged(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WhiteNoise")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getDeclaredField looks only on the runtime class itself, not its superclasses. Because the
     * cast is unchecked, a wrong T fails with a ClassCastException where the caller assigns the
     * result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
