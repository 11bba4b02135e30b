/*
 * Displays one onboarding page made of a title, a description and an image, each given as an
 * Android resource id. The ids come either from the three-argument constructor or, when the system
 * recreates the fragment through the empty constructor, from the Bundle written in
 * onSaveInstanceState and read back in onCreate. onCreateView inflates the page layout and hands
 * it to setup, so the ids must be in place before the view is built.
 */
package se.synenia.media.reader.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import se.synenia.media.reader.R;
import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;

/**
 * Fragment that shows the corresponding texts to each instructions page
 */
public class OnBoardingPageFragment extends Fragment {

    /**
     * -1 marks an id that has not been supplied; onCreate and setup both test for it.
     */
    private int titleResourceId = -1;
    private int imageResourceId = -1;
    private int descriptionResourceId = -1;

    // --- keys that are used in saveInstanceState and search in onCreate()
    private String RESOURCE_ID_TITLE = "title_resource_id";
    private String RESOURCE_ID_DESCRIPTION = "description_resource_id";
    private String RESOURCE_ID_IMAGE = "image_resource_id";

    public OnBoardingPageFragment() {
    }

    /**
     * Lets a caller pass the three ids directly; SuppressLint silences the lint check against
     * fragments with non-default constructors, and a recreated instance gets the values back only
     * through the saved state.
     */
    @SuppressLint("ValidFragment")
    public OnBoardingPageFragment(int titleResourceId, int imageResourceId, int descriptionResourceId) {
        this.titleResourceId = titleResourceId;
        this.imageResourceId = imageResourceId;
        this.descriptionResourceId = descriptionResourceId;
    }

    private void setup(View rootView) {
        TextView titleTextView = rootView.findViewById(R.id.title_text_view);
        TextView descriptionTextView = rootView.findViewById(R.id.description_text_view);
        ImageView imageView = rootView.findViewById(R.id.image_view);

        Font lato = Font.LATO;
        titleTextView.setTypeface(lato.getTypeface(getContext(), FontWeight.REGULAR));
        descriptionTextView.setTypeface(lato.getTypeface(getContext(), FontWeight.REGULAR));

        // Texts and image are filled only when both the title and description ids are known; the
        // image id is not part of this test.
        if (titleResourceId != -1 && descriptionResourceId != -1) {
            titleTextView.setText(getContext().getString(titleResourceId));
            descriptionTextView.setText(getContext().getString(descriptionResourceId));

            // The image is set directly from imageResourceId, a drawable resource id.
            imageView.setImageResource(imageResourceId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only ids still at -1 are taken from the saved state, so constructor values take
        // precedence; a key missing from the bundle yields 0 from getInt.
        if (titleResourceId == -1) {
            titleResourceId = savedInstanceState.getInt(RESOURCE_ID_TITLE);
        }
        if (descriptionResourceId == -1) {
            descriptionResourceId = savedInstanceState.getInt(RESOURCE_ID_DESCRIPTION);
        }
        if (imageResourceId == -1) {
            imageResourceId = savedInstanceState.getInt(RESOURCE_ID_IMAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page_layout_instructions, container, false);

        setup(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores all three ids under the same keys onCreate reads, so a recreated fragment
        // rebuilds the same page.
        outState.putInt(RESOURCE_ID_TITLE, titleResourceId);
        outState.putInt(RESOURCE_ID_DESCRIPTION, descriptionResourceId);
        outState.putInt(RESOURCE_ID_IMAGE, imageResourceId);
    }
}
