/*
 * Shows a settings page where the user edits a display name and a debug flag, reads the app
 * version, and can start an upgrade when a newer package is offered. onCreateView inflates the
 * layout and builds a spinner animation. onActivityCreated wires the listeners, loads current
 * values from the activity's SettingsManager and, when online, starts an OTA query. Edits only
 * reveal the Save button, and the shared click listener either restores stored values and goes
 * back, or saves through SettingsManager, pushes the name to the sender service and goes back. The
 * query result lands in mOtaInfo, which the upgrade button later reads.
 */
package com.britevel.sender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.britevel.appupgrade.OtaGsonPrimitives;
import com.britevel.appupgrade.OtaPackageQuery;

public class SettingsFragment extends BaseFragment {
        private static final String TAG = "SettingsFragment";

    private View mViewRoot = null;

    private MainActivity mMainActivity;
    private Context mContext;
    private WpsPageTitleView mWpsPageTitleView;

    private SettingsManager mSettingsManager;

    private TextView mSaveButton;
    private EditText mUserNameText;
    private Button mUpdateButton;
    private SwitchCompat mDebugSwitch;

    private ConstraintLayout mLoadingLayout;
    private ImageView mLoadingView;

    private Animation mLoadingAnimation;

    /**
     * Filled by a successful OTA query with the first matching package that needs an upgrade;
     * empty strings mean none was found, which keeps the upgrade button from being shown and makes
     * its click do nothing.
     */
    private OtaInfo mOtaInfo = new OtaInfo();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainActivity = (MainActivity)getActivity();
        mContext = getContext();

        mViewRoot = inflater.inflate(R.layout.settings_page, container, false);

        mWpsPageTitleView = mViewRoot.findViewById(R.id.settings_page_top_menu);

        mUserNameText = mViewRoot.findViewById(R.id.settings_display_name_text) ;
        mUpdateButton = mViewRoot.findViewById(R.id.settings_upgrade_ota_button);
        mDebugSwitch = mViewRoot.findViewById(R.id.settings_developer_debug_switch);

        mLoadingLayout = mViewRoot.findViewById(R.id.settings_loading_layout);
        mLoadingView = mViewRoot.findViewById(R.id.settings_loading_image);

        // Turns from 0 to 360 degrees around the view's own centre (pivots at half its width and
        // height), one turn per 1000 ms, repeating until stopped; it is started on mLoadingView
        // when a query begins.
        mLoadingAnimation = new RotateAnimation(
                0.0f,360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setDuration(1000);
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);

