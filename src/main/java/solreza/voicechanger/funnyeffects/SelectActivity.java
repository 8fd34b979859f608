/*
 * Lets the user pick one of ten voice effects, applies it to a WAV file kept in a folder on
 * external storage, and then opens PlayActivity. onCreate runs initialize, which calls makeDir to
 * set dataPath, finds the rows and builds the progress dialog, and then resize, which needs those
 * rows. A row click shows the dialog and starts an ApplyEffectTask. That task calls applyEffect
 * off the UI thread, and applyEffect hands the input and output paths to one of five
 * reader-to-writer helpers. When the task finishes, the UI thread cancels the dialog and starts
 * PlayActivity.
 */
package solreza.voicechanger.funnyeffects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import zenrofen.jl.EchoEffect;
import zenrofen.jl.PitchShifter;
import zenrofen.jl.WaveReader;
import zenrofen.jl.WaveWriter;

public class SelectActivity extends Activity implements View.OnClickListener{

    /**
     * One row per effect. onClick compares the clicked view to these fields by identity to choose
     * the effect, so each must be assigned in initialize before any click.
     */
    private RelativeLayout affect1_relative, affect2_relative, affect3_relative,
            affect4_relative, affect5_relative, affect6_relative,
            affect7_relative, affect8_relative, affect9_relative,
            affect10_relative;


    /**
     * The dialog is shown in onClick before the task starts and cancelled in onPostExecute.
     * Because it is not cancelable, the user cannot dismiss it while the output is being written.
     */
    private ProgressDialog pd;

    /**
     * Set only by makeDir. applyEffect builds both file paths from it, so makeDir must run before
     * any effect is applied.
     */
    private String dataPath;

    private enum EffectType {
        Chipmunk, Alien, Slow, Deep, Echo, Reverse, Robot, Normal, RobotMouse, Evil
    }

    /**
     * Runs applyEffect on a background thread. applyEffect and its helpers swallow their own
     * exceptions, so onPostExecute always closes the dialog and opens PlayActivity, whether or not
     * the output file was completed.
     */
    private class ApplyEffectTask extends AsyncTask<EffectType, Void, Void> {

        @Override
        protected Void doInBackground(EffectType... params) {
            // Only the first argument is used; onClick always passes exactly one.
            EffectType effectType = params[0];
            applyEffect(effectType);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.cancel();

            Intent i = new Intent(getApplicationContext(),PlayActivity.class);
            startActivity(i);
        }

    }

    ImageView btnback;
    LinearLayout.LayoutParams layoutParams;
    /**
     * Captured when the field is initialised, which is before onCreate. It is only handed to the
     * sizing helpers in resize.
     */
    Context cn=this;
    /**
     * Uses the row fields, so it must run after initialize, as onCreate does.
     */
    void resize()
    {
        btnback = findViewById(R.id.btnback);
        //Back btn
        RelativeLayout.LayoutParams lay = MyUtils.getParams(cn, 60, 60);
        lay.addRule(RelativeLayout.CENTER_VERTICAL);
        btnback.setLayoutParams(lay);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // One LayoutParams instance is shared by all ten rows, so a later change to it would move
        // every row.
        layoutParams = MyUtils.getParamsl(cn, 800, 150);
        // The top margin scales with screen height at 60 px per 1920 px: 1920 gives 60, and 2400
        // gives 75.
        layoutParams.topMargin = (getResources().getDisplayMetrics().heightPixels*60)/1920;
        affect1_relative.setLayoutParams(layoutParams);
        affect2_relative.setLayoutParams(layoutParams);
        affect3_relative.setLayoutParams(layoutParams);
        affect4_relative.setLayoutParams(layoutParams);
        affect5_relative.setLayoutParams(layoutParams);
        affect6_relative.setLayoutParams(layoutParams);
        affect7_relative.setLayoutParams(layoutParams);
        affect8_relative.setLayoutParams(layoutParams);
        affect9_relative.setLayoutParams(layoutParams);
        affect10_relative.setLayoutParams(layoutParams);
    }

