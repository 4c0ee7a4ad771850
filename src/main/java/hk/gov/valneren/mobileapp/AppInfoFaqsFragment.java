/*
 * Wires thirteen FAQ rows to web pages through showPage from BaseFragment. onCreateView inflates
 * the layout and calls initViews, which finds every row and fills thirteen URL fields from one
 * language branch. Each row's click handler reads its field when tapped. The fragment records page
 * 13 in AppState on creation, swaps to tab fragment 4 on resume when the language code and the
 * device language differ, and clears the background of AppState.currentView on destroy.
 */
package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

/**
 * FAQ screen of thirteen topic rows, each opening its own page. Unlike the other information
 * screens it has no description text and applies no font size, so onResume() only checks the language.
 */
public class AppInfoFaqsFragment extends BaseFragment {

    // Must be implemented by the hosting activity
    public interface AppInfoFaqsListener {
    }

    /**
     * One page address per FAQ row. All thirteen are written together by a single language branch
     * in initViews and stay null until it runs; the click handlers read them at tap time.
     */
    String topTenEnquiriesUrl, visasUrl, identityCardsUrl, rightOfAbodeUrl, travelDocumentsUrl, chineseNationalityUrl, birthsAndDeathsUrl, marriageRegistrationUrl, immigrationClearanceUrl, onlineServicesUrl, enforcementUrl, eChannelUrl, othersUrl;
    View rootView;
    /**
     * Each row gets one click handler in onCreateView, paired with the URL field of the same
     * topic.
     */
    TableRow topTenEnquiriesRow, visasRow, identityCardsRow, rightOfAbodeRow, travelDocumentsRow, chineseNationalityRow, birthsAndDeathsRow, marriageRegistrationRow, immigrationClearanceRow, onlineServicesRow, enforcementRow, eChannelRow, othersRow;

    /**
     * Non-null only between onAttach and onDetach; the interface declares no methods, so nothing
     * is called on it here.
     */
    private AppInfoFaqsListener listener;

