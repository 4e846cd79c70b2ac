/*
 * Shows a single news item. The ContactRecord passed under singleNew is used as keys to load the
 * stored record from DatabaseHandler, and that record's fields fill the title, the date and an
 * HTML body. Its last-name field is opened as a URI by the read-more row. The instance is retained
 * across configuration changes, and the header label gets its localized text once the view exists.
 */
package lt.lanlelin.luminor.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import app.database.DatabaseHandler;
import app.payment.ContactRecord;

public class SingleNewFragment extends Fragment implements RefreshListener {

    private static final boolean DEBUG = false;

    private static final String TAG = "SingleNewFragment";

    private View rootView;
    private TextView titleView;
    private TextView dateView;
    private TextView bodyView;
    private TextView headerLabel;
    private RelativeLayout linkLayout;

    /**
     * Record from the arguments; only its first name, phone, street, zip and state are used, as
     * lookup keys.
     */
    private ContactRecord newsItem;


    /**
     * The values shown come from the database record rather than the argument; for example, the
     * body is the stored email field rendered as HTML.
     */
    private void bindNewsItem() {
        final ContactRecord record = new DatabaseHandler(getActivity().getApplicationContext()).findRecord(newsItem.getFirstName(), newsItem.getPhone(), newsItem.getStreet(), newsItem.getZip(), newsItem.getState());

        titleView = (TextView) rootView.findViewById(R.id.single_title);
        titleView.setTypeface(FontManager.getInstance().getRegularTypeface());
        dateView = (TextView) rootView.findViewById(R.id.single_date);
        dateView.setTypeface(FontManager.getInstance().getRegularTypeface());
        bodyView = (TextView) rootView.findViewById(R.id.single_body);
        bodyView.setTypeface(FontManager.getInstance().getRegularTypeface());
        headerLabel = (TextView) rootView.findViewById(R.id.single_news_title);
        headerLabel.setTypeface(FontManager.getInstance().getRegularTypeface(), Typeface.ITALIC);
        linkLayout = (RelativeLayout) rootView.findViewById(R.id.read_more);
        linkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Any failure to parse or launch the URI, such as no app able to handle it, is
                    // logged instead of crashing.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(record.getLastName())));
                } catch (Exception e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        });
        // LinkMovementMethod makes the links inside the HTML body clickable.
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setText(Html.fromHtml(record.getFirstName()));
        dateView.setText(record.getPhone());
        bodyView.setText(Html.fromHtml(record.getEmail()));

    }

    /**
     * Creates the fragment without arguments, so the caller must set a bundle with singleNew
     * before the view is created.
     */
    public static SingleNewFragment newInstance() {

        return new SingleNewFragment();
    }

    @Override
    public void onRefresh() {
        try {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.drawer_title02), "");
        } catch (Exception e) {

        }
    }


    public void updateHeader() {
        headerLabel.setText(AppContext.getInstance().getLocalizedText(R.string.single_news_fragment_title));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps newsItem across configuration changes, but the view is
        // rebuilt and the record is looked up again each time.
        setRetainInstance(true);

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // While the app is in the foreground, transitions use a zero-length animation and switch
        // instantly; otherwise the default animation applies.
        if (AppContext.isInForeground()) {
            Animation a = new Animation() {
            };
            a.setDuration(0);

            return a;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_single_news, container, false);

        // Arguments are read here, so they must be in place before the fragment is shown.
        newsItem = (ContactRecord) getArguments().getSerializable("singleNew");

        bindNewsItem();

        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so headerLabel has already been bound by bindNewsItem.
        updateHeader();

    }

}
