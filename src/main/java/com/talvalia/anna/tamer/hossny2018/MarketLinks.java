package com.talvalia.anna.tamer.hossny2018;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store this build is for, and opening a link with a web fallback.
 */
public class MarketLinks {
    /** The store this build is published on: "google", "amazon", or another store's web address. */
    static final String STORE = "google";

    public static boolean isAmazon() {
        return "amazon".equals(STORE);
    }

    public static boolean isAlternativeStore() {
        return !isAmazon() && !"google".equals(STORE);
    }

    /**
     * The Amazon Appstore path of a Play sublink: "details?id=pkg" gives "android?p=pkg",
     * or "" where the sublink names no app.
     */
    public static String getAmazonPackageId(String sublink) {
        int start = sublink.indexOf("id=");
        if (!sublink.startsWith("details?") || start < 0) {
            return "";
        }
        int end = sublink.indexOf('&', start);
        return "android?p=" + sublink.substring(start + 3, end < 0 ? sublink.length() : end);
    }

    /** The web address of the sublink's page on the alternative store. */
    public static String getStoreUrl(Context context, String sublink) {
        return STORE + sublink;
    }

    /** Opens uri; where no app handles it, opens fallbackUrl, else says so. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