    /**
     * Needs rootView inflated first, since all thirteen lookups go through it; it also resets the
     * activity title each time the view is created.
     */
    private void initViews() {
        getActivity().setTitle(getString(R.string.activity_title));

        // A missing id gives null here, and the first setOnClickListener on that row then throws
        // into the catch in onCreateView.
        topTenEnquiriesRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblTopTenEnquiries);
        visasRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblVisas);
        identityCardsRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblIdentityCards);
        rightOfAbodeRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblRightofAbode);
        travelDocumentsRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblTravelDocuments);
        chineseNationalityRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblChineseNationality);
        birthsAndDeathsRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblBirthsandDeathsRegistration);
        marriageRegistrationRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblMarriageRegistration);
        immigrationClearanceRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblImmigrationClearance);
        onlineServicesRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblOnlineServices);
        enforcementRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblEnforcement);
        eChannelRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblEChannelforVisitors);
        othersRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblOthers);

        // 0 selects the EN pages, 1 the ZH pages, anything else the CN pages
        if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 0) {
            // English branch, taken for setting 0; for example, a setting of 0 leaves visasUrl
            // holding the Faqs_Visas_URL_EN string.
            topTenEnquiriesUrl = getResources().getString(R.string.Faqs_TopTenEnquiries_URL_EN);
            visasUrl = getResources().getString(R.string.Faqs_Visas_URL_EN);
            identityCardsUrl = getResources().getString(R.string.Faqs_IdentityCards_URL_EN);
            rightOfAbodeUrl = getResources().getString(R.string.Faqs_RightofAbode_URL_EN);
            travelDocumentsUrl = getResources().getString(R.string.Faqs_TravelDocuments_URL_EN);
            chineseNationalityUrl = getResources().getString(R.string.Faqs_ChineseNationality_URL_EN);
            birthsAndDeathsUrl = getResources().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_EN);
            marriageRegistrationUrl = getResources().getString(R.string.Faqs_MarriageRegistration_URL_EN);
            immigrationClearanceUrl = getResources().getString(R.string.Faqs_ImmigrationClearance_URL_EN);
            onlineServicesUrl = getResources().getString(R.string.Faqs_OnlineServices_URL_EN);
            enforcementUrl = getResources().getString(R.string.Faqs_Enforcement_URL_EN);
            eChannelUrl = getResources().getString(R.string.Faqs_EChannelforVisitors_URL_EN);
            othersUrl = getResources().getString(R.string.Faqs_Others_URL_EN);
        } else if (AppUtils.getLanguageSetting(getActivity(), AppState.preferences) == 1) {
            // Reached for setting 1 only; the setting is read a second time for this test.
            topTenEnquiriesUrl = getResources().getString(R.string.Faqs_TopTenEnquiries_URL_ZH);
            visasUrl = getResources().getString(R.string.Faqs_Visas_URL_ZH);
            identityCardsUrl = getResources().getString(R.string.Faqs_IdentityCards_URL_ZH);
            rightOfAbodeUrl = getResources().getString(R.string.Faqs_RightofAbode_URL_ZH);
            travelDocumentsUrl = getResources().getString(R.string.Faqs_TravelDocuments_URL_ZH);
            chineseNationalityUrl = getResources().getString(R.string.Faqs_ChineseNationality_URL_ZH);
            birthsAndDeathsUrl = getResources().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_ZH);
            marriageRegistrationUrl = getResources().getString(R.string.Faqs_MarriageRegistration_URL_ZH);
            immigrationClearanceUrl = getResources().getString(R.string.Faqs_ImmigrationClearance_URL_ZH);
            onlineServicesUrl = getResources().getString(R.string.Faqs_OnlineServices_URL_ZH);
            enforcementUrl = getResources().getString(R.string.Faqs_Enforcement_URL_ZH);
            eChannelUrl = getResources().getString(R.string.Faqs_EChannelforVisitors_URL_ZH);
            othersUrl = getResources().getString(R.string.Faqs_Others_URL_ZH);
        } else {
            // Fallback for every other value, for example 2 or -1, so any setting still yields a
            // full set of CN addresses.
            topTenEnquiriesUrl = getResources().getString(R.string.Faqs_TopTenEnquiries_URL_CN);
            visasUrl = getResources().getString(R.string.Faqs_Visas_URL_CN);
            identityCardsUrl = getResources().getString(R.string.Faqs_IdentityCards_URL_CN);
            rightOfAbodeUrl = getResources().getString(R.string.Faqs_RightofAbode_URL_CN);
            travelDocumentsUrl = getResources().getString(R.string.Faqs_TravelDocuments_URL_CN);
            chineseNationalityUrl = getResources().getString(R.string.Faqs_ChineseNationality_URL_CN);
            birthsAndDeathsUrl = getResources().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_CN);
            marriageRegistrationUrl = getResources().getString(R.string.Faqs_MarriageRegistration_URL_CN);
            immigrationClearanceUrl = getResources().getString(R.string.Faqs_ImmigrationClearance_URL_CN);
            onlineServicesUrl = getResources().getString(R.string.Faqs_OnlineServices_URL_CN);
            enforcementUrl = getResources().getString(R.string.Faqs_Enforcement_URL_CN);
            eChannelUrl = getResources().getString(R.string.Faqs_EChannelforVisitors_URL_CN);
            othersUrl = getResources().getString(R.string.Faqs_Others_URL_CN);
        }
    }

    /**
     * The layout is inflated without attaching it to container (third argument false), and the
     * fragment returns it as its view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.app_info_faqs, container, false);
        // Everything that can fail is inside this try. A failure is logged and the partly wired
        // view is still returned, so rows set up before the failure work and later ones do nothing
        // when tapped.
        try {
            // Must come first, since nothing else here fills the URL fields the handlers read.
            initViews();

            // Repeats the lookups of initViews against the same rootView, so each field ends up
            // holding the same row.
            topTenEnquiriesRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblTopTenEnquiries);
            visasRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblVisas);
            identityCardsRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblIdentityCards);
            rightOfAbodeRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblRightofAbode);
            travelDocumentsRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblTravelDocuments);
            chineseNationalityRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblChineseNationality);
            birthsAndDeathsRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblBirthsandDeathsRegistration);
            marriageRegistrationRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblMarriageRegistration);
            immigrationClearanceRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblImmigrationClearance);
            onlineServicesRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblOnlineServices);
            enforcementRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblEnforcement);
            eChannelRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblEChannelforVisitors);
            othersRow = (TableRow) rootView.findViewById(R.id.appInfoFaqs_tblOthers);

            // All thirteen handlers follow one pattern: each reads its own URL field on the click,
            // so it passes the value initViews stored for the language chosen at view creation.
            topTenEnquiriesRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(topTenEnquiriesUrl);
                }
            });

            visasRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(visasUrl);
                }
            });

            identityCardsRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(identityCardsUrl);
                }
            });

            rightOfAbodeRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(rightOfAbodeUrl);
                }
            });

            travelDocumentsRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(travelDocumentsUrl);
                }
            });

            chineseNationalityRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(chineseNationalityUrl);
                }
            });

            birthsAndDeathsRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(birthsAndDeathsUrl);
                }
            });

            marriageRegistrationRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(marriageRegistrationUrl);
                }
            });

            immigrationClearanceRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(immigrationClearanceUrl);
                }
            });

            onlineServicesRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(onlineServicesUrl);
                }
            });

            enforcementRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(enforcementUrl);
                }
            });

            eChannelRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(eChannelUrl);
                }
            });

            // Last row wired; if any earlier setOnClickListener threw, this handler is never
            // attached.
            othersRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(othersUrl);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Logged under the tag AppFAQ; getMessage() can be null for some exceptions.
            AppUtils.logError("AppFAQ", e.getMessage());
        }
        // Returned even after a failure caught above, so the host still gets a view to show.
        return rootView;
    }

    /**
     * Throws a RuntimeException unless the host implements AppInfoFaqsListener, so the fragment
     * cannot be attached to any other host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppInfoFaqsListener) {
            listener = (AppInfoFaqsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Records 13 as the current info page in shared AppState, before any view is built.
        AppState.currentInfoPage = 13;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference set in onAttach.
        listener = null;
    }

    /**
     * Only a language check happens here, on every resume including the first.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Case-insensitive match of AppState.languageCode against the device language: "zh" and
        // "ZH" match, but "en" and "zh" do not.
        if (!AppState.languageCode.equalsIgnoreCase(
                AppState.appManager.getDeviceLanguage())) {
            // On a mismatch, appManager supplies tab fragment 4 and replaceFragment from
            // BaseFragment puts it in place of this one.
            this.replaceFragment(AppState.appManager.newTabFragment(4));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the background of the shared AppState.currentView, which must be non-null when
        // this fragment is destroyed.
        AppState.currentView.setBackgroundDrawable(null);
        // Both calls only ask the runtime to collect garbage; neither guarantees a collection.
        System.gc();
        Runtime.getRuntime().gc();
    }
}
