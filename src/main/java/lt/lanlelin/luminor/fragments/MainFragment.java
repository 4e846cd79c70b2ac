/*
 * Runs the main menu screen: a header with the selected customer and a switch control, a two-page
 * pager grid of MAX_GRID cell slots, and a horizontally scrolling panel of removed items that
 * slides in during edit mode. Taps go through handleMenuAction, which opens a fragment directly,
 * sends a session check, or starts the PIN activity. The reply to each request is matched by its
 * stored id, either in a local broadcast receiver or in onResume, and then parsed on a worker
 * thread before the results are posted back to the UI thread. A long press starts edit mode, where
 * onDrag moves cells between the grid slots (cellSlots) and the panel list (gridItems), and
 * resetCellsRefreshing saves both layouts. Each pending request id is -1 when idle, and the static
 * customerId and customerType expose the current customer to other callers.
 */
package lt.lanlelin.luminor.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.constants.ServiceIdFilter;
import app.payment.DragState;
import app.payment.GridItemPosition;
import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.activities.PINCodeActivity;
import lt.lanlelin.luminor.custom.CirclePageIndicator;
import lt.lanlelin.luminor.custom.MyViewPager;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.griditems.BannerView;
import lt.lanlelin.luminor.griditems.GridItemView;
import lt.lanlelin.luminor.requests.ChangeCustomerRequest;
import lt.lanlelin.luminor.requests.CheckSessionRequest;
import lt.lanlelin.luminor.requests.GetCustomersRequest;
import lt.lanlelin.luminor.requests.GetQuickBalanceRequest;
import lt.lanlelin.luminor.requests.RequestManager;
import lt.lanlelin.luminor.utils.DisplayUtils;
import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.utils.FontManager;
import lt.lanlelin.luminor.utils.WebUtils;
import lt.lanlelin.luminor.utils.WindowInsetsUtils;
import lt.lanlelin.luminor.xmlparsers.XmlResponseParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main page fragment with the customer header, the two-page menu grid
 * and the editable sliding panel of removed menu items.
 */
