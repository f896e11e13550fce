/*
 * Builds, once in the constructor, the grouped country list that GroupListView shows. Each
 * "region:code" entry becomes the region's display name in the default locale, a group letter
 * taken from the first character of CharacterParser's pinyin for that name, and the code. Entries
 * are sorted by letter with "#" last, then by pinyin within a letter, and cut into groups. One
 * pass fills two parallel structures: the displayed rows, whose code gets a "+", and countries,
 * which keeps the bare code so getCountryInfo can return it using the same group and child
 * positions that a click reports.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.galberex.hp.view.sortlistview.CharacterParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Countries with their dialling codes, grouped A-Z by the pinyin of the name in the current
 * language ("#" last). The codes are those PhoneNumberPatterns has a rule for; a code is given
 * without "+", e.g. "86".
 */
public class CountryListView extends GroupListView {

    /**
     * Region and dialling code, "region:code".
     */
    private static final String[] COUNTRIES = {
            "AC:247", "AD:376", "AE:971", "AF:93", "AG:1268", "AI:1264", "AL:355", "AM:374",
            "AO:244", "AR:54", "AS:684", "AT:43", "AU:61", "AZ:994", "BB:1246", "BD:880",
            "BE:32", "BF:226", "BG:359", "BH:973", "BI:257", "BJ:229", "BM:1441", "BN:673",
            "BO:591", "BR:55", "BS:1242", "BW:267", "BY:375", "BZ:501", "CA:1", "CD:243",
            "CF:236", "CG:242", "CH:41", "CI:225", "CK:682", "CL:56", "CM:237", "CN:86",
            "CO:57", "CR:506", "CU:53", "CW:599", "CY:357", "CZ:420", "DE:49", "DJ:253",
            "DK:45", "DO:1809", "DZ:213", "EC:593", "EE:372", "EG:20", "ES:34", "ET:251",
            "FI:358", "FJ:679", "FR:33", "GA:241", "GB:44", "GE:995", "GF:594", "GH:233",
            "GI:350", "GM:220", "GN:224", "GR:30", "GT:502", "GU:1671", "GY:592", "HK:852",
            "HN:504", "HT:509", "HU:36", "ID:62", "IE:353", "IL:972", "IN:91", "IQ:964",
            "IR:98", "IS:354", "IT:39", "JM:1876", "JO:962", "JP:81", "KE:254", "KH:855",
            "KP:850", "KR:82", "KW:965", "KY:1345", "KZ:7", "LA:856", "LB:961", "LC:1758",
            "LI:423", "LK:94", "LR:231", "LS:266", "LT:370", "LU:352", "LV:371", "LY:218",
            "MA:212", "MC:377", "MD:373", "MG:261", "ML:223", "MM:95", "MN:976", "MO:853",
            "MP:1670", "MQ:596", "MS:1664", "MT:356", "MU:230", "MV:960", "MW:265", "MX:52",
            "MY:60", "MZ:258", "NA:264", "NE:227", "NG:234", "NI:505", "NL:31", "NO:47",
            "NP:977", "NR:674", "NZ:64", "OM:968", "PA:507", "PE:51", "PF:689", "PG:675",
            "PH:63", "PK:92", "PL:48", "PR:1787", "PT:351", "PY:595", "QA:974", "RE:262",
            "RO:40", "RS:381", "RU:7", "SA:966", "SB:677", "SC:248", "SD:249", "SE:46",
            "SG:65", "SI:386", "SK:421", "SL:232", "SM:378", "SN:221", "SO:252", "SR:597",
            "ST:239", "SV:503", "SY:963", "SZ:268", "TD:235", "TG:228", "TH:66", "TJ:992",
            "TM:993", "TN:216", "TO:676", "TR:90", "TW:886", "TZ:255", "UA:380", "UG:256",
            "US:1", "UY:598", "VC:1784", "VE:58", "VN:84", "WS:685", "YE:967", "ZA:27",
            "ZM:260", "ZW:263"};

    /**
     * Per group, each country as {name, code}.
     */
    private final List<List<String[]>> countries = new ArrayList<List<String[]>>();

    public CountryListView(Context context) {
        this(context, null);
    }

    public CountryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs once, so names follow the default locale at construction; a later locale change
        // does not relabel the list.
        loadCountries();
    }

    private void loadCountries() {
        final CharacterParser parser = CharacterParser.getInstance();
        List<String[]> all = new ArrayList<String[]>();
        for (String country : COUNTRIES) {
            // Gives {region, code}; for example, "CN:86" becomes {"CN", "86"}.
            String[] regionAndCode = country.split(":");
            // With an empty language and only a region, getDisplayCountry names the region in the
            // default locale.
            String name = new Locale("", regionAndCode[0]).getDisplayCountry();
            // Only the upper-cased first character of the pinyin decides the group.
            String letter = parser.getPinyin(name).substring(0, 1).toUpperCase();
            // Anything outside A-Z, such as a digit or a character the parser left untranslated,
            // goes under "#".
            if (!letter.matches("[A-Z]")) {
                letter = "#";
            }
            // Keeps letter, name and code together so the sort below can order by letter first.
            all.add(new String[]{letter, name, regionAndCode[1]});
        }
        Collections.sort(all, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // Different letters: "#" sorts after every letter, and other letters sort
                // alphabetically. Same letter: the names' pinyin is compared, ignoring case.
                if (!a[0].equals(b[0])) {
                    if (a[0].equals("#") || b[0].equals("#")) {
                        return a[0].equals("#") ? 1 : -1;
                    }
                    return a[0].compareTo(b[0]);
                }
                // Pinyin is not stored, so every comparison makes two fresh getPinyin calls.
                return parser.getPinyin(a[1]).compareToIgnoreCase(parser.getPinyin(b[1]));
            }
        });
        List<String> titles = new ArrayList<String>();
        List<List<String[]>> shown = new ArrayList<List<String[]>>();
        for (String[] country : all) {
            // A new group starts whenever the letter differs from the last title; each letter
            // forms one run only because the list is already sorted.
            if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(country[0])) {
                titles.add(country[0]);
                countries.add(new ArrayList<String[]>());
                shown.add(new ArrayList<String[]>());
            }
            // countries and shown receive rows in the same order, so a (group, child) pair from a
            // click indexes both in the same way.
            countries.get(countries.size() - 1).add(new String[]{country[1], country[2]});
            // Only the displayed copy gets the "+": the row shows "+86", while getCountryInfo
            // returns "86".
            shown.get(shown.size() - 1).add(new String[]{country[1], "+" + country[2]});
        }
        setGroups(titles, shown);
    }

    /**
     * {country name, dialling code} of the item, or null if there is no such item.
     */
    public String[] getCountryInfo(int groupPosition, int childPosition) {
        // Positions outside the list give null instead of an IndexOutOfBoundsException.
        if (groupPosition < 0 || groupPosition >= countries.size()
                || childPosition < 0 || childPosition >= countries.get(groupPosition).size()) {
            return null;
        }
        return countries.get(groupPosition).get(childPosition);
    }
}
