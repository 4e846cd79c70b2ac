/*
 * Shows a Google Street View panorama at the coordinates passed in the "latitude" and "longitude"
 * arguments. The panorama fragment is created only when this fragment's enter animation ends, and
 * it is added to the activity's fragment manager in the R.id.content container. Five seconds after
 * the view is created, the panorama is checked: if it has no location or links, a toast is shown
 * and the screen goes back. onDestroyView cancels that check and removes the panorama fragment.
 */
package lt.lanlelin.luminor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.R;
import lt.lanlelin.luminor.activities.MainActivity;
import lt.lanlelin.luminor.custom.ToastHelper;
import lt.lanlelin.luminor.utils.ErrorLogger;

public class StreetViewFragment extends Fragment implements RefreshListener {

    /**
     * Stays null if reading the arguments failed, in which case addStreetView creates nothing.
     */
    private LatLng position;
    private StreetViewPanorama panoramaInfo;
    /**
     * Added through the activity's fragment manager rather than the child manager, so
     * onDestroyView has to remove it explicitly.
     */
    private SupportStreetViewPanoramaFragment streetView;
    private View rootView = null;
    private RelativeLayout container;
    private Handler handler;

    //new instance
    public static StreetViewFragment newInstance() {
        return new StreetViewFragment();
    }

    /*
     * Refresh callback
     * -------------------------------------------- */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRefresh() {
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setToolbarTitle(AppContext.getInstance().getLocalizedText(R.string.pin_details_title), "");
        } catch (Exception ignored) { }
    }

    /*
     * Implementation
     * -------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps position and the other fields when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While the app is in the foreground, the zero-length enter animation ends right away, so
        // its listener creates the panorama with no visible delay. Exit animations get no
        // listener.
        if(AppContext.isInForeground()) {
            Animation animation = new Animation() {};
            animation.setDuration(0);
            if(enter) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //create street view when page animation ends
                        addStreetView();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            return animation;
        }

        Animation animation;
        // Scale animations are used while the app is visible. Otherwise an empty AnimationSet is
        // returned, and since the panorama is only created when the enter animation ends, none is
        // created on that path.
        if(AppContext.getInstance().isVisible()) {
            if(enter) {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_vertical_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //create street view when page animation ends
                        addStreetView();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_vertical_out);
            }
        } else {
            animation = null;
        }

        // Wraps the chosen animation in a set; the set is empty when the animation is null.
        AnimationSet animSet = new AnimationSet(true);
        if(animation != null) animSet.addAnimation(animation);

        // Whenever AppContext reports a pending sync, it is told the request has finished each
        // time an animation is built on this path.
        if(AppContext.getInstance().isPendingSync()) {
            AppContext.getInstance().onRequestFinished();
        }

        return (animSet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any failure here, such as missing arguments, is ignored; position then stays null and
        // the inflated view, if any, is still returned.
        try {
            rootView = inflater.inflate(R.layout.fragment_streetview, container, false);

            //initialize container
            this.container = rootView.findViewById(R.id.content);

            //read position arguments
            Bundle args = getArguments();
            // Bundle.getDouble returns 0.0 for a missing key.
            double latitude = args.getDouble("latitude");
            double longitude = args.getDouble("longitude");
            position = new LatLng(latitude, longitude);
        } catch (Exception ignored) {

        }

        return rootView;
    }

    //on destroy view
    @Override
    public void onDestroyView() {
        // Removes the delayed panorama check so it cannot run after the view is gone.
        if(handler != null) handler.removeCallbacksAndMessages(null);

        if(streetView != null) {
            FragmentManager fragmentManager = getFragmentManager();
            // The panorama fragment is found by its id in this fragment's manager before it is
            // removed.
            Fragment streetViewFragment = (Fragment) fragmentManager.findFragmentById(streetView.getId());

            if (streetViewFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(streetViewFragment).commit();
            }
        }

        super.onDestroyView();
    }

    //show error when no street view panorama is found
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // After 5000 ms the panorama is requested. If streetView has not been created by then,
            // the resulting exception is ignored and no check happens.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getStreetView(StreetViewFragment.this).getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
                            @Override
                            public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                                if (getActivity() == null) return;
                                StreetViewPanoramaLocation panoramaLocation = panorama.getLocation();
                                // A panorama with no location or no links means there is no
                                // imagery at the position. The screen goes back only if the
                                // fragment in R.id.street_view_fragment is a StreetViewFragment,
                                // so no other screen is closed.
                                if (panoramaLocation == null || panoramaLocation.links == null) {
                                    ToastHelper.showOrUpdateToast(getActivity(), getActivity().getLayoutInflater(), R.string.message_street_view_no_images, 2);

                                    if(getActivity().getSupportFragmentManager().findFragmentById(R.id.street_view_fragment) instanceof StreetViewFragment) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            }
                        });
                    } catch(Exception ignored) {
                    }
                }
            }, 5000);
        } catch(Exception ignored) {
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void addStreetView() {
        if (position != null) {
            try {
                streetView = SupportStreetViewPanoramaFragment.newInstance(new StreetViewPanoramaOptions().position(position));
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content, streetView).commit();
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            }
        }
    }

    //getters and setters
    static SupportStreetViewPanoramaFragment getStreetView(StreetViewFragment fragment) {
        return fragment.streetView;
    }

    static void setStreetView(StreetViewFragment fragment, SupportStreetViewPanoramaFragment streetView) {
        fragment.streetView = streetView;
    }

    static LatLng getPosition(StreetViewFragment fragment) {
        return fragment.position;
    }
}
