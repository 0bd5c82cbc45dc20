package run;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.welriria.apis.ProfileDialogFragment;

import app.account.AuthManager;
import app.account.LeaderboardService;
import data.DataMap;
import server.ResortServer;
import ui.HostActivity;

/**
 * What the app's screen tests share: the resort server stand-in for the test class (the app sends
 * every request to it), the host activity, and waiting on the main thread for the server's answers.
 */
public abstract class AppTest {
    protected static ResortServer server;
    protected HostActivity host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ResortServer(new File("stubs/server/data")).start(0);
        System.setProperty("resort.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("resort.server");
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main thread until the condition holds, for at most ten seconds, and asserts it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** Lays a list out tall enough for all its rows. */
    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
    }

    /** The texts of a list's rows, in order, joined with "|", once the main thread has run. */
    public static String rows(RecyclerView list) {
        idle();
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), texts);
        return String.join("|", texts);
    }

    /** Adds the texts shown in the view and its children. */
    protected static void collect(View v, List<String> texts) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** Opens the main menu's item with that controller name or title, and gives the screen on top. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(String name) {
        for (Object item : host.viewItems.items) {
            DataMap map = (DataMap) item;
            if (name.equals(map.getString("controllerName")) || name.equals(map.getString("fragmentTitle"))) host.handleItem(map);
        }
        idle();
        return (T) host.currentFragment();
    }

    /** Signs a new user up through the account dialog, and waits until the leaderboard has signed in with it. */
    protected String signUp(String name, String email) throws InterruptedException {
        AuthManager.getInstance().showAccount(host, false);
        idle();
        ProfileDialogFragment dialog = (ProfileDialogFragment) host.getSupportFragmentManager().findFragmentByTag("Profile");
        dialog.nameField.setText(name);
        dialog.emailField.setText(email);
        dialog.passwordField.setText("secret1");
        dialog.passwordRepeatField.setText("secret1");
        dialog.saveButton.performClick();
        waitFor(() -> LeaderboardService.getInstance().isSignedIn() && !dialog.isAdded());
        return name;
    }
}
