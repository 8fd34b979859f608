/*
 * Plays back a processed voice clip and lets the user save it, share it or set it as the ringtone.
 * Playback state lives in m_MediaPlayer, timer and isTimerRunning. playRecord starts the player
 * and a 10 ms Timer whose ticks post seek bar and time updates to the UI thread, and either the
 * completion listener or onPause tears these down. Before a save, the clip is OUTPUT_FILE_NAME
 * under dataPath. After a save it has been moved into the app-named folder, and saveFilePath
 * points there for play, share and ringtone.
 */
package solreza.voicechanger.funnyeffects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayActivity extends Activity implements View.OnClickListener {

    MediaPlayer m_MediaPlayer;
    private ImageView play_img, moreapps_img;
    private ImageView save_img;
    private SeekBar player_seekbar;
    private ImageView ringtone_img;
    private ImageView share_img;
    private Dialog dialog = null;
    private TextView time_text;
    private String duration;
    private String dataPath;
    private Timer timer;
    private String saveFilePath;
    RelativeLayout.LayoutParams layrel;
    LinearLayout.LayoutParams laylin;
    LinearLayout layplay;
    ImageView btnback;
    /**
     * Set when the instance is built, so dialogs and sizing calls can use the activity as their
     * context.
     */
    Context cn = PlayActivity.this;
    InterstitialAd mInterstitialAd;

    /**
     * Sizes views that initialize looks up, so it must run after initialize, as onCreate does.
     */
    void resize() {
        layplay = findViewById(R.id.layplay);
        laylin = MyUtils.getParamsl(cn, 986, 300);
        layplay.setLayoutParams(laylin);

        laylin = MyUtils.getParamsl(cn, 260, 260);
        save_img.setLayoutParams(laylin);

        layrel = MyUtils.getParams(cn, 112, 112);
        play_img.setLayoutParams(layrel);

        btnback = findViewById(R.id.btnback);
        layrel = MyUtils.getParams(cn, 60, 60);
        layrel.addRule(RelativeLayout.CENTER_VERTICAL);

        btnback.setLayoutParams(layrel);
        // The back arrow behaves like the system back button.
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });



    }

    private void initialize() {
        // The result has no trailing slash, for example
        // "<external>/solreza.voicechanger.funnyeffects", so callers add "/" or use new
        // File(dataPath, name).
        dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        dataPath = dataPath + getClass().getPackage().getName();
        play_img = findViewById(R.id.play_img);
        save_img = findViewById(R.id.save_img);
        ringtone_img = findViewById(R.id.ringtone_img);
        share_img = findViewById(R.id.share_img);
        moreapps_img = findViewById(R.id.moreapps_img);
        play_img.setOnClickListener(this);
        moreapps_img.setOnClickListener(this);
        save_img.setOnClickListener(this);
        ringtone_img.setOnClickListener(this);
        share_img.setOnClickListener(this);
        time_text = findViewById(R.id.time_text);
        time_text.setText("");
        player_seekbar = findViewById(R.id.player_seekbar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen frees the player and stops the timer. isTimerRunning is cleared so
        // that play can be started again on return.
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        isTimerRunning = false;
        timer = null;
    }

    /**
     * Builds a new player on each call and prepares it synchronously before starting, so the
     * duration is known before the seek bar and label are set.
     */
    private void playRecord() {

        m_MediaPlayer = new MediaPlayer();

        try {

            // After a successful save the temporary output has been moved, so the saved path must
            // be played instead.
            if (saveFilePath == null) {
                m_MediaPlayer.setDataSource(dataPath + "/" + IConstants.OUTPUT_FILE_NAME);
            } else {
                m_MediaPlayer.setDataSource(saveFilePath);
            }

            m_MediaPlayer.prepare();

            m_MediaPlayer.setOnCompletionListener(new MpCompleteListn());
            player_seekbar.setProgress(0);
            // The seek bar range is in milliseconds, which lets the timer feed getCurrentPosition
            // straight into setProgress.
            player_seekbar.setMax(m_MediaPlayer.getDuration());

            // This builds the "/mm:ss" suffix that updateTime appends, so it must happen before
            // the timer starts.
            setDuration(m_MediaPlayer.getDuration());

            m_MediaPlayer.start();

            startTimer();

        } catch (IOException e) {
            Log.e("ERROR", e.getMessage());
            m_MediaPlayer.release();
            m_MediaPlayer = null;
            play_img.setImageResource(R.drawable.play);
        }
    }

    /**
     * Ends playback by releasing the field player, stopping the timer and filling the seek bar,
     * since the last timer tick may land before the exact end. Clearing isTimerRunning re-enables
     * play.
     */
    class MpCompleteListn implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            play_img.setImageResource(R.drawable.play);
            m_MediaPlayer.reset();
            m_MediaPlayer.release();
            m_MediaPlayer = null;
            isTimerRunning = false;
            timer.cancel();
            player_seekbar.setProgress(player_seekbar.getMax());
        }

    }

    /**
     * Ticks every 10 ms with no initial delay. isTimerRunning doubles as the flag that onClick
     * checks to refuse a second play.
     */
    private void startTimer() {
        timer = new Timer();
        isTimerRunning = true;
        timer.schedule(new ProgressTimerTask(), 0, 10);
    }

    class CancelClickListener implements android.content.DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    private boolean isTimerRunning = false;

    /**
     * Runs on the Timer thread, which must not touch views, so each tick only posts a
     * ProgressRunnable to the UI thread.
     */
    class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            // This stops ticks that are already queued from posting more updates once playback has
            // stopped.
            if (isTimerRunning) {
                runOnUiThread(new ProgressRunnable());
            }
        }

        class ProgressRunnable implements Runnable {

            @Override
            public void run() {
                // The player may be released between posting and running, so null and isPlaying
                // are checked on the UI thread.
                if (m_MediaPlayer != null && m_MediaPlayer.isPlaying()) {
                    player_seekbar.setProgress(m_MediaPlayer.getCurrentPosition());
                    updateTime(m_MediaPlayer.getCurrentPosition());
                }
            }

        }

    }

    /**
     * Example: 75300 ms gives 75 seconds and 1 minute, shown as "01:15" followed by the stored
     * duration, such as "/02:05".
     */
    private void updateTime(int milisecs) {
        int seconds = milisecs / 1000;
        int minutes = seconds / 60;
        time_text.setText(getFormatNumber(minutes) + ":" + getFormatNumber(seconds - minutes * 60) + duration);
    }

    private void setDuration(int milisecs) {
        int seconds = milisecs / 1000;
        int minutes = seconds / 60;

        // Stored with a leading slash so that updateTime can append it as is, for example 125000
        // ms gives "/02:05".
        duration = "/" + getFormatNumber(minutes) + ":" + getFormatNumber(seconds - minutes * 60);

    }

    /**
     * Pads one-digit values, so 7 becomes "07" and 12 stays "12"; values of 100 or more print in
     * full.
     */
    private String getFormatNumber(int number) {
        return number > 9 ? "" + number : "0" + number;
    }

    /**
     * The ringtone flag only decides whether the ringtone prompt follows a successful save.
     */
    private void showSaveFileDialog(final boolean ringtone) {

        Dialog d = new Dialog(cn);

        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.edit_file_name);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        LinearLayout laymain = d.findViewById(R.id.laymain);
        layrel = MyUtils.getParams(cn, 1000, 600);
        laymain.setLayoutParams(layrel);

        final EditText title_text = d.findViewById(R.id.title_text);
        layrel = MyUtils.getParams(cn, 800, 160);
        title_text.setLayoutParams(layrel);


        final ImageView btncancel = d.findViewById(R.id.btncancel);
        final ImageView btnok = d.findViewById(R.id.btnok);
        layrel = MyUtils.getParams(cn, 392, 122);
        btncancel.setLayoutParams(layrel);
        btnok.setLayoutParams(layrel);

        btnok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Spaces and path or list separators are stripped, so " my/clip 1 " becomes
                // "myclip1". If nothing is left, the tap does nothing and the dialog stays open.
                String name = title_text.getText().toString().trim();

                name = name.replace(" ", "");
                name = name.replace("/", "");
                name = name.replace("\\", "");
                name = name.replace(";", "");
                name = name.replace(":", "");
                name = name.replace(",", "");

                if (name.length() > 0) {

                    String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    savePath += getResources().getString(R.string.app_name);

                    File path = new File(savePath);

                    if (!path.exists()) {
                        // mkdir creates only the last folder level under external storage.
                        path.mkdir();
                    }


                    String nameOfFile = name + ".wav";

                    File from = new File(dataPath, IConstants.OUTPUT_FILE_NAME);
                    File to = new File(savePath, nameOfFile);

                    // An existing target is never overwritten; the save is refused and the dialog
                    // stays open.
                    if (to.exists()) {
                        Toast.makeText(getApplicationContext(), "Cannot save, file name '" + nameOfFile + "' is already exists.", Toast.LENGTH_LONG).show();
                    } else if (!from.renameTo(to)) {
                        // The temporary output is moved, not copied, which is why playRecord
                        // switches to saveFilePath; after a save nothing is left to move.
                        Toast.makeText(getApplicationContext(), "Cannot save '" + nameOfFile + "'.", Toast.LENGTH_LONG).show();
                    } else {

                        // From here on, play, share and ringtone use the saved file, because the
                        // output file is gone.
                        saveFilePath = savePath + "/" + nameOfFile;

                        Toast.makeText(getApplicationContext(), "Recording successfully saved as '" + saveFilePath + "'.", Toast.LENGTH_LONG).show();

                        d.dismiss();

                        if (ringtone) {
                            // The length is read from the target after the move.
                            showSetRingtoneAlert(name, to.length());
                        }

                    }

                }
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.show();
    }

    private void showSetRingtoneAlert(final String ringtoneName, final long fileLength) {

        // From Android 6 the app needs permission to write system settings; without it the user is
        // sent to the settings screen, and onActivityResult asks again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            // Name and length are kept so that onActivityResult can reopen this prompt after the
            // user returns from the settings screen.
            pendingRingtoneName = ringtoneName;
            pendingRingtoneLength = fileLength;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            this.startActivityForResult(intent, 0);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
            builder.setTitle("Set Ringtone")
                    .setMessage("Are you sure you want to set the phone's current ringtone to: '" + ringtoneName + "'?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setRingtone(ringtoneName, fileLength);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new NegativeClickListener());
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Filled only on the permission path of showSetRingtoneAlert and read back by
     * onActivityResult.
     */
    private String pendingRingtoneName;
    private long pendingRingtoneLength;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored; the permission itself is checked again, and if it
        // is still missing nothing more happens.
        if (Settings.System.canWrite(this)) {
            showSetRingtoneAlert(pendingRingtoneName, pendingRingtoneLength);
        }
    }

    /**
     * Registers the saved file as a media entry flagged only as a ringtone, then makes that entry
     * the default ringtone. saveFilePath must already be set by a successful save.
     */
    private void setRingtone(String ringtoneTitle, long length) {
        ContentResolver mCr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, saveFilePath);
        values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.MediaColumns.SIZE, length);
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            // A failure while inserting or setting the ringtone is logged and shown.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(saveFilePath);
            Uri newUri = mCr.insert(uri, values);
            if (newUri == null) {
                // A null insert is turned into an exception so that the catch below reports it
                // like any other failure.
                throw new IOException("No media entry for " + saveFilePath);
            }
            RingtoneManager.setActualDefaultRingtoneUri(
                    getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(getApplicationContext(), "Recording '" + ringtoneTitle + "' is now your ringtone.", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Log.e("ERROR", t.getMessage(), t);
            Toast.makeText(getApplicationContext(), "Cannot set '" + ringtoneTitle + "' as ringtone.", Toast.LENGTH_LONG).show();
        }

    }

    class NegativeClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // The interstitial is requested once here, and onClick shows it before the save dialogs
        // only if it has finished loading.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.full_ad_unit_id));
        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // The layout must be set before initialize looks up its views.
        initialize();
        resize();
    }

    @Override
    public void onClick(View v) {
        if (v == play_img) {
            // Play is ignored while the timer runs. The pause icon is set first, and playRecord
            // puts back the play icon if preparing fails.
            if (!isTimerRunning) {
                play_img.setImageResource(R.drawable.pause);
                playRecord();
            }
        } else if (v == save_img) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            // The dialog opens whether or not the ad was shown.
            showSaveFileDialog(false);
        } else if (v == ringtone_img) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            showSaveFileDialog(true);
        } else if (v == share_img) {
            // Shares the clip that play would play: the saved file once saved, else the output.
            String path = saveFilePath == null ? dataPath + "/" + IConstants.OUTPUT_FILE_NAME : saveFilePath;
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            startActivity(Intent.createChooser(share, "Share"));
        } else if (v == moreapps_img) {
            showMoreApps();
        }


    }

    private void showMoreApps() {
        try {
            // If no app can open the store link, the exception is swallowed and the tap does
            // nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Example Apps\"")));
        } catch (Exception e) {
        }
    }

}
