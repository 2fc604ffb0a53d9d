/*
 * Runs one of five resume PDF exporters and supplies helpers for the text and dates they lay out.
 * Each export method first calls loadResources to fill the static lists, arrays and date formats.
 * It then passes them, with the view, data, font size, line spacing and output path, to its
 * exporter. Any exception is printed and swallowed, and the callback set through setCallback is
 * notified after every attempt.
 */
package com.velrevio.quickresume.utils.pdf;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.utils.DateFormatUtils;
import com.velrevio.quickresume.utils.SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResumeExporter {
    static String TAG = "com.velrevio.quickresume.utils.a.d";

    /**
     * Ten headings in fixed order, from BasicInfo at index 0 to Interests at index 9.
     */
    static List<String> sectionTitles;
    /**
     * Six entries: index 0 is the Proficiency heading, and indexes 1 to 5 are the levels from
     * elementary to native or bilingual.
     */
    static List<String> proficiencyLabels;

    static String[] proficiencyNames;
    static String[] itemNames;

    static SimpleDateFormat dateFormat;
    static SimpleDateFormat localeFormat;

    /**
     * Shared by all five exports; while it is null, nobody is told when an export ends.
     */
    static ExportCallback callback;

    public interface ExportCallback {

        // Called after every export attempt, whether it succeeded or not.
        void onFinished();
    }

    /**
     * loadResources must run before the exporter is built, because the constructor takes the
     * static fields as they stand at that moment. A failure anywhere, including in loadResources,
     * is printed rather than thrown, and the finally block still notifies the callback.
     */
    public static void exportTemplateOne(View view, final Context context, List<ZTBPARENT> parentData,

                                         List<ZTBALLMODULE> childData, int fontSize, int lineSpacing, String filePath) {
        try {
            loadResources(context);
            StandardExporter standardExporter = new StandardExporter(sectionTitles, proficiencyLabels, itemNames, proficiencyNames, dateFormat, localeFormat);
            standardExporter.export(view, context, parentData, childData, fontSize, lineSpacing, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /**
     * Same flow as exportTemplateOne, with PdfResumeWriter as the exporter.
     */
    public static void exportTemplateTwo(View view, final Context context, List<ZTBPARENT> parentData,
                                         List<ZTBALLMODULE> childData, int fontSize, int lineSpacing, String filePath) {
        try {
            loadResources(context);
            PdfResumeWriter pdfResumeWriter = new PdfResumeWriter(sectionTitles, proficiencyLabels, itemNames, proficiencyNames, dateFormat, localeFormat);
            pdfResumeWriter.export(view, context, parentData, childData, fontSize, lineSpacing, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /**
     * Same flow as exportTemplateOne, with PdfResumeBuilder as the exporter.
     */
    public static void exportTemplateThree(View view, final Context context, List<ZTBPARENT> parentData,
                                           List<ZTBALLMODULE> childData, int fontSize, int lineSpacing, String filePath) {
        try {
            loadResources(context);
            PdfResumeBuilder pdfResumeBuilder = new PdfResumeBuilder(sectionTitles, proficiencyLabels, itemNames, proficiencyNames, dateFormat, localeFormat);
            pdfResumeBuilder.export(view, context, parentData, childData, fontSize, lineSpacing, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /**
     * Same flow as exportTemplateOne, with ResumePdfExporter as the exporter.
     */
    public static void exportTemplateFour(View view, final Context context, List<ZTBPARENT> parentData,
                                          List<ZTBALLMODULE> childData, int fontSize, int lineSpacing, String filePath) {
        try {
            loadResources(context);
            ResumePdfExporter resumePdfExporter = new ResumePdfExporter(sectionTitles, proficiencyLabels, itemNames, proficiencyNames, dateFormat, localeFormat);
            resumePdfExporter.export(view, context, parentData, childData, fontSize, lineSpacing, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    /**
     * Same flow as exportTemplateOne, with ResumePdfWriter as the exporter.
     */
    public static void exportTemplateFive(View view, final Context context, List<ZTBPARENT> parentData,
                                          List<ZTBALLMODULE> childData, int fontSize, int lineSpacing, String filePath) {
        try {
            loadResources(context);
            ResumePdfWriter resumePdfWriter = new ResumePdfWriter(sectionTitles, proficiencyLabels, itemNames, proficiencyNames, dateFormat, localeFormat);
            resumePdfWriter.export(view, context, parentData, childData, fontSize, lineSpacing, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.onFinished();
            }
        }
    }

    private static void loadResources(Context context) {

        // The string arrays and both date formats are reloaded on every call, while the two lists
        // below are cached.
        itemNames = context.getResources().getStringArray(R.array.itemName);
        proficiencyNames = context.getResources().getStringArray(R.array.proficiencyArray);
        localeFormat = DateFormatUtils.localizedDateFormat(context);
        dateFormat = DateFormatUtils.monthYearFormat();
        // Rebuilt when first needed or when Constants.textChange is true; otherwise the lists from
        // an earlier call, holding that call's strings, are reused.
        if (sectionTitles == null || Constants.textChange) {
            sectionTitles = new ArrayList<>();
            sectionTitles.add(context.getString(R.string.BasicInfo));
            sectionTitles.add(context.getString(R.string.Profile));
            sectionTitles.add(context.getString(R.string.JobObjective));
            sectionTitles.add(context.getString(R.string.Education));
            sectionTitles.add(context.getString(R.string.Experience));
            sectionTitles.add(context.getString(R.string.Skills));
            sectionTitles.add(context.getString(R.string.Languages));
            sectionTitles.add(context.getString(R.string.Awards));
            sectionTitles.add(context.getString(R.string.References));
            sectionTitles.add(context.getString(R.string.Interests));
        }
        if (proficiencyLabels == null || Constants.textChange) {
            proficiencyLabels = new ArrayList<>();
            proficiencyLabels.add(context.getString(R.string.Proficiency));
            proficiencyLabels.add(context.getString(R.string.Elementaryproficiency));
            proficiencyLabels.add(context.getString(R.string.Limitedworkingproficiency));
            proficiencyLabels.add(context.getString(R.string.Professionalworkingproficiency));
            proficiencyLabels.add(context.getString(R.string.Fullprofessionalproficiency));
            proficiencyLabels.add(context.getString(R.string.Nativeorbilingualproficiency));
        }
    }

    /**
     * Date(String) throws IllegalArgumentException on text it cannot read. The fallback then reads
     * year, month and day written with their CJK unit characters, in the default locale. If both
     * fail, the current time is returned, so unreadable text never reaches the caller as an
     * exception.
     */
    public static long parseDate(String dateStr) {

        try {
            return new Date(dateStr).getTime();
        } catch (Exception e) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
            try {
                return df.parse(dateStr).getTime();
            } catch (ParseException e2) {
                return System.currentTimeMillis();
            }
        }

    }

    public static long parseYearMonth(String dateStr) {

        // Adds a day of 1 to the month-year text; a null input becomes "null ,1" rather than
        // throwing. In the fallback, parse(String) ignores text after the pattern, so "2020年05月
        // ,1" gives 1 May 2020 at midnight.
        dateStr = dateStr + " ,1";
        try {
            return new Date(dateStr).getTime();
        } catch (Exception e) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月");
            try {
                return df.parse(dateStr).getTime();
            } catch (ParseException e2) {
                return System.currentTimeMillis();
            }
        }

    }

    // Typed text as markup: its characters escaped and its line breaks as <br/>.
    public static String htmlText(String text) {
        // Encoding runs before the replace so that the inserted <br/> tags are not escaped into
        // &lt;br/&gt;.
        return TextUtils.htmlEncode(text).replace("\n", "<br/>");
    }

    // A cut of markup that falls inside a tag or an entity moves back to its start.
    public static int cutOutsideTags(StringBuffer markup, int cut) {
        // Searching from cut - 1 looks only at text before the cut. For "a&amp;b" with cut 3, the
        // '&' at 1 has no later ';', so 1 is returned. With cut 7, the ';' at 5 follows the '&',
        // so 7 stays. With cut 0 every search gives -1 and the cut is kept.
        int open = Math.max(markup.lastIndexOf("<", cut - 1), markup.lastIndexOf("&", cut - 1));
        return open > Math.max(markup.lastIndexOf(">", cut - 1), markup.lastIndexOf(";", cut - 1)) ? open : cut;
    }

    // Length of the trailing word when the text ends in a letter, otherwise 0.
    public static int lengthAfterLastSpace(String str) {
        int len = 0;
        // An empty or null string throws inside the try, which leaves the result at 0.
        try {
            boolean isLetter = SystemUtils.isLetterOnly(str.substring(str.length() - 1, str.length()));
            if (isLetter) {
                boolean endsWithSpace = str.substring(str.length() - 1, str.length()).equals(" ");
                if (endsWithSpace) {
                    len = 0;
                } else {
                    // The count starts at the last space, so "ab cd" gives 5 - 2 = 3, the word
                    // plus that space. With no space, lastIndexOf is -1 and the result is the
                    // length plus one.
                    len = str.length() - str.lastIndexOf(" ");
                }
            }
        } catch (Exception e) {
        }
        return len;
    }

    /**
     * A comma goes before cityState only when it and country are non-empty. A comma goes before
     * postCode only when it is non-empty and country or cityState is too. For example, ("US",
     * "CA", "123") gives "US,CA,123", ("", "CA", "123") gives "CA,123", and ("US", "", "123")
     * gives "US,123".
     */
    public static String joinNonEmpty(String country, String cityState, String postCode) {
        // A null or empty country becomes "" here, so country.isEmpty() below never sees null.
        if (!TextUtils.isEmpty(country)) {
            cityState = TextUtils.isEmpty(cityState) ? "" : "," + cityState;
        } else {
            country = "";
        }
        if (!TextUtils.isEmpty(cityState) || !country.isEmpty()) {
            postCode = TextUtils.isEmpty(postCode) ? "" : "," + postCode;
        } else {
            cityState = "";
        }
        // When country and cityState are both empty, postCode is kept as given, so ("", "", "123")
        // gives "123" with no comma, and a null postCode gives "".
        return country + cityState + (TextUtils.isEmpty(postCode) ? "" : postCode);
    }

    public static void setCallback(ExportCallback callback) {
        // Replaces any earlier callback; passing null stops notifications for all later exports.
        ResumeExporter.callback = callback;
    }
}
