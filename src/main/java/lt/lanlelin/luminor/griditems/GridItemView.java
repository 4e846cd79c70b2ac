/*
 * Draws one square tile of a grid, where a numeric type picks its layout, icon, view id, label and
 * frame background. Type 0 inflates a balance layout with a details panel that flips to a
 * quick-view panel and shows an amount, caption or retry message; every other type inflates a
 * plain icon-and-label layout. The type must be set before initViews runs, which the four-argument
 * constructor does. Info and select panels forward taps to listeners, and applyState switches
 * between those panels and the type background. expand, setPriceAndCaption and updateTexts share
 * the busy, expanded and pending amount and caption fields.
 */
package lt.lanlelin.luminor.griditems;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.PatternSyntaxException;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.custom.AutoFitTextView;
import lt.lanlelin.luminor.custom.FlipAnimation;
import lt.lanlelin.luminor.custom.SquareRelativeLayout;
import lt.lanlelin.luminor.fragments.MainFragment;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import app.user.AppUserSettings;

public class GridItemView extends RelativeLayout {
    private static final String TAG = "GridItemView";
    private static final boolean DEBUG = false;
    /**
     * Values written to the quick balance view setting: MODE_NONE while the details panel shows
     * and MODE_ACTIVE while the quick-view panel shows; MODE_ACTIVE also equals state 1 in
     * applyState.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_ACTIVE = 1;
    private Activity activity;
    /**
     * Set only by the four-argument constructor and only for type 0; it is called by the flip, the
     * type-0 background and the retry tap.
     */
    private ActionListener actionListener;
    /**
     * True from animation start to animation end; while it is set, expand ignores calls and
     * setPriceAndCaption holds its values back.
     */
    private boolean busy;

    /**
     * True while the details panel is visible and false while the quick-view panel is visible;
     * onAnimationStart flips it and resetExpansion sets it back to true.
     */
    private boolean expanded = true;
    /**
     * Kept so that resetExpansion can cancel a flip that is still running.
     */
    private FlipAnimation animation;
    private RelativeLayout infoPanel;
    private RelativeLayout selectPanel;
    private RelativeLayout overlay;
    private SquareRelativeLayout frame;
    private ImageView icon;
    private View rootView;
    /**
     * Defaults to 4, so the XML constructors build the tile with the loan balance icon and id;
     * setType called later does not run initViews again.
     */
    private int type = 4;
    private InfoListener infoListener;
    private SelectListener selectListener;
    /**
     * detailsPanel through extraText are found only in the type-0 layout and stay null for every
     * other type.
     */
    private RelativeLayout detailsPanel;
    private RelativeLayout expandedPanel;
    private RelativeLayout contentPanel;
    private LinearLayout priceBlock; // Price + Caption
    private LinearLayout messageBlock;
    private AutoFitTextView titleText;
    private AutoFitTextView amountText;
    private TextView captionText;
    private TextView subtitleText;
    private TextView footerText;
    private TextView extraText;
    /**
     * label and secondaryIcon are found only in the layout used for types other than 0.
     */
    private TextView label;
    private ImageView secondaryIcon;

    /**
     * Pending amount and caption; updateTexts reads them and then clears them, so a held-back
     * value is applied at most once.
     */
    private String amount;
    private String caption;

