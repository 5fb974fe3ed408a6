/*
 * Shows one slide at a time from the parallel titles and texts arrays, with the index kept in
 * currentSlide. showSlide is the only place that changes the index and updates the views. The
 * index is saved under "slide" so the current slide survives the activity being recreated. Done
 * finishes with RESULT_OK from any slide.
 */
package com.briteria.extra.intropager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briteria.R;

//
// Introduction slides shown on the first launch and from the drawer. "Next" steps through the
// slides, "Done" returns RESULT_OK to MainActivity (request 123).
//
public class IntroPager extends Activity {

    /**
     * titles and texts must have equal length, because showSlide bounds the index by titles and
     * uses it for both arrays.
     */
    public static final int[] titles = {
            R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3
    };

    public static final int[] texts = {
            R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3
    };

    public int currentSlide = 0;

    public TextView titleView;
    public TextView textView;
    public Button nextButton;
    public Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_pager);

        titleView = findViewById(R.id.tvIntroTitle);
        textView = findViewById(R.id.tvIntroText);
        nextButton = findViewById(R.id.btIntroNext);
        doneButton = findViewById(R.id.btIntroDone);

        if (savedInstanceState != null) {
            currentSlide = savedInstanceState.getInt("slide", 0);
        }
        showSlide(currentSlide);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping past the end is harmless, since showSlide clamps the index to the last
                // slide.
                showSlide(currentSlide + 1);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity reads no extras, but result readers expect an Intent with extras
                setResult(RESULT_OK, new Intent().putExtras(new Bundle()));
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("slide", currentSlide);
    }

    // show one slide; "Next" is hidden on the last one
    public void showSlide(int slide) {
        // Clamps any index into range: 3 with three slides becomes 2, and -1 becomes 0.
        currentSlide = Math.max(0, Math.min(slide, titles.length - 1));
        titleView.setText(titles[currentSlide]);
        textView.setText(texts[currentSlide]);
        nextButton.setVisibility(currentSlide < titles.length - 1 ? View.VISIBLE : View.GONE);
    }
}
