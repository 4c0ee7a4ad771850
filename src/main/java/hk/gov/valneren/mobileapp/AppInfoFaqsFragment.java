package hk.gov.valneren.mobileapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

/**
 * FAQ screen of thirteen topic rows, each opening its own page. Unlike the other information
 * screens it has no description text and applies no font size, so t() only checks the language.
 */
public class AppInfoFaqsFragment extends BaseFragment {

    // Must be implemented by the hosting activity
    public interface AppInfoFaqsListener {
    }

    /**
     * Each URL field pairs with exactly one row field below. Adding a topic takes a layout id, a
     * URL field, three string resources (EN, ZH, CN) and a click handler.
     */
    String topTenEnquiriesUrl, visasUrl, identityCardsUrl, rightOfAbodeUrl, travelDocumentsUrl, chineseNationalityUrl, birthsAndDeathsUrl, marriageRegistrationUrl, immigrationClearanceUrl, onlineServicesUrl, enforcementUrl, eChannelUrl, othersUrl;
    View rootView;
    TableRow topTenEnquiriesRow, visasRow, identityCardsRow, rightOfAbodeRow, travelDocumentsRow, chineseNationalityRow, birthsAndDeathsRow, marriageRegistrationRow, immigrationClearanceRow, onlineServicesRow, enforcementRow, eChannelRow, othersRow;

    private AppInfoFaqsListener listener;

    /**
     * Binds the thirteen rows, then fills all thirteen URL fields from a single language branch.
     * Within a branch every resource must carry that branch's suffix, or one row opens a page in
     * another language.
     */
    private void initViews() {
        l().setTitle(a(R.string.activity_title));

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
        if (AppUtils.getLanguageSetting(l(), AppState.preferences) == 0) {
            topTenEnquiriesUrl = m().getString(R.string.Faqs_TopTenEnquiries_URL_EN);
            visasUrl = m().getString(R.string.Faqs_Visas_URL_EN);
            identityCardsUrl = m().getString(R.string.Faqs_IdentityCards_URL_EN);
            rightOfAbodeUrl = m().getString(R.string.Faqs_RightofAbode_URL_EN);
            travelDocumentsUrl = m().getString(R.string.Faqs_TravelDocuments_URL_EN);
            chineseNationalityUrl = m().getString(R.string.Faqs_ChineseNationality_URL_EN);
            birthsAndDeathsUrl = m().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_EN);
            marriageRegistrationUrl = m().getString(R.string.Faqs_MarriageRegistration_URL_EN);
            immigrationClearanceUrl = m().getString(R.string.Faqs_ImmigrationClearance_URL_EN);
            onlineServicesUrl = m().getString(R.string.Faqs_OnlineServices_URL_EN);
            enforcementUrl = m().getString(R.string.Faqs_Enforcement_URL_EN);
            eChannelUrl = m().getString(R.string.Faqs_EChannelforVisitors_URL_EN);
            othersUrl = m().getString(R.string.Faqs_Others_URL_EN);
        } else if (AppUtils.getLanguageSetting(l(), AppState.preferences) == 1) {
            topTenEnquiriesUrl = m().getString(R.string.Faqs_TopTenEnquiries_URL_ZH);
            visasUrl = m().getString(R.string.Faqs_Visas_URL_ZH);
            identityCardsUrl = m().getString(R.string.Faqs_IdentityCards_URL_ZH);
            rightOfAbodeUrl = m().getString(R.string.Faqs_RightofAbode_URL_ZH);
            travelDocumentsUrl = m().getString(R.string.Faqs_TravelDocuments_URL_ZH);
            chineseNationalityUrl = m().getString(R.string.Faqs_ChineseNationality_URL_ZH);
            birthsAndDeathsUrl = m().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_ZH);
            marriageRegistrationUrl = m().getString(R.string.Faqs_MarriageRegistration_URL_ZH);
            immigrationClearanceUrl = m().getString(R.string.Faqs_ImmigrationClearance_URL_ZH);
            onlineServicesUrl = m().getString(R.string.Faqs_OnlineServices_URL_ZH);
            enforcementUrl = m().getString(R.string.Faqs_Enforcement_URL_ZH);
            eChannelUrl = m().getString(R.string.Faqs_EChannelforVisitors_URL_ZH);
            othersUrl = m().getString(R.string.Faqs_Others_URL_ZH);
        } else {
            topTenEnquiriesUrl = m().getString(R.string.Faqs_TopTenEnquiries_URL_CN);
            visasUrl = m().getString(R.string.Faqs_Visas_URL_CN);
            identityCardsUrl = m().getString(R.string.Faqs_IdentityCards_URL_CN);
            rightOfAbodeUrl = m().getString(R.string.Faqs_RightofAbode_URL_CN);
            travelDocumentsUrl = m().getString(R.string.Faqs_TravelDocuments_URL_CN);
            chineseNationalityUrl = m().getString(R.string.Faqs_ChineseNationality_URL_CN);
            birthsAndDeathsUrl = m().getString(R.string.Faqs_BirthsandDeathsRegistration_URL_CN);
            marriageRegistrationUrl = m().getString(R.string.Faqs_MarriageRegistration_URL_CN);
            immigrationClearanceUrl = m().getString(R.string.Faqs_ImmigrationClearance_URL_CN);
            onlineServicesUrl = m().getString(R.string.Faqs_OnlineServices_URL_CN);
            enforcementUrl = m().getString(R.string.Faqs_Enforcement_URL_CN);
            eChannelUrl = m().getString(R.string.Faqs_EChannelforVisitors_URL_CN);
            othersUrl = m().getString(R.string.Faqs_Others_URL_CN);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.app_info_faqs, container, false);
        // A failure is only logged under "AppFAQ", and the view is still returned. Rows wired
        // before the failure keep their handlers; later rows get none.
        try {
            // initViews must finish before any handler is registered. If it throws, no row gets a
            // handler, so a click never reaches showPage with an unset URL.
            initViews();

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

            topTenEnquiriesRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The field is read when clicked, so the handler follows whatever initViews
                    // last stored rather than the value at registration.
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

            othersRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPage(othersUrl);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError("AppFAQ", e.getMessage());
        }
        return rootView;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // The host must implement AppInfoFaqsListener, or attaching fails with a RuntimeException.
        if (context instanceof AppInfoFaqsListener) {
            listener = (AppInfoFaqsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        h_();
    }

    @Override
    public void c() {
        super.c();
        // Cleared so the fragment keeps no reference to the host after this point.
        listener = null;
    }

    @Override
    public void t() {
        super.t();

        // The URLs are chosen once per view, so a changed language is handled by replacing this
        // fragment with the one from appManager. The match ignores case, so "zh" and "ZH" count as
        // equal. AppState.languageCode must not be null, or this throws.
        if (!AppState.languageCode.equalsIgnoreCase(
                AppState.appManager.getCurrentLanguage())) {
            this.replaceFragment(AppState.appManager.getAppInfoFaqsFragment());
        }
    }

    @Override
    public void u() {
        super.u();
    }

    @Override
    public void v() {
        super.v();

        // AppState.currentView must be non-null here, or this throws.
        AppState.currentView.setBackgroundDrawable(null);
        System.gc();
        Runtime.getRuntime().gc();
    }
}