    public GridItemView(Context context, AttributeSet attrs, int defStyle) {
        // Reached from XML inflation with a style; type is still the default 4 when initViews
        // runs.
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Hides both the select and info panels, then picks the frame and icon for the type. Where the
     * type's condition holds, the regular frame is shown and the icon is hidden; otherwise the
     * yellow frame is shown with the icon visible. Types 11, 12, 13 and 15 always get the regular
     * frame, and a type with no case keeps its frame and icon. For example, type 3 with keep-alive
     * on and country code "3" fails the condition and gets the yellow frame.
     */
    private void applyTypeBackground() {
        selectPanel.setVisibility(View.INVISIBLE);
        infoPanel.setVisibility(View.INVISIBLE);
        // Country code "3" puts types 3, 4, 5, 7, 8 and 14 on the yellow frame whatever the
        // session flags are.
        boolean lithuania = (AppContext.getInstance().getCountryCode()).equals("3");
        switch (type) {
            case 0:
                // Type 0 with keep-alive uses the selector frame; if the quick-view panel is open
                // (expanded false) the listener is told again, otherwise the tile is reset to its
                // details panel.
                if (AppContext.getInstance().isKeepAlive()) {
                    icon.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_balances_selector);
                    if (!expanded) {
                        actionListener.onExpanded();
                    } else {
                        resetExpansion();
                    }
                } else {
                    // Without keep-alive the quick view is closed through resetExpansion and the
                    // green frame is shown.
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_green);
                    resetExpansion();
                }
                break;
            case 1:
            case 10:
                // Types 1 and 10 turn yellow only when the user is neither logged in nor kept
                // alive; either flag alone gives the regular frame.
                if (!AppContext.getInstance().isLoggedIn() && !AppContext.getInstance().isKeepAlive()) {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                } else {
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                    icon.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
            case 17:
                if (AppContext.getInstance().isKeepAlive()) {
                    icon.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                }
                break;
            case 3:
            case 4:
                if (AppContext.getInstance().isKeepAlive() && !lithuania) {
                    icon.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                }
                break;
            case 5:
                // Type 5 checks login instead of keep-alive.
                if (AppContext.getInstance().isLoggedIn() && !lithuania) {
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                    icon.setVisibility(View.INVISIBLE);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                }
                break;
            case 6:
                if (AppContext.getInstance().isKeepAlive()) {
                    icon.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                }
                break;
            case 7:
                if (AppContext.getInstance().isKeepAlive() && !lithuania) {
                    icon.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                }
                break;
            case 8:
            case 14:
                if (AppContext.getInstance().isKeepAlive() && !lithuania) {
                    icon.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                }
                break;
            case 9:
                if (AppContext.getInstance().isKeepAlive()) {
                    icon.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular_yellow);
                }
                break;
            case 11:
            case 12:
            case 13:
            case 15:
                // These types have no session condition.
                icon.setVisibility(View.INVISIBLE);
                frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                break;
        }
    }

    /**
     * Builds the view tree for the current type, so the type must already be set. Type 0 goes to
     * initLegacyViews; every other type inflates grid_item_view into this layout.
     */
    private void initViews() {
        if (type == 0) {
            initLegacyViews();
        } else {
            // With this view as root, the inflated children are attached to it and the returned
            // rootView is this view itself.
            rootView = View.inflate(getContext(), R.layout.grid_item_view, this);
            frame = (SquareRelativeLayout) rootView.findViewById(R.id.square_frame);
            frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
            label = (TextView) rootView.findViewById(R.id.grid_item_label);
            ImageView primaryIcon = (ImageView) rootView.findViewById(R.id.grid_item_primary_icon);
            secondaryIcon = (ImageView) rootView.findViewById(R.id.grid_item_secondary_icon);
            icon = (ImageView) rootView.findViewById(R.id.grid_item_main_icon);
            selectPanel = (RelativeLayout) rootView.findViewById(R.id.select_panel);
            infoPanel = (RelativeLayout) rootView.findViewById(R.id.info_panel);
            overlay = (RelativeLayout) rootView.findViewById(R.id.overlay);

            // The panel listeners are bound before the per-type switch; they forward to
            // infoListener and selectListener, which only the four-argument constructor assigns.
            bindClickListeners();
            label.setTypeface(FontManager.getInstance().getRegularTypeface());
            updateLabel(false);

            // Find and set specific icons and IDs.
            switch (type) {
                // Each type sets its own icon and view id; type 16 and any other value without a
                // case keep the layout's default icon and the view's existing id.
                case 1:
                    primaryIcon.setImageResource(R.drawable.eurockalio_savings_balance);
                    setId(R.id.frame_savings_balance);
                    break;
                case 2:
                    primaryIcon.setImageResource(R.drawable.eurockalio_deposit_balance);
                    setId(R.id.frame_deposit_balance);
                    break;
                case 3:
                    primaryIcon.setImageResource(R.drawable.eurockalio_last_transaction);
                    setId(R.id.frame_last_transactions);
                    break;
                case 4:
                    primaryIcon.setImageResource(R.drawable.eurockalio_loan_balance);
                    setId(R.id.frame_loan_balance);
                    break;
                case 5:
                    primaryIcon.setImageResource(R.drawable.eurockalio_taxes);
                    setId(R.id.frame_taxes);
                    break;
                case 6:
                    primaryIcon.setImageResource(R.drawable.eurockalio_movements);
                    setId(R.id.frame_movements);
                    break;
                case 7:
                    primaryIcon.setImageResource(R.drawable.eurockalio_uninstall);
                    // The multiplication happens before the cast, so a density of 2.625 gives
                    // 21 px.
                    primaryIcon.setPadding((int) (Resources.getSystem().getDisplayMetrics().density * 8),
                            (int) (Resources.getSystem().getDisplayMetrics().density * 8), 0, 0);
                    setId(R.id.frame_uninstall);
                    break;
                case 8:
                    primaryIcon.setImageResource(R.drawable.eurockalio_money_send);
                    setId(R.id.frame_money_send);
                    break;
                case 9:
                    primaryIcon.setImageResource(R.drawable.eurockalio_money_send_listing);
                    setId(R.id.frame_money_send_listing);
                    break;
                case 10:
                    primaryIcon.setImageResource(R.drawable.eurockalio_smart_payments);
                    setId(R.id.frame_mobile_payments);
                    break;
                case 11:
                    primaryIcon.setImageResource(R.drawable.eurockalio_money_request);
                    setId(R.id.frame_money_request);
                    break;
                case 12:
                    primaryIcon.setImageResource(R.drawable.eurockalio_money_request_listing);
                    setId(R.id.frame_money_request_listing);
                    break;
                case 14:
                    primaryIcon.setImageResource(R.drawable.eurockalio_smart_banking);
                    setId(R.id.frame_mobile_banking);
                    break;
                case 13:
                    primaryIcon.setImageResource(R.drawable.eurockalio_qr_payment);
                    setId(R.id.frame_qr_payment);
                    break;
                case 15:
                    primaryIcon.setImageResource(R.drawable.eurockalio_control_panel);
                    setId(R.id.frame_settings);
                    break;
                case 17:
                    primaryIcon.setImageResource(R.drawable.eurockalio_currency_balance);
                    setId(R.id.frame_currency_balance);
                    break;
            }
        }
    }

    /**
     * Inflates the balance layout, fixes the view id to frame_card_balance, and finds the details,
     * quick-view, content, price and message views that the flip and text methods use.
     */
    private void initLegacyViews() {
        View view = View.inflate(getContext(), R.layout.grid_item_view_balances, this);
        setId(R.id.frame_card_balance);
        selectPanel = (RelativeLayout) view.findViewById(R.id.balances_select_panel);
        infoPanel = (RelativeLayout) view.findViewById(R.id.balances_info_panel);
        overlay = (RelativeLayout) view.findViewById(R.id.balances_overlay);

        icon = (ImageView) view.findViewById(R.id.grid_item_icon);

        frame = (SquareRelativeLayout) view.findViewById(R.id.square_frame);
        detailsPanel = (RelativeLayout) view.findViewById(R.id.card_balance_details);
        expandedPanel = (RelativeLayout) view.findViewById(R.id.quick_info_panel);

        contentPanel = (RelativeLayout) view.findViewById(R.id.card_balance_content);
        priceBlock = (LinearLayout) view.findViewById(R.id.card_balance_content_price);
        messageBlock = (LinearLayout) view.findViewById(R.id.card_balance_content_message);

        titleText = (AutoFitTextView) view.findViewById(R.id.balances_title);
        amountText = (AutoFitTextView) view.findViewById(R.id.balances_amount);
        captionText = (TextView) view.findViewById(R.id.balances_caption);
        subtitleText = (TextView) view.findViewById(R.id.balances_additional_info);
        footerText = (TextView) view.findViewById(R.id.balances_last_update);
        extraText = (TextView) view.findViewById(R.id.card_balance_overlay_text);

        bindClickListeners();

        // The dimension values are cast to int, which drops any fraction, and they cap the
        // auto-fit text size.
        amountText.setMaxTextSize((int) getResources().getDimension(R.dimen.card_balance_amount_max_text_size));
        titleText.setMaxTextSize((int) getResources().getDimension(R.dimen.card_balance_title_max_text_size));

        titleText.setTypeface(FontManager.getInstance().getRegularTypeface());
        subtitleText.setTypeface(FontManager.getInstance().getRegularTypeface());
        footerText.setTypeface(FontManager.getInstance().getRegularTypeface());
        extraText.setTypeface(FontManager.getInstance().getRegularTypeface());
        amountText.setTypeface(FontManager.getInstance().getRegularTypeface());
        captionText.setTypeface(FontManager.getInstance().getRegularTypeface());

        // Tapping the retry message asks the action listener to retry.
        messageBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onRetry();
            }
        });

        // For type 0 this fills the title, subtitle, footer and overlay texts.
        updateLabel(false);
    }

    /**
     * Both panels pass this tile to their listener, so one listener can serve many tiles.
     */
    private void bindClickListeners() {
        infoPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                infoListener.onInfoClicked(GridItemView.this);
            }
        });
        selectPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onSelected(GridItemView.this);
            }
        });
    }

    /**
     * The content, price and message blocks are alternatives: each show method makes exactly one
     * of them visible and sets the other two to GONE.
     */
    private void showPriceBlock() {
        contentPanel.setVisibility(View.GONE);
        priceBlock.setVisibility(View.VISIBLE);
        messageBlock.setVisibility(View.GONE);
    }

    /**
     * Shown at the start of the flip to the quick-view panel, so an old amount is hidden until
     * updateTexts runs.
     */
    private void showContentPanel() {
        contentPanel.setVisibility(View.VISIBLE);
        priceBlock.setVisibility(View.GONE);
        messageBlock.setVisibility(View.GONE);
    }

    /**
     * Puts the tile back on its details panel without animating and records MODE_NONE in settings;
     * it uses the type-0 panels, so only type-0 paths call it.
     */
    private void resetExpansion() {
        // Hide the expanded view.
        if (animation != null) {
            // Cancelling a started Android animation runs its onAnimationEnd, which clears busy
            // and calls onCollapsed.
            animation.cancel();
        }
        expandedPanel.setVisibility(View.GONE);
        detailsPanel.setVisibility(View.VISIBLE);
        expanded = true;
        // Saved so that the stored state matches the panel now visible.
        AppUserSettings.getInstance().setQuickBalanceViewState(MODE_NONE);
        // requestLayout and invalidate make the visibility changes get measured and drawn.
        requestLayout();
        invalidate();
    }

    public int getType() {
        return type;
    }

    /**
     * State 1 (MODE_ACTIVE) shows the info panel, state 2 shows the select panel, and state 3
     * restores the type's normal background through applyTypeBackground; any other value only
     * triggers a new layout. For states 1 and 2 the icon is hidden, and type 0 also closes its
     * quick view.
     */
    public void applyState(int state) {
        switch (state) {
            case MODE_ACTIVE:
                if (type == 0) {
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_balances_selector);
                    resetExpansion();
                } else {
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                }
                icon.setVisibility(View.INVISIBLE);
                selectPanel.setVisibility(View.INVISIBLE);
                infoPanel.setVisibility(View.VISIBLE);
                break;
            case 2:
                if (type == 0) {
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_balances_selector);
                    resetExpansion();
                } else {
                    frame.setBackgroundResource(R.drawable.eurockalio_frame_regular);
                }
                icon.setVisibility(View.INVISIBLE);
                selectPanel.setVisibility(View.VISIBLE);
                infoPanel.setVisibility(View.INVISIBLE);
                break;
            case 3:
                applyTypeBackground();
                break;
        }
        requestLayout();
        invalidate();
    }

    /**
     * Flips the card balance view between its details and expanded panels.
     */
    public void expand() {
        // A flip in progress blocks new ones, so quick repeated taps cannot start overlapping
        // animations.
        if (busy) {
            return;
        }
        // The connection check applies only when opening the quick view (expanded true); closing
        // it needs no network. It uses activity, which only the four-argument constructor sets.
        if (isExpanded() && !WebUtils.checkConnection(activity)) {
            return;
        }

        // Without keep-alive the listener is told the feature is unavailable and nothing flips.
        if (!AppContext.getInstance().isKeepAlive()) {
            actionListener.onUnavailable();
            return;
        }

        // A new animation is built each time; when the quick view is open it is reversed so that
        // it flips back to the details panel.
        animation = new FlipAnimation(detailsPanel, expandedPanel);
        if (!expanded) {
            animation.reverse();
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Values that arrived during the flip are shown only if the quick view ended up
                // open; otherwise they stay pending for the next flip that opens it.
                if (!expanded && amount != null && caption != null) {
                    // Restore delayed state.
                    updateTexts();
                }
                // onCollapsed is called after every flip, in either direction.
                actionListener.onCollapsed();
                busy = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // expanded is flipped at the start, so during the animation it already describes
                // the target panel.
                busy = true;
                expanded = !expanded;
                if (expanded) {
                    AppUserSettings.getInstance().setQuickBalanceViewState(MODE_NONE);
                } else {
                    // Opening the quick view records MODE_ACTIVE, notifies the listener and shows
                    // the content panel until an amount arrives.
                    AppUserSettings.getInstance().setQuickBalanceViewState(MODE_ACTIVE);
                    actionListener.onExpanded();
                    showContentPanel();
                }
            }
        });
        frame.startAnimation(animation);
    }

    public void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Sets localized text for the current type: type 0 fills the four balance texts and every
     * other listed type fills the single label; a type without a case keeps its text.
     */
    public void updateLabel(boolean isLithuania) {
        switch (type) {
            case 0:
                titleText.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_card_balance));
                subtitleText.setText(AppContext.getInstance().getLocalizedText(R.string.card_balance_info_additional));
                footerText.setText(AppContext.getInstance().getLocalizedText(R.string.bottom_panel_label_card_balance));
                extraText.setText(AppContext.getInstance().getLocalizedText(R.string.most_recent));
                break;
            case 1:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_savings_balance));
                break;
            case 2:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_deposit_balance));
                break;
            case 3:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_last_transactions));
                break;
            case 4:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_loan_balance));
                break;
            case 5:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_taxes));
                break;
            case 6:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_movements));
                break;
            case 7:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_app_uninstall));
                break;
            case 8:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_money_send));
                break;
            case 9:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_money_send_listing));
                break;
            case 10:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_mobile_payments));
                break;
            case 11:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_money_request));
                break;
            case 12:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_money_request_listing));
                break;
            case 14:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_mobile_banking));
                break;
            case 13:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_qr_payment));
                break;
            case 15:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_settings));
                break;
            case 17:
                label.setText(AppContext.getInstance().getLocalizedText(R.string.grid_item_label_currency_balance));
                break;
        }
    }

    /**
     * Stores the values and shows them at once unless a flip is running; in that case
     * onAnimationEnd applies them once the quick view is open.
     */
    public void setPriceAndCaption(String price, String caption) {
        amount = price;
        this.caption = caption;
        if (!busy) {
            updateTexts();
        }
    }

    /**
     * Only changes the field: the views, icon and id chosen by initViews stay as they are, while
     * later applyState, updateLabel and background calls use the new type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Public so the owner can show the retry message, whose tap calls onRetry.
     */
    public void showMessageBlock() {
        contentPanel.setVisibility(View.GONE);
        priceBlock.setVisibility(View.GONE);
        messageBlock.setVisibility(View.VISIBLE);
    }

    public void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the pending amount and caption, clears the fields, pads the amount to two decimals and
     * shows the price block.
     */
    public void updateTexts() {
        String amount = this.amount;
        String caption = this.caption;
        this.amount = null;
        this.caption = null;
        // An amount with no dot gets ".00" added, so "12" becomes "12.00".
        if (!amount.contains(".")) {
            amount += ".00";
        } else {
            try {
                String[] tokens = amount.split("\\.");
                // One digit after the dot gets a trailing zero: "12.5" splits into "12" and "5"
                // and becomes "12.50". "12.50" is left unchanged, and "12." splits into a single
                // token and also stays as it is.
                if (tokens.length > 1 && tokens[1].length() == 1) {
                    amount += "0";
                }
            } catch (NullPointerException | PatternSyntaxException e) {
                // Skip padding.
            }
        }
        amountText.setText(amount);
        captionText.setText(caption);
        showPriceBlock();
    }

    //
    // Constructors.
    //

    public GridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GridItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Main constructor: the same MainFragment is the info and select listener for every type, and
     * the action listener only for type 0. activity is kept for the connection check in expand,
     * and all fields are set before initViews so the right layout is built.
     */
    public GridItemView(Activity context, int type, MainFragment listener) {
        super(context);
        this.activity = context;
        this.type = type;
        this.infoListener = listener;
        this.selectListener = listener;
        if (type == 0) {
            this.actionListener = listener;
        }
        this.initViews();
    }

    /**
     * Receives taps on the info panel, which is shown in state 1.
     */
    public interface InfoListener {
        void onInfoClicked(GridItemView view);
    }

    /**
     * Receives taps on the select panel, which is shown in state 2.
     */
    public interface SelectListener {
        void onSelected(GridItemView view);
    }

    /**
     * Type-0 callbacks: onExpanded when the quick view opens (and from applyTypeBackground),
     * onCollapsed after every flip, onRetry from the message block, and onUnavailable when
     * keep-alive is off.
     */
    public interface ActionListener {
        void onExpanded();
        void onCollapsed();
        void onRetry();
        void onUnavailable();
    }
}
