/*
 * Loads the stored customer maps, shows their "name" values and waits for a tap. A tap sends a
 * ChangeCustomerRequest through the shared RequestManager and keeps the request id. A local
 * broadcast receiver watches completed requests and hands the matching one to
 * processChangeResponse. That method reads the response code, frees the request and, on 200,
 * rewrites each customer's "current" flag before saving.
 */
package lt.lanlelin.luminor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.user.AppUserSettings;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.requests.ChangeCustomerRequest;
import lt.lanlelin.luminor.requests.RequestManager;

/**
 * Lists the stored customers; a tap makes that customer the current one on the server
 * (PINCodeActivity, request 105). Returns RESULT_OK once the server took the choice, so the
 * caller reloads the quick balance; back returns RESULT_CANCELED.
 */
public class ChooseAccountActivity extends FragmentActivity {

    private final RequestManager requestManager = AppContext.getInstance().getRequestManager();
    private List<HashMap<String, String>> customers;
    private String chosenId = "";
    /**
     * -1 means no change request is pending. While one is, further taps are ignored.
     */
    private long changeRequestId = -1;

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RequestManager announces every completed request, so only the broadcast carrying the
            // pending request's id is handled here.
            if (intent.getLongExtra("lt.lanlelin.luminor.requests.RequestManager.requestIdExtra", -1) == changeRequestId) {
                processChangeResponse(changeRequestId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_account);
        ((TextView) findViewById(R.id.choose_account_title)).setText(AppContext.getInstance().getLocalizedText(R.string.activity_pinCode_choose_account));

        customers = AppUserSettings.getInstance().getCustomers();
        List<String> names = new ArrayList<>();
        // Names are added in list order, so a tapped position indexes the same map in customers.
        for (HashMap<String, String> customer : customers) {
            names.add(customer.get("name"));
        }
        ListView list = (ListView) findViewById(R.id.choose_account_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> chooseCustomer(position));

        // Paired with the unregister in onDestroy. A completion that arrives after that is not
        // seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver, new IntentFilter("lt.lanlelin.luminor.requests.RequestManager.requestCompletedAction"));
    }

    private void chooseCustomer(int position) {
        if (changeRequestId != -1) {
            return;
        }
        if (!AppContext.getInstance().isNetworkAvailable()) {
            lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(this, getLayoutInflater(), R.string.activation_check_network, 2);
            return;
        }
        // Kept until the response arrives, because the "current" flags are set from it.
        chosenId = customers.get(position).get("id");
        changeRequestId = requestManager.sendRequest(new ChangeCustomerRequest(chosenId));
    }

    private void processChangeResponse(long requestId) {
        // Cleared first, so after a failed answer the user can tap again.
        changeRequestId = -1;
        int result = requestManager.getResponseCode(requestId);
        // The code is read before release, since it is fetched by the same id.
        requestManager.releaseRequest(requestId);
        if (result == 200) {
            for (HashMap<String, String> customer : customers) {
                // The chosen id gets "yes" and every other customer gets "no".
                customer.put("current", chosenId.equals(customer.get("id")) ? "yes" : "no");
            }
            AppUserSettings.getInstance().saveCustomers(customers);
            setResult(RESULT_OK);
            finish();
        } else {
            // On any code other than 200, the screen stays open and only shows the error toast.
            lt.lanlelin.luminor.custom.ToastHelper.showOrUpdateToast(getApplicationContext(), getLayoutInflater(), R.string.activity_pinCode_pin_error, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
    }
}
