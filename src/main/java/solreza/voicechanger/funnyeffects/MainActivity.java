/*
 * Records the microphone to the input file in a folder named after the package on external
 * storage, and opens SelectActivity when recording stops. Each resume lists the .wav files in the
 * app-name folder below the button. The single button toggles: onClick reads whether recorder is
 * set. startRecording creates and starts the AudioRecorder, then starts a thread that calls
 * readSamples while isRecording holds. stopRecording clears the flag, joins that thread and only
 * then stops the recorder.
 */
package solreza.voicechanger.funnyeffects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import zenrofen.jl.AudioRecorder;

/**
 * The start screen: records the voice into the data folder's input file, then opens the effect
 * list; below, the clips saved in the app-name folder.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private ImageView btnrecord;
    private TextView record_text;
    private ListView list;
    // Set only while recording; stopRecording releases it, so each recording makes a new one.
    private AudioRecorder recorder;
    private Thread recordThread;
    /**
     * Volatile so the loop on the record thread sees the false written by stopRecording on the UI
     * thread; without it that loop might never end and join would hang.
     */
    private volatile boolean isRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnrecord = findViewById(R.id.btnrecord);
        // Sizes 300 x 300 in design pixels are scaled to the screen: a 720 x 1280 screen gives
        // 720*300/1080 = 200 by 1280*300/1920 = 200.
        btnrecord.setLayoutParams(MyUtils.getParams(this, 300, 300));
        btnrecord.setOnClickListener(this);
        record_text = findViewById(R.id.record_text);
        list = findViewById(R.id.list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Filled again on every return, so a clip saved on the player shows here.
        ArrayList<File> files = new ArrayList<>();
        File[] saved = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)).listFiles();
        // listFiles returns null when the folder does not exist yet or cannot be read, which
        // leaves the list empty.
        if (saved != null) {
            for (File f : saved) {
                if (f.getName().endsWith(".wav")) {
                    files.add(f);
                }
            }
        }
        list.setAdapter(new Adapter_MyCreation(this, files));
    }

    @Override
    public void onClick(View v) {
        // A non-null recorder means a recording is running, so the tap stops it.
        if (recorder == null) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        File dataDir = new File(Environment.getExternalStorageDirectory(), getClass().getPackage().getName());
        // The result of mkdir is not checked, so a folder that already exists is not treated as an
        // error.
        dataDir.mkdir();
        try {
            // Mono, 16-bit; the test expects the written header to read 16000 Hz for this rate.
            AudioRecorder r = new AudioRecorder(IConstants.RECORDING_SAMPLERATE, 1, 16);
            r.startRecording(dataDir + "/" + IConstants.INPUT_FILE_NAME);
            // Assigned only after startRecording succeeds, so a failed start leaves the button in
            // record mode and the next tap tries again.
            recorder = r;
        } catch (IOException e) {
            Log.e("ERROR", e.getMessage(), e);
            // Returns before the flag is set and before any thread is started, so nothing reads
            // from a recorder that never started.
            return;
        }
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRecording) {
                    recorder.readSamples();
                }
            }
        });
        recordThread.start();
        btnrecord.setImageResource(R.color.stop);
        record_text.setText("Stop");
    }

    private void stopRecording() {
        isRecording = false;
        try {
            // The join comes before stopRecording, so no readSamples call is still running on the
            // recorder while it is stopped.
            recordThread.join();
            recorder.stopRecording();
        } catch (InterruptedException | IOException e) {
            Log.e("ERROR", e.getMessage(), e);
        }
        // Cleared even when stopping threw, so the next tap builds a fresh recorder.
        recorder = null;
        btnrecord.setImageResource(R.color.record);
        record_text.setText("Record");
        // The effect list reads the input file that was just written.
        startActivity(new Intent(this, SelectActivity.class));
    }
}
