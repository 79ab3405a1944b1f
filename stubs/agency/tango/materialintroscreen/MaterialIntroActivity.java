/*
 * Stand-in for the material-intro-screen library's MaterialIntroActivity, which no registry here
 * serves. It shows the added slides one at a time, in the order added, over each slide's
 * background colour, with one button in its buttons colour. The button moves on only when the
 * slide allows it, else it shows the slide's error message; on the last slide it calls onFinish()
 * and closes the activity.
 */
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends AppCompatActivity {

    private final List<SlideFragment> slides = new ArrayList<>();
    private int current;
    private LinearLayout root;
    private FrameLayout container;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(ViewCompat.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        next = new Button(this);
        next.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        root.addView(next, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlideFragment slide = slides.get(current);
                if (!slide.canMoveFurther()) {
                    Toast.makeText(MaterialIntroActivity.this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
                } else if (current == slides.size() - 1) {
                    onFinish();
                    finish();
                } else {
                    show(current + 1);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        show(0);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
    }

    private void show(int index) {
        current = index;
        SlideFragment slide = slides.get(index);
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        next.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
        next.setText(index == slides.size() - 1 ? "Done" : "Next");
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slide).commit();
    }

    /** Called when the user leaves the last slide, before the activity finishes. */
    public void onFinish() {
    }
}
