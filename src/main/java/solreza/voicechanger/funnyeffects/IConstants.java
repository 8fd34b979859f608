/*
 * Holds app-wide values; PlayActivity reads OUTPUT_FILE_NAME as the processed clip it plays,
 * shares and moves when saving.
 */
package solreza.voicechanger.funnyeffects;

public class IConstants {

	public final static String TAG_NO = "no";
	public final static String TAG_YES = "yes";

	public final static int DEFAULT_SWIPE_ANIMATION_DURATION = 250;
	public final static float DEFAULT_FONT_SCALE = 1;

	public static String INPUT_FILE_NAME =  "current_in.wav";
	public static String OUTPUT_FILE_NAME = "current_out.wav";

	public static int RECORDING_SAMPLERATE = 16000;

}
