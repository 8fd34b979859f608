/*
 * Robolectric tests of PlayActivity, the player that opens once an effect is made. Each test
 * starts from a 40000-sample output file and a media player that reports 2500 ms. The tests cover
 * playing to the end and replaying, saving under a name into the app-name folder, and setting the
 * saved clip as ringtone after the write-settings permission round trip. They also check that
 * share sends whichever file play would use, and cover the store and back buttons. The helpers
 * click a button and read back the icon, the player's source or the save dialog.
 */
package solreza.voicechanger.funnyeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    File out;
    PlayActivity a;

    @Before
    public void start() throws Exception {
        out = new File(Wav.dataDir(), IConstants.OUTPUT_FILE_NAME);
        // 40000 samples at 16000 Hz is 2.5 s, which matches the 2500 ms duration the provider
        // reports.
        Wav.write(out, 16000, new float[40000]);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        a = Robolectric.setupActivity(PlayActivity.class);
    }

    int icon(int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    DataSource played() {
        a.findViewById(R.id.play_img).performClick();
        // Reads the activity's m_MediaPlayer field directly to see which source play loaded.
        return shadowOf(a.m_MediaPlayer).getDataSource();
    }

    /** Types name into the save dialog and presses OK; returns the dialog. */
    Dialog save(int button, String name) {
        a.findViewById(button).performClick();
        // The save and ringtone buttons both open this dialog, with a title_text field and an OK
        // button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.title_text)).setText(name);
        d.findViewById(R.id.btnok).performClick();
        return d;
    }

    @Test
    public void playRunsTheClipToItsEndAndPlaysAgain() throws Exception {
        assertEquals(DataSource.toDataSource(out.getPath()), played());
        assertEquals(R.drawable.pause, icon(R.id.play_img));
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(2500, ((SeekBar) a.findViewById(R.id.player_seekbar)).getMax());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        TextView time = a.findViewById(R.id.time_text);
        // After 1.2 s the label should show elapsed and total time in whole seconds, with 2500 ms
        // shown as 00:02; the loop waits up to 3 s for it.
        for (int i = 0; i < 300 && !time.getText().toString().equals("00:01/00:02"); i++) {
            Thread.sleep(10); // the player's timer ticks on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("00:01/00:02", time.getText().toString());
        // 1.2 s plus 1.5 s passes the 2.5 s end, so the icon goes back to play.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.play, icon(R.id.play_img));
        a.findViewById(R.id.play_img).performClick();
        assertEquals(R.drawable.pause, icon(R.id.play_img));
        assertTrue(a.m_MediaPlayer.isPlaying());
    }

    @Test
    public void saveMovesTheClipUnderItsNameAndRefusesATakenOrEmptyName() throws Exception {
        File saved = new File(Environment.getExternalStorageDirectory(), a.getString(R.string.app_name) + "/myclip.wav");
        // Spaces are dropped from the name, both inside and around it, so " my clip " saves as
        // myclip.wav.
        Dialog d = save(R.id.save_img, " my clip ");
        assertFalse(d.isShowing());
        assertTrue(saved.exists());
        // Saving moves the output file, so it no longer exists at its old path.
        assertFalse(out.exists());
        assertEquals("Recording successfully saved as '" + saved.getPath() + "'.", ShadowToast.getTextOfLatestToast());
        // After a save, play uses the saved file rather than the output file.
        assertEquals(DataSource.toDataSource(saved.getPath()), played());
        // With the output file already moved there is nothing to save, so this fails and the
        // dialog stays open.
        d = save(R.id.save_img, "again");
        assertTrue(d.isShowing());
        assertEquals("Cannot save 'again.wav'.", ShadowToast.getTextOfLatestToast());

        // The output file is written again so that the next failure comes only from the taken
        // name.
        Wav.write(out, 16000, new float[100]);
        d = save(R.id.save_img, "myclip");
        assertTrue(d.isShowing());
        assertEquals("Cannot save, file name 'myclip.wav' is already exists.", ShadowToast.getTextOfLatestToast());

        // A name made only of characters that cleanup removes ends up empty, so the dialog stays,
        // the file stays, and no fourth toast appears.
        d = save(R.id.save_img, " /;:, ");
        assertTrue(d.isShowing());
        assertTrue(out.exists());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void ringtoneSavesThenSetsTheDefaultRingtoneOnceSettingsAllowIt() throws Exception {
        ContentValues[] put = new ContentValues[1];
        // A fake media provider records the inserted values and answers with id 7, so the expected
        // ringtone URI is the content URI plus 7.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { put[0] = v; return ContentUris.withAppendedId(u, 7); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies write-settings, so the activity has to send the user to the system
        // settings screen first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        save(R.id.ringtone_img, "tone");
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertTrue(settings.requestCode >= 0); // so the result comes back
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result code is CANCELED, yet the flow continues, so the activity acts on the
        // permission now being allowed rather than on the result code.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog and idling the main looper runs the insert and sets the default
        // ringtone.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(Environment.getExternalStorageDirectory(), a.getString(R.string.app_name) + "/tone.wav");
        assertEquals(saved.getPath(), put[0].getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(put[0].getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(a.getString(R.string.app_name), put[0].getAsString(MediaStore.Audio.Media.ARTIST));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()), 7),
                RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Recording 'tone' is now your ringtone.", ShadowToast.getTextOfLatestToast());
    }

    Uri shared() {
        a.findViewById(R.id.share_img).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void shareSendsTheClipThatPlayWouldPlay() {
        // Before any save, share sends the output file.
        assertEquals(Uri.fromFile(out), shared());
        save(R.id.save_img, "kept");
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), a.getString(R.string.app_name) + "/kept.wav")), shared());
    }

    @Test
    public void moreAppsOpensTheStoreAndBackArrowsClose() {
        a.findViewById(R.id.moreapps_img).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The market scheme opens a store listing.
        assertEquals("market", i.getData().getScheme());
        a.findViewById(R.id.btnback).performClick();
        assertTrue(a.isFinishing());
        // SelectActivity's back arrow also finishes its screen.
        SelectActivity s = Robolectric.setupActivity(SelectActivity.class);
        s.findViewById(R.id.btnback).performClick();
        assertTrue(s.isFinishing());
    }
}
