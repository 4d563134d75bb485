/*
 * Opens a Google search for a query in whichever app handles web links, started from
 * MainActivity.instance. Every exception is logged and swallowed.
 */
package ru.dalrovel.ghost.utils;

import android.content.Intent;
import android.net.Uri;

import util.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.dalrovel.ghost.tabs.MainActivity;

public class StringUtils {

    public static void searchWeb(String query) {
        try {
            // URLEncoder turns "a b&c" into "a+b%26c", so the query cannot break the URL.
            String url = "http://www.google.com/search?q=" + URLEncoder.encode(query, "utf-8");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            MainActivity.instance.startActivity(i);
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
