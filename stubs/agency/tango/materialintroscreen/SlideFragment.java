/*
 * Stand-in for the material-intro-screen library's SlideFragment, which no registry here serves:
 * one page of a MaterialIntroActivity, with the colours it is shown in and whether the user may
 * move on from it.
 */
package agency.tango.materialintroscreen;

import android.support.v4.app.Fragment;

public class SlideFragment extends Fragment {

    public int backgroundColor() {
        return android.R.color.black;
    }

    public int buttonsColor() {
        return android.R.color.darker_gray;
    }

    public boolean canMoveFurther() {
        return true;
    }

    public String cantMoveFurtherErrorMessage() {
        return "";
    }
}
