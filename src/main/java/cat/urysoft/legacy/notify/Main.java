/*
 * A single-activity reminder app that builds its whole interface in code. Each reminder's text
 * goes into the SharedPreferences file "local". The app then either posts a notification at once
 * or schedules a broadcast through AlarmManager, which the nested receiver turns into a
 * notification. Stored notes are listed as buttons that cancel the alarm and notification and
 * delete the entry. After every change the activity recreates itself, so main() rebuilds the list
 * from the preferences. The receiver looks the note up by id when it fires, so a removed note
 * posts nothing.
 */
package cat.urysoft.legacy.notify;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class Main extends Activity {
    SharedPreferences prefs;
    LinearLayout box;
    /**
     * Shared by the title text and every button background.
     */
    int accent = Color.parseColor("#006994");

    /**
     * Picks by the default locale's language code, so any language other than "es" or "ca" (for
     * example "fr") gets the English string.
     */
    String tr(String es, String ca, String en) {
        String l = Locale.getDefault().getLanguage();
        return l.equals("es") ? es : l.equals("ca") ? ca : en;
    }
    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(9) gives 24.75, which rounds to 25.
     */
    int dp(int x) {
        return Math.round(x * getResources().getDisplayMetrics().density);
    }
    void msg(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
    /**
     * Any exception from startActivity, such as no app handling the intent, becomes a toast
     * instead of a crash.
     */
    void open(Intent i) {
        try {
            startActivity(i);
        } catch (Exception e) {
            msg(tr("No disponible", "No disponible", "Unavailable"));
        }
    }

    void share(String s) {
        open(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s), null));
    }

    void copy(String s) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Notify", s));
    }

    /**
     * text, edit and btn append to box, so the order of calls is the on-screen order, and box must
     * exist before any of them run.
     */
    TextView text(String s) {
        TextView x = new TextView(this);
        x.setTextSize(17.0f);
        x.setTextColor(0xff263341);
        x.setText(s);
        x.setPadding(0, dp(9), 0, dp(9));
        box.addView(x);
        return x;
    }

    EditText edit(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(19.0f);
        e.setMinHeight(dp(54));
        box.addView(e);
        return e;
    }

    Button btn(String s, Runnable r) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTextSize(17.0f);
        b.setTextColor(Color.WHITE);
        b.setText(s);
        b.setOnClickListener(v -> r.run());
        GradientDrawable g = new GradientDrawable();
        g.setColor(accent);
        g.setCornerRadius(dp(9));
        b.setBackground(g);
        LinearLayout.LayoutParams x = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        x.topMargin = dp(9);
        b.setMinHeight(dp(52));
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        box.addView(b, x);
        return b;
    }
    void pick(String t, boolean many) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(t).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many), 11);
    }

    /**
     * Returns true only if the permission is already granted; otherwise
     * it starts the request and returns false so the caller stops, and the user has to tap again.
     */
    boolean perm(String s) {
        if (checkSelfPermission(s) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{s}, 44);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        super.onRequestPermissionsResult(code, p, res);
        // Only one permission is ever requested, so only the first result is checked.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            msg(tr("Permiso concedido. Pulsa de nuevo.", "Permís concedit. Torna a prémer.", "Permission granted. Tap again."));
        }
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // The name "local" must match the one the receiver reads.
        prefs = getSharedPreferences("local", MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff5f7fb);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);
        // Pads the scroll view by the system window insets so content is not drawn under the
        // status or navigation bars.
        scroll.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(), i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
            return i;
        });
        box.setPadding(dp(18), dp(18), dp(18), dp(32));
        setContentView(scroll);
        TextView app = text("  Notify");
        app.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        Drawable ic = getDrawable(R.drawable.icon);
        // setCompoundDrawables uses the bounds set here, so the icon is drawn as a 42dp square.
        ic.setBounds(0, 0, dp(42), dp(42));
        app.setCompoundDrawables(ic, null, null, null);
        app.setGravity(Gravity.CENTER_VERTICAL);
        app.setTextSize(26.0f);
        app.setTypeface(Typeface.DEFAULT_BOLD);
        app.setTextColor(accent);
        // Must run after box is created, since every builder adds to it.
        main();
    }

    void main() {
        EditText what = edit(tr("Recordatorio", "Recordatori", "Reminder"));
        EditText when = edit(tr("Minutos de espera (0 = ahora)", "Minuts d’espera (0 = ara)", "Delay in minutes (0 = now)"));
        // The number input class gives a numeric keyboard.
        when.setInputType(InputType.TYPE_CLASS_NUMBER);
        CheckBox repeat = new CheckBox(this);
        repeat.setText(tr("Repetir cada día", "Repeteix cada dia", "Repeat daily"));
        box.addView(repeat);
        btn(tr("Crear aviso", "Crea l’avís", "Create reminder"), () -> {
            // The notification permission is only requested from API 33 up; on older versions this
            // check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !perm(Manifest.permission.POST_NOTIFICATIONS)) {
                return;
            }
            String s = what.getText().toString().trim();
            if (s.isEmpty()) {
                what.requestFocus();
                return;
            }
            int m;
            try {
                // An empty field means "now"; text that fails to parse, such as "abc" or a number
                // too large for int, lands in the catch.
                m = when.length() == 0 ? 0 : Integer.parseInt(when.getText().toString());
            } catch (Exception e) {
                when.setError("0–525600");
                return;
            }
            // 525600 is the number of minutes in 365 days.
            if (m < 0 || m > 525600) {
                when.setError("0–525600");
                return;
            }
            // Notes are stored under "n<id>"; "seq" holds the last id handed out
            int id = prefs.getInt("seq", 0) + 1;
            prefs.edit().putInt("seq", id).putString("n" + id, s).apply();
            // With a delay of 0 the note is shown at once; if repeat is also checked, the first
            // alarm comes one day later.
            if (m == 0) {
                Reminder.post(this, id, s);
            }
            if (m > 0 || repeat.isChecked()) {
                AlarmManager a = getSystemService(AlarmManager.class);
                // The long multiply matters: 525600 × 60000 = 31,536,000,000 would overflow int.
                // For example, m = 30 gives now + 1,800,000 ms.
                long t = System.currentTimeMillis() + (m == 0 ? AlarmManager.INTERVAL_DAY : m * 60000L);
                if (repeat.isChecked()) {
                    // Daily repeats are inexact, while the one-shot alarm may also fire in Doze.
                    a.setInexactRepeating(AlarmManager.RTC_WAKEUP, t, AlarmManager.INTERVAL_DAY, alarm(id));
                } else {
                    a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, alarm(id));
                }
            }
            // Recreating the activity reruns onCreate, so the new note appears in the list.
            recreate();
        });
        text(tr("Los horarios son aproximados y se cancelan al reiniciar el móvil. Toca una nota para eliminarla.", "Els horaris són aproximats i es cancel·len en reiniciar. Toca una nota per eliminar-la.", "Times are approximate and alarms reset on reboot. Tap a note to remove it."));
        for (String k : prefs.getAll().keySet()) {
            // Only note keys start with "n"; the "seq" counter is skipped.
            if (k.startsWith("n")) {
                int id = Integer.parseInt(k.substring(1));
                btn("×  " + prefs.getString(k, ""), () -> {
                    // Cancelling needs an equal PendingIntent, which alarm(id) rebuilds with the
                    // same request code and target; the notification id is also the note id.
                    getSystemService(AlarmManager.class).cancel(alarm(id));
                    getSystemService(NotificationManager.class).cancel(id);
                    prefs.edit().remove(k).apply();
                    recreate();
                });
            }
        }
    }

    /**
     * Using the id as request code gives each note its own PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes its extras.
     */
    PendingIntent alarm(int id) {
        return PendingIntent.getBroadcast(this, id, new Intent(this, Reminder.class).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static class Reminder extends BroadcastReceiver {
        @Override
        public void onReceive(Context x, Intent i) {
            // Notes start at id 1, so the default 0 never matches a stored "n0" key.
            int id = i.getIntExtra("id", 0);
            // The text is read when the alarm fires; if the note was removed the lookup returns
            // null and nothing is posted.
            String s = x.getSharedPreferences("local", Context.MODE_PRIVATE).getString("n" + id, null);
            if (s != null) {
                post(x, id, s);
            }
        }

        static void post(Context x, int id, String s) {
            NotificationManager m = x.getSystemService(NotificationManager.class);
            // Creating the channel on every post ensures it exists before notify, including on the
            // first immediate reminder.
            m.createNotificationChannel(new NotificationChannel("notes", "Notify", NotificationManager.IMPORTANCE_HIGH));
            // Notifying with the note id replaces that note's earlier notification; tapping it
            // opens Main.
            m.notify(id, new Notification.Builder(x, "notes").setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Notify").setContentText(s).setStyle(new Notification.BigTextStyle().bigText(s)).setContentIntent(PendingIntent.getActivity(x, id, new Intent(x, Main.class), PendingIntent.FLAG_IMMUTABLE)).build());
        }
    }

}