    private void initialize() {
        // Runs first so dataPath is ready before any row can be clicked.
        makeDir();
        affect1_relative = findViewById(R.id.affect1_relative);
        affect2_relative = findViewById(R.id.affect2_relative);
        affect3_relative = findViewById(R.id.affect3_relative);
        affect4_relative = findViewById(R.id.affect4_relative);
        affect5_relative = findViewById(R.id.affect5_relative);
        affect6_relative = findViewById(R.id.affect6_relative);
        affect7_relative = findViewById(R.id.affect7_relative);
        affect8_relative = findViewById(R.id.affect8_relative);
        affect9_relative = findViewById(R.id.affect9_relative);
        affect10_relative = findViewById(R.id.affect10_relative);

        affect1_relative.setOnClickListener(this);
        affect2_relative.setOnClickListener(this);
        affect3_relative.setOnClickListener(this);
        affect4_relative.setOnClickListener(this);
        affect5_relative.setOnClickListener(this);
        affect6_relative.setOnClickListener(this);
        affect7_relative.setOnClickListener(this);
        affect8_relative.setOnClickListener(this);
        affect9_relative.setOnClickListener(this);
        affect10_relative.setOnClickListener(this);

        // Created once and reused for every effect run.
        pd = new ProgressDialog(this);
        pd.setMessage("Generating effect ...");
        pd.setCancelable(false);
    }