        return mViewRoot;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every later save and revert goes through this manager; its getSettingsInfo returns
        // copies, so edits reach storage only through updateSettingsInfo.
        mSettingsManager = mMainActivity.getSettingsManager();

        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.LEFT_IMAGE_BUTTON, btnClickListener);
        mWpsPageTitleView.setButtonOnClickListener(WpsPageTitleView.RIGHT_TEXT_BUTTON, btnClickListener);
        mSaveButton = (TextView) mWpsPageTitleView.getButton(WpsPageTitleView.RIGHT_TEXT_BUTTON);
        // Save stays hidden until a name edit or a switch change reveals it; no code here hides it
        // again while the page is shown.
        mSaveButton.setVisibility(View.GONE);

        // add for button on click
        mUpdateButton.setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.settings_about_oss_button).setOnClickListener(btnClickListener);

        mUserNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Compared against the stored name, so the setUserName calls below and in the
                    // Back case, which put the stored name into the field, do not reveal Save.
                    if(!s.toString().equals(mMainActivity.getSettingsManager().getSettingsInfo().USER_NAME)){
                            mSaveButton.setVisibility(View.VISIBLE);
                    }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        // add for switch
        mDebugSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                // Any change of the switch reveals Save, even switching back to the stored value.
                mSaveButton.setVisibility(View.VISIBLE);

        });

        SettingsManager.SettingsInfo info = mMainActivity.getSettingsManager().getSettingsInfo();

        // developer options are always hidden
        hideDeveloperOption();

        // Without a network the query is skipped, so mOtaInfo stays empty and the upgrade button
        // is not made visible here.
        if(Utilities.isNetworkConnected() ){
            queryOTAInfo();
        }

        // Values are filled after the listeners are attached; the name passes the equality check
        // above, so loading it leaves Save hidden.
        setUserName(info.USER_NAME);
        setSwVersion(info.SW_VERSION);
        setDebugMode(info.IS_DEBUG_MODE);
    }
    /**
     * Shared by the two title bar buttons, the upgrade button and the OSS button; each case acts
     * by view id, and every click, matched or not, ends by collapsing the soft keyboard for the
     * focused view.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.ptv_left_button:
                        Log.d(TAG,"ptv_left_button");
                        // Back discards edits by writing the stored name and debug flag back into
                        // the widgets before asking the activity to return to the main page.
                        SettingsManager.SettingsInfo info = mSettingsManager.getSettingsInfo();
                        setUserName(info.USER_NAME);
                        setDebugMode(info.IS_DEBUG_MODE);
                        mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                case R.id.ptv_right_text:
                        Log.d(TAG,"ptv_right_text");
                        // Starts from a copy of the stored settings, so fields this page does not
                        // edit, such as the menu list, are saved unchanged.
                        SettingsManager.SettingsInfo newInfo = mSettingsManager.getSettingsInfo();
                        newInfo.USER_NAME = mUserNameText.getText().toString();
                        newInfo.IS_DEBUG_MODE = mDebugSwitch.isChecked();
                        mSettingsManager.updateSettingsInfo(newInfo);
                        // update sender service info
                        if(mMainActivity.getSenderBinder().getConnectionStatus() == SenderService.CONNECTION_STATUS_JOINED) {
                            // The name is pushed only while the service reports the joined state;
                            // otherwise it is only stored.
                            mMainActivity.getSenderBinder().updateSenderInfo(SenderManager.INFO_TYPE_USERNAME, newInfo.USER_NAME);
                        }
                        mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                case R.id.settings_about_oss_button:
                        Log.d(TAG,"settings_about_oss_button");
                        mMainActivity.sendBroadcast(new Intent("com.britevel.sender.action.ACTION_POP_OSS_PAGE"));
                    break;

                case R.id.settings_upgrade_ota_button:
                        Log.d(TAG,"settings_upgrade_ota_button");
                        // An empty package name means no newer package was found or the query has
                        // not finished, so the click does nothing.
                        if(!mOtaInfo.packageName.isEmpty()){
                            Utilities.showOtaDialog(mContext, mMainActivity,
                                    mOtaInfo.packageName, mOtaInfo.versionName, mOtaInfo.uri, mOtaInfo.checksum);

                        }
                    break;

                default:
                    break;
            }
            Utilities.collapseSoftKeyboardByView(mMainActivity.getCurrentFocus());
        }
    };

    private void hideDeveloperOption() {
            // Visibility is set on a copy of the layout's constraints and applied back with
            // applyTo, which writes the copied constraints and these GONE states onto the children
            // together.
            ConstraintSet set = new ConstraintSet();
            ConstraintLayout constraintLayout = mViewRoot.findViewById(R.id.settings_page_cl);
            set.clone(constraintLayout);

            set.setVisibility(R.id.settings_page_horizontal_splitter_5,View.GONE);
            set.setVisibility(R.id.settings_developer_debug,View.GONE);
            set.setVisibility(R.id.settings_developer_debug_switch,View.GONE);

        set.applyTo(constraintLayout);
    }

    private void setUserName(String userName) {
        mUserNameText.setText(userName);
    }

    private void setSwVersion(String swVersion) {

        TextView versionView = mViewRoot.findViewById(R.id.settings_about_version_text);
        versionView.setText(swVersion);
    }

    private void setDebugMode(boolean isDebugMode) {

        mDebugSwitch.setChecked(isDebugMode);
    }

    private void queryOTAInfo() {
        Log.d(TAG,"queryOTAInfo");

        // The customer id depends on the build type; any build type other than develop or official
        // release returns before the spinner is shown or a query is sent.
        String cstmId = "";
        int buildType = Utilities.getSwType();
        if(buildType == Utilities.SW_TYPE_DEVELOP){
            cstmId = "YOUR_SIT_CUSTOMER_ID";
        }else if(buildType == Utilities.SW_TYPE_OFFICIAL_RELEASE){
            cstmId = "YOUR_RELEASE_CUSTOMER_ID";
        }else{
            return;
        }

        final String  token = "CCP-API-KEY YOUR_API_KEY:YOUR_API_SECRET ";
        // Each view change in this listener is posted to the view's UI thread queue, so it is
        // applied there whichever thread the query calls back on.
        OtaPackageQuery query = new OtaPackageQuery(cstmId,token, new OtaPackageQuery.QueryStatusListener() {
            @Override
            public void onQueryFailure() {
                Log.i(TAG, "onQueryFailure");
                mLoadingLayout.post(() -> mLoadingLayout.setVisibility(View.GONE));
            }

            @Override
            public void onQuerySuccess(OtaGsonPrimitives info) {
                Log.i(TAG, "onQuerySuccess");

                mLoadingLayout.post(() -> mLoadingLayout.setVisibility(View.GONE));


                if(info.getProduct() != null){
                    Log.i(TAG, "-----product name: " + info.getProduct().getName());
                }

                if(info.getFirmware() != null){
                    Log.i(TAG, "-----firmware name: " +  info.getFirmware().getName());
                }

                if(info.getSoftwares()  != null) {
                    for(OtaGsonPrimitives.SoftwareObj sw : info.getSoftwares()) {

                        Log.i(TAG, "-----software package name : " + sw.getPackageName());
                        Log.i(TAG, "-----software name: " + sw.getName());
                        Log.i(TAG, "-----software version: " + sw.getVersion());
                        Log.i(TAG, "-----software package size: " + sw.getPackageSize());
                        Log.i(TAG, "-----software checksum: " + sw.getChecksum());
                        Log.i(TAG, "-----software url: " + sw.getUri());

                        // Only an entry whose package name equals this build's package and whose
                        // version isNeedUpgrade accepts is taken; the break keeps the first such
                        // entry.
                        if(sw.getPackageName().equals(Utilities.getPackageNameWithBuildType()) ) {
                                if(Utilities.isNeedUpgrade(sw.getVersion())) {
                                    mOtaInfo.versionName = sw.getVersion();
                                    mOtaInfo.packageName = sw.getPackageName();
                                    mOtaInfo.uri = sw.getUri();
                                    mOtaInfo.checksum = sw.getChecksum();
                                    break;
                                }
                        }
                    }
                }
                // versionName is non-empty only if a match was stored above, for example an entry
                // with this package and a newer version, and that is what reveals the upgrade
                // button.
                if(!mOtaInfo.versionName.isEmpty()){
                    mUpdateButton.post(() -> mUpdateButton.setVisibility(View.VISIBLE));
                }
            }
        });

        // The spinner is posted before the query is sent; both callbacks post a hide of the same
        // layout.
        mLoadingLayout.post(() -> {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(mLoadingAnimation);
        });
        query.sendOtaInfoQuery();
    }

    /**
     * Plain holder whose four fields start empty and are set together by a successful match.
     */
    class OtaInfo{
        public String packageName   = "";
        public String versionName   = "";
        public String uri           = "";
        public String checksum      = "";
    }
}
