/*
 * Settings screen with an entry that checks for an app update, an entry that opens the about page,
 * and a preference view showing the numeric-integration point count from SettingParams. Each time
 * the fragment is shown again, it logs a page event and rewrites that view with the current count.
 * The update check configures the static update agent, registers a listener and then starts the
 * request. The listener closes the loading dialog and, for a user-started check, reports when the
 * installed version is already the newest.
 */
package com.youdao.calculator.fragments;

import android.os.Bundle;
import android.view.View;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.youdao.calculator.R;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.view.PreferenceView;
import com.youdao.tools.NetWorkUtils;
import com.youdao.tools.Toaster;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    @ViewId(R.id.tv_check_update)
    private View mUpdateView;
    @ViewId(R.id.tv_about)
    private View mAboutView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        Stats.doPageEvent("SettingPage");
    }

    @Override
    protected void setListeners() {
        mUpdateView.setOnClickListener(this);
        mAboutView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both entries, so the view id picks the action; the update check
        // started here is always user-started.
        switch (v.getId()) {
            case R.id.tv_check_update:
                checkUpdate(true);
                Stats.doPageEvent("check_for_update_click");
                break;
            case R.id.tv_about:
                IntentManager.startAboutActivity(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Stats.doPageEvent("SettingPage");
            initNIPoints();
        }
    }

    /**
     * Looks the view up on the hosting activity rather than on this fragment's view. Any failure,
     * such as an absent view or one of another type, is caught and only logged.
     */
    private void initNIPoints() {
        try {
            PreferenceView viewNI = (PreferenceView) getActivity().findViewById(R.id.pv_NIntegrate_maxpoints);
            viewNI.setContentValue("" + SettingParams.getNIntePoints());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkUpdate(final boolean isAlert) {
        // Offline, only a toast is shown; no dialog or request is started.
        if (!NetWorkUtils.isNetworkAvailable(getActivity())) {
            Toaster.show(getActivity(), R.string.network_connect_unavailable);
        } else {
            if (isAlert) {
                onShowLoadingDialog();
            }
            // The agent is configured and its listener set before update is called. Updates are
            // allowed on any network, and the agent's own popup appears only when isAlert is true.
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            UmengUpdateAgent.setUpdateAutoPopup(isAlert);
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                    onDismissLoadingDialog();
                    switch (updateStatus) {
                        case 0: // has update
                            if (!isAlert) {}
                            break;
                        case 1: // has no update
                            // getActivity is checked because the answer arrives asynchronously,
                            // and the fragment may be detached by then.
                            if (isAlert && getActivity() != null) {
                                Toaster.show(getActivity(), R.string.about_version_newest);
                            }
                            break;

                        default:

                            break;
                    }
                }
            });

            UmengUpdateAgent.update(getActivity());
        }
    }
}
