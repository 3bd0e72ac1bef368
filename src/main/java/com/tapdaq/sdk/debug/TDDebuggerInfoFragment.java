/*
 * Builds a scrollable debug screen entirely in code; the screen shows Tapdaq SDK details and lets
 * the user change its runtime settings. onCreateView stacks one row per setting in a vertical
 * LinearLayout, separates the rows with one-pixel grey lines, and wraps the stack in a ScrollView.
 * Read-only rows show the SDK version, state, app id and client key. Editable rows write straight
 * to Tapdaq or its config: the user id on a button tap, and the two toggles on every change. Four
 * spinners share one GdprSelectionChangedListener class, whose string key decides which setting a
 * selected position is written to.
 */
package com.tapdaq.sdk.debug;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.TDState;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.network.TMServiceClient;

import java.util.ArrayList;
import java.util.List;

public class TDDebuggerInfoFragment extends Fragment
{
    /**
     * These keys only tag each spinner's listener; within this class they are compared in
     * GdprSelectionChangedListener and passed nowhere else.
     */
    private static final String GDPR_CONSENT_KEY = "GdprConsent";
    private static final String USER_SUBJECT_TO_GDPR_KEY = "UserSubjectToGdpr";
    private static final String AGE_RESTRICTED_USER_KEY = "AgeRestrictedUser";
    private static final String ADMOB_CONTENT_RATING_KEY = "AdMobContentRating";

    /**
     * Backs the content-rating spinner and is also indexed directly by the selected position, so
     * adapter order and array order match by construction.
     */
    private static final String[] ADMOB_CONTENT_RATINGS =
    { "", "G", "PG", "T", "MA" };

    /**
     * Public no-argument constructor so Android can recreate the fragment from saved state.
     */
    public TDDebuggerInfoFragment()
    {

    }

