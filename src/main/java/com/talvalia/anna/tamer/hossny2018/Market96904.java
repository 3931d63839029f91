/*
 * Opens a store page for a sublink read from string resources, choosing the target by which store
 * MarketLinks reports. Amazon uses a package id taken from the sublink. An alternative store uses
 * a URL that MarketLinks builds. Anything else goes to Google Play. Each openLink call gets an
 * app-scheme link paired with a web URL.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.content.Context;
import android.widget.Toast;

/**
 * MarketLink.
 */
public class Market96904 {
    //Amazon AppStore Platform
    //amzn://apps/android?p=<my_app_developer_primary_email>.<my_app_package_and_title>
    //This deep link is used to reach your app’s Amazon Appstore
    //product detail page.


    public void runIntent(Context context) {
        // The application context is used only to read the string; the links and toast use the
        // caller's context.
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market96904_sublink);
        if (MarketLinks.isAmazon()) {
            String packageId = MarketLinks.getAmazonPackageId(sublink);
            // An empty id shows a toast instead of opening a link.
            if (packageId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + packageId,
                        "http://www.amazon.com/gp/mas/dl/" + packageId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternativeStore()) {
            String url = MarketLinks.getStoreUrl(context, sublink);
            // A null or empty URL opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                MarketLinks.openLink(context, url, url);
            }
        } else {
            MarketLinks.openLink(context, "market://" + sublink,
                    sublink.startsWith("details?") || sublink.startsWith("developer?") ?
                            "http://play.google.com/store/apps/" + sublink :
                            sublink.startsWith("dev?") ?
                                    "https://play.google.com/store/apps/" + sublink :
                                    "http://play.google.com/store/" + sublink);
        }
    }
}
