/*
 * Shows the savings menu with three options and opens the chosen one through MainActivity. The
 * first option shows SavingJourneyFragment; the other two open WebFunctionPageFragment with a
 * function code and a return_to_saving_journey flag. For customer type "C", the first and third
 * options and the balance and detail texts are hidden. On the first view creation, an optional
 * savings_type argument from 1 to 3 opens the matching option directly, but only if that option is
 * visible. Texts come from AppContext, and onLocaleChanged binds them again.
 */
package lt.lanlelin.luminor.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.utils.FontManager;
import app.user.AppUserSettings;

public class SavingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SavingsFragment";
    /**
     * Non-final static switch that only gates the debug log calls.
     */
    private static boolean DEBUG = false;

    private View rootView;

    LinearLayout container;

    RelativeLayout optionOneLayout;
    RelativeLayout optionTwoLayout;
    RelativeLayout optionThreeLayout;

    TextView headerText;
    TextView descriptionText;

    TextView amountText;
    TextView balanceText;
    TextView limitText;
    TextView detailText;
    TextView footerText;

    /**
     * An instance field, so it is true again only for a new fragment instance; if the same
     * instance rebuilds its view, the option from the arguments is not opened a second time.
     */
    boolean firstShow = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (DEBUG) {
            Log.d(TAG, "onCreateView: ");
        }

        rootView = inflater.inflate(R.layout.fragment_savings, container, false);

        initViews();

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateTitle();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (firstShow) {
            firstShow = false;
            openOptionFromArguments();
        }
    }

    /**
     * Example: savings_type 2 with optionTwoLayout visible opens option_to_user_layout. A missing
     * key, other values or a hidden option do nothing, so for customer type C only option 2 can be
     * opened this way.
     */
    private void openOptionFromArguments() {
        if (getArguments() != null && getArguments().containsKey("savings_type")) {
            int homeSavingsType = getArguments().getInt("savings_type", -1);
            switch (homeSavingsType) {
                case 1:
                    if (optionOneLayout.getVisibility() == View.VISIBLE) {
                        openOption(R.id.option_open_savings_layout);
                    }
                    break;
                case 2:
                    if (optionTwoLayout.getVisibility() == View.VISIBLE) {
                        openOption(R.id.option_to_user_layout);
                    }
                    break;
                case 3:
                    if (optionThreeLayout.getVisibility() == View.VISIBLE) {
                        openOption(R.id.option_to_myself_layout);
                    }
                    break;
            }
        }
    }

    /**
     * Visibility must be final before onViewCreated, because openOptionFromArguments reads it
     * there to decide whether an option may open.
     */
    private void initViews() {
        if (DEBUG) {
            Log.d(TAG, "initViews: ");
        }
        container = (LinearLayout) rootView.findViewById(R.id.container);

        optionOneLayout = (RelativeLayout) rootView.findViewById(R.id.option_open_savings_layout);
        optionTwoLayout = (RelativeLayout) rootView.findViewById(R.id.option_to_user_layout);
        optionThreeLayout = (RelativeLayout) rootView.findViewById(R.id.option_to_myself_layout);

        headerText = (TextView) rootView.findViewById(R.id.header_textview);
        descriptionText = (TextView) rootView.findViewById(R.id.description_textview);

        amountText = (TextView) rootView.findViewById(R.id.amount_textview);
        balanceText = (TextView) rootView.findViewById(R.id.balance_textview);
        limitText = (TextView) rootView.findViewById(R.id.limit_textview);
        footerText = (TextView) rootView.findViewById(R.id.footertext);
        detailText = (TextView) rootView.findViewById(R.id.details_textview);

        headerText.setTypeface(FontManager.getInstance().getBoldTypeface());
        descriptionText.setTypeface(FontManager.getInstance().getBoldTypeface());
        amountText.setTypeface(FontManager.getInstance().getBoldTypeface());
        balanceText.setTypeface(FontManager.getInstance().getRegularTypeface());
        limitText.setTypeface(FontManager.getInstance().getRegularTypeface());
        detailText.setTypeface(FontManager.getInstance().getRegularTypeface());
        footerText.setTypeface(FontManager.getInstance().getBoldTypeface());

        bindTexts();

        // A null customer type leaves every option and text visible.
        if (AppUserSettings.getInstance().getCurrentCustomerType() != null) {
            if (AppUserSettings.getInstance().getCurrentCustomerType().equals("C")) {
                balanceText.setVisibility(View.GONE);
                optionOneLayout.setVisibility(View.GONE);
                detailText.setVisibility(View.GONE);
                optionThreeLayout.setVisibility(View.GONE);
            }
        }

        optionOneLayout.setOnClickListener(this);
        optionTwoLayout.setOnClickListener(this);
        optionThreeLayout.setOnClickListener(this);

    }

    /**
     * Takes a view id so onClick and openOptionFromArguments can share it; an id that matches none
     * of the three options does nothing.
     */
    private void openOption(int id) {
        WebFunctionPageFragment webFunctionPageFragment = new WebFunctionPageFragment();
        Bundle bundle = new Bundle();
        switch (id) {
            case R.id.option_open_savings_layout:
                ((MainActivity) getActivity()).showFragment(new SavingJourneyFragment(), null, 2);
                break;
            case R.id.option_to_myself_layout:
                bundle.putInt("easylogin_web_function", 13);
                bundle.putBoolean("return_to_saving_journey", true);
                ((MainActivity) getActivity()).showFragment(webFunctionPageFragment, bundle, 2);
                break;
            case R.id.option_to_user_layout:
                bundle.putInt("easylogin_web_function", 7);
                bundle.putBoolean("return_to_saving_journey", true);
                ((MainActivity) getActivity()).showFragment(webFunctionPageFragment, bundle, 2);
                break;
        }
    }

    /**
     * Also calls updateTitle, so binding the texts refreshes the toolbar title too.
     */
    private void bindTexts() {
        if (DEBUG) {
            Log.d(TAG, "setViewData: ");
        }
        headerText.setText(AppContext.getInstance().getLocalizedText(R.string.savings_title));
        descriptionText.setText(AppContext.getInstance().getLocalizedText(R.string.saving));
        amountText.setText(AppContext.getInstance().getLocalizedText(R.string.savings_amount));
        balanceText.setText(AppContext.getInstance().getLocalizedText(R.string.balance));
        limitText.setText(AppContext.getInstance().getLocalizedText(R.string.throughput));
        detailText.setText(AppContext.getInstance().getLocalizedText(R.string.details));
        footerText.setText(AppContext.getInstance().getLocalizedText(R.string.additional_config));

        updateTitle();
    }

    /**
     * Swallows any failure, such as no attached activity or a host that is not MainActivity.
     */
    public void updateTitle() {
        try {
            ((MainActivity) getActivity()).setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.bottom_nav_title6), "");
        } catch (Exception e) {

        }
    }

    /**
     * Hides only the options container; INVISIBLE keeps its space in the layout, and nothing in
     * this class shows it again.
     */
    public void hideLayout() {
        if (DEBUG) {
            Log.d(TAG, "hideLayout: ");
        }
        container.setVisibility(View.INVISIBLE);

    }

    /**
     * Binds all localized texts and the title again; the visibility set by customer type stays as
     * it is.
     */
    public void onLocaleChanged() {
        if (DEBUG) {
            Log.d(TAG, "onLocaleChange: ");
        }
        bindTexts();
    }

    /**
     * Each click is routed by its view id to openOption, which opens the matching screen.
     */
    @Override
    public void onClick(View v) {
        if (DEBUG) {
            Log.d(TAG, "onClick: ");
        }
        openOption(v.getId());
    }
}