    /**
     * Each value is read once when the view is created; the rows show that snapshot until the view
     * is built again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Root View
        LinearLayout rootLayout = new LinearLayout(getActivity());
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // Title
        TextView mainTitle = new TextView(getActivity());
        mainTitle.setText("Info");
        mainTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mainTitle.setTextSize(22);
        mainTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        // Each row fills the root's width so its right-aligned value reaches the right edge.
        rootLayout.addView(mainTitle, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // SDKVersion
        RelativeLayout sdkVersionLayout = new RelativeLayout(getActivity());
        // This title is added with RelativeLayout's default params rather than
        // getTitleLayoutParams, so it sits top-left instead of vertically centred; the AppId and
        // Client Key rows do the same.
        sdkVersionLayout.addView(createTitle("SDK Version"));
        TextView version = new TextView(getActivity());
        version.setText(Tapdaq.getSDKVersion());
        sdkVersionLayout.addView(version, getItemLayoutParams());
        rootLayout.addView(sdkVersionLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        // Height 1 is in pixels, giving a thin divider; createBreakLine itself sets only the
        // colour.
        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // SDK Status
        RelativeLayout sdkStatusLayout = new RelativeLayout(getActivity());
        sdkStatusLayout
                .addView(createTitle("SDK Status"), getTitleLayoutParams());
        TextView sdkStatus = new TextView(getActivity());
        // TDState.toString turns the current state value into display text.
        sdkStatus.setText(TDState.toString(Tapdaq.getInstance().getState()));
        sdkStatusLayout.addView(sdkStatus, getItemLayoutParams());
        rootLayout.addView(sdkStatusLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // App Id
        RelativeLayout appIdLayout = new RelativeLayout(getActivity());
        appIdLayout.addView(createTitle("AppId"));
        TextView appId = new TextView(getActivity());
        appId.setText(TMServiceClient.GetAppId());
        // Selectable so the id can be copied from the screen.
        appId.setTextIsSelectable(true);
        appIdLayout.addView(appId, getItemLayoutParams());
        rootLayout.addView(appIdLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // Client Key
        RelativeLayout clientKeyLayout = new RelativeLayout(getActivity());
        clientKeyLayout.addView(createTitle("Client Key"));
        TextView clientKey = new TextView(getActivity());
        clientKey.setText(TMServiceClient.GetClientKey());
        clientKey.setTextIsSelectable(true);
        clientKeyLayout.addView(clientKey, getItemLayoutParams());
        rootLayout.addView(clientKeyLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // User Id
        LinearLayout userIdLayout = new LinearLayout(getActivity());
        // Uses a horizontal LinearLayout instead of a RelativeLayout so the edit box can stretch
        // between title and button by weight.
        userIdLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView userIdTitle = createTitle("UserId");
        userIdTitle.setSingleLine();
        // Weight 0 keeps the title from taking extra space; the remaining width is divided by the
        // weights set on the edit box and the button.
        userIdLayout.addView(userIdTitle, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f));
        // Final so the Set button's listener can read it when clicked.
        final EditText userId = new EditText(getActivity());
        userId.setText(Tapdaq.getInstance().config().getUserId());
        userIdLayout.addView(userId, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.7f));
        Button button = new Button(getActivity());
        button.setId(Utils.generateViewId());
        button.setText("Set");
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the text at tap time, so typing alone changes nothing until Set is
                // pressed.
                Tapdaq.getInstance().setUserId(getActivity(), userId.getText()
                        .toString());
            }
        });
        userIdLayout.addView(button, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.1f));
        rootLayout.addView(userIdLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // Forward User Id
        RelativeLayout forwardUserIdLayout = new RelativeLayout(getActivity());
        forwardUserIdLayout.addView(createTitle("Forward UserId"),
                getTitleLayoutParams());
        ToggleButton forwardIdToggleButton = new ToggleButton(getActivity());
        // The initial state comes from config before the listener is attached, so this setChecked
        // does not write back to config.
        forwardIdToggleButton.setChecked(Tapdaq.getInstance().config()
                .shouldForwardUserId());
        forwardIdToggleButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked)
                    {
                        // Each toggle writes to config immediately, with no confirm step.
                        Tapdaq.getInstance().config()
                                .setForwardUserId(isChecked);
                    }
                });
        forwardUserIdLayout.addView(forwardIdToggleButton, getItemLayoutParams());
        rootLayout.addView(forwardUserIdLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // Auto Reload Ad(s)
        RelativeLayout autoReloadAdLayout = new RelativeLayout(getActivity());
        autoReloadAdLayout.addView(createTitle("Auto Reload"),
                getTitleLayoutParams());
        ToggleButton autoReloadAdsToggleButton = new ToggleButton(getActivity());
        autoReloadAdsToggleButton.setChecked(Tapdaq.getInstance().config()
                .shouldAutoReloadAds());
        autoReloadAdsToggleButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked)
                    {
                        Tapdaq.getInstance().config()
                                .setAutoReloadAds(isChecked);
                    }
                });
        autoReloadAdLayout.addView(autoReloadAdsToggleButton, getItemLayoutParams());
        rootLayout.addView(autoReloadAdLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // User Subject to GDPR
        RelativeLayout gdprUserSubjectToTitleLayout = new RelativeLayout(
                getActivity());
        gdprUserSubjectToTitleLayout.addView(
                createTitle("User Subject To GDPR"), getTitleLayoutParams());
        // The listener is attached before the adapter and selection are set, so the initial
        // selection may also reach it and write the current value back.
        Spinner gdprUserSubjectToSpinner = new Spinner(getActivity());
        gdprUserSubjectToSpinner
                .setOnItemSelectedListener(new GdprSelectionChangedListener(
                        USER_SUBJECT_TO_GDPR_KEY));
        // Order matters: setSelection below uses a status's getValue() as a list position, and the
        // listener turns a position back into a status with STATUS.valueOf, so FALSE, TRUE and
        // UNKNOWN must sit at the positions those values give.
        List<String> gdprUserSubjectToSelectionValues = new ArrayList<>();
        gdprUserSubjectToSelectionValues.add(STATUS.FALSE.toString());
        gdprUserSubjectToSelectionValues.add(STATUS.TRUE.toString());
        gdprUserSubjectToSelectionValues.add(STATUS.UNKNOWN.toString());

        // One adapter is shared by all three status spinners, so changing this list changes all
        // three.
        ArrayAdapter<String> gdprAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item,
                gdprUserSubjectToSelectionValues);
        gdprAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gdprUserSubjectToSpinner.setAdapter(gdprAdapter);
        // This status is read through Tapdaq with the activity, while consent and age restriction
        // are read from config.
        gdprUserSubjectToSpinner.setSelection(Tapdaq.getInstance()
                .isUserSubjectToGDPR(getActivity()).getValue());
        gdprUserSubjectToTitleLayout.addView(gdprUserSubjectToSpinner,
                getItemLayoutParams());
        rootLayout.addView(gdprUserSubjectToTitleLayout,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // GDPR Consent
        RelativeLayout gdprTitleLayout = new RelativeLayout(getActivity());
        gdprTitleLayout.addView(createTitle("Consent"), getTitleLayoutParams());
        Spinner gdprSpinner = new Spinner(getActivity());
        gdprSpinner
                .setOnItemSelectedListener(new GdprSelectionChangedListener(
                        GDPR_CONSENT_KEY));
        gdprSpinner.setAdapter(gdprAdapter);
        gdprSpinner.setSelection(Tapdaq.getInstance().config().getConsenStatus()
                .getValue());
        gdprTitleLayout.addView(gdprSpinner, getItemLayoutParams());
        rootLayout.addView(gdprTitleLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // Age Restricted User
        RelativeLayout ageRestrictedTitleLayout = new RelativeLayout(
                getActivity());
        ageRestrictedTitleLayout.addView(
                createTitle("Age Restricted User"), getTitleLayoutParams());
        Spinner ageRestrictedSpinner = new Spinner(getActivity());
        ageRestrictedSpinner
                .setOnItemSelectedListener(new GdprSelectionChangedListener(
                        AGE_RESTRICTED_USER_KEY));
        ageRestrictedSpinner.setAdapter(gdprAdapter);
        ageRestrictedSpinner.setSelection(Tapdaq.getInstance().config()
                .getAgeRestrictedUserStatus().getValue());
        ageRestrictedTitleLayout.addView(ageRestrictedSpinner,
                getItemLayoutParams());
        rootLayout.addView(ageRestrictedTitleLayout,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        rootLayout.addView(createBreakLine(), new LayoutParams(
                LayoutParams.MATCH_PARENT, 1));

        // AdMob Content Rating
        RelativeLayout adMobContentRatingTitleLayout = new RelativeLayout(
                getActivity());
        adMobContentRatingTitleLayout.addView(createTitle("AdMob Content Rating"),
                getTitleLayoutParams());
        Spinner adMobContentRatingSpinner = new Spinner(getActivity());
        adMobContentRatingSpinner
                .setOnItemSelectedListener(new GdprSelectionChangedListener(
                        ADMOB_CONTENT_RATING_KEY));
        ArrayAdapter<String> adMobContentratingAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item,
                ADMOB_CONTENT_RATINGS);
        adMobContentratingAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adMobContentRatingSpinner.setAdapter(adMobContentratingAdapter);
        // Selects the configured rating by finding its string in the adapter.
        adMobContentRatingSpinner.setSelection(adMobContentratingAdapter
                .getPosition(Tapdaq.getInstance().config()
                        .getAdMobContentRating()));
        adMobContentRatingTitleLayout.addView(adMobContentRatingSpinner,
                getItemLayoutParams());
        rootLayout.addView(adMobContentRatingTitleLayout,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The ScrollView lets the rows run past the screen height.
        ScrollView scrollView = new ScrollView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Margins are in pixels, 4 on each side; FrameLayout params fit because ScrollView lays
        // its child out as a FrameLayout.
        layoutParams.setMargins(4, 4, 4, 4);

        scrollView.addView(rootLayout, layoutParams);

        return scrollView;
    }

    /**
     * Each title gets a generated view id.
     */
    private TextView createTitle(String title)
    {
        TextView textView = new TextView(getActivity());
        textView.setTextSize(18);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(title);
        textView.setId(Utils.generateViewId());
        return textView;
    }