    private void applyEffect(EffectType effectType) {
        // A fresh holder is made on each call, on the background thread. Both paths point into
        // dataPath, so each run overwrites the previous output.
        e_Params = new EffectParams();
        e_Params.m_InputPath = dataPath + "/" + IConstants.INPUT_FILE_NAME;
        e_Params.m_OutputPath = dataPath + "/" + IConstants.OUTPUT_FILE_NAME;
        try {
            // Every effect type has its case; default is never reached.
            switch (effectType) {
                case Chipmunk:
                    // A factor of 2.0 keeps every second sample at the same sample rate, so the
                    // clip plays in half the time and sounds higher.
                    applyResampleEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 2.0F);
                    break;
                case Echo:
                    // The same echo helper also serves Robot and Alien; those pass much shorter
                    // delays and different decays.
                    applyEchoEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 250, 0.5F);
                    break;
                case Deep:
                    applyResampleEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 0.8F);
                    break;
                case Normal:
                    applyNormalEffect(e_Params.m_InputPath, e_Params.m_OutputPath);
                    break;
                case Reverse:
                    applyReverseEffect(e_Params.m_InputPath, e_Params.m_OutputPath);
                    break;
                case Robot:
                    applyEchoEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 20, 0.8F);
                    break;
                case Slow:
                    applyResampleEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 0.5F);
                    break;
                case Alien:
                    applyEchoEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 10, 0.6F);
                    break;
                case RobotMouse:
                    // Uses the PitchShifter path instead of resampling. RobotMouse passes 2.0 and
                    // Evil passes 0.5.
                    applyPitchEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 2.0F);
                    break;
                case Evil:
                    applyPitchEffect(e_Params.m_InputPath, e_Params.m_OutputPath, 0.5F);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Helpers catch Throwable themselves, so this catch only sees failures outside them.
            Log.e("ERROR", e.getMessage(), e);
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Reads 1000-sample blocks and passes each one through one PitchShifter built with 1024, along
     * with the input sample rate. It writes exactly numRead shifted samples per block, so the
     * output has the same length as the input.
     */
    private void applyPitchEffect(String inFilePath, String outFilePath, float pitchValue) throws FileNotFoundException, IOException {
        WaveReader wr = null;
        WaveWriter ww = null;


        try {
            // If the reader fails to open, ww stays null and the finally block closes nothing.
            wr = new WaveReader(inFilePath);
            ww = new WaveWriter(wr.getSampleFreq(), 1, 16, outFilePath);

            PitchShifter pShifter = new PitchShifter(1024);
            int sampleRate = wr.getSampleFreq();
            float[] inBuffer = new float[1000];
            float[] outBuffer = new float[inBuffer.length];
            int numRead;

            while ((numRead = wr.readSamples(inBuffer, 0, inBuffer.length)) > 0) {
                pShifter.process(pitchValue, numRead, sampleRate, inBuffer, outBuffer);
                ww.writeSamples(outBuffer, numRead);
            }
        }
        catch (Throwable t) {
            // failures are ignored; whatever was written stays
        }
        finally {
            if (wr != null) {
                wr.closeFile();
            }
            if (ww != null) {
                ww.closeFile();
            }
        }
    }

    /**
     * Both buffers are sized by the effect's own minimum sample count, and each block is processed
     * and written at its actual numRead length.
     */
    private void applyEchoEffect(String inFilePath, String outFilePath, int delay, float decay) throws FileNotFoundException, IOException {
        WaveReader wr = null;
        WaveWriter ww = null;
        EchoEffect eff;
        float[] inSamples;
        float[] outSamples;
        int numRead;

        try {
            wr = new WaveReader(inFilePath);
            ww = new WaveWriter(wr.getSampleFreq(), 1, 16, outFilePath);

            eff = new EchoEffect(delay, decay, wr.getSampleFreq());
            inSamples = new float[eff.getMinimumSampleCount()];
            outSamples = new float[eff.getMinimumSampleCount()];

            while ((numRead = wr.readSamples(inSamples, 0,
                    inSamples.length)) > 0) {
                eff.process(inSamples, outSamples, numRead);
                ww.writeSamples(outSamples, numRead);
            }
        }
        catch (Throwable t) {
            // failures are ignored; whatever was written stays
        }
        finally {
            if (wr != null) {
                wr.closeFile();
            }
            if (ww != null) {
                ww.closeFile();
            }
        }
    }

    /**
     * Copies the input to the output unchanged in blocks of 8000 samples. Each write covers only
     * the numRead samples filled by that read.
     */
    private void applyNormalEffect(String inFilePath, String outFilePath)
            throws FileNotFoundException, IOException {
        WaveReader wr = null;
        WaveWriter ww = null;

        try {
            wr = new WaveReader(inFilePath);
            ww = new WaveWriter(wr.getSampleFreq(), 1, 16, outFilePath);

            float inSamples[] = new float[8000];
            int numRead;

            while ((numRead = wr.readSamples(inSamples, 0,
                    inSamples.length)) > 0) {
                ww.writeSamples(inSamples, numRead);
            }
        } catch (Throwable t) {
            // failures are ignored; whatever was written stays
        } finally {
            if (wr != null) {
                wr.closeFile();
            }
            if (ww != null) {
                ww.closeFile();
            }
        }
    }

    /**
     * Drops or repeats samples while keeping the input sample rate, which changes both the speed
     * and the pitch.
     */
    private void applyResampleEffect(String inFilePath, String outFilePath, float resampleValue) throws FileNotFoundException, IOException {
        WaveReader wr = null;
        WaveWriter ww = null;

        try {
            wr = new WaveReader(inFilePath);
            ww = new WaveWriter(wr.getSampleFreq(), 1, 16, outFilePath);

            float inSamples[] = new float[1000];
            // Sized for a full block: 1000 / 2.0 = 500, 1000 / 0.8 = 1250, 1000 / 0.5 = 2000.
            float outSamples[] = new float[(int) (inSamples.length / resampleValue)];
            int numRead;

            int outputLength;
            while ((numRead = wr.readSamples(inSamples, 0,
                    inSamples.length)) > 0) {
                // A short final block is truncated. With 999 samples read at 2.0 the output is
                // 499, and at 0.8 it is 1248, so the index never goes past the block.
                outputLength = (int) (numRead / resampleValue);

                for (int i = 0; i < outputLength; i++) {
                    // i / (1 / r) equals i * r, so output i takes input sample i * r rounded down.
                    // At 2.0 every second sample is kept (0, 2, 4 ...). At 0.5 each sample is
                    // repeated (0, 0, 1, 1 ...). At 1.0 the block is copied unchanged.
                    outSamples[i] = inSamples[(int) (i / (1 / resampleValue))];
                }
                ww.writeSamples(outSamples, outputLength);
            }
        }
        catch (Throwable t) {
            // failures are ignored; whatever was written stays
        }
        finally {
            if (wr != null) {
                wr.closeFile();
            }
            if (ww != null) {
                ww.closeFile();
            }
        }
    }

    /**
     * Walks the file from its end toward its start in 1000-sample blocks and reverses each block
     * before writing it.
     */
    private void applyReverseEffect(String inFilePath, String outFilePath) throws FileNotFoundException, IOException {
        WaveReader wr = null;
        WaveWriter ww = null;

        try {
            wr = new WaveReader(inFilePath);
            ww = new WaveWriter(wr.getSampleFreq(), 1, 16, outFilePath);

            int sampleCount = wr.getSampleCount();
            int numRead = 0;
            int samplesToRead;

            float[] inSamples = new float[1000];
            float[] outSamples = new float[1000];
            samplesToRead = sampleCount;

            while (samplesToRead > 0) {
                // The last block may be shorter. With 2500 samples the block sizes are 1000, 1000
                // and 500.
                int currentSamples = samplesToRead >= inSamples.length
                        ? inSamples.length : samplesToRead;
                // Seeks to the start of the next block counted from the end. For 2500 samples the
                // seeks go to 1500, 500 and 0.
                wr.seekSample(sampleCount - numRead - currentSamples);
                // Reassigned from the read result, so both the reversal and the counters use the
                // number of samples actually read.
                currentSamples = wr.readSamples(inSamples, 0, currentSamples);
                for (int i = 0; i < currentSamples; i++) {
                    outSamples[i] = inSamples[currentSamples - 1 - i];
                }
                numRead += currentSamples;
                samplesToRead -= currentSamples;
                ww.writeSamples(outSamples, currentSamples);
            }
        }
        catch (Throwable t) {
            // failures are ignored; whatever was written stays
        }
        finally {
            if (wr != null) {
                wr.closeFile();
            }
            if (ww != null) {
                ww.closeFile();
            }
        }
    }

    /**
     * Holds only the two paths built in applyEffect.
     */
    private class EffectParams {
        public String m_InputPath;
        public String m_OutputPath;
    }

    private EffectParams e_Params;

    /**
     * Sets dataPath to the external storage root plus this class's package name, for example
     * root/solreza.voicechanger.funnyeffects. An existing entry is deleted and recreated, and a
     * missing one is created. The results of delete and mkdir are not checked.
     */
    public void makeDir() {

        File d = Environment.getExternalStorageDirectory();

        String path = d.getAbsolutePath() + "/";

        // data dir
        dataPath = path + this.getClass().getPackage().getName();
        File f = new File(dataPath);

        if (f.exists()) {

            f.delete();
            f.mkdir();

        } else {

            f.mkdir();
        }

    }



    /**
     * Loads the banner ad, then calls initialize before resize, because resize sets layout on the
     * rows that initialize finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest1);
        initialize();

        resize();
    }



    @Override
    public void onClick(View v) {
        // The dialog is shown before the effect is picked. Only the ten rows have this listener,
        // since the back button has its own, so each call leads to one task.
        pd.show();
        // Row order maps to effects as follows: 1 Chipmunk, 2 Alien, 3 Slow, 4 Deep, 5 Echo, 6
        // Reverse, 7 Robot, 8 Normal, 9 RobotMouse, 10 Evil.
        if (v == affect1_relative)
            new ApplyEffectTask().execute(EffectType.Chipmunk);
        else if (v == affect2_relative)
            new ApplyEffectTask().execute(EffectType.Alien);
        else if (v == affect3_relative)
            new ApplyEffectTask().execute(EffectType.Slow);
        else if (v == affect4_relative)
            new ApplyEffectTask().execute(EffectType.Deep);
        else if (v == affect5_relative)
            new ApplyEffectTask().execute(EffectType.Echo);
        else if (v == affect6_relative)
            new ApplyEffectTask().execute(EffectType.Reverse);
        else if (v == affect7_relative)
            new ApplyEffectTask().execute(EffectType.Robot);
        else if (v == affect8_relative)
            new ApplyEffectTask().execute(EffectType.Normal);
        else if (v == affect9_relative)
            new ApplyEffectTask().execute(EffectType.RobotMouse);
        else if (v == affect10_relative)
            new ApplyEffectTask().execute(EffectType.Evil);
    }
}
