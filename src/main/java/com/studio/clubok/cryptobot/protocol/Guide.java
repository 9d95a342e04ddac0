/*
 * Holds the fields of the schema's Guide message, and getGuide builds an instance with only
 * guideCode and the system language filled in.
 */
package com.studio.clubok.cryptobot.protocol;

import com.studio.clubok.cryptobot.util.AppUtils;

public class Guide {
    public int guideId;
    public String guideCode;
    public String language;
    public String youtubeUrl;
    public String title;
    public String content;

    public static Guide getGuide(String guideCode) {
        // getISO3Language gives a three-letter code, e.g. "eng" for an English locale.
        String language = AppUtils.getSystemLocale().getISO3Language().toLowerCase();
        Guide guide = new Guide();
        guide.language = language;
        guide.guideCode = guideCode;
        return guide;
    }
}
