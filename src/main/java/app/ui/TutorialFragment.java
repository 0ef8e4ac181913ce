/*
 * Builds one tutorial page whose drawables and position travel in the fragment's arguments Bundle,
 * so the framework can rebuild the page after a configuration change. onCreateView copies them
 * into the fields and sets both images.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obdator.app.R;

/**
 * One tutorial page: a heading image above a picture, both drawable resources passed to
 * newInstance along with the page position.
 */
public class TutorialFragment extends Fragment {
    public int headingDrawable;
    public int imageDrawable;
    public int position;

    /**
     * Use this rather than the constructor: onCreateView calls requireArguments, which throws when
     * no arguments were set.
     */
    public static TutorialFragment newInstance(int headingDrawable, int imageDrawable, int position) {
        final TutorialFragment fragment = new TutorialFragment();
        final Bundle args = new Bundle();
        args.putInt("heading", headingDrawable);
        args.putInt("image", imageDrawable);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        headingDrawable = args.getInt("heading");
        imageDrawable = args.getInt("image");
        position = args.getInt("position");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ((ImageView) v.findViewById(R.id.tutorialHeading)).setImageResource(headingDrawable);
        ((ImageView) v.findViewById(R.id.tutorialImage)).setImageResource(imageDrawable);
        return v;
    }
}