    /**
     * Only the colour is set here; callers give the divider its one-pixel height.
     */
    private View createBreakLine()
    {
        FrameLayout breakLine = new FrameLayout(getActivity());
        breakLine.setBackgroundColor(Color.GRAY);
        return breakLine;
    }

    /**
     * Centres a title vertically in its row; horizontally it stays at the left by default.
     */
    private ViewGroup.LayoutParams getTitleLayoutParams()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        return layoutParams;
    }

    /**
     * Right-aligns a value and centres it vertically, returning a new instance on each call.
     */
    private ViewGroup.LayoutParams getItemLayoutParams()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        return layoutParams;
    }

    /**
     * Spinner listener bound to one setting by mType; onCreateView creates each instance with one
     * of the four key constants.
     */
    private class GdprSelectionChangedListener implements
            Spinner.OnItemSelectedListener
    {
        /**
         * One of the four key constants, compared case-insensitively below.
         */
        private String mType;

        GdprSelectionChangedListener(String type)
        {
            mType = type;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id)
        {
            // STATUS.valueOf(int) maps the spinner position back to a status, which relies on the
            // list order set up in onCreateView.
            if (mType.equalsIgnoreCase(USER_SUBJECT_TO_GDPR_KEY))
            {
                Tapdaq.getInstance().setUserSubjectToGDPR(getActivity(),
                        STATUS.valueOf(position));
            }
            else if (mType.equalsIgnoreCase(GDPR_CONSENT_KEY))
            {
                // The position maps back to its status, so an UNKNOWN consent stays unknown.
                Tapdaq.getInstance().config().setConsentStatus(STATUS.valueOf(position));
            }
            else if (mType.equalsIgnoreCase(AGE_RESTRICTED_USER_KEY))
            {
                // As with consent, UNKNOWN stays unknown.
                Tapdaq.getInstance().config().setAgeRestrictedUserStatus(STATUS.valueOf(position));
            }
            else if (mType.equalsIgnoreCase(ADMOB_CONTENT_RATING_KEY))
            {
                // Indexes the same array that backs this spinner's adapter, so position 2 writes
                // ADMOB_CONTENT_RATINGS[2], "PG".
                Tapdaq.getInstance().config().setAdMobContentRating(ADMOB_CONTENT_RATINGS[position]);
            }
            else
            {
                // Reached only if a listener is built with a key other than the four constants.
                TLog.error("Unknown Selection");
            }
        }

        /**
         * Clearing the selection leaves the current setting unchanged.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    }
}
