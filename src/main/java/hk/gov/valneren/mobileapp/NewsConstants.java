/*
 * Holds one constant that fixes the news topic to AppUtils.NewsTopic.news_android.
 */
package hk.gov.valneren.mobileapp;

public interface NewsConstants {
    public static final AppUtils.NewsTopic newsType = AppUtils.NewsTopic.news_android;
}
