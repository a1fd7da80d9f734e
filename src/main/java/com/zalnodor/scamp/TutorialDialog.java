/*
 * A dialog that pages through 17 tutorial slides, sized to the display and built from a portrait
 * or landscape layout. The slide number is static and bounded by Prev and Next to the range 1 to
 * maxSlide. Each change calls setSlideView, which replaces the slide view inside tutFrame, updates
 * the title, counter and buttons, and starts a fade animation. Exit dismisses the dialog, resets
 * the slide to 1 and runs the optional runOnExit callback.
 */
package com.zalnodor.scamp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TutorialDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "TUT";
    /**
     * Static, so the value is shared by every instance. A dialog closed without Exit reopens on
     * the same slide, and only Exit resets it to 1.
     */
    static int slide = 1;
    /**
     * Must match the number of cases in setSlideView. A slide without a case leaves layoutId as 0.
     */
    int maxSlide = 17;
    /**
     * true selects the fade-in animation for forward moves, and false selects fade-out for
     * backward moves.
     */
    boolean direction = true;
    LinearLayout tutView = null;

    Runnable runOnExit;

    public TutorialDialog(Context context, Display display, boolean isPortrait, Runnable runOnExit) {
        super(context);

        this.runOnExit = runOnExit;

        // requestWindowFeature is called before setContentView, because Android refuses feature
        // requests once content has been added.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (isPortrait) {
            setContentView(R.layout.tutorial);
        } else {
            setContentView(R.layout.tutorial_landscape);
        }

        // Takes 95% of the display width and 90% of its height. For example, a 720x1280 display
        // gives 684x1152.
        int width = (int) (display.getWidth() * 0.95);
        int height = (int) (display.getHeight() * 0.9);

        RelativeLayout tutorialLayout = (RelativeLayout) findViewById(R.id.tutorial);
        tutorialLayout.getLayoutParams().width = width;
        tutorialLayout.getLayoutParams().height = height;

        findViewById(R.id.buttonExit).setOnClickListener(this);
        findViewById(R.id.buttonNext).setOnClickListener(this);
        findViewById(R.id.buttonPrev).setOnClickListener(this);

        // Both animations must be loaded before setSlideView, which starts one of them.
        animation_in = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_anim);
        animation_out = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_anim);

        setSlideView();
    }

    Animation animation_in, animation_out;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The play button's listener is attached only on slide 1. The button opens the video
            // as video/mp4 through whichever app handles ACTION_VIEW.
            case R.id.playButton:
                Uri uri = Uri.parse("http://download.vendor.example/hiway/hw_works.mp4");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/mp4");
                getContext().startActivity(intent);
                break;
            case R.id.buttonPrev:
                // Both bounds are checked here even though the buttons are also disabled at the
                // ends.
                if (slide > 1) {
                    slide--;
                    direction = false;
                    setSlideView();
                }
                break;
            case R.id.buttonExit:
                dismiss();

                // The reset happens after dismiss, so the next dialog starts on slide 1.
                slide = 1;

                if ( runOnExit != null ) {
                    runOnExit.run();
                }
                break;
            case R.id.buttonNext:
                if (slide < maxSlide) {
                    slide++;
                    direction = true;
                    setSlideView();
                }
                break;
        }
    }

    private void setSlideView() {
        // Removes the previous slide from its parent and recycles its drawing-cache bitmap if it
        // has one, so the frame holds only one slide at a time.
        if (tutView != null) {
            ViewGroup vg = (ViewGroup) tutView.getParent();
            vg.removeView(tutView);
            if (tutView.getDrawingCache() != null) {
                tutView.getDrawingCache().recycle();
            }
        }

        String title = "";
        int layoutId = 0;

        switch (slide) {
            case 1:
                title = "How Hi!Way works";
                layoutId = R.layout.tut1;
                break;

            case 2:
                title = "First thing to do: set up your email";
                layoutId = R.layout.tut2;
                break;
            case 3:
                title = "Next: select your preferred mode";
                layoutId = R.layout.tut3;
                break;
            case 4:
                title = "Manual mode: Launch";
                layoutId = R.layout.tut4;

                break;
            case 5:
                title = "Manual mode: Quit";
                layoutId = R.layout.tut5;

                break;
            case 6:
                title = "Auto mode: Launch";
                layoutId = R.layout.tut6;

                break;
            case 7:
                title = "Auto mode: Exit";
                layoutId = R.layout.tut7;
                break;
            case 8:
                title = "How does it know when to Exit?";
                layoutId = R.layout.tut8;
                break;
            case 9:
                title = "How does it know when to Launch again?";
                layoutId = R.layout.tut9;
                break;
            case 10:
                title = "Now... Do nothing!";
                layoutId = R.layout.tut10;
                break;
            case 11:
                title = "What happens when a message comes in?";
                layoutId = R.layout.tut11;
                break;
            case 12:
                title = "What happens after I’ve listened to the message?";
                layoutId = R.layout.tut12;
                break;
            case 13:
                title = "What happens if I say/tap Reply?";
                layoutId = R.layout.tut13;
                break;
            case 14:
                title = "Then what?";
                layoutId = R.layout.tut14;
                break;
            case 15:
                title = "You can listen to the transcription before you send it";
                layoutId = R.layout.tut15;
                break;
            case 16:
                title = "And finally… 2 top tips if you encounter battery drain";
                layoutId = R.layout.tut16;
                break;
            case 17:
                title = "That’s all!";
                layoutId = R.layout.tut17;
                break;
        }

        // For example, on slide 17 Next is disabled and the counter reads "17/17".
        findViewById(R.id.buttonPrev).setEnabled(slide != 1);
        findViewById(R.id.buttonNext).setEnabled(slide != maxSlide);

        ((TextView) findViewById(R.id.pageCounter)).setText(slide + "/" + maxSlide);
        ((TextView) findViewById(R.id.tutTitle)).setText(title);

        // The layout is inflated without a root and cast to LinearLayout, so each slide layout's
        // root must be a LinearLayout.
        tutView = (LinearLayout) LayoutInflater.from(getContext()).inflate(layoutId, null);
        ((FrameLayout) findViewById(R.id.tutFrame)).addView(tutView);

        // Only slides 1 and 17 contain clickable links, which LinkMovementMethod enables. The play
        // button is found through the dialog only after the slide 1 view has been added to the
        // frame.
        switch (slide) {
            case 17:
                TextView tv = (TextView) tutView.findViewById(R.id.stmt2View);
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                TextView tvStmt3 = (TextView) tutView.findViewById(R.id.stmt3View);
                tvStmt3.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case 1:
                TextView tvStmt1 = (TextView) tutView.findViewById(R.id.stmtView1);
                tvStmt1.setMovementMethod(LinkMovementMethod.getInstance());

                findViewById(R.id.playButton).setOnClickListener(this);
                break;
        }

        // The animation runs on the whole frame, and its direction comes from the last button
        // pressed.
        findViewById(R.id.tutFrame).startAnimation(direction ? animation_in : animation_out);

    }
}
