/*
 * Backs a list of saved recordings, where each row shows a file's name with play, delete and
 * rename buttons. All three buttons act on the shared file list and then notify the adapter, so
 * the rows are rebuilt. Playback goes through the single MediaPlayer field, so a play tap while a
 * clip is playing only shows a toast. Delete and rename change the file on disk first, and the
 * list changes only when that succeeds; rename opens a dialog whose confirm button moves the file
 * into the app-named folder on external storage as a .wav file.
 */
package solreza.voicechanger.funnyeffects;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Adapter_MyCreation extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's own list, so the removals and replacements
     * made by delete and rename also change the caller's list.
     */
    ArrayList<File> alfFiles = new ArrayList<>();
    Context cn;
    /**
     * One player is shared by all rows, so only one row can play at a time; a new player replaces
     * it, and the old one is released, each time playback starts.
     */
    MediaPlayer mp = new MediaPlayer();
    Adapter_MyCreation(Context cn, ArrayList<File> alfile)
    {
        this.cn=cn;
        alfFiles=alfile;
    }

    @Override
    public int getCount() {
        return alfFiles.size();
    }

    /**
     * Rows read files from alfFiles directly, so no item object is exposed, and a row's id is
     * simply its position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row view is inflated on every call and convertView is never reused, so each row
        // gets new listeners bound to its current position.
        View v = LayoutInflater.from(cn).inflate(R.layout.adapter_creation, null);
        TextView setname = v.findViewById(R.id.setname);

        ImageView btnplay = v.findViewById(R.id.btnplay);
        ImageView btndelete = v.findViewById(R.id.btndelete);
        ImageView btnrename = v.findViewById(R.id.btnrename);
        RelativeLayout laymain = v.findViewById(R.id.laymain);

        final File f = alfFiles.get(position);

        setname.setText(f.getName());

        LinearLayout.LayoutParams layoutParams = MyUtils.getParamsl(cn, 1000, 150);
        laymain.setLayoutParams(layoutParams);

        // One params object is shared by all three buttons, so the 20-pixel right margin applies
        // to each of them, and a later change to the object would affect all three.
        layoutParams = MyUtils.getParamsl(cn, 100, 100);
        layoutParams.rightMargin = 20;
        btndelete.setLayoutParams(layoutParams);
        btnplay.setLayoutParams(layoutParams);
        btnrename.setLayoutParams(layoutParams);

        btnplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs on the shared player, so a clip started from any row blocks every
                // row's play button until that clip ends.
                if (!mp.isPlaying()) {
                    // The previous player is released and replaced before each start, so a player
                    // that finished or failed is not prepared again.
                    mp.release();
                    mp = new MediaPlayer();
                    // The pause icon is shown before preparing, and either the completion listener
                    // or the catch branch puts this row's play icon back.
                    btnplay.setImageResource(R.drawable.pause_100px);
                    try {
                        // The file is read from the list at click time, using the position
                        // captured when the row was built.
                        mp.setDataSource(alfFiles.get(position).getPath());
                        mp.prepare();
                        mp.start();
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                btnplay.setImageResource(R.drawable.play_100px);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        btnplay.setImageResource(R.drawable.play_100px);
                        MyUtils.Toast(cn, "Cannot play " + alfFiles.get(position).getName());
                    }
                } else {
                    MyUtils.Toast(cn, "Already Playing...");
                }
            }
        });

        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry leaves the list only when the file existed and was deleted, so a
                // missing or undeletable file keeps its row.
                File fd = alfFiles.get(position);
                if (fd.exists() && fd.delete()) {
                    // Removing by position shifts later entries down, and notifyDataSetChanged
                    // rebuilds the rows so that their captured positions match again.
                    alfFiles.remove(position);
                    notifyDataSetChanged();
                }
            }
        });

        btnrename.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final Dialog d = new Dialog(cn);
                d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.setContentView(R.layout.dialog_edit);

                ImageView btnrename = d.findViewById(R.id.btnrename);
                ImageView btncancel = d.findViewById(R.id.btncancel);
                LinearLayout laymain = d.findViewById(R.id.laymain);

                RelativeLayout.LayoutParams layrel = MyUtils.getParams(cn, 1000, 600);
                laymain.setLayoutParams(layrel);

                final EditText editText = d.findViewById(R.id.edt);

                String n = alfFiles.get(position).getName();
                // The last four characters are dropped to hide the extension, so "voice.wav"
                // appears as "voice" in the edit box.
                n=n.substring(0,n.length()-4);
                editText.setText(n);
                editText.setSelection(n.length());

                layrel = MyUtils.getParams(cn, 800, 160);
                editText.setLayoutParams(layrel);

                // The cancel and rename buttons share one params object.
                layrel = MyUtils.getParams(cn, 392, 122);
                btncancel.setLayoutParams(layrel);
                btnrename.setLayoutParams(layrel);

                btnrename.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String name = editText.getText().toString();

                        // An empty name does nothing and leaves the dialog open.
                        if (name.length() > 0) {
                            File fd = alfFiles.get(position);
                            if (fd.exists()) {
                                // The target is always the app-named folder on external storage
                                // plus the typed name and ".wav", whatever folder the old file was
                                // in.
                                String path = Environment.getExternalStorageDirectory() + "/" + cn.getResources().getString(R.string.app_name) + "/";
                                path += name + ".wav";
                                File fr = new File(path);
                                if (fd.renameTo(fr)) {
                                    // The new File takes the old one's index, which keeps the row
                                    // order.
                                    alfFiles.remove(position);
                                    alfFiles.add(position, fr);
                                    notifyDataSetChanged();
                                }
                                // The dialog closes whether or not the rename succeeded, as long
                                // as the old file existed.
                                d.dismiss();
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
        });

        return v;
    }


}