public class MainFragment extends Fragment implements
        View.OnClickListener,
        SwitchUserDialogFragment.SwitchUserListener,
        CirclePageIndicator.PageIndicatorCaller,
        View.OnDragListener,
        View.OnLongClickListener,
        GridItemView.InfoListener,
        GridItemView.SelectListener,
        GridItemView.ActionListener,
        RefreshListener {

    private static final boolean DEBUG_LOGGING = false;
    private static final String TAG = "MainFragment";

    /** Number of grid cells on both pages */
    private static final int MAX_GRID = 19;
    /** Number of cells per page in the paginated grid view */
    private static final int N_MAX_PAGE = 9;
    /** Flag indicating UI is in edit/rearrange mode */
    private boolean editMode;
    /**
     * Set in DRAG_STARTED when the dragged view is found in gridItems, meaning the drag began in
     * the sliding panel rather than a grid slot. While it is set, DRAG_LOCATION always treats the
     * drag as crossing groups, and DRAG_EXITED keeps the panel list intact when the drag leaves
     * the panel. resetDragState clears it.
     */
    private boolean draggedFromGrid;

    /**
     * Fraction of the banner's maximum height below which the banner is hidden with zero height
     * instead of being shrunk. For example, with a cap of 200 px, an available height of 160 gives
     * 160, while 140 gives 0.
     */
    private static final float DRAG_THRESHOLD_RATIO = 0.75F;
    /**
     * Static so that getCustomerId works without an instance. It is copied from the customer
     * marked current="yes" in a customers or switch reply and stays empty until such a reply
     * arrives.
     */
    private static String customerId = "";
    /** Sentinel value indicating no valid position */
    private static final int NO_POSITION = 999;
    /**
     * Static copy of the selected customer's type, updated alongside customerId from the same
     * reply.
     */
    private static String customerType = "";

    /**
     * Values passed both to showTitleState and to GridItemView.applyState. showTitleState also
     * accepts 3 (header shown for a single customer), and cells are also given state 3, which has
     * no constant here.
     */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_SHOWN = 2;

    /**
     * Factory used by callers. The fragment needs no arguments, although the access flag is read
     * from arguments when they are present.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Checks if network is available before performing an action.
     *
     * @return true if network is available, false otherwise
     */
    private boolean isNetworkAvailable() {
        // Checks connectivity on the attached activity through WebUtils.
        if (WebUtils.checkConnection(getActivity())) {
            return true;
        } else {
            // A failed check also releases the navigation lock, so callers that already called
            // markNavigating can simply return without undoing it.
            clearNavigating();
            return false;
        }
    }

    /** Marks that a navigation action is in progress (prevents double-clicks) */
    public void markNavigating() {
        // The flag is checked by handleMenuAction, onLongClick and onRetry, each of which ignores
        // input while it is set.
        navigating = true;
    }

    /** Clears the navigation lock after navigation completes or fails */
    public void clearNavigating() {
        navigating = false;
    }

    /**
     * Public no-argument constructor, which the fragment framework needs when it recreates the
     * fragment from saved state.
     */
    public MainFragment() {
    }

    /** Returns the current customer type */
    public static String getCustomerType() {
        return customerType;
    }

    public static int getCustomerId() {
        // Parses the static string on every call. It throws NumberFormatException while customerId
        // is still empty or holds a non-numeric value, so callers must wait until a customer list
        // has been parsed.
        return Integer.parseInt(customerId);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String getSelectedCustomerName() {
        return selectedCustomerName;
    }

    /**
     * Handles the response from the customer switch request.
     *
     * @param requestId The ID of the switch request
     */
    private void handleSwitchResponse(final long requestId) {
        // Cleared first so the receiver and onResume no longer match this id, and so selectUser
        // will accept a new switch.
        switchRequestId = -1;
        // The error toast is shown unless the status turns this off; only 200, 301, 302 and 401 do
        // so.
        boolean showError = true;
        int statusCode = requestManager.getResponseCode(requestId);
        // A status of -1 means no response. The request is released and the error toast still
        // shows because showError stays true.
        if (statusCode == -1) {
            requestManager.releaseRequest(requestId);
        } else {
            switch (statusCode) {
                // A 200 keeps the request open because fetchSwitchUsers still has to read its
                // body, and that method releases it afterwards.
                case 200:
                    showError = false;
                    break;
                case 404:
                case 500:
                    requestManager.releaseRequest(requestId);
                    break;
                // Redirects neither release the request nor show an error, and this method takes
                // no further action for them.
                case 301:
                case 302:
                    showError = false;
                    break;
                case 400:
                    requestManager.releaseRequest(requestId);
                    break;
                case 401:
                    // Session issue - show PIN screen for re-verification
                    requestManager.releaseRequest(requestId);
                    // Opens the PIN screen in check-only mode without exiting. The activity starts
                    // it, so the result with request code 101 is delivered to the activity's
                    // onActivityResult, not to this fragment.
                    Intent pinIntent = new Intent(getActivity(), PINCodeActivity.class);
                    pinIntent.putExtra("pin_code_check_only", true);
                    pinIntent.putExtra("pin_code_should_exit", false);
                    if (getActivity() != null) {
                        getActivity().startActivityForResult(pinIntent, 101);
                        getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
                    }
                    showError = false;
                    break;
                default:
                    requestManager.releaseRequest(requestId);
                    break;
            }
        }
        // Only a 200 continues to parsing. The error toast below is skipped for it because
        // showError was cleared.
        if (statusCode == 200) {
            fetchSwitchUsers(requestId);
        }
        // Show error toast if switch failed
        if (showError && getActivity() != null) {
            ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(), getActivity().getLayoutInflater(),
                    R.string.error_connection, 0);
        }
    }

    /**
     * Parses the customer list returned after a successful customer switch.
     *
     * @param requestId The ID of the switch request
     */
    private void fetchSwitchUsers(final long requestId) {
        // The XML work runs on a new thread so the parse stays off the UI thread. Every view
        // change is posted back with runOnUiThread, after checking that the fragment is still
        // attached.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Retrieve the XML response and release the request
                String xmlResponse = requestManager.getResponseBody(requestId);
                // The request is released right after its body is read, so the id is invalid from
                // here on whatever the parse result.
                requestManager.releaseRequest(requestId);

                // A null document, meaning the reply could not be parsed, falls through to the
                // connection toast at the end of run.
                Document doc = new XmlResponseParser().parse(xmlResponse);

                if (doc != null) {
                    NodeList customersNodeList = doc.getElementsByTagName("customers");
                    if (customersNodeList.getLength() != 0) {
                        Element customersElement = (Element) customersNodeList.item(0);

                        // Go through customers
                        NodeList customerNodeList = customersElement.getElementsByTagName("customer");
                        if (customerNodeList.getLength() != 0) {
                            // customers is replaced only when at least one customer element
                            // exists. A reply without customer elements leaves the previous list
                            // and selection untouched and shows the error.
                            customers = new ArrayList<>();

                            for (int i = 0; i < customerNodeList.getLength(); i++) {
                                Node currentCustomer = customerNodeList.item(i);
                                HashMap<String, String> currentCustomerAttributes = new HashMap<>();
                                NamedNodeMap attributes = currentCustomer.getAttributes();

                                // Missing attributes become empty strings, so each map gets all
                                // four keys and the selection fields never receive null from here.
                                String id = attributes.getNamedItem("id") != null ?
                                        attributes.getNamedItem("id").getNodeValue() : "";
                                String name = attributes.getNamedItem("name") != null ?
                                        attributes.getNamedItem("name").getNodeValue() : "";
                                String current = attributes.getNamedItem("current") != null ?
                                        attributes.getNamedItem("current").getNodeValue() : "";
                                String type = attributes.getNamedItem("type") != null ?
                                        attributes.getNamedItem("type").getNodeValue() : "";

                                currentCustomerAttributes.put("id", id);
                                currentCustomerAttributes.put("name", name);
                                currentCustomerAttributes.put("current", current);
                                currentCustomerAttributes.put("type", type);

                                // Get customer id and customer name
                                if (current.contentEquals("yes")) {
                                    selectedCustomerId = id;
                                    selectedCustomerName = name;
                                    selectedCustomerType = type;
                                    customerId = selectedCustomerId;
                                    customerType = selectedCustomerType;
                                }

                                customers.add(currentCustomerAttributes);
                            }

                            // The parsed list is persisted before the UI update is posted.
                            AppUserSettings.getInstance().saveCustomers(customers);

                            try {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On the UI thread this shows the header in state 2
                                            // with the new name, asks MainActivity to refresh its
                                            // menu, and starts a type 1 session check through
                                            // onExpanded, which leads to a fresh balance request.
                                            showTitleState(STATE_SHOWN, true);
                                            AppContext.getInstance().setOfflineMode(true);
                                            mainActivity.updateMenu();
                                            onExpanded();
                                            // Key 0 in cellViews is the cell that handleMenuAction
                                            // expands and fetchQuickBalance fills. It is expanded
                                            // here if it was collapsed, and skipped when that type
                                            // is not on the grid.
                                            if (cellViews.get(0) != null && !cellViews.get(0).isExpanded()) {
                                                cellViews.get(0).expand();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                ErrorLogger.getInstance().logError(ex);
                            }

                            // Returning here skips the failure toast below.
                            return;
                        }
                    }
                }

                // Fail - show error
                try {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The inner try and the second getActivity check are needed
                                // because the fragment can detach between posting the runnable and
                                // running it.
                                try {
                                    if (getActivity() != null) {
                                        ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(),
                                                getActivity().getLayoutInflater(), R.string.error_connection, 0);
                                    }
                                } catch (Exception ex) {
                                    ErrorLogger.getInstance().logError(ex);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        };
        t.start();
    }

    /**
     * Handles the response of a session check made before opening a menu function.
     *
     * @param requestId The ID of the session check request
     */
    private void handleActionResponse(final long requestId) {
        // Cleared first so that onExpanded and handleMenuAction can send a new session check. The
        // request itself is read below and released at the end.
        actionRequestId = -1;
        int statusCode = requestManager.getResponseCode(requestId);
        // The type and arguments are read before any release, because both switches below need
        // them to pick the cell and the screen.
        final int requestType = requestManager.getRequestType(requestId);
        final Integer[] requestArgs = requestManager.getRequestArgs(requestId);
        switch (statusCode) {
            // A 200 does nothing in this switch; navigation happens in the second switch below.
            case 200:
                break;
            // Redirects only release the navigation lock. No overlay is hidden and no screen
            // opens.
            case 301:
            case 302:
                clearNavigating();
                break;
            // For these failures the loading overlay is hidden on the cell that sent the check.
            // Request type maps to cellViews key as 3→1, 4→2, 5→7, 6→3, 7→4, 8→10, 10→8, 11→14,
            // 12→6, 14→17 and 15→9, the same pairs handleMenuAction uses when it shows the
            // overlay.
            case -1:
            case 404:
            case 500:
            case 400:
            case 401:
                requestManager.releaseRequest(requestId);
                clearNavigating();
                switch (requestType) {
                    case 3:
                        // The cell may be missing from the map when its type is not on the grid.
                        // The resulting exception is logged, and the rest of the handler still
                        // runs.
                        try {
                            cellViews.get(1).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 4:
                        try {
                            cellViews.get(2).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 5:
                        try {
                            cellViews.get(7).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 6:
                        try {
                            cellViews.get(3).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 7:
                        try {
                            cellViews.get(4).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 8:
                        try {
                            cellViews.get(10).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 10:
                        try {
                            cellViews.get(8).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 11:
                        try {
                            cellViews.get(14).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 12:
                        try {
                            cellViews.get(6).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 14:
                        try {
                            cellViews.get(17).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    case 15:
                        try {
                            cellViews.get(9).hideOverlay();
                        } catch (Exception e) {
                            ErrorLogger.getInstance().logError(e);
                        }
                        break;
                    default:
                        break;
                }
                // After any of the listed failures, the settings flag for the PIN activity is set,
                // a service-unavailable toast is shown, and false is passed to
                // MainActivity.setElFunctionalities.
                AppUserSettings.getInstance().setShouldCheckStateInPinActivity(true);
                if (getActivity() != null) {
                    ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(),
                            getActivity().getLayoutInflater(), R.string.service_temporary_unavailable, 0);
                    ((MainActivity) getActivity()).setElFunctionalities(false);
                }
                break;
            // Unlisted status codes are handled like the listed failures, except that no cell
            // overlay is hidden.
            default:
                requestManager.releaseRequest(requestId);
                clearNavigating();
                AppUserSettings.getInstance().setShouldCheckStateInPinActivity(true);
                if (getActivity() != null) {
                    ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(),
                            getActivity().getLayoutInflater(), R.string.service_temporary_unavailable, 0);
                    ((MainActivity) getActivity()).setElFunctionalities(false);
                }
                break;
        }

        // Perform navigation based on request type
        if (statusCode == 200) {
            switch (requestType) {
                case 1:
                    balanceRequestId = requestManager.sendRequest(new GetQuickBalanceRequest());
                    break;
                case 2:
                    // selectedIndex was stored by selectUser before showTitleState(STATE_PROGRESS)
                    // sent this check, so customers must still contain that entry when the reply
                    // arrives.
                    switchRequestId = requestManager.sendRequest(
                            new ChangeCustomerRequest(customers.get(selectedIndex).get("id")));
                    break;
                // Types 3, 4, 6, 7, 8, 10, 11, 12 and 14 hide their cell's overlay and open
                // WebFunctionPageFragment with a function number. The number differs from the
                // request type: 3→1, 4→2, 6→3, 7→4, 8→9, 10→8, 11→10, 12→6 and 14→15.
                case 3:
                    try {
                        cellViews.get(1).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 1);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 4:
                    try {
                        cellViews.get(2).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 2);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 5:
                    try {
                        cellViews.get(7).hideOverlay();
                        if (getActivity() != null) {
                            // The first request argument, if one was given, becomes the
                            // application_type extra. Without one, the fragment opens with no
                            // bundle.
                            if (requestArgs != null && requestArgs.length > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("application_type", requestArgs[0]);
                                ((MainActivity) getActivity()).showFragment(new ApplicationsFragment(), bundle, 2);
                            } else {
                                ((MainActivity) getActivity()).showFragment(new ApplicationsFragment(), null, 2);
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 6:
                    try {
                        cellViews.get(3).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 3);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 7:
                    try {
                        cellViews.get(4).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 4);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 8:
                    try {
                        cellViews.get(10).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 9);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 10:
                    try {
                        cellViews.get(8).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 8);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 11:
                    try {
                        cellViews.get(14).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 10);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 12:
                    try {
                        cellViews.get(6).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 6);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 14:
                    try {
                        cellViews.get(17).hideOverlay();
                        WebFunctionPageFragment fragment = new WebFunctionPageFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("easylogin_web_function", 15);
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).showFragment(fragment, bundle, 2);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                case 15:
                    try {
                        cellViews.get(9).hideOverlay();
                        if (getActivity() != null) {
                            // As with type 5, the first request argument is passed as
                            // savings_type, and without one the fragment opens with no bundle.
                            if (requestArgs != null && requestArgs.length > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("savings_type", requestArgs[0]);
                                ((MainActivity) getActivity()).showFragment(new SavingsFragment(), bundle, 2);
                            } else {
                                ((MainActivity) getActivity()).showFragment(new SavingsFragment(), null, 2);
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.getInstance().logError(ex);
                    }
                    break;
                default:
                    break;
            }
        }

        // Released after both switches, so the request type and arguments stay readable for the
        // navigation step.
        requestManager.releaseRequest(requestId);
    }

    /**
     * Worker-thread parse of the customers list reply. It uses the same XML shape and selection
     * rules as fetchSwitchUsers, but here the customer count decides whether the header offers
     * switching.
     */
    private void fetchCustomersList(final long requestId) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Retrieve the XML response and release the request
                String xmlResponse = requestManager.getResponseBody(requestId);
                requestManager.releaseRequest(requestId);

                Document doc = new XmlResponseParser().parse(xmlResponse);

                if (doc != null) {
                    NodeList customersNodeList = doc.getElementsByTagName("customers");
                    if (customersNodeList.getLength() != 0) {
                        Element customersElement = (Element) customersNodeList.item(0);

                        // Go through customers
                        NodeList customerNodeList = customersElement.getElementsByTagName("customer");
                        if (customerNodeList.getLength() != 0) {
                            customers = new ArrayList<>();

                            for (int i = 0; i < customerNodeList.getLength(); i++) {
                                Node currentCustomer = customerNodeList.item(i);
                                HashMap<String, String> currentCustomerAttributes = new HashMap<>();
                                NamedNodeMap attributes = currentCustomer.getAttributes();

                                String id = attributes.getNamedItem("id") != null ?
                                        attributes.getNamedItem("id").getNodeValue() : "";
                                String name = attributes.getNamedItem("name") != null ?
                                        attributes.getNamedItem("name").getNodeValue() : "";
                                String current = attributes.getNamedItem("current") != null ?
                                        attributes.getNamedItem("current").getNodeValue() : "";
                                String type = attributes.getNamedItem("type") != null ?
                                        attributes.getNamedItem("type").getNodeValue() : "";

                                // Get customer id and customer name
                                if (current.contentEquals("yes")) {
                                    selectedCustomerId = id;
                                    selectedCustomerName = name;
                                    selectedCustomerType = type;
                                    customerId = selectedCustomerId;
                                    customerType = selectedCustomerType;
                                }

                                currentCustomerAttributes.put("id", id);
                                currentCustomerAttributes.put("name", name);
                                currentCustomerAttributes.put("current", current);
                                currentCustomerAttributes.put("type", type);

                                customers.add(currentCustomerAttributes);
                            }
                            // With two or more customers the header becomes tappable and shows
                            // state 2, with the name and refresh icon. With exactly one, the
                            // listeners are removed and state 3 shows only the name. customers
                            // cannot be null here because it was assigned just above.
                            if (customers != null && customers.size() > 1) {
                                try {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                bindRefreshListeners();
                                                showTitleState(STATE_SHOWN, true);
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    ErrorLogger.getInstance().logError(ex);
                                }
                            } else {
                                try {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                clearGridListeners();
                                                showTitleState(3, true);
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    ErrorLogger.getInstance().logError(ex);
                                }
                            }

                            // Runs on the worker thread after the UI work has been posted, so it
                            // may finish before or after the header update.
                            AppUserSettings.getInstance().saveCustomers(customers);

                            return;
                        }
                    }
                }

                // Fail - show error
                try {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // On failure the header listeners are removed so the switch
                                    // dialog cannot be opened from the header, and the connection
                                    // toast is shown.
                                    clearGridListeners();
                                    if (getActivity() != null) {
                                        ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(),
                                                getActivity().getLayoutInflater(), R.string.error_connection, 0);
                                    }
                                } catch (Exception ex) {
                                    ErrorLogger.getInstance().logError(ex);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        };
        t.start();
    }

    /**
     * Handles the response from the customers list request.
     *
     * @param requestId The ID of the customers request
     */
    private void handleCustomersResponse(final long requestId) {
        // Cleared first so the broadcast receiver and onResume stop matching this id.
        customersRequestId = -1;
        int statusCode = AppContext.getInstance().getRequestManager().getResponseCode(requestId);
        switch (statusCode) {
            // For errors the title is hidden and a connection toast is shown. This handler already
            // runs on the UI thread, from either the receiver's runnable or onResume, so the
            // runOnUiThread post here only queues the call.
            case -1:
            case 404:
            case 500:
            case 400:
                requestManager.releaseRequest(requestId);
                try {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hide title state
                                showTitleState(STATE_HIDDEN, true);
                            }
                        });
                    }
                } catch (Exception ex) {
                    // The activity may already be detached
                }
                if (getActivity() != null) {
                    ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(), getActivity().getLayoutInflater(),
                            R.string.error_connection, 0);
                }
                break;
            // A 200 and both redirects keep the request open in this switch. Only a 200 is parsed
            // below, and that parse releases the request.
            case 200:
            case 301:
            case 302:
                break;
            // A 401 asks for the PIN again in check-only mode, with no toast.
            case 401:
                requestManager.releaseRequest(requestId);
                Intent pinIntent = new Intent(getActivity(), PINCodeActivity.class);
                pinIntent.putExtra("pin_code_check_only", true);
                pinIntent.putExtra("pin_code_should_exit", false);
                if (getActivity() != null) {
                    getActivity().startActivityForResult(pinIntent, 101);
                    getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
                }
                break;
            default:
                requestManager.releaseRequest(requestId);
                if (getActivity() != null) {
                    ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(), getActivity().getLayoutInflater(),
                            R.string.error_connection, 0);
                }
                break;
        }

        // if valid response - fetch customers list
        if (statusCode == 200) {
            // Parsing moves to a worker thread, which also releases the request.
            fetchCustomersList(requestId);
        }
    }

    /**
     * Parses the quick balance response and shows it in the first grid cell.
     *
     * @param requestId The ID of the balance request
     */
    private void fetchQuickBalance(final long requestId) {
        // Parses the balance off the UI thread with three outcomes. Both balance and currency
        // non-empty sets the cell's price and caption. A quickBalance element with either field
        // empty shows the cell's retry block. Any other reply expands the cell and shows a
        // connection toast.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Retrieve the XML response and release the request
                String xmlResponse = requestManager.getResponseBody(requestId);
                requestManager.releaseRequest(requestId);

                XmlResponseParser responseParser = new XmlResponseParser();
                Document doc = responseParser.parse(xmlResponse);
                if (doc != null) {
                    NodeList quickBalanceNodeList = doc.getElementsByTagName("quickBalance");
                    if (quickBalanceNodeList.getLength() != 0) {
                        Element quickBalanceElement = (Element) quickBalanceNodeList.item(0);
                        final String balance = responseParser.getElementText(quickBalanceElement, "balance");
                        final String currency = responseParser.getElementText(quickBalanceElement, "currency");
                        // Both fields must be non-empty; a single empty field sends the reply to
                        // the retry block instead.
                        if (!balance.contentEquals("") && !currency.contentEquals("")) {
                            try {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Null-checked because the balance cell type may not
                                            // be on the grid.
                                            if (cellViews.get(0) != null) {
                                                cellViews.get(0).setPriceAndCaption(balance, currency);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // The activity may already be detached
                            }
                            return;
                        }

                        try {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Show click to retry message
                                            cellViews.get(0).showMessageBlock();
                                        } catch (Exception e) {
                                            ErrorLogger.getInstance().logError(e);
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            ErrorLogger.getInstance().logError(ex);
                        }
                        return;
                    }
                }

                // Fail - show error
                try {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!cellViews.get(0).isExpanded()) {
                                        cellViews.get(0).expand();
                                    }
                                    if (getActivity() != null) {
                                        ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(),
                                                getActivity().getLayoutInflater(), R.string.error_connection, 0);
                                    }
                                } catch (Exception ex) {
                                    ErrorLogger.getInstance().logError(ex);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        };

        t.start();
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            // With no focused view there is no window token to pass, so nothing is hidden.
            View customFocusView = getActivity().getCurrentFocus();
            if (customFocusView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(customFocusView.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Loads the saved grid configuration, sets up the two-page ViewPager
     * and sizes the banner and sliding panel once the layout is known.
     */
    private void initLayout() {
        new ServiceIdFilter().cleanupServiceIds();

        // cellTypes holds one type per grid slot: indexes 0-8 are on the first page and 9 and up
        // on the second, with -1 marking an empty slot. gridTypes holds the types removed to the
        // panel. setupMainFragment reads cellTypes by slot index, so it must have at least
        // MAX_GRID entries.
        cellTypes = AppUserSettings.getInstance().getGridLaying();
        gridTypes = AppUserSettings.getInstance().getDeletedGridLaying();

        float screenWidth = DisplayUtils.getInstance().getScreenWidth();

        // The pager is square: its height equals the screen width minus the side padding on both
        // sides.
        final int viewPagerHeight = (int) (screenWidth - getResources().getDimension(R.dimen.horizontal_main_padding) * 2.0F);
        // Three cells per row share the remaining width, each with the spacing dimension on both
        // sides. For example, width 1080, padding 48 and spacing 8 give (1080 - 96 - 48) / 3 = 312
        // px per cell.
        cellSize = (int) (screenWidth - getResources().getDimension(R.dimen.horizontal_main_padding) * 2.0F
                - getResources().getDimension(2131165391) * 6.0F) / 3;

        PagerAdapter adapter = new MainPagerAdapter();
        viewPager.setAdapter(adapter);
        // Both page layouts get this fragment as their drag listener, so onDrag receives ENTERED,
        // EXITED, LOCATION and DROP events with v set to the page.
        viewPager.getChildAt(0).setOnDragListener(this);
        viewPager.getChildAt(1).setOnDragListener(this);
        viewPager.getLayoutParams().height = viewPagerHeight;

        pageIndicator.setCaller(this);
        pageIndicator.setViewPager(viewPager);

        // The arrays are sized here. setupMainFragment fills cellSlots, and the first global
        // layout pass fills slotPositions.
        cellSlots = new GridItemPosition[MAX_GRID];
        slotPositions = new DragState[MAX_GRID];

        // Cells are created before the layout listener runs, because populateGrid and
        // selectInitialPage read cellSlots.
        setupMainFragment();
        // The banner size and panel positions need the measured content height, so they are
        // computed on the first global layout. Once layoutDone is set, the next pass removes the
        // listener.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean layoutDone = false;

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (layoutDone) {
                    if (rootView != null) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    return;
                }
                // If the activity or its window is gone, the pass is skipped and layoutDone stays
                // false, so the next layout pass tries again.
                Activity activity = getActivity();
                if (activity == null) return;
                Window win = activity.getWindow();
                if (win == null) return;
                int contentHeight = win.findViewById(android.R.id.content).getHeight();
                gridHelper = new BannerView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
                // availableHeight is the space left under the pager: content height minus system
                // bars, pager height and 88dp.
                int availableHeight = contentHeight - WindowInsetsUtils.getSystemBarsHeight(win)
                        - viewPagerHeight - (int) (density * 88.0F);
                params.height = availableHeight;
                // The banner cap is a third of the pager height plus 30dp. Above the cap the
                // banner uses the cap, below 75% of the cap it gets height 0, and in between it
                // takes all the available height. For example, with a cap of 400: 500 gives 400,
                // 350 gives 350, and 250 gives 0.
                int maxHeight = viewPagerHeight / 3 + (int) (density * 30.0F + 0.5F);
                if (availableHeight > maxHeight) {
                    params.height = maxHeight;
                } else if (availableHeight < maxHeight * DRAG_THRESHOLD_RATIO) {
                    params.height = 0;
                }
                params.setMargins(0, (int) (density * 2.0F + 0.5F), 0, 0);
                // A negative left padding of 8dp shifts the banner's content to the left.
                gridHelper.setPadding((int) ((density * 8.0F + 0.5F) * -1.0F), 0, 0, 0);
                gridHelper.setLayoutParams(params);

                menuContainer.addView(gridHelper);
                // Each slotPositions entry holds the x of one panel slot, spaced one cell plus two
                // spacings apart. Slot 0 is at padding + spacing, and slot i is at padding +
                // spacing + i * (2 * spacing + cellSize). For example, padding 48, spacing 8 and
                // cell 312 give 56, 384 and 712. Only MAX_GRID panel slots are defined.
                for (int i = 0; i < MAX_GRID; i++) {
                    float start;
                    int offset;
                    if (i == 0) {
                        start = getResources().getDimension(R.dimen.horizontal_main_padding);
                        offset = spacing;
                    } else {
                        start = getResources().getDimension(R.dimen.horizontal_main_padding) + spacing;
                        offset = (spacing * 2 + cellSize) * i;
                    }
                    float xPos = start + offset;
                    slotPositions[i] = new DragState();
                    slotPositions[i].setTouchY(0.0F);
                    slotPositions[i].setTouchX(xPos);
                }
                // The panel gets the full available height, even when the banner was capped,
                // unless the banner was hidden, in which case the panel is 0 tall as well.
                int panelHeight = params.height == 0 ? 0 : availableHeight;
                // The empty-panel hint takes the banner's height and width.
                emptyHint.getLayoutParams().height = params.height;
                emptyHint.getLayoutParams().width = params.width;
                // Built only after slotPositions is filled, because panel items are placed at
                // those x positions.
                populateGrid(panelHeight);
                layoutDone = true;
            }
        });
    }

    /**
     * Must run after inflation and before initLayout, which uses every view found here. It relies
     * on readArguments having already set hasAccess.
     */
    private void bindViews() {
        gridContainer = (RelativeLayout) rootView.findViewById(R.id.grid_items_container);
        slidingPanel = (RelativeLayout) rootView.findViewById(R.id.sliding_panel_layout);
        gridScrollView = (HorizontalScrollView) rootView.findViewById(R.id.sliding_panel_scroll_view);
        emptyHint = (ImageView) rootView.findViewById(R.id.edit_panel_hint);
        menuContainer = (LinearLayout) rootView.findViewById(R.id.menu_list_container);
        titleText = (TextView) rootView.findViewById(R.id.menu_list_title);
        balanceLayout = (RelativeLayout) rootView.findViewById(R.id.menu_list_title_container);
        refreshButton = (ImageView) rootView.findViewById(R.id.menu_list_title_refresh_imageview);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.balance_progress_bar);
        arrowView = (ImageView) rootView.findViewById(R.id.menu_list_title_image_view);
        viewPager = (MyViewPager) rootView.findViewById(R.id.menu_list_view_pager);
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.page_indicator);
        topPageLayout = (RelativeLayout) rootView.findViewById(R.id.top_page_layout);
        bottomPageLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_page_layout);

        titleText.setTypeface(FontManager.getInstance().getRegularTypeface());
        // Header tap listeners are attached only with access. fetchCustomersList later re-binds or
        // removes them depending on how many customers the reply lists.
        if (hasAccess) {
            bindRefreshListeners();
        }
    }

    /**
     * Fills the sliding panel with the removed menu items from user preferences.
     */
    private void populateGrid(final int panelHeight) {
        // selectInitialPage reads cellSlots, which setupMainFragment filled before this layout
        // pass.
        selectInitialPage();

        // The panel starts hidden, and animateSlidingPanel makes it visible when edit mode starts.
        slidingPanel.setVisibility(View.GONE);

        gridScrollView.setOnDragListener(this);

        // In MainActivity's header, tapping the title view ends edit mode and saves the layout,
        // while tapping the subtitle view restores the default layout.
        mainActivity.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCellsRefreshing();
            }
        });
        mainActivity.getSubtitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore the default grid layout
                gridContainer.removeAllViews();
                topPageLayout.removeAllViews();
                bottomPageLayout.removeAllViews();
                gridItems.clear();
                cellViews.clear();
                AppUserSettings.getInstance().setGridLaying(ServiceIdFilter.getKnownServiceIds());
                AppUserSettings.getInstance().setDeletedGridLaying(new ArrayList<Integer>());
                // A clone is stored, so later syncCellTypes writes into cellTypes do not change
                // the array returned by getKnownServiceIds.
                cellTypes = ServiceIdFilter.getKnownServiceIds().clone();
                gridTypes = new ArrayList<>();
                setupMainFragment();
                // The rebuilt cells get STATE_PROGRESS, the state startEditMode gives grid cells,
                // because the screen is still in edit mode.
                for (int x = 0; x < MAX_GRID; x++) {
                    cellSlots[x].getGridItem().applyState(STATE_PROGRESS);
                }
                // The panel is empty after a reset, so its hint shows.
                emptyHint.setVisibility(View.VISIBLE);
                updateGridWidth();
            }
        });
        // The panel strip is one cell high, and updateGridWidth sets its width.
        gridContainer.getLayoutParams().height = cellSize;
        slidingPanel.getLayoutParams().height = panelHeight;

        // The hint is hidden only when there are removed items to show.
        if (gridTypes.size() > 0) {
            emptyHint.setVisibility(View.GONE);
        }
        // Each removed type becomes a shown panel item at slot i, in gridTypes order from left to
        // right.
        for (int i = 0; i < gridTypes.size(); i++) {
            GridItemView gridItem = new GridItemView(getActivity(), gridTypes.get(i), this);

            RelativeLayout.LayoutParams gridLayout = new RelativeLayout.LayoutParams(cellSize, cellSize);
            gridLayout.width = cellSize;
            gridItem.setLayoutParams(gridLayout);

            gridItem.setOnClickListener(this);
            gridItem.setOnLongClickListener(this);
            gridItem.applyState(STATE_SHOWN);
            gridContainer.addView(gridItem);
            gridItems.add(gridItem);
            gridItem.setX(slotPositions[i].getTouchX());
            gridItem.setY(0.0F);
        }
        updateGridWidth();
    }

    /**
     * The width reaches the right edge of the last panel item plus the side padding. For example,
     * two items with slot 1 at 384, cell 312 and padding 48 give 744. With no items the width is
     * 0. It is called after each change to gridItems so the scroll range follows the list.
     */
    private void updateGridWidth() {
        if (gridItems.size() != 0) {
            gridContainer.getLayoutParams().width = (int) slotPositions[gridItems.size() - 1].getTouchX() + cellSize
                    + (int) getResources().getDimension(R.dimen.horizontal_main_padding);
        } else {
            gridContainer.getLayoutParams().width = 0;
        }
        gridContainer.requestLayout();
        gridContainer.invalidate();
    }

    private void placeDraggedView(DragEvent event, GridItemView draggedView, int dropIndex) {
        // The view is first centred on the drop point, then animated into the target slot, so it
        // appears to fly from the finger to its place. It is made visible after the animation has
        // started.
        float xPos = event.getX() - cellSize / 2.0F;
        float yPos = event.getY() - cellSize / 2.0F;
        draggedView.setX(xPos);
        draggedView.setY(yPos);
        animateViewTo(draggedView, cellSlots[dropIndex].getX(), cellSlots[dropIndex].getY());
        draggedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The view id is passed directly as the action id, so each clickable cell's id is what
        // handleMenuAction switches on.
        int actionId = v.getId();
        handleClick(actionId);
    }

    /**
     * Public entry point for the same actions, with no request arguments.
     */
    public void handleClick(int actionId) {
        handleMenuAction(actionId);
    }

    /**
     * Set from the access_el_functionalities argument or through setHasAccess. It controls the
     * header listeners, whether the balance, customers and switch replies are handled, and whether
     * a protected action sends a session check or opens the PIN screen.
     */
    private boolean hasAccess = false;
    /**
     * Ids of pending requests, -1 when none. The receiver and onResume compare completed ids
     * against these to choose a handler.
     */
    private long balanceRequestId = -1;
    private long customersRequestId = -1;
    private long switchRequestId = -1;
    private long actionRequestId = -1;
    /**
     * Maps cell type to its grid view. setupMainFragment and resetCellsRefreshing fill it. When
     * types repeat, such as the many -1 empty slots, the later slot's view wins.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, GridItemView> cellViews = new HashMap<>();
    /**
     * Selection from the last customer reply. Empty strings mean none, which makes onResume
     * request the customer list again.
     */
    private String selectedCustomerId = "";
    private String selectedCustomerName = "";
    private String selectedCustomerType = "";
    /**
     * Index in customers chosen in selectUser. It is read when the type 2 check succeeds and the
     * switch request is built.
     */
    private int selectedIndex = 0;

    /**
     * Measured width of the customer name slid into view, or labelOffset after an animated hide,
     * or 0 when nothing has been slid out. onResume uses the zero check to decide whether the
     * header needs resetting.
     */
    private int titleWidth = 0;

    /**
     * 24dp in pixels, set in onCreateView. An animated hide ends at this offset when there are
     * several customers.
     */
    private int labelOffset = 0;

    /**
     * The running header animation, set to null when it ends.
     */
    private Animation titleAnimation;

    /**
     * Switches the header between its states: 0 hides the customer title,
     * 1 starts a customer switch, 2 and 3 show the customer title.
     */
    private void showTitleState(final int state, boolean animate) {
        switch (state) {
            case 0:
                // An animated hide slides arrowView back from -titleWidth. With several customers
                // it stops at labelOffset and the balance row becomes INVISIBLE; with one customer
                // it returns to 0 and the row becomes GONE.
                if (animate) {
                    if (titleWidth != 0) {
                        if (customers != null && customers.size() > 1) {
                            titleAnimation = new TranslateAnimation(-titleWidth, labelOffset, 0.0F, 0.0F);
                        } else {
                            titleAnimation = new TranslateAnimation(-titleWidth, 0.0F, 0.0F, 0.0F);
                        }
                        titleAnimation.setDuration(500L);
                        titleAnimation.setStartOffset(250L);
                        titleAnimation.setFillAfter(true);
                        titleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                titleAnimation = null;
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                titleText.setVisibility(View.INVISIBLE);
                                titleText.setText("");
                                if (customers != null && customers.size() > 1) {
                                    balanceLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    balanceLayout.setVisibility(View.GONE);
                                }
                                loadingBar.setVisibility(View.GONE);
                                refreshButton.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        arrowView.startAnimation(titleAnimation);
                        // After an animated hide titleWidth holds labelOffset, not 0, so onResume
                        // still treats the title as slid out.
                        titleWidth = labelOffset;
                    } else {
                        // With nothing slid out, the views are only reset, and the progress bar
                        // shows.
                        titleText.setVisibility(View.INVISIBLE);
                        titleText.setText("");
                        balanceLayout.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                    }
                } else {
                    // A non-animated hide uses a 1 ms zero-distance translation with fillAfter. It
                    // replaces the previous filled translation and puts arrowView back at its
                    // laid-out place.
                    titleAnimation = new TranslateAnimation(0.0F, 0.0F, 0.0F, 0.0F);
                    titleAnimation.setDuration(1L);
                    titleAnimation.setStartOffset(0L);
                    titleAnimation.setFillAfter(true);
                    titleAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            titleAnimation = null;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    arrowView.startAnimation(titleAnimation);
                    titleWidth = 0;
                }
                break;
            case 1:
                // STATE_PROGRESS slides arrowView back and sends the type 2 session check when the
                // slide ends. A 200 reply to that check then sends the customer switch, so the
                // switch always waits for this animation.
                titleAnimation = new TranslateAnimation(-titleWidth, 0.0F, 0.0F, 0.0F);
                titleAnimation.setDuration(500L);
                titleAnimation.setStartOffset(250L);
                titleAnimation.setFillAfter(true);
                titleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        actionRequestId = requestManager.sendRequest(new CheckSessionRequest(2));
                        titleAnimation = null;
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        refreshButton.setVisibility(View.GONE);
                        titleText.setVisibility(View.INVISIBLE);
                        balanceLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.VISIBLE);
                        titleWidth = 0;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                arrowView.startAnimation(titleAnimation);
                break;
            case 2:
                // Measures the name without constraints and slides arrowView left by that width to
                // make room. The name, balance row and refresh icon appear when the slide ends.
                // For example, a 180 px name gives a translation to -180.
                titleText.setText(selectedCustomerName);
                titleText.measure(0, 0);
                titleWidth = titleText.getMeasuredWidth();
                titleAnimation = new TranslateAnimation(0.0F, -titleWidth, 0.0F, 0.0F);
                titleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        titleText.setVisibility(View.VISIBLE);
                        balanceLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                titleAnimation.setDuration(500L);
                titleAnimation.setStartOffset(250L);
                titleAnimation.setFillAfter(true);
                arrowView.startAnimation(titleAnimation);
                break;
            case 3:
                // Same slide as state 2 but for a single customer: the balance row, progress bar
                // and refresh icon are hidden when it starts, and only the name appears.
                titleText.setText(selectedCustomerName);
                titleText.measure(0, 0);
                titleWidth = titleText.getMeasuredWidth();
                titleAnimation = new TranslateAnimation(0.0F, -titleWidth, 0.0F, 0.0F);
                titleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        titleText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        balanceLayout.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                titleAnimation.setDuration(500L);
                titleAnimation.setStartOffset(250L);
                titleAnimation.setFillAfter(true);
                arrowView.startAnimation(titleAnimation);
                break;
            default:
                break;
        }
    }

    /**
     * Cleared by handleEdgeScroll after a page turn and set again 300 ms later, so a drag held
     * near an edge turns one page at a time.
     */
    private boolean canChangePage = true;

    /**
     * Count of running animateViewTo animations. animatingCells stays true while the count is
     * above zero, and reorderGridItems skips reordering until it drops back.
     */
    private int pendingAnimCount = 0;
    private boolean animatingCells;
    /**
     * True while the drag is over the group it started in. DRAG_ENTERED compares v with
     * dragSourceParent, and DRAG_LOCATION recomputes it from the shown page. When false, the drop
     * is handled as a move between groups.
     */
    private boolean dropOnLeft = true;

    private void resetDragState() {
        // syncCellTypes runs first, so cellTypes matches the slots after a drop or a cancel. The
        // drag markers then go back to their idle values.
        syncCellTypes();
        dragging = false;
        dropIndex = NO_POSITION;
        dropOnLeft = true;
        emptyIndex = NO_POSITION;
        dragFromIndex = NO_POSITION;
        draggingOverGrid = false;
        draggedFromGrid = false;
    }

    /**
     * Index the drag started from: a grid slot, or a panel index when the drag began in the panel.
     */
    private int dragFromIndex = NO_POSITION;
    /**
     * Index under the drag point: a grid slot when over a page, or a gridItems index when over the
     * panel. NO_POSITION when unset.
     */
    private int dropIndex = NO_POSITION;

    /**
     * Panel items in display order, where item i sits at slotPositions[i]. During a drag over the
     * panel it can hold an invisible placeholder from createEmptyCell.
     */
    private List<GridItemView> gridItems = new ArrayList<>();
    /**
     * Set in DRAG_STARTED and cleared by resetDragState. Location, enter, exit and drop events
     * that arrive while it is false return false.
     */
    private boolean dragging;

    /**
     * Receives the request-completed broadcast. It is registered in onResume and unregistered in
     * onPause, and its work is posted to the UI thread. The id extra is matched against the
     * pending ids. Without access, a matching balance, customers or switch id is just cleared,
     * while action replies are handled either way.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final long requestId = intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1L);
                    if (requestId == balanceRequestId) {
                        if (hasAccess) {
                            handleBalanceResponse(balanceRequestId);
                        } else {
                            balanceRequestId = -1;
                        }
                    } else if (requestId == customersRequestId) {
                        if (hasAccess) {
                            handleCustomersResponse(customersRequestId);
                        } else {
                            customersRequestId = -1;
                        }
                    } else if (requestId == switchRequestId) {
                        if (hasAccess) {
                            handleSwitchResponse(switchRequestId);
                        } else {
                            switchRequestId = -1;
                        }
                    } else if (requestId == actionRequestId) {
                        handleActionResponse(actionRequestId);
                    }
                }
            });
        }
    };

    private void handleBalanceResponse(final long requestId) {
        // Follows the same pattern as the other handlers: clear the id, release on errors, go to
        // the PIN screen on 401, and parse a 200 on a worker thread. Errors also expand the
        // balance cell so it does not stay collapsed.
        balanceRequestId = -1;
        int statusCode = requestManager.getResponseCode(requestId);
        switch (statusCode) {
            case -1:
            case 404:
            case 500:
            case 400:
                requestManager.releaseRequest(requestId);
                if (getActivity() != null) {
                    ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(), getActivity().getLayoutInflater(),
                            R.string.error_connection, 0);
                }
                if (cellViews.get(0) != null && !cellViews.get(0).isExpanded()) {
                    cellViews.get(0).expand();
                }
                break;
            case 200:
            case 301:
            case 302:
                break;
            case 401:
                // Before the PIN screen opens, false is passed to
                // MainActivity.setElFunctionalities, as in the action handler's failure path.
                requestManager.releaseRequest(requestId);
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setElFunctionalities(false);
                }
                Intent pinIntent = new Intent(getActivity(), PINCodeActivity.class);
                pinIntent.putExtra("pin_code_check_only", true);
                pinIntent.putExtra("pin_code_should_exit", false);
                if (getActivity() != null) {
                    getActivity().startActivityForResult(pinIntent, 101);
                    getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
                }
                break;
            default:
                requestManager.releaseRequest(requestId);
                if (getActivity() != null) {
                    ToastHelper.showOrUpdateToast(getActivity().getApplicationContext(), getActivity().getLayoutInflater(),
                            R.string.error_connection, 0);
                }
                break;
        }
        // if valid response - handle response
        if (statusCode == 200) {
            fetchQuickBalance(requestId);
        }
    }

    /**
     * Lock against repeated taps. markNavigating sets it when a tap is accepted with network.
     * Failures clear it, as do showing the fragment again and collapsing the balance cell.
     */
    private boolean navigating = false;
    private int cellSize;
    /**
     * The group the drag started in, with the panel's inner container mapped to the scroll view so
     * it compares equal to the view that receives the drag events.
     */
    private ViewGroup dragSourceParent;
    // Target parent view of the current drop
    ViewGroup dropParent;

    /**
     * True when dropIndex belongs to the page that is not shown: below 9 while page 1 is shown, or
     * 9 or more while page 0 is shown. For example, a cell dragged from slot 12 onto page 0
     * without hovering a slot keeps dropIndex 12 and is rejected. NO_POSITION (999) also counts as
     * the second page.
     */
    private boolean isEnterPositionValid() {
        if (viewPager.getCurrentItem() == 1) {
            Log.i(TAG, "current item 1");
            if (dropIndex < 9) {
                Log.i(TAG, "enterPos: " + dropIndex);
                return true;
            }
        } else if (viewPager.getCurrentItem() == 0) {
            Log.i(TAG, "current item 0");
            if (dropIndex >= 9) {
                Log.i(TAG, "enterPos: " + dropIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Guards updateSwapTarget against re-entry while it is moving cells.
     */
    private boolean swapping;
    private boolean draggingOverGrid;

    private void updateSwapTarget(DragEvent event, int rangeStart, int rangeEnd) {
        // Looks in [rangeStart, rangeEnd) for a slot other than the current target whose centre is
        // within half a cell of the drag point on both axes. The previous target's cell is
        // animated back, and then the hovered cell goes to the drag's source slot (same group) or
        // to a free slot on the page. For example, with cell 312, a point 100 px from slot 4's
        // centre on both axes picks slot 4.
        if (swapping) {
            return;
        }
        for (int i = rangeStart; i < rangeEnd; i++) {
            float distX = Math.abs(event.getX() - cellSlots[i].getCenterX());
            float distY = Math.abs(event.getY() - cellSlots[i].getCenterY());
            // Skip current drop target
            if (i != dropIndex) {
                // Dragged item is over this slot
                if (distY < cellSize / 2 && distX < cellSize / 2) {
                    swapping = true;
                    if (dropIndex != NO_POSITION) {
                        animateViewTo(cellSlots[dropIndex].getGridItem(),
                                cellSlots[dropIndex].getX(),
                                cellSlots[dropIndex].getY());
                    }
                    dropIndex = i;
                    Log.d(TAG, "changeViews: " + dropIndex);
                    // The free slot found for a previous target no longer applies, so
                    // findEmptySlot starts fresh.
                    emptyIndex = NO_POSITION;
                    if (dropOnLeft) {
                        // Same page - move the existing item to the drag source slot
                        animateViewTo(cellSlots[dropIndex].getGridItem(),
                                cellSlots[dragFromIndex].getX(),
                                cellSlots[dragFromIndex].getY());
                    } else {
                        // Other source - find an empty slot for the existing item
                        findEmptySlot(rangeStart, rangeEnd);
                    }
                    break;
                }
            }
        }
        swapping = false;
    }

    private boolean movingCells;

    private void reorderGridItems(DragEvent event) {
        // While dragging over the panel, moves the entry at dropIndex to the index under the
        // finger and shifts the entries in between by one slot, animating each. For example, items
        // A,B,C,D with dropIndex 3 and the finger over B become A,D,B,C, and dropIndex becomes 1.
        if (movingCells) {
            return;
        }
        List<GridItemView> reorderedItems = new ArrayList<>(gridItems);
        for (int i = 0; i < gridItems.size(); i++) {
            // The panel's scroll offset is added because drag x is relative to the visible scroll
            // view, while item x is in the scrolled content.
            float distX = Math.abs(gridScrollView.getScrollX() + event.getX() - (gridItems.get(i).getX() + cellSize / 2.0F));
            float distY = Math.abs(event.getY() - (gridItems.get(i).getY() + cellSize / 2.0F));
            // No reordering starts while any cell animation runs, so one shift settles before the
            // next begins.
            if (i != dropIndex && !animatingCells) {
                if (distX < cellSize / 2 && distY < cellSize / 2) {
                    movingCells = true;
                    if (i < dropIndex) {
                        // Shift cells in path to the right
                        for (int j = i; j < dropIndex; j++) {
                            if (j < reorderedItems.size() - 1) {
                                animateViewTo(gridItems.get(j),
                                        slotPositions[j + 1].getTouchX(), 0.0F);
                                reorderedItems.set(j + 1, gridItems.get(j));
                            }
                        }
                    } else {
                        // Shift cells in path to the left
                        for (int j = i; j > dropIndex; j--) {
                            if (j > 0) {
                                animateViewTo(gridItems.get(j),
                                        slotPositions[j - 1].getTouchX(), 0.0F);
                                reorderedItems.set(j - 1, gridItems.get(j));
                            }
                        }
                    }
                    // Place the drag view in its target position
                    reorderedItems.set(i, gridItems.get(dropIndex));
                    dropIndex = i;
                    // The list is replaced with the reordered copy only after all moves, so the
                    // loops above read the old order.
                    gridItems = new ArrayList<>(reorderedItems);
                    break;
                }
            }
        }
        movingCells = false;
    }

    /**
     * One entry per grid slot. Each holds the slot's cell view, its page (0 or 1), its position,
     * and whether a real cell is shown there. Any code that swaps a cell view must write the new
     * view back here.
     */
    private GridItemPosition[] cellSlots;
    /**
     * Panel slot positions. Only touchX is read, and touchY is set to 0.
     */
    private DragState[] slotPositions;
    private boolean firstStart = true;

    private void findEmptySlot(int rangeStart, int rangeEnd) {
        // If the hovered slot is already free, nothing needs to move. Otherwise its cell goes to
        // the first free slot in the range. If no slot is free, emptyIndex stays NO_POSITION and
        // the cell stays in place.
        if (!cellSlots[dropIndex].isVisible()) return;
        for (int i = rangeStart; i < rangeEnd; i++) {
            if (!cellSlots[i].isVisible()) {
                emptyIndex = i;
                break;
            }
        }
        if (emptyIndex != NO_POSITION) {
            animateViewTo(cellSlots[dropIndex].getGridItem(),
                    cellSlots[emptyIndex].getX(),
                    cellSlots[emptyIndex].getY());
        }
    }

    /**
     * Free slot the hovered cell was animated into. The drop reads it to move that cell's entry
     * and remove the placeholder.
     */
    private int emptyIndex = NO_POSITION;
    /**
     * Type per grid slot. syncCellTypes keeps it in step with cellSlots, and resetCellsRefreshing
     * saves it.
     */
    private int[] cellTypes;
    private List<Integer> gridTypes;

    private void readArguments(Bundle args) {
        if (args != null) {
            // True only when the key is present and set to true. With no bundle there is no
            // access.
            hasAccess = args.containsKey("access_el_functionalities") &&
                    args.getBoolean("access_el_functionalities");
        } else {
            hasAccess = false;
        }
    }

    private void updateBalanceVisibility() {
        // The balance row and progress bar show only with both network and access. A later header
        // state replaces the progress bar.
        if (AppContext.getInstance().isNetworkAvailable() && hasAccess) {
            balanceLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * True between onPause and onResume. setHasAccess uses it to hide the header without animation
     * while paused.
     */
    private boolean resumedFromPause = false;

    private void selectInitialPage() {
        // A page counts as empty when every checked slot has type -1. If one page is empty, the
        // other page is shown, paging is turned off and the indicator is hidden; startEditMode
        // turns paging back on. The second loop covers slots 9 to 17.
        int firstViewEmpty = 0;
        int secondViewEmpty = 0;
        for (int i = 0; i < N_MAX_PAGE; i++) {
            if (cellSlots[i].getGridItem().getType() != -1) {
                break;
            }
            if (i == 8) {
                firstViewEmpty = 1;
            }
        }
        for (int i = N_MAX_PAGE; i < MAX_GRID - 1; i++) {
            if (cellSlots[i].getGridItem().getType() != -1) {
                break;
            }
            if (i == MAX_GRID - 2) {
                secondViewEmpty = 1;
            }
        }
        // Show the page that has items when the other one is empty
        if (firstViewEmpty != 0) {
            viewPager.setCurrentItem(1);
        } else if (secondViewEmpty != 0) {
            viewPager.setCurrentItem(0);
        }
        if (firstViewEmpty != 0 || secondViewEmpty != 0) {
            viewPager.setPagingEnabled(false);
            pageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void handleMenuAction(int actionId, Integer... requestArgs) {
        // Routes a menu action. It is ignored in edit mode or while navigating. Some ids may first
        // show MainActivity's dialog. The action then expands the balance cell, opens the PIN
        // screen by user status, sends a session check whose reply opens the screen, or opens a
        // fragment directly.
        if (editMode) {
            return;
        }
        if (navigating) {
            return;
        }

        switch (actionId) {
            case 2131296553:
            case 2131296557:
            case 2131296558:
            case 2131296564:
            case 2131296569:
            case 2131296570:
                // For these ids location is enabled first. With a kept-alive or logged-in session
                // and country code "3", MainActivity's dialog is shown and the action stops there.
                AppContext.getInstance().setLocationEnabled(true);
                if ((AppContext.getInstance().isKeepAlive() || AppContext.getInstance().isLoggedIn())
                        && AppContext.getInstance().getCountryCode().equals("3")) {
                    mainActivity.showDialogIfNeeded();
                    return;
                }
                break;
            default:
                break;
        }

        // The lock is taken only when there is network. Without network, isNetworkAvailable has
        // already cleared it, and the method continues, so ids that open a fragment without their
        // own network check still open.
        if (isNetworkAvailable()) {
            markNavigating();
        }

        // Quick balance cell only expands
        if (actionId == 2131296565) {
            cellViews.get(0).expand();
            return;
        }

        // User status 0, 2 or 3 sends protected ids to the PIN screen with a state per status: 0
        // opens state 2 with request 103, 2 opens state 1 with 104, and 3 opens state 3 with 103
        // after setting the re-check flag. Two ids need this only when not logged in. Other
        // statuses take the session-check branch.
        int userStatus = AppUserSettings.getInstance().getUserElStatus();
        if (userStatus == 0 || AppUserSettings.getInstance().getUserElStatus() == 2
                || AppUserSettings.getInstance().getUserElStatus() == 3) {
            boolean needsPin;
            switch (actionId) {
                case 2131296553:
                case 2131296554:
                case 2131296557:
                case 2131296558:
                case 2131296562:
                case 2131296563:
                case 2131296564:
                case 2131296566:
                case 2131296568:
                case 2131296570:
                    needsPin = true;
                    break;
                case 2131296560:
                case 2131296567:
                    needsPin = !AppContext.getInstance().isLoggedIn();
                    break;
                default:
                    needsPin = false;
                    break;
            }
            // Ids that need no PIN fall through to the direct fragment switch below.
            if (needsPin) {
                if (!isNetworkAvailable()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), PINCodeActivity.class);
                intent.putExtra("pin_code_should_exit", false);
                if (getActivity() != null) {
                    if (AppUserSettings.getInstance().getUserElStatus() == 0) {
                        intent.putExtra("pin_code_activity_state", 2);
                        getActivity().startActivityForResult(intent, 103);
                    } else if (AppUserSettings.getInstance().getUserElStatus() == 2) {
                        intent.putExtra("pin_code_activity_state", 1);
                        getActivity().startActivityForResult(intent, 104);
                    } else if (AppUserSettings.getInstance().getUserElStatus() == 3) {
                        AppUserSettings.getInstance().setShouldCheckStateInPinActivity(true);
                        intent.putExtra("pin_code_activity_state", 3);
                        getActivity().startActivityForResult(intent, 103);
                    }
                    getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
                }
                return;
            }
        } else {
            // Each protected id maps to a session request type, the cellViews key that shows the
            // loading overlay, and a pending action stored for use after the PIN. Two ids take
            // this branch only when not logged in; otherwise they reach the direct switch.
            int pendingIbsAction = NO_POSITION;
            int requestType = NO_POSITION;
            int cellKey = NO_POSITION;
            boolean sessionAction = false;
            switch (actionId) {
                case 2131296553:
                    pendingIbsAction = 12;
                    // The request arguments can change the pending action: an argument of 20 gives
                    // 17, an argument of 1 gives 18, and the first matching argument wins.
                    for (Integer arg : requestArgs) {
                        if (arg.intValue() == 20) {
                            pendingIbsAction = 17;
                            break;
                        }
                        if (arg.intValue() == 1) {
                            pendingIbsAction = 18;
                            break;
                        }
                    }
                    requestType = 5;
                    cellKey = 7;
                    sessionAction = true;
                    break;
                case 2131296554:
                    requestType = 14;
                    pendingIbsAction = 15;
                    cellKey = 17;
                    sessionAction = true;
                    break;
                case 2131296557:
                    requestType = 11;
                    pendingIbsAction = 10;
                    cellKey = 14;
                    sessionAction = true;
                    break;
                case 2131296558:
                    requestType = 10;
                    pendingIbsAction = 8;
                    cellKey = 8;
                    sessionAction = true;
                    break;
                case 2131296560:
                    if (!AppContext.getInstance().isLoggedIn()) {
                        requestType = 3;
                        pendingIbsAction = 1;
                        cellKey = 1;
                        sessionAction = true;
                    }
                    break;
                case 2131296562:
                    requestType = 12;
                    pendingIbsAction = 6;
                    cellKey = 6;
                    sessionAction = true;
                    break;
                case 2131296564:
                    requestType = 6;
                    pendingIbsAction = 3;
                    cellKey = 3;
                    sessionAction = true;
                    break;
                case 2131296566:
                    pendingIbsAction = 16;
                    requestType = 15;
                    cellKey = 9;
                    sessionAction = true;
                    break;
                case 2131296567:
                    if (!AppContext.getInstance().isLoggedIn()) {
                        requestType = 8;
                        pendingIbsAction = 9;
                        cellKey = 10;
                        sessionAction = true;
                    }
                    break;
                case 2131296568:
                    requestType = 4;
                    pendingIbsAction = 2;
                    cellKey = 2;
                    sessionAction = true;
                    break;
                case 2131296570:
                    requestType = 7;
                    pendingIbsAction = 4;
                    cellKey = 4;
                    sessionAction = true;
                    break;
                default:
                    break;
            }

            if (sessionAction) {
                if (!isNetworkAvailable()) {
                    return;
                }
                // With access, a session check is sent unless one is already pending, in which
                // case the tap is dropped and the lock released. Without access, the pending
                // action is stored and the check-only PIN screen opens.
                if (hasAccess) {
                    if (actionRequestId == -1) {
                        try {
                            // A missing cell only skips the overlay; the request is still sent.
                            cellViews.get(cellKey).showOverlay();
                        } catch (Exception e) {
                            // Cell may be missing from the grid
                        }
                        actionRequestId = requestManager.sendRequest(new CheckSessionRequest(requestType, requestArgs));
                    } else {
                        clearNavigating();
                    }
                } else {
                    AppUserSettings.getInstance().setNextPendingIbsAction(pendingIbsAction);
                    // Show the pin dialog
                    Intent intent = new Intent(getActivity(), PINCodeActivity.class);
                    intent.putExtra("pin_code_check_only", true);
                    intent.putExtra("pin_code_should_exit", false);
                    if (getActivity() != null) {
                        getActivity().startActivityForResult(intent, 101);
                        getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
                    }
                }
                return;
            }
        }

        // Direct navigation for ids that need no session check. The web function ids still require
        // network. An id not listed here leaves fragment null, and nothing opens.
        Bundle arguments = new Bundle();
        Fragment fragment;
        switch (actionId) {
            case 2131296555:
                fragment = new AccountsFragment();
                break;
            case 2131296556:
                fragment = new CurrencyExchangeFragment();
                break;
            case 2131296557:
                if (!isNetworkAvailable()) {
                    return;
                }
                fragment = new WebFunctionPageFragment();
                arguments.putInt("easylogin_web_function", 10);
                break;
            case 2131296558:
                if (!isNetworkAvailable()) {
                    return;
                }
                fragment = new WebFunctionPageFragment();
                arguments.putInt("easylogin_web_function", 8);
                break;
            case 2131296559:
                // Chooses between the two map fragments based on a services availability check.
                if (WebUtils.isGoogleServicesAvailable(getContext())) {
                    fragment = new MapsFragment2();
                } else {
                    fragment = new MapsFragment();
                }
                break;
            case 2131296560:
                if (!isNetworkAvailable()) {
                    return;
                }
                fragment = new WebFunctionPageFragment();
                arguments.putInt("easylogin_web_function", 1);
                break;
            case 2131296561:
                fragment = new NewsFragment();
                break;
            case 2131296562:
                if (!isNetworkAvailable()) {
                    return;
                }
                fragment = new WebFunctionPageFragment();
                arguments.putInt("easylogin_web_function", 6);
                break;
            case 2131296567:
                if (!isNetworkAvailable()) {
                    return;
                }
                fragment = new WebFunctionPageFragment();
                arguments.putInt("easylogin_web_function", 9);
                break;
            case 2131296569:
                if (!isNetworkAvailable()) {
                    return;
                }
                fragment = new WebFunctionPageFragment();
                arguments.putInt("easylogin_web_function", 5);
                break;
            default:
                fragment = null;
                break;
        }
        if (fragment != null && getActivity() != null) {
            ((MainActivity) getActivity()).showFragment(fragment, arguments, 2);
        }
    }

    public void setHasAccess(boolean access) {
        // Acts only when the value changes. Losing access hides the header, without animation
        // while paused, and clears the selected customer. Either change then re-applies cell state
        // 3.
        boolean currentAccess = hasAccess;
        if (currentAccess != access) {
            if (currentAccess) {
                if (resumedFromPause) {
                    resumedFromPause = false;
                    showTitleState(STATE_HIDDEN, false);
                } else {
                    showTitleState(STATE_HIDDEN, true);
                }
                selectedCustomerId = "";
                selectedCustomerName = "";
                selectedCustomerType = "";
            }
            hasAccess = access;
            updateCellsState(3);
        }
    }

    private View rootView;
    /**
     * Taken from AppContext in onCreateView. Every request this fragment sends and releases goes
     * through it.
     */
    private RequestManager requestManager;
    /**
     * The hosting activity, cast once in onCreateView and used for the drawer, header views, edit
     * mode and menu refresh.
     */
    private MainActivity mainActivity;
    private RelativeLayout topPageLayout;
    private RelativeLayout bottomPageLayout;
    private LinearLayout menuContainer;
    private RelativeLayout gridContainer;
    private RelativeLayout slidingPanel;
    private HorizontalScrollView gridScrollView;
    private ImageView emptyHint;
    /** Title text showing the selected customer name */
    private TextView titleText;
    private ImageView refreshButton;
    private RelativeLayout balanceLayout;
    private ImageView arrowView;
    /**
     * Banner added in the first layout pass, so it is null until then. Its callers wrap each call
     * in a try block that logs the exception.
     */
    private BannerView gridHelper;

    /**
     * The view passed as the drag's local state, read back in DRAG_STARTED.
     */
    private GridItemView draggedView;
    private ProgressBar loadingBar;
    /**
     * Two-page pager whose pages are the top and bottom layouts. Its current item selects the slot
     * range used during drags.
     */
    private MyViewPager viewPager;

    private CirclePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While AppContext's foreground flag is set, the transition is replaced by a zero-length
        // animation whose end clears the flag, so exactly one transition is skipped.
        if (AppContext.isInForeground()) {
            Animation animation = new Animation() {
            };
            animation.setDuration(0L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    AppContext.setInForeground(false);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationStart(Animation anim) {
                }
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Spacing dimension in pixels, used for panel slot positions.
     */
    private int spacing;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: density, spacing and labelOffset are computed before initLayout's
        // layout pass uses them, readArguments runs before bindViews checks hasAccess, and
        // mainActivity is set before populateGrid uses it.
        rootView = inflater.inflate(R.layout.fragment_main2, container, false);

        // Get vibrator service for haptic feedback during edit mode
        if (getActivity() != null) {
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }

        density = getResources().getDisplayMetrics().density;
        spacing = (int) getResources().getDimension(2131165391);
        // 24dp rounded to pixels; for example, density 3 gives 24 * 3 + 0.5 = 72.5, which
        // truncates to 72.
        labelOffset = (int) (density * 24.0F + 0.5F);
        requestManager = AppContext.getInstance().getRequestManager();
        readArguments(getArguments());
        mainActivity = (MainActivity) getActivity();
        bindViews();
        initLayout();
        updateBalanceVisibility();

        return rootView;
    }

    /**
     * Maps the source and target parents of a drop: 0 grid to grid,
     * 1 grid to sliding panel, 2 sliding panel to grid, 10 panel to panel.
     */
    private int computeDropTarget(ViewGroup sourceGroup, ViewGroup targetGroup) {
        // The panel's inner container is mapped to the scroll view first, so either one can be
        // passed. For example, a page source with the scroll view as target gives 1, and two pages
        // give 0.
        RelativeLayout container = gridContainer;
        if (sourceGroup == container) {
            sourceGroup = gridScrollView;
        }
        if (targetGroup == container) {
            targetGroup = gridScrollView;
        }

        HorizontalScrollView panel = gridScrollView;
        int fromPanel = (sourceGroup == panel) ? 1 : 0;
        int toPanel = (targetGroup == panel) ? 1 : 0;

        if (fromPanel == 0 && toPanel == 1) {
            return 1;
        } else if (fromPanel == 1 && toPanel == 0) {
            return 2;
        } else {
            return fromPanel == 0 ? 0 : 10;
        }
    }

    /**
     * Returns true when the drop has to be rejected because the target page has no free slot.
     */
    private boolean canDropOnGroup(ViewGroup group) {
        // Drops within the same group are never rejected here. A drop onto the panel from
        // elsewhere is allowed. For a page, the drop is rejected with a toast only when all nine
        // checked slots are filled, and one free slot is enough to accept it. Any other group is
        // rejected.
        if (dropOnLeft) {
            return true;
        }
        if (group == gridScrollView) {
            return false;
        }
        if (group == viewPager.getChildAt(0)) {
            for (int i = 0; i < 9; i++) {
                if (!cellSlots[i].isVisible()) {
                    return false;
                }
            }
        } else if (group == viewPager.getChildAt(1)) {
            for (int i = 9; i < 18; i++) {
                if (!cellSlots[i].isVisible()) {
                    return false;
                }
            }
        }
        if (getActivity() != null) {
            ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689644, 2);
        }
        return true;
    }

    /**
     * Puts an invisible placeholder into the grid slot the dragged cell came from.
     *
     * @param parent The page layout to insert the placeholder into
     */
    private void addPlaceholderCell(ViewGroup parent) {
        // Inserts an invisible type -1 view at the source child index, which is the slot minus 9
        // on the second page, so the page's child order still matches slot order. The slot is then
        // marked free. For example, dragFromIndex 12 gives child 3, and slots 3 and 12 share the
        // same in-page position.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellSize, cellSize);
        GridItemView placeholder = new GridItemView(getActivity(), -1, this);
        placeholder.setType(-1);
        placeholder.setVisibility(View.INVISIBLE);
        placeholder.setLayoutParams(params);
        int childIndex = dragFromIndex;
        if (childIndex >= 9) {
            childIndex -= 9;
        }
        parent.addView(placeholder, childIndex);
        placeholder.setX(cellSlots[childIndex].getX());
        placeholder.setY(cellSlots[childIndex].getY());
        cellSlots[dragFromIndex].setGridItem(placeholder);
        cellSlots[dragFromIndex].setVisible(false);
    }

    /**
     * Animates a view to a target position with an overshoot.
     *
     * @param view View to animate
     * @param xTarget Target X coordinate
     * @param yTarget Target Y coordinate
     */
    private void animateViewTo(View view, float xTarget, float yTarget) {
        // Brings the view to the front, then moves X and Y together over 700 ms with overshoot.
        // Each start and end updates pendingAnimCount, and animatingCells becomes false only when
        // the last running animation ends. A null view does nothing.
        if (view != null) {
            view.bringToFront();
            ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, View.X, xTarget);
            ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, View.Y, yTarget);

            AnimatorSet animations = new AnimatorSet();
            animations.playTogether(xAnimator, yAnimator);
            animations.setDuration(700L);
            animations.setInterpolator(new OvershootInterpolator());
            animations.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    pendingAnimCount--;
                    if (pendingAnimCount == 0) {
                        animatingCells = false;
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    super.onAnimationStart(animator);
                    pendingAnimCount++;
                    animatingCells = true;
                }
            });
            animations.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered here, so replies that arrive while paused are picked up by
        // onResume's isCompleted checks. actionRequestId is dropped, so an action reply arriving
        // later is not handled.
        resumedFromPause = true;
        try {
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
        }

        actionRequestId = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedFromPause = false;
        if (firstStart) {
            firstStart = false;
        }
        // Replies that completed while paused are handled first, and then the receiver is
        // registered again.
        if (hasAccess) {
            if (balanceRequestId != -1 && requestManager != null && requestManager.isCompleted(balanceRequestId)) {
                handleBalanceResponse(balanceRequestId);
            }
            if (customersRequestId != -1 && requestManager != null && requestManager.isCompleted(customersRequestId)) {
                handleCustomersResponse(customersRequestId);
            }
            if (switchRequestId != -1 && requestManager != null && requestManager.isCompleted(switchRequestId)) {
                handleSwitchResponse(switchRequestId);
            }
            if (actionRequestId != -1 && requestManager != null && requestManager.isCompleted(actionRequestId)) {
                handleActionResponse(actionRequestId);
            }
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                        new IntentFilter("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction"));
            }
            showFirstUseDialog();
        }
        // With access but no selected customer, the loading row shows, any slid-out title is
        // hidden, and the customer list is requested again.
        if (hasAccess && (selectedCustomerId.contentEquals("") || selectedCustomerName.contentEquals(""))) {
            balanceLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            if (titleWidth != 0) {
                showTitleState(STATE_HIDDEN, false);
            }
            customersRequestId = requestManager.sendRequest(new GetCustomersRequest());
        }
        // Without access and with nothing slid out, the header is cleared.
        if (!hasAccess && titleWidth == 0) {
            balanceLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            titleText.setText("");
            selectedCustomerId = "";
            selectedCustomerName = "";
        }
    }

    private void showFirstUseDialog() {
        // Shown only once: when the prompt has not been shown yet and getTimesAuthenticatedUsingEl
        // is at least 3. The flag is then stored.
        if (!AppUserSettings.getInstance().getWasEnablePushNotificationsPrompted()
                && AppUserSettings.getInstance().getTimesAuthenticatedUsingEl().intValue() >= 3) {
            new PushOnboardingDialogFragment().show(getActivity().getSupportFragmentManager(), PushOnboardingDialogFragment.TAG);
            AppUserSettings.getInstance().setWasEnablePushNotificationsPrompted(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        // After the view exists, this refreshes navigation and sets all cells to state 3. If the
        // saved balance view state is 1 and access is present, it sends a type 1 session check. It
        // then refreshes labels and the banner.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).refreshNavigation();
        }
        updateCellsState(3);
        if (hasAccess && AppUserSettings.getInstance().getQuickBalanceViewState() == 1) {
            actionRequestId = requestManager.sendRequest(new CheckSessionRequest(1));
        }
        refreshAll();
        super.onViewCreated(v, savedInstanceState);
    }

    public void updateCellsState(int state) {
        // Applies the state through cellViews by slot type. Types missing from the map are
        // skipped, and slots sharing a type reach the same view.
        for (int i = 0; i < MAX_GRID; i++) {
            if (cellViews.get(cellTypes[i]) != null) {
                cellViews.get(cellTypes[i]).applyState(state);
            }
        }
    }

    private void clearGridListeners() {
        // Removes the header taps, so the switch dialog cannot open.
        titleText.setOnClickListener(null);
        refreshButton.setOnClickListener(null);
    }

    private void bindRefreshListeners() {
        // The title and the refresh icon both open the switch dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSwitchUserDialog();
            }
        };
        refreshButton.setOnClickListener(listener);
        titleText.setOnClickListener(listener);
    }

    public void showSearchError() {
        try {
            // Exceptions are logged, for example when the banner does not exist yet.
            gridHelper.resumePendingLoad();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Both branches call startLoading on the banner.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onFragmentVisible();
        } else {
            onFragmentHidden();
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        int index = 0;
        switch (action) {
            // Hides the original view and records its parent, with the panel container mapped to
            // the scroll view. The start index is the gridItems index when the drag began in the
            // panel, or otherwise the grid slot that holds the view.
            case DragEvent.ACTION_DRAG_STARTED:
                dragging = true;
                draggedView = (GridItemView) event.getLocalState();
                draggedView.setVisibility(View.INVISIBLE);
                dragSourceParent = (ViewGroup) draggedView.getParent();
                if (dragSourceParent == gridContainer) {
                    dragSourceParent = gridScrollView;
                }
                if (gridItems.contains(draggedView)) {
                    dragFromIndex = gridItems.indexOf(draggedView);
                    draggedFromGrid = true;
                    break;
                }
                for (; index < MAX_GRID; index++) {
                    if (draggedView == cellSlots[index].getGridItem()) {
                        dragFromIndex = index;
                        break;
                    }
                }
                break;

            // Over the panel, only reordering happens. Over a page, dropOnLeft is recomputed from
            // the shown page and the source page, the hovered slot is resolved among that page's
            // nine slots, and an edge flip is checked. For example, a cell from page 1 dragged
            // while page 0 is shown gives dropOnLeft false.
            case DragEvent.ACTION_DRAG_LOCATION:
                if (!dragging) {
                    Log.i(TAG, "called after ACTION_DROP. Crash avoided successfully.");
                    return false;
                }
                if (draggingOverGrid) {
                    reorderGridItems(event);
                    return true;
                }
                if (viewPager.getCurrentItem() == 0) {
                    if (draggedFromGrid) {
                        dropOnLeft = false;
                    } else if (cellSlots[dragFromIndex].getIndex() == 0) {
                        dropOnLeft = true;
                    } else if (cellSlots[dragFromIndex].getIndex() == 1) {
                        dropOnLeft = false;
                    }
                    updateSwapTarget(event, 0, 9);
                } else if (viewPager.getCurrentItem() == 1) {
                    if (draggedFromGrid) {
                        dropOnLeft = false;
                    } else if (cellSlots[dragFromIndex].getIndex() == 0) {
                        dropOnLeft = false;
                    } else if (cellSlots[dragFromIndex].getIndex() == 1) {
                        dropOnLeft = true;
                    }
                    updateSwapTarget(event, 9, 18);
                }
                handleEdgeScroll(event);
                break;

            case DragEvent.ACTION_DROP: {
                if (!dragging) {
                    Log.i(TAG, "called after ACTION_DROP. Crash avoided successfully.");
                    return false;
                }
                // With no hovered target, the drop goes back to its own slot.
                if (dropIndex == NO_POSITION) {
                    dropIndex = dragFromIndex;
                }

                ViewGroup draggedViewParent = (ViewGroup) draggedView.getParent();
                dropParent = (ViewGroup) v;
                int targetType = computeDropTarget(draggedViewParent, dropParent);

                // True for a drop between groups that canDropOnGroup rejects; together with a
                // page-to-page drop whose target is on the unseen page, it restores the view and
                // returns false.
                boolean isMenuSource = canDropOnGroup(dropParent) && !dropOnLeft;

                if (isMenuSource || isEnterPositionValid() && targetType == 0 && !dropOnLeft) {
                    Log.i(TAG, "Exit action drop_______________________________________________________________________________________________");
                    draggedView.setVisibility(View.VISIBLE);
                    resetDragState();
                    return false;
                }

                // Drops between groups: type 0 moves a cell between pages, type 1 moves a grid
                // cell into the panel, and type 2 moves a panel item onto a page.
                if (!dropOnLeft) {
                    if (targetType == 0) {
                        // Page to page: the source slot gets a placeholder and a progress-state
                        // copy is inserted at the target child index. If the displaced cell was
                        // sent to a free slot, that slot's placeholder is removed and the
                        // displaced cell is recorded there; otherwise the target's own view is
                        // removed.
                        addPlaceholderCell(draggedViewParent);
                        draggedViewParent.removeView(draggedView);

                        GridItemView gridItem = createCellCopy(draggedView);
                        int viewPos = dropIndex >= 9 ? dropIndex - 9 : dropIndex;
                        dropParent.addView(gridItem, viewPos);
                        if (emptyIndex != NO_POSITION) {
                            dropParent.removeView(cellSlots[emptyIndex].getGridItem());
                        } else {
                            dropParent.removeView(cellSlots[dropIndex].getGridItem());
                        }
                        placeDraggedView(event, gridItem, dropIndex);
                        if (emptyIndex != NO_POSITION) {
                            cellSlots[emptyIndex].setGridItem(cellSlots[dropIndex].getGridItem());
                            cellSlots[emptyIndex].setVisible(true);
                        }
                        cellSlots[dropIndex].setGridItem(gridItem);
                        cellSlots[dropIndex].setVisible(true);
                    } else if (targetType == 1) {
                        addPlaceholderCell(draggedViewParent);
                        ((ViewGroup) draggedView.getParent()).removeView(draggedView);

                        GridItemView panelItem = createGridItemCopy(draggedView);
                        gridItems.set(dropIndex, panelItem);
                        updateGridWidth();
                        gridContainer.addView(panelItem);

                        // Drop x is relative to the visible part of the scroll view, so the scroll
                        // offset is added.
                        float xPos = gridScrollView.getScrollX() + event.getX() - cellSize / 2.0F;
                        float yPos = event.getY() - cellSize / 2.0F;
                        panelItem.setX(xPos);
                        panelItem.setY(yPos);
                        panelItem.applyState(STATE_SHOWN);
                        animateViewTo(panelItem, slotPositions[dropIndex].getTouchX(), 0.0F);
                        panelItem.setVisibility(View.VISIBLE);
                        emptyHint.setVisibility(View.GONE);
                    } else if (targetType == 2) {
                        // Remove the cell from the sliding panel
                        if (gridItems.contains(draggedView)) {
                            // Panel to page: the item leaves the list and the items from its index
                            // onward slide left one slot. If the view is not found, index stays 0
                            // and every item is re-animated.
                            index = gridItems.indexOf(draggedView);
                        }
                        gridItems.remove(draggedView);
                        draggedViewParent.removeView(draggedView);
                        updateGridWidth();
                        for (int i = gridItems.size() - 1; i >= index; i--) {
                            animateViewTo(gridItems.get(i), slotPositions[i].getTouchX(), 0.0F);
                        }

                        // A progress-state copy is placed as in the page-to-page case, and any
                        // free slot the displaced cell went to gets that cell's entry.
                        GridItemView newView = createCellCopy(draggedView);
                        int childIndex = dropIndex >= 9 ? dropIndex - 9 : dropIndex;
                        dropParent.addView(newView, childIndex);
                        placeDraggedView(event, newView, dropIndex);
                        newView.applyState(STATE_PROGRESS);

                        if (emptyIndex != NO_POSITION) {
                            dropParent.removeView(cellSlots[emptyIndex].getGridItem());
                            cellSlots[emptyIndex].setGridItem(cellSlots[dropIndex].getGridItem());
                            cellSlots[emptyIndex].setVisible(true);
                        } else {
                            dropParent.removeView(cellSlots[dropIndex].getGridItem());
                        }
                        cellSlots[dropIndex].setGridItem(newView);
                        cellSlots[dropIndex].setVisible(true);
                    }
                } else {
                    // Drops within the same group: in the panel the view flies to its reordered
                    // slot, while on a page the dragged and hovered cells swap views and
                    // visibility in cellSlots.
                    ViewGroup sourceGroup = (draggedViewParent == gridContainer) ? gridScrollView : draggedViewParent;
                    if (sourceGroup == gridScrollView) {
                        draggedView.setVisibility(View.VISIBLE);
                        float xPos = gridScrollView.getScrollX() + event.getX() - cellSize / 2.0F;
                        float yPos = event.getY() - cellSize / 2.0F;
                        draggedView.setX(xPos);
                        draggedView.setY(yPos);
                        animateViewTo(draggedView, slotPositions[dropIndex].getTouchX(), 0.0F);
                    } else if (dropIndex != NO_POSITION) {
                        placeDraggedView(event, draggedView, dropIndex);
                        animateViewTo(cellSlots[dropIndex].getGridItem(),
                                cellSlots[dragFromIndex].getX(), cellSlots[dragFromIndex].getY());

                        boolean dropVisible = cellSlots[dropIndex].isVisible();
                        GridItemView dropCell = cellSlots[dropIndex].getGridItem();

                        // Exchange grid cells between positions
                        cellSlots[dropIndex].setGridItem(draggedView);
                        cellSlots[dropIndex].setVisible(true);
                        cellSlots[dragFromIndex].setGridItem(dropCell);
                        cellSlots[dragFromIndex].setVisible(dropVisible);
                    }
                }

                resetDragState();
                break;
            }

            case DragEvent.ACTION_DRAG_ENDED:
                // Runs only when no listener accepted the drop and the drag is still active. It
                // restores the view and resets the drag state.
                if (!event.getResult() && dragging) {
                    draggedView.setVisibility(View.VISIBLE);
                    resetDragState();
                }
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                if (!dragging) {
                    Log.i(TAG, "called after ACTION_DROP. Crash avoided successfully.");
                    return false;
                }
                // Entering the panel from a page appends an invisible placeholder and makes it the
                // drop index, so reorderGridItems can move it. A drag that began in the panel uses
                // its own index.
                dropOnLeft = v == dragSourceParent;
                if (v == gridScrollView) {
                    if (draggedView.getParent() != gridContainer) {
                        GridItemView placeholderCell = createEmptyCell();
                        gridItems.add(placeholderCell);
                        dropIndex = gridItems.indexOf(placeholderCell);
                    } else {
                        dropIndex = gridItems.indexOf(draggedView);
                    }
                    draggingOverGrid = true;
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                if (!dragging) {
                    Log.i(TAG, "called after ACTION_DROP. Crash avoided successfully.");
                    return false;
                }
                // Leaving the panel removes the entry at dropIndex (except when the drag began in
                // the panel) and slides the later items back. Leaving a page returns the hovered
                // cell to its slot.
                draggingOverGrid = false;
                if (v == gridScrollView && !draggedFromGrid) {
                    gridItems.remove(dropIndex);
                    for (int i = gridItems.size() - 1; i >= dropIndex; i--) {
                        animateViewTo(gridItems.get(i), slotPositions[i].getTouchX(), 0.0F);
                    }
                    dropIndex = NO_POSITION;
                    draggingOverGrid = false;
                    break;
                }
                if (v != viewPager.getChildAt(0) && v != viewPager.getChildAt(1)) {
                    break;
                }
                if (dropIndex != NO_POSITION) {
                    animateViewTo(cellSlots[dropIndex].getGridItem(),
                            cellSlots[dropIndex].getX(),
                            cellSlots[dropIndex].getY());
                    dropIndex = NO_POSITION;
                }
                break;

            default:
                break;
        }
        return true;
    }

    public void startEditMode(View view) {
        // The first call vibrates for 50 ms when started by a long press, turns on paging and the
        // indicator, slides the panel in, and locks the drawer. Grid cells then get STATE_PROGRESS
        // and panel items STATE_SHOWN. Later calls only vibrate for 25 ms.
        if (!editMode) {
            if (view != null) {
                vibrator.vibrate(50L);
            }
            pageIndicator.setVisibility(View.VISIBLE);
            viewPager.setPagingEnabled(true);
            animateSlidingPanel(true);

            editMode = true;

            mainActivity.closeDrawerFast();
            mainActivity.lockDrawer();

            for (int i = 0; i < MAX_GRID; i++) {
                cellSlots[i].getGridItem().applyState(STATE_PROGRESS);
            }
            for (int i = 0; i < gridItems.size(); i++) {
                gridItems.get(i).applyState(STATE_SHOWN);
            }
        } else {
            vibrator.vibrate(25L);
        }

        if (view != null) {
            // Either way a drag starts with the view as its local state, which onDrag reads back.
            view.startDrag(null, new View.DragShadowBuilder(view), view, 0);
        }
    }

    public void onFragmentVisible() {
        try {
            gridHelper.startLoading();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    public void onFragmentHidden() {
        try {
            gridHelper.startLoading();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Start edit mode via long press
        if (navigating) {
            // Long presses are ignored while a navigation is in progress.
            return false;
        }
        startEditMode(view);
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, releases the navigation lock, clears the toolbar title and hides the
        // keyboard.
        if (!hidden) {
            clearNavigating();
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setToolbarTitle("", "");
            }
            hideKeyboard();
        }
    }

    private void animateSlidingPanel(final boolean show) {
        ObjectAnimator animator;
        // Slides the panel by its own layout height: in from below when showing, out when hiding.
        // VISIBLE is set at the start and GONE at the end, so the panel is visible for the whole
        // slide. MainActivity is told the new edit mode at once.
        if (show) {
            View panel = slidingPanel;
            animator = ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, panel.getLayoutParams().height, 0.0F);
        } else {
            View panel = slidingPanel;
            animator = ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, 0.0F, panel.getLayoutParams().height);
        }
        mainActivity.setEditMode(show);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!show) {
                    slidingPanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (show) {
                    slidingPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        animator.setDuration(300L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    private Vibrator vibrator;

    /**
     * Leaves edit mode and saves the grid and sliding panel layout.
     */
    public void resetCellsRefreshing() {
        // The order is: reselect the page, unlock the drawer, slide the panel out, sync cellTypes
        // from the slots, rebuild gridTypes from the panel order and cellViews from the slots,
        // save both layouts, and set the cells to state 3.
        selectInitialPage();
        mainActivity.unlockDrawer();
        animateSlidingPanel(false);
        editMode = false;
        syncCellTypes();
        gridTypes = new ArrayList<>();
        for (int z = 0; z < gridItems.size(); z++) {
            GridItemView gridItem = gridItems.get(z);
            gridTypes.add(Integer.valueOf(gridItem.getType()));
        }
        // cellViews is rebuilt by type, so for repeated types, such as several -1 empty slots, the
        // last slot wins.
        cellViews.clear();
        for (int x2 = 0; x2 < MAX_GRID; x2++) {
            cellViews.put(cellSlots[x2].getGridItem().getType(), cellSlots[x2].getGridItem());
        }
        AppUserSettings.getInstance().setDeletedGridLaying(gridTypes);
        AppUserSettings.getInstance().setGridLaying(cellTypes);
        updateCellsState(3);
    }

    public void refreshAll() {
        // Updates the cell labels and then resets the banner.
        setCellsRefreshing(true);
        refreshGridHelper(true);
    }

    public void refreshGridHelper(boolean b) {
        try {
            gridHelper.reset();
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    public void setCellsRefreshing(boolean animate) {
        // The loop count is the number of distinct types in cellViews, and slot types are read
        // from cellTypes in slot order. For example, with 12 distinct types, the views for the
        // types of slots 0-11 are updated.
        int size = cellViews.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                cellViews.get(cellTypes[i]).updateLabel(true);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    /** Moves a grid cell to the front of the sliding panel. */
    @Override
    public void onInfoClicked(GridItemView view) {
        // Frees the slot that holds the view and sets dragFromIndex, which addPlaceholderCell
        // reads. If the view is in no slot, dragFromIndex keeps its old value.
        for (int i = 0; i < MAX_GRID; i++) {
            if (view == cellSlots[i].getGridItem()) {
                cellSlots[i].setVisible(false);
                dragFromIndex = i;
                break;
            }
        }
        ViewGroup gridItemParent = (ViewGroup) view.getParent();
        // The view is removed before the placeholder is inserted at its child index, so the page's
        // child order is unchanged.
        gridItemParent.removeView(view);
        addPlaceholderCell(gridItemParent);

        // A shown copy goes to panel index 0, and every other item slides right one slot.
        GridItemView gridItemCopy = createGridItemCopy(view);
        gridItems.add(0, gridItemCopy);
        updateGridWidth();
        gridContainer.addView(gridItemCopy);
        gridItemCopy.setX(slotPositions[0].getTouchX());
        gridItemCopy.setY(0.0F);

        for (int k = 1; k < gridItems.size(); k++) {
            animateViewTo(gridItems.get(k), slotPositions[k].getTouchX(), 0.0F);
            gridItems.get(k).bringToFront();
        }
        emptyHint.setVisibility(View.GONE);

        syncCellTypes();
    }

    /** Moves a sliding panel item to the first free slot of the current grid page. */
    @Override
    public void onSelected(GridItemView view) {
        // Takes the first free slot on the shown page; with none, a toast appears and nothing
        // moves. Otherwise the item leaves the panel, the placeholder in that slot is replaced by
        // a progress-state copy, and the later panel items slide left. If the view is not in the
        // panel, every item is re-animated from index 0.
        int panelIndex = gridItems.contains(view) ? gridItems.indexOf(view) : 0;
        ViewGroup page;
        int rangeEnd;
        int rangeStart;
        if (viewPager.getCurrentItem() == 0) {
            page = topPageLayout;
            rangeEnd = 9;
            rangeStart = 0;
        } else {
            page = bottomPageLayout;
            rangeEnd = 18;
            rangeStart = 9;
        }
        int slotIndex = NO_POSITION;
        int childIndex = NO_POSITION;
        for (int i = rangeStart; i < rangeEnd; i++) {
            if (!cellSlots[i].isVisible()) {
                slotIndex = i;
                childIndex = i >= 9 ? i - 9 : i;
                break;
            }
        }
        if (childIndex == NO_POSITION) {
            if (getActivity() != null) {
                ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), 2131689644, 2);
            }
        } else {
            gridItems.remove(view);
            updateGridWidth();
            gridContainer.removeView(view);
            page.removeView(cellSlots[slotIndex].getGridItem());
            GridItemView cell = createCellCopy(view);
            cellSlots[slotIndex].setGridItem(cell);
            cellSlots[slotIndex].setVisible(true);
            page.addView(cell, childIndex);
            page.getChildAt(childIndex).setY(0.0F);
            page.getChildAt(childIndex).setX(0.0F);
            // The position comes from cellSlots[childIndex], which matches slot childIndex + 9 on
            // the second page.
            page.getChildAt(childIndex).setX(cellSlots[childIndex].getX());
            page.getChildAt(childIndex).setY(cellSlots[childIndex].getY());
            for (int i = gridItems.size() - 1; i >= panelIndex; i--) {
                animateViewTo(gridItems.get(i), slotPositions[i].getTouchX(), 0.0F);
            }
        }
        if (gridItems.isEmpty()) {
            emptyHint.setVisibility(View.VISIBLE);
        }
    }

    private float density;

    private void syncCellTypes() {
        for (int i = 0; i < MAX_GRID; i++) {
            // Must run before any save, because drags and taps replace cell views in cellSlots
            // without updating cellTypes.
            cellTypes[i] = cellSlots[i].getGridItem().getType();
        }
    }

    private GridItemView createGridItemCopy(GridItemView gridItemView) {
        // Panel copy in the shown state, with the same click and long-press handlers as grid
        // cells.
        GridItemView gridItemCopy = new GridItemView(getActivity(), gridItemView.getType(), this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellSize, cellSize);
        params.width = cellSize;
        gridItemCopy.setLayoutParams(params);
        gridItemCopy.setOnClickListener(this);
        gridItemCopy.setOnLongClickListener(this);
        gridItemCopy.applyState(STATE_SHOWN);
        return gridItemCopy;
    }

    private GridItemView createCellCopy(GridItemView gridItemView) {
        // Grid copy in the progress state, which matches edit mode.
        GridItemView newView = new GridItemView(getActivity(), gridItemView.getType(), this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellSize, cellSize);
        params.width = cellSize;
        newView.setLayoutParams(params);
        newView.setOnClickListener(this);
        newView.setOnLongClickListener(this);
        newView.applyState(STATE_PROGRESS);
        return newView;
    }

    private GridItemView createEmptyCell() {
        // Invisible type -1 placeholder that is held only in gridItems and never added to
        // gridContainer.
        GridItemView emptyView = new GridItemView(getActivity(), -1, this);
        emptyView.setType(-1);
        emptyView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, cellSize);
        params.width = cellSize;
        emptyView.setLayoutParams(params);
        return emptyView;
    }

    // Adapter with the two grid pages
    private class MainPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Pages are not created here: instantiateItem returns the existing top or bottom
            // layout found in the container, so the adapter only exposes the two fixed page views.
            return 2;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Any position other than 1 maps to the top page.
            return position != 1 ? container.findViewById(R.id.top_page_layout) : container.findViewById(R.id.bottom_page_layout);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Creates the cells of both grid pages from the saved cell types.
     */
    private void setupMainFragment() {
        // Lays slots out three per row. At index 9 it restarts at row 0 on the second page. x =
        // padding + margin + column * (cellSize + 2 * margin) and y = margin + row * (cellSize + 2
        // * margin); for example, cell 312, margin 8 and padding 48 put index 4 (row 1, column 1)
        // at x 384, y 336.
        float padding = getResources().getDimension(R.dimen.horizontal_main_padding);
        float margin = getResources().getDimension(2131165391);
        int index = 0;
        int column = 0;
        int row = 0;
        int page = 0;
        while (index < MAX_GRID) {
            if (index == 9) {
                column = 0;
                row = 0;
                page = 1;
            }
            if (column == 3) {
                row++;
                column = 0;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellSize, cellSize);
            GridItemView cell = new GridItemView(getActivity(), cellTypes[index], this);
            cell.applyState(3);
            cell.setLayoutParams(params);
            cellSlots[index] = new GridItemPosition();
            cellSlots[index].setGridItem(cell);
            if (page == 0) {
                cellSlots[index].setIndex(0);
            } else {
                cellSlots[index].setIndex(1);
            }
            if (column == 0) {
                cellSlots[index].setX(padding + margin);
            } else {
                cellSlots[index].setX(padding + margin + cellSize * column + margin * 2.0F * column);
            }
            cellSlots[index].setY(cellSize * row + margin + 2.0F * margin * row);
            if (cellTypes[index] != -1) {
                cell.setOnClickListener(this);
                cell.setOnLongClickListener(this);
            } else {
                // Empty slots are placed but kept invisible and unclickable.
                cellSlots[index].setVisible(false);
                cell.setVisibility(View.INVISIBLE);
            }
            if (page == 0) {
                topPageLayout.addView(cell);
            } else {
                bottomPageLayout.addView(cell);
            }
            cell.setX(cellSlots[index].getX());
            cell.setY(cellSlots[index].getY());
            // Filled here without being cleared first, so callers that rebuild the grid clear it
            // beforehand.
            cellViews.put(cellTypes[index], cell);
            index++;
            column++;
        }
    }

    private void showSwitchUserDialog() {
        // Requires network. It expands the balance cell first and passes the current customers
        // list to the dialog, which reports back through selectUser or dismissSwitch.
        if (!isNetworkAvailable()) {
            return;
        }
        if (cellViews.get(0) != null && !cellViews.get(0).isExpanded()) {
            cellViews.get(0).expand();
        }
        DialogFragment dialog = new SwitchUserDialogFragment(this, customers);
        if (getActivity() != null) {
            dialog.show(getActivity().getSupportFragmentManager(), "SwitchUserDialogfragment");
        }
    }

    @Override
    public void selectUser(int position) {
        // A switch starts only when none is pending and a different customer was picked. It goes
        // through STATE_PROGRESS, whose animation end sends the session check. Otherwise it
        // behaves like dismissSwitch.
        if (switchRequestId == -1 && !selectedCustomerId.equals(customers.get(position).get("id"))) {
            selectedIndex = position;
            showTitleState(STATE_PROGRESS, true);
        } else {
            try {
                onExpanded();
                if (!cellViews.get(0).isExpanded()) {
                    cellViews.get(0).expand();
                }
            } catch (Exception ex) {
                ErrorLogger.getInstance().logError(ex);
            }
        }
    }

    @Override
    public void dismissSwitch() {
        try {
            // Starts a balance check and makes sure the balance cell is expanded. A missing cell
            // throws, and the exception is logged.
            onExpanded();
            if (!cellViews.get(0).isExpanded()) {
                cellViews.get(0).expand();
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
        }
    }

    @Override
    public void onExpanded() {
        // Sends a type 1 session check only when neither a balance request nor another check is
        // pending. A 200 reply to it then sends the balance request.
        if (balanceRequestId == -1 && actionRequestId == -1) {
            actionRequestId = requestManager.sendRequest(new CheckSessionRequest(1));
        }
    }

    // Customers available for switching
    private List<HashMap<String, String>> customers;

    @Override
    public void onCollapsed() {
        clearNavigating();
    }

    @Override
    public void onUnavailable() {
        // Uses the same status mapping as handleMenuAction: status 0 opens state 2 with 103,
        // status 2 opens state 1 with 104, and status 3 opens state 3 with 103 after setting the
        // re-check flag. Any other status stores pending action 0 and opens the check-only PIN
        // screen.
        if (AppUserSettings.getInstance().getUserElStatus() == 0) {
            Intent intent = new Intent(getActivity(), PINCodeActivity.class);
            intent.putExtra("pin_code_should_exit", false);
            intent.putExtra("pin_code_activity_state", 2);
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 103);
                getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
            }
            return;
        }
        if (AppUserSettings.getInstance().getUserElStatus() == 2) {
            Intent intent = new Intent(getActivity(), PINCodeActivity.class);
            intent.putExtra("pin_code_should_exit", false);
            intent.putExtra("pin_code_activity_state", 1);
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 104);
                getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
            }
            return;
        }
        if (AppUserSettings.getInstance().getUserElStatus() == 3) {
            AppUserSettings.getInstance().setShouldCheckStateInPinActivity(true);
            Intent intent = new Intent(getActivity(), PINCodeActivity.class);
            intent.putExtra("pin_code_should_exit", false);
            intent.putExtra("pin_code_activity_state", 3);
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 103);
                getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
            }
            return;
        }
        AppUserSettings.getInstance().setNextPendingIbsAction(0);

        // Show the pin dialog
        Intent intent = new Intent(getActivity(), PINCodeActivity.class);
        intent.putExtra("pin_code_check_only", true);
        intent.putExtra("pin_code_should_exit", false);
        try {
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 101);
                getActivity().overridePendingTransition(R.anim.translate_from_right, R.anim.translate_to_left);
            }
        } catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
        }

        // Clear navigation lock
        clearNavigating();
    }

    @Override
    public void onRetry() {
        // Uses the navigation lock so repeated taps open the settings web view only once.
        if (!navigating) {
            markNavigating();
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showFragment(new FragmentSettingsWebView(), null, 2);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Passes the refresh on to MainActivity's header.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideHeaderTexts();
        }
    }

    /** Switches the grid page when a drag comes near the left or right screen edge. */
    private void handleEdgeScroll(DragEvent event) {
        // A point within a quarter cell of either screen edge turns the page. For example, with
        // width 1080 and cell 312, x above 1002 goes forward and x below 78 goes back. After a
        // turn, further turns wait 300 ms.
        if (canChangePage) {
            if (DisplayUtils.getInstance().getScreenWidth() - cellSize / 4 < event.getX()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                canChangePage = false;
            } else if (cellSize / 4 > event.getX()) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                canChangePage = false;
            }
            if (!canChangePage) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canChangePage = true;
                    }
                }, 300L);
            }
        }
    }
}
