package com.zalnodor.scamp;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;

/**
 * Base for non-cancelable alert dialogs used with speech. Subclasses supply the builder and
 * interpret speech-to-text results.
 */
public abstract class VocalDialog {

    private boolean mutedSound;

    private boolean stopped;

    /**
     * This dialog's last vocal message.
     */
    protected String vocalMessage;

    private AlertDialog dialog = null;

    protected AlertDialog.Builder dialogBuilder;

    private AudioManager audioService;

    /** Subclasses must construct their own view for the dialog */
    protected final LayoutInflater inflater;

    /**
     * Return codes of interpretSTTMatches.
     */
    public static final int DISMISS = 0;
    public static final int RETRY = 1;
    public static final int LEAVE = 2;
    ImageView iconView;

    protected VocalDialog(Context context, LayoutInflater inflater) {
        audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.inflater = inflater;
        dialogBuilder = new AlertDialog.Builder(context);
    }

    /**
     * Builds the dialog that showDialog displays.
     *
     * @return dialog pop up
     */
    abstract AlertDialog.Builder buildDialog();

    public ImageView getIconView() {
        return iconView;
    }

    /**
     * paused is only logged; otherwise this behaves like showDialog().
     */
    public void showDialog(final boolean paused) {

        // Dismiss any existing dialogs
        try {
            // Errors from dismissing a dialog whose window is already gone are swallowed so the
            // new dialog is still shown.
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // Ignored
        }

        // Force this to be non-cancelable
        dialogBuilder = buildDialog();
        // The result of buildDialog replaces dialogBuilder. Subclasses may return the inherited
        // builder or a new one.
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.show();

        Log.d("VocalDialog","paused: "+paused);
    }
    public void showDialog() {

        // Dismiss any existing dialogs
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // Ignored
        }

        // Force this to be non-cancelable
        dialogBuilder = buildDialog();
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.show();

    }

    /**
     * Marks the text to speech output as stopped.
     */
    public void stopTTS() {
        stopped = true;
    }

    /**
     * Once stopTTS sets the flag it stays true; nothing here resets it.
     */
    public boolean getStopped(){
        return stopped;
    }

    public void playIfStopped(){
    }

    public void disableButtons(){
        Button temp = null;
        for(int i = -3; i < 0;i++){
            if(temp != null){
                temp.setEnabled(false);
            }
        }
    }

    /**
     * Passing true also marks speech as stopped. Before the first showDialog there is no dialog to
     * dismiss.
     */
    public void dismissDialog(boolean cancel) {
        if (cancel) {
            stopTTS();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Processes text for speech to text matches.
     *
     * @param text it uses to match.
     * @return 0 to dismiss the dialog, 1 to retry speech to text
     */
    public abstract int interpretSTTMatches(String text);

    /**
     * Returns false until showDialog has run once.
     */
    public boolean isShowing() {
        if (dialog == null) {
            return false;
        } else {
            return dialog.isShowing();
        }
    }

    public boolean getMutedSound() {
        return mutedSound;
    }
}
