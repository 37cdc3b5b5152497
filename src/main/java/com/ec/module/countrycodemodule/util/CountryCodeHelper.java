/*
 * Builds Country objects from the packed CODES table. Each name is the JDK's display name for the
 * ISO code, in the device's current locale, so names follow the device language. load gives the
 * whole list sorted for display, matches filters it for a search, and getCountryByCode and
 * getLocalCountry look up single entries. Nothing is cached: the table is split again on each call
 * and new Country objects are made each time.
 */
package com.ec.module.countrycodemodule.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ec.module.countrycodemodule.model.Country;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The countries of the picker, named in the device's language, and the device's own country.
 */
public class CountryCodeHelper {
    /** ISO code followed by calling code, one country per word. */
    private static final String CODES =
            "ad376 ae971 af93 ag1 al355 am374 ao244 ar54 at43 au61 aw297 az994 ba387 bb1 bd880 be32 "
            + "bf226 bg359 bh973 bi257 bj229 bn673 bo591 br55 bs1 bt975 bw267 by375 bz501 ca1 cd243 cf236 "
            + "cg242 ch41 ci225 cl56 cm237 cn86 co57 cr506 cu53 cv238 cy357 cz420 de49 dj253 dk45 dm1 do1 "
            + "dz213 ec593 ee372 eg20 er291 es34 et251 fi358 fj679 fr33 ga241 gb44 gd1 ge995 gh233 gm220 "
            + "gn224 gq240 gr30 gt502 gw245 gy592 hk852 hn504 hr385 ht509 hu36 id62 ie353 il972 in91 "
            + "iq964 ir98 is354 it39 jm1 jo962 jp81 ke254 kg996 kh855 km269 kn1 kp850 kr82 kw965 kz7 "
            + "la856 lb961 lc1 li423 lk94 lr231 ls266 lt370 lu352 lv371 ly218 ma212 mc377 md373 me382 "
            + "mg261 mk389 ml223 mm95 mn976 mo853 mr222 mt356 mu230 mv960 mw265 mx52 my60 mz258 na264 "
            + "ne227 ng234 ni505 nl31 no47 np977 nz64 om968 pa507 pe51 pg675 ph63 pk92 pl48 pr1 ps970 "
            + "pt351 py595 qa974 ro40 rs381 ru7 rw250 sa966 sb677 sc248 sd249 se46 sg65 si386 sk421 sl232 "
            + "sm378 sn221 so252 sr597 ss211 st239 sv503 sy963 sz268 td235 tg228 th66 tj992 tl670 tm993 "
            + "tn216 to676 tr90 tt1 tw886 tz255 ua380 ug256 us1 uy598 uz998 va39 vc1 ve58 vn84 vu678 "
            + "ws685 ye967 za27 zm260 zw263";

    private static Locale locale(Context context) {
        // Reads the configuration's locale at the time of the call, so a language change shows on
        // the next load.
        return context.getResources().getConfiguration().locale;
    }

    private static Country create(Context context, String entry) {
        // Every entry starts with a two-letter code, and the rest of the word is the calling code,
        // of any length: us1 gives 1 and ad376 gives 376.
        String iso = entry.substring(0, 2);
        // Locale expects an upper-case region. The empty language makes getDisplayCountry name
        // only the country, in the device's language.
        String name = new Locale("", iso.toUpperCase(Locale.US)).getDisplayCountry(locale(context));
        return new Country(name, iso, entry.substring(2));
    }

    /** All countries, sorted by name. */
    public static List<Country> load(Activity activity) {
        List<Country> countries = new ArrayList<>();
        for (String entry : CODES.split(" ")) {
            countries.add(create(activity, entry));
        }
        // Collator orders names by the rules of the device language, so accented and non-Latin
        // names sort as readers expect rather than by char value.
        final Collator collator = Collator.getInstance(locale(activity));
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.getName(), b.getName());
            }
        });
        return countries;
    }

    /**
     * A lower-case query matches a country whose name contains it, whose ISO code starts with it
     * or whose calling code starts with it.
     */
    public static boolean matches(Country country, String query) {
        // query must already be lower case, since only the name is lowered here and the table's
        // codes are lower case. For example, ch hits China and Chile by name and Switzerland by
        // code, while 1 hits every country whose calling code starts with 1.
        return country.getName().toLowerCase().contains(query)
                || country.getIsoCode().startsWith(query)
                || country.getPhoneCode().startsWith(query);
    }

    /** The country of an ISO code (any case), null for an unknown code. */
    public static Country getCountryByCode(Context context, String isoCode) {
        if (TextUtils.isEmpty(isoCode)) {
            return null;
        }
        // Lowered with Locale.US so case folding does not depend on the device language.
        String iso = isoCode.toLowerCase(Locale.US);
        for (String entry : CODES.split(" ")) {
            // The length check stops a one-letter or longer code from matching by prefix. With a
            // valid code, the loop returns the first entry that starts with it.
            if (iso.length() == 2 && entry.startsWith(iso)) {
                return create(context, entry);
            }
        }
        return null;
    }

    /** The country of the device's locale, null when it has none the list knows. */
    public static Country getLocalCountry(Activity activity) {
        // getCountry returns an empty string for a locale with no region, and getCountryByCode
        // then returns null.
        return getCountryByCode(activity, locale(activity).getCountry());
    }

    public static Country getCountry(Activity activity) {
        return getLocalCountry(activity);
    }

    public static Country getCurrentCountry(Activity activity) {
        return getLocalCountry(activity);
    }
}
