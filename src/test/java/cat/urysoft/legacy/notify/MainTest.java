/*
 * One test per job of the app: Main is started from the manifest's launch intent and driven by
 * its own button clicks; notes, alarms and notifications are read back from the prefs file
 * "local" and Robolectric's AlarmManager and NotificationManager.
 */
package cat.urysoft.legacy.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Times are in milliseconds and held as long, so 525600 * MIN gives 31,536,000,000 without
     * wrapping. In int arithmetic that product would pass 2,147,483,647 and wrap.
     */
    static final long MIN = 60000L, DAY = 86400000L;
    /**
     * The runner builds a fresh application for each test, and a new test instance is made per
     * test, so these fields and shadows belong to that test only.
     */
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<Main> main;
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void start() {
        // The permission is granted before the activity is built so that create() posts at once;
        // the permission test revokes it again afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() takes Main through create, start and resume with the manifest's launch intent,
        // as a real launch would.
        main = Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    @After
    public void english() {
        // Locale.setDefault is JVM-wide, so without this reset the Spanish or Catalan default from
        // the language test would leak into later tests.
        Locale.setDefault(Locale.ENGLISH);
    }

    /** The screen's views in order: title, note, delay, repeat, create, hint, then one per note. */
    ViewGroup box() {
        return main.get().box;
    }

    TextView view(int i) {
        // The cast fits every row because EditText, CheckBox and Button all extend TextView.
        return (TextView) box().getChildAt(i);
    }

    /** Fills the form and taps "Create reminder" as a user would. */
    void create(String text, String delay, boolean daily) {
        ((EditText) view(1)).setText(text);
        ((EditText) view(2)).setText(delay);
        ((CheckBox) view(3)).setChecked(daily);
        view(4).performClick();
        // Idling runs whatever Main posted to the main looper, so notifications, alarms and the
        // rebuilt list exist before any assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(String label) {
        // Starts at 6 to skip the six form views. Labels must match exactly, for example "×
        // Later" with two spaces.
        for (int i = 6; i < box().getChildCount(); i++) {
            if (view(i).getText().toString().equals(label)) {
                view(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails loudly when no row matches, so a missing note can't pass silently.
        throw new AssertionError("no note " + label);
    }

    boolean stored() {
        // Notes live under keys such as "n1" and "n2". The "seq" counter doesn't start with "n",
        // so it isn't counted.
        return main.get().prefs.getAll().keySet().stream().anyMatch(k -> k.startsWith("n"));
    }

    String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startShowsTheFormInEachLanguage() {
        String[] texts = {"  Notify", "Reminder", "Delay in minutes (0 = now)", "Repeat daily", "Create reminder", "Times are approximate and alarms reset on reboot. Tap a note to remove it."};
        // Six children means the list starts with no notes.
        assertEquals(texts.length, box().getChildCount());
        for (int i = 0; i < texts.length; i++) {
            // The empty edit fields are checked by their hint, and the other views by their text.
            assertEquals(texts[i], view(i) instanceof EditText ? view(i).getHint().toString() : view(i).getText().toString());
        }
        // Compares pixels: the title icon's bounds must equal 42 dp converted at the test density.
        assertEquals(main.get().dp(42), view(0).getCompoundDrawables()[0].getBounds().width());
        Locale.setDefault(new Locale("es"));
        // recreate() rebuilds the views, so the texts are read again under the new default locale.
        main.recreate();
        assertEquals("Recordatorio", view(1).getHint().toString());
        assertEquals("Crear aviso", view(4).getText().toString());
        Locale.setDefault(new Locale("ca"));
        main.recreate();
        assertEquals("Minuts d’espera (0 = ara)", view(2).getHint().toString());
        assertEquals("Repeteix cada dia", view(3).getText().toString());
    }

    @Test
    public void createNowPostsAndListsEachNote() {
        // An empty delay is treated like "0" and posts at once.
        create("Call Anna", "", false);
        create("Buy bread", "0", false);
        assertEquals("Call Anna", main.get().prefs.getString("n1", null));
        assertEquals(2, main.get().prefs.getInt("seq", 0));
        // The notification id equals the note number, so note 1 is posted as notification 1.
        assertEquals("Call Anna", text(notes.getNotification(1)));
        assertEquals("notes", notes.getNotification(2).getChannelId());
        assertEquals("Buy bread", text(notes.getNotification(2)));
        // Eight children are the six form views plus one row per note.
        assertEquals(8, box().getChildCount());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void delayedNoteSetsOneAlarmAndPostsNothing() {
        long now = System.currentTimeMillis();
        create("Water plants", "30", false);
        assertEquals("Water plants", main.get().prefs.getString("n1", null));
        assertEquals(0, notes.size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        assertEquals(0, a.getIntervalMs());
        // The 5000 ms tolerance allows for the time between reading now and the click.
        assertEquals(now + 30 * MIN, a.getTriggerAtMs(), 5000);
        // The longest delay must not overflow int arithmetic.
        create("Renew passport", "525600", false);
        // 525600 minutes is 365 days, the top of the accepted range.
        assertEquals(now + 525600 * MIN, alarms.getScheduledAlarms().get(1).getTriggerAtMs(), 5000);
    }

    @Test
    public void dailyStartsTomorrowOrAfterTheDelay() {
        long now = System.currentTimeMillis();
        create("Pills", "0", true);
        assertEquals("Pills", text(notes.getNotification(1)));
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
        // A daily note with delay 0 posts now, and its repeating alarm first fires one day later.
        assertEquals(now + DAY, a.getTriggerAtMs(), 5000);
        create("Walk", "15", true);
        assertNull(notes.getNotification(2));
        // The test expects the 15-minute alarm at index 0, ahead of the Pills alarm set one day
        // out.
        a = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
        assertEquals(now + 15 * MIN, a.getTriggerAtMs(), 5000);
    }

    @Test
    public void invalidInputStoresNothing() {
        create("", "5", false);
        // An empty note creates nothing and moves focus back to the note field.
        assertTrue(view(1).isFocused());
        // Covers a non-number, a negative value and one past the maximum. Each must show the range
        // error, and the delay is used as the failure message.
        for (String delay : new String[]{"abc", "-1", "525601"}) {
            create("Note", delay, false);
            assertEquals(delay, "0–525600", view(2).getError().toString());
        }
        assertFalse(stored());
        assertEquals(0, main.get().prefs.getInt("seq", 0));
        assertEquals(0, notes.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firstTapAsksForTheNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        create("Note", "0", false);
        ShadowActivity.PermissionsRequest r = shadowOf(main.get()).getLastRequestedPermission();
        // 44 is the request code Main passes, and both results below reuse it.
        assertEquals(44, r.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, r.requestedPermissions[0]);
        assertFalse(stored());
        // -1 is PERMISSION_DENIED, which shows no toast; 0 is PERMISSION_GRANTED.
        main.get().onRequestPermissionsResult(44, r.requestedPermissions, new int[]{-1});
        assertNull(ShadowToast.getLatestToast());
        main.get().onRequestPermissionsResult(44, r.requestedPermissions, new int[]{0});
        // A grant still creates no note; the user has to tap Create again.
        assertEquals("Permission granted. Tap again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingANoteRemovesIt() {
        create("Now", "0", false);
        create("Later", "10", true);
        tap("×  Later");
        assertNull(main.get().prefs.getString("n2", null));
        // Removing the delayed daily note also cancels its alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(7, box().getChildCount());
        tap("×  Now");
        // Removing a note that was already posted cancels its notification, id 1.
        assertNull(notes.getNotification(1));
        assertFalse(stored());
        assertEquals(6, box().getChildCount());
    }

    @Test
    public void firedAlarmPostsTheStoredNote() throws Exception {
        create("Stretch", "5", false);
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        // Sending the alarm's PendingIntent stands for the alarm firing, and idling lets the
        // broadcast be handled.
        a.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notes.getNotification(1);
        assertEquals("Stretch", text(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification must open Main as an activity.
        assertTrue(shadowOf(n.contentIntent).isActivity());
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        // Clearing the notifications here means the size check below counts only what the second
        // send posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        tap("×  Stretch");
        // Once the note is removed, the same alarm intent must post nothing.
        a.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notes.size());
    }
}
