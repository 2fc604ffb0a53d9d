package com.velrevio.quickresume.utils.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes resume content to a PDF file via Android's {@link PdfDocument}.
 *
 * <p>Content is laid out in document order on US Letter pages; a new page is
 * started whenever the cursor would pass {@link #PAGE_BOTTOM_LIMIT}.
 */
public class PdfResumeWriter {

    // ---- Layout constants (PDF points) ----

    /** Width of a section title. */
    static final int NARROW_WIDTH = 110;

    /** Width of the content area. */
    static final int FULL_WIDTH = 506;

    /** Left margin for text content. */
    static final int MARGIN_LEFT = 53;

    /** Lowest cursor position used on a page. */
    static final int PAGE_BOTTOM_LIMIT = 732;

    // ---- State held across write*() calls ----
    int cursorY;
    String sectionTitle;
    int lineSpacing;
    int fontSize;
    ZTBPARENT currentEntry;
    ZTBPARENT profile;
    List<ZTBPARENT> moduleEntries;
    StaticLayout layout;
    StaticLayout overflowLayout;
    StringBuffer textBuffer;
    TextPaint headerPaint;
    TextPaint textPaint;
    PdfDocument document;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    Canvas canvas;
    ZTBALLMODULE currentModule;
    Context context;

    // ---- Lookups used to translate module names and proficiency codes to user-facing text ----
    List<String> sectionTitles;
    List<String> proficiencyLabels;
    String[] moduleNamesInXml;
    String[] proficiencyCodes;
    SimpleDateFormat dateFormat;
    SimpleDateFormat altDateFormat;

    public PdfResumeWriter(List<String> sectionTitles,
                           List<String> proficiencyLabels,
                           String[] moduleNamesInXml,
                           String[] proficiencyCodes,
                           SimpleDateFormat dateFormat,
                           SimpleDateFormat altDateFormat) {
        this.sectionTitles = sectionTitles;
        this.proficiencyLabels = proficiencyLabels;
        this.moduleNamesInXml = moduleNamesInXml;
        this.proficiencyCodes = proficiencyCodes;
        this.dateFormat = dateFormat;
        this.altDateFormat = altDateFormat;
    }

    /**
     * Generates the PDF file from the given resume data.
     *
     * @param root         view drawn at the top of the first content page.
     * @param context      Application/Activity context for string lookups.
     * @param items        all entity rows.
     * @param modules      module rows.
     * @param fSize        user font size, or 0 for default.
     * @param spacing      user line-spacing selector: 0=normal, 1=medium, 2=large.
     * @param fName        target file name inside {@code /data/data/<pkg>/databases}.
     */
    public void export(View root, Context context, List<ZTBPARENT> items,
                         List<ZTBALLMODULE> modules, int fSize, int spacing,
                         String fName) {
        // setupStyles reads colors through context, so context must be set first.
        this.context = context;
        setupStyles(fSize, spacing);
        document = new PdfDocument();
        startNewPage();

        // Stash the profile entity so writeHeader() can use it later.
        for (int i = 0; i < items.size(); i++) {
            // profile must be found before the header loop, since writeHeader reads its name and
            // contact fields. Only the first row with Z_ENT 4 is kept.
            if (items.get(i).getZ_ENT() == 4) {
                profile = items.get(i);
                break;
            }
        }

        // Write the header block (name, contact info, custom fields) if present.
        for (int i = 0; i < modules.size(); i++) {
            // Display order 1000 marks the header module.
            if (modules.get(i).getZDISPLAYORDER() == 1000) {
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).getZREL_ALLMODULE() == modules.get(i).getZ_PK()
                            && items.get(j).getZENABLE() == 1) {
                        writeHeader(items.get(j));
                        // When a header is written it fills the first page, and the view and
                        // sections start on the second. With no enabled header entry, the view
                        // goes on the first page. Only the first enabled entry of each header
                        // module is written.
                        startNewPage();
                        break;
                    }
                }
            }
        }

        // Draw the given view, then move the origin below it at the left margin.
        root.draw(canvas);
        // Content starts 20 points above the bottom edge of the drawn view, and every later x is
        // relative to MARGIN_LEFT.
        canvas.translate(MARGIN_LEFT, root.getHeight() - 20);
        // cursorY mirrors the canvas's vertical translation from the page top. Every translate(0,
        // dy) in this class is paired with cursorY += dy so the checks against PAGE_BOTTOM_LIMIT
        // stay correct.
        cursorY = root.getHeight() - 20;

        for (int i = 0; i < modules.size(); i++) {
            currentModule = modules.get(i);
            moduleEntries.clear();
            for (int j = 0; j < items.size(); j++) {
                currentEntry = items.get(j);
                // A hidden module contributes no entries, so neither its title nor its rows are
                // drawn. Entries keep their order in items.
                if (currentModule.getZ_PK() == items.get(j).getZREL_ALLMODULE()
                        && currentModule.getZHIDDEN() == 0) {
                    moduleEntries.add(currentEntry);
                }
            }
            for (int j = 0; j < moduleEntries.size(); j++) {
                // The buffer is shared by all writers and cleared before each entry.
                textBuffer.delete(0, textBuffer.length());
                currentEntry = moduleEntries.get(j);
                switch (currentEntry.getZ_ENT()) {
                    case 2: // Summary
                        if (currentModule.getZDIY() == 0) {
                            // Built-in module: look up the localized title by module name.
                            if (j == 0) {
                                for (int k = 0; k < moduleNamesInXml.length; k++) {
                                    // moduleNamesInXml and sectionTitles are parallel by
                                    // index.
                                    if (currentModule.getZNAME().equals(moduleNamesInXml[k])) {
                                        sectionTitle = sectionTitles.get(k);
                                        break;
                                    }
                                }
                            }
                        } else if (currentModule.getZDIY() == 1) {
                            // Custom module: the title is the module's own name.
                            sectionTitle = currentModule.getZNAME();
                        }
                        writeSummary(currentEntry, j);
                        break;
                    case 3:
                        writeAwards(currentEntry, j);
                        break;
                    case 6:
                        writeEducation(currentEntry, j);
                        break;
                    case 7:
                        writeExperience(currentEntry, j);
                        break;
                    case 8:
                        writeLanguages(currentEntry, j);
                        break;
                    case 9:
                        writeReferences(currentEntry, j);
                        break;
                    default:
                        break;
                }
            }
        }
        // Pages before the last were finished by startNewPage.
        document.finishPage(page);

        // Output goes to a fixed path in the app's databases directory. A failed write is only
        // logged, and the document is still closed.
        File file = new File("/data/data/com.velrevio.quickresume/databases", fName);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            document.writeTo(fOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
        document.close();
    }

    /** Initializes paints, module buffers and decodes the user's font/spacing prefs. */
    private void setupStyles(int fSize, int spacing) {
        textBuffer = new StringBuffer();
        headerPaint = new TextPaint();
        textPaint = new TextPaint();
        moduleEntries = new ArrayList<>();

        // Example: 0 gives 14-point text, and any other value is used as the size in points.
        if (fSize == 0) {
            fontSize = 14;
        } else {
            fontSize = fSize;
        }
        // A selector other than 0, 1 or 2 leaves lineSpacing unchanged.
        if (spacing == 0) {
            lineSpacing = 20;
        } else if (spacing == 1) {
            lineSpacing = 30;
        } else if (spacing == 2) {
            lineSpacing = 40;
        }

        headerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(fontSize);
        headerPaint.setTextSize(fontSize);
        headerPaint.setColor(context.getResources().getColor(R.color.style2Color));
        // headerPaint also draws the rule under each section title, so this width sets that rule's
        // thickness.
        headerPaint.setStrokeWidth(1.1f);
    }

    /** Closes any open page and starts a new portrait US Letter page. */
    private void startNewPage() {
        // The new page's canvas starts untranslated, so callers re-apply MARGIN_LEFT after each
        // call.
        cursorY = 0;
        // PdfDocument allows only one open page, so the previous one is finished before the next
        // starts. The last page is finished in export.
        if (page != null) {
            document.finishPage(page);
        }
        // 612 by 792 points is 8.5 by 11 inches at 72 points per inch.
        pageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1)
                .setContentRect(new Rect(0, 30, 612, 762)).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();
    }

    // ---- Section writers ----

    public void writeSummary(ZTBPARENT data, int num) {
        // An empty summary draws nothing, including the section title when it is the module's
        // first entry.
        if (!TextUtils.isEmpty(data.getZSTRING())) {
            textBuffer.delete(0, textBuffer.length());
            writeTextBlock(sectionTitle, num);
            textBuffer.append(data.getZSTRING());
            writeWrappedBlock(47, false, true);
        }
    }

    public void writeEducation(ZTBPARENT item, int num) {
        textBuffer.delete(0, textBuffer.length());
        writeTextBlock(context.getText(R.string.Education).toString(), num);
        textBuffer.append(item.getZSCHOOL());
        writeWrappedBlock(47, false, true);
        textBuffer.append("<font color=\"#1E1E1E\">");
        if (!TextUtils.isEmpty(item.getZSTARTDATE())) {
            textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(item.getZSTARTDATE()))
                    + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(item.getZENDDATE())));
        }
        if (!TextUtils.isEmpty(item.getZDEGREE())) {
            textBuffer.append("<br/>" + item.getZDEGREE());
        }
        // The comma appears only when both degree and major are present.
        if (!TextUtils.isEmpty(item.getZDEGREE()) && !TextUtils.isEmpty(item.getZMAJOR())) {
            textBuffer.append(", ");
        }
        if (!TextUtils.isEmpty(item.getZMAJOR())) {
            textBuffer.append(item.getZMAJOR());
        }
        if (!TextUtils.isEmpty(item.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(item.getZSTRING()));
        }
        textBuffer.append("</font>");
        writeHtmlBlock(97);
    }

    public void writeAwards(ZTBPARENT data, int num) {
        textBuffer.delete(0, textBuffer.length());
        writeTextBlock(context.getText(R.string.Awards).toString(), num);
        textBuffer.append(data.getZNAME());
        writeWrappedBlock(47, false, true);
        textBuffer.append("<font color=\"#1E1E1E\">");
        if (!TextUtils.isEmpty(data.getZDATE())) {
            textBuffer.append(altDateFormat.format(ResumeExporter.parseDate(data.getZDATE())));
        }
        if (!TextUtils.isEmpty(data.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(data.getZSTRING()));
        }
        textBuffer.append("</font>");
        writeHtmlBlock(97);
    }

    public void writeLanguages(ZTBPARENT data, int num) {
        textBuffer.delete(0, textBuffer.length());
        writeTextBlock(context.getText(R.string.Languages).toString(), num);
        textBuffer.append(data.getZLANGUAGENAME());
        writeWrappedBlock(47, false, false);
        for (int i = 0; i < proficiencyCodes.length; i++) {
            // proficiencyCodes and proficiencyLabels are parallel, and the label at the matching
            // index is shown. An unknown code adds no label.
            if (proficiencyCodes[i].equals(data.getZPROFICIENCY())) {
                textBuffer.append(proficiencyLabels.get(i));
                break;
            }
        }
        writeWrappedBlock(147, false, true);
    }

    public void writeExperience(ZTBPARENT item, int num) {
        textBuffer.delete(0, textBuffer.length());
        writeTextBlock(context.getText(R.string.Experience).toString(), num);
        textBuffer.append(item.getZCOMPANY());
        writeWrappedBlock(47, false, true);
        textBuffer.append("<font color=\"#1E1E1E\">");
        if (!TextUtils.isEmpty(item.getZSTART())) {
            // An end value equal to R.string.SavePresent is shown as "Present".
            if (!TextUtils.isEmpty(item.getZEND())
                    && item.getZEND().equals(context.getString(R.string.SavePresent))) {
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(item.getZSTART()))
                        + " ~ " + context.getString(R.string.Present));
            } else {
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(item.getZSTART()))
                        + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(item.getZEND())));
            }
        }
        if (!TextUtils.isEmpty(item.getZPOSITION())) {
            textBuffer.append("<br/>" + item.getZPOSITION());
        }
        if (!TextUtils.isEmpty(item.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(item.getZSTRING()));
        }
        textBuffer.append("</font>");
        writeHtmlBlock(97);
    }

    public void writeReferences(ZTBPARENT data, int num) {
        textBuffer.delete(0, textBuffer.length());
        writeTextBlock(context.getText(R.string.References).toString(), num);
        textBuffer.append(data.getZPERSONNAME() + " - " + data.getZCOMPANYNAME());
        // The name and company line sits at indent 47, with contact details and notes following at
        // 97.
        writeHtmlBlock(47);
        if (!TextUtils.isEmpty(data.getZEMAIL1())) {
            textBuffer.append(data.getZEMAIL1());
        }
        // The slash appears only when both email and phone are present.
        if (!TextUtils.isEmpty(data.getZEMAIL1()) && !TextUtils.isEmpty(data.getZPHONE())) {
            textBuffer.append("/");
        }
        if (!TextUtils.isEmpty(data.getZPHONE())) {
            textBuffer.append(data.getZPHONE());
        }
        if (!TextUtils.isEmpty(data.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(data.getZSTRING()));
        }
        writeHtmlBlock(97);
    }

    /**
     * Draws the resume header — name, address, contact info, and any custom
     * name/attribute fields from the Profile module's Header entity.
     */
    private void writeHeader(ZTBPARENT header) {
        // The preference file is named after the package and read with key "Language", which gives
        // 0 when unset.
        int language = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("Language", 0);

        // Languages 4 and 7 put the surname first.
        if (language == 4 || language == 7) {
            textBuffer.append(profile.getZLASTNAME() + " " + profile.getZFIRSTNAME());
        } else {
            textBuffer.append(profile.getZFIRSTNAME() + " " + profile.getZLASTNAME());
        }
        // The name line uses 30-point text. The size and color are restored to the section values
        // at the end of this method, since headerPaint also draws section titles.
        headerPaint.setTextSize(30);
        headerPaint.setColor(context.getResources().getColor(R.color.itemTextColor));

        canvas.translate(MARGIN_LEFT, 0);
        layout = new StaticLayout(textBuffer.toString(), headerPaint, FULL_WIDTH,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        layout.draw(canvas);
        // Below the name come a 1-point rule, a 4-point gap, a 2-point rule, then 3 more points.
        canvas.translate(0, layout.getHeight() + 2);
        textBuffer.delete(0, textBuffer.length());

        textPaint.setStrokeWidth(1);
        canvas.drawLine(0, 0, FULL_WIDTH, 0, textPaint);
        canvas.translate(0, 4);
        textPaint.setStrokeWidth(2);
        canvas.drawLine(0, 0, FULL_WIDTH, 0, textPaint);
        canvas.translate(0, 3);
        // cursorY is set absolutely because writeHeader runs on a fresh page.
        cursorY = layout.getHeight() + 10;

        // Contact info block.
        textBuffer.append(profile.getZADDRESS() + " " + profile.getZAPT());
        textBuffer.append("\n" + ResumeExporter.joinNonEmpty(profile.getZCOUNTRY(), profile.getZSTATE(), profile.getZCITY())
                + "  " + profile.getZZIP());
        if (!TextUtils.isEmpty(profile.getZPHOTONO())) {
            textBuffer.append("\n" + context.getText(R.string.Tel) + ": " + profile.getZPHOTONO());
        }
        if (!TextUtils.isEmpty(profile.getZEMAIL())) {
            textBuffer.append(" " + context.getText(R.string.Email) + ": " + profile.getZEMAIL());
        }
        writeWrappedBlock(0, false, true);
        // A 40-point gap separates header blocks and is tracked in cursorY as well.
        canvas.translate(0, 40);
        cursorY += 40;

        // Custom name + address fields from the Header entity.
        if (!TextUtils.isEmpty(header.getZLASTENAME()) || !TextUtils.isEmpty(header.getZFIRSTNAME1())) {
            if (language == 4 || language == 7) {
                textBuffer.append(header.getZLASTENAME() + " " + header.getZFIRSTNAME1());
            } else {
                textBuffer.append(header.getZFIRSTNAME1() + " " + header.getZLASTENAME());
            }
        }
        if (!TextUtils.isEmpty(header.getZSTREETADDRESS())) {
            textBuffer.append("\n" + header.getZSTREETADDRESS());
        }
        if (!TextUtils.isEmpty(header.getZSTATE1())) {
            textBuffer.append("\n" + header.getZSTATE1() + " ");
        }
        if (!TextUtils.isEmpty(header.getZCITY1())) {
            textBuffer.append(header.getZCITY1() + " ");
        }
        if (!TextUtils.isEmpty(header.getZCOUNTRY1())) {
            textBuffer.append("\n" + header.getZCOUNTRY1() + " ");
        }
        if (!TextUtils.isEmpty(header.getZZIP1())) {
            textBuffer.append(header.getZZIP1());
        }
        writeWrappedBlock(0, false, true);
        canvas.translate(0, 40);
        cursorY += 40;

        // Free-text block(s) for the Header entity.
        if (!TextUtils.isEmpty(header.getZATTRIBUTE())) {
            textBuffer.append(header.getZATTRIBUTE());
        }
        if (!TextUtils.isEmpty(header.getZSTRING())) {
            // "\n \n" leaves an empty line between the free-text parts.
            textBuffer.append("\n \n" + header.getZSTRING());
        }
        if (!TextUtils.isEmpty(header.getZATTRIBUTE1())) {
            textBuffer.append("\n \n" + header.getZATTRIBUTE1());
        }
        writeWrappedBlock(0, false, true);
        headerPaint.setTextSize(fontSize);
        headerPaint.setColor(context.getResources().getColor(R.color.style2Color));
    }

    // ---- Canvas helpers ----

    /**
     * Writes a section title followed by a full-width rule.
     *
     * @param title  section title text.
     * @param index  index of this entity within its module; only index 0
     *               gets the title, other entries only get a small gap.
     */
    private void writeTextBlock(String title, int index) {
        if (index == 0) { // only the first entry of a module gets the title
            // When the gap would pass the limit, a new page is started and the gap is skipped, so
            // the title sits at the page top.
            if (cursorY + lineSpacing <= PAGE_BOTTOM_LIMIT) {
                canvas.translate(0, lineSpacing);
                cursorY += lineSpacing;
            } else {
                startNewPage();
                canvas.translate(MARGIN_LEFT, 0);
            }
            textBuffer.append(title);
            layout = new StaticLayout(textBuffer, headerPaint, NARROW_WIDTH,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // The check includes the 5-point gap below the rule. On overflow the part that fits is
            // drawn here, and layout holds the rest, drawn at the top of the new page.
            if (cursorY + layout.getHeight() + 5 > PAGE_BOTTOM_LIMIT) {
                int remaining = PAGE_BOTTOM_LIMIT - cursorY;
                splitTextAtHeight(remaining, layout);
                if (overflowLayout != null) {
                    overflowLayout.draw(canvas);
                }
                startNewPage();
                canvas.translate(MARGIN_LEFT, 0);
            }
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            canvas.drawLine(0, 0, FULL_WIDTH, 0, headerPaint);
            canvas.translate(0, 5);
            cursorY = cursorY + layout.getHeight() + 5;
            textBuffer.delete(0, textBuffer.length());
        } else {
            // Later entries of a module are separated by a fixed 10 points instead of a title.
            canvas.translate(0, 10);
            cursorY += 10;
        }
    }

    /**
     * Writes an HTML-styled block of width {@link #FULL_WIDTH} minus the indent.
     * Callers pass an indent (typically 47 or 97) so content sits to the right
     * of the section title column.
     */
    private void writeHtmlBlock(int indent) {
        canvas.translate(indent, 0);
        layout = new StaticLayout(Html.fromHtml(textBuffer.toString()), textPaint,
                FULL_WIDTH - indent, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // When the block fits, it is drawn, the cursor advances and the indent is undone.
        // Otherwise the part that fits is drawn, a new page is started and the remainder is
        // written by a recursive call. The new page's canvas starts untranslated, so the indent is
        // not undone on that path.
        if (cursorY + layout.getHeight() <= PAGE_BOTTOM_LIMIT) {
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            cursorY += layout.getHeight();
            canvas.translate(-indent, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            splitHtmlAtHeight(PAGE_BOTTOM_LIMIT - cursorY, layout);
            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            startNewPage();
            canvas.translate(MARGIN_LEFT, 0);
            writeHtmlBlock(indent);
        }
    }

    /**
     * Writes a wrapped block of plain text in either wide or narrow form.
     *
     * <p>When {@code wide} is true, the block uses the full content width and
     * advances the cursor by its rendered height. When false, the block is
     * 97 points wide, truncated to a single line with a trailing ellipsis,
     * and the cursor is NOT advanced.
     *
     * @param indent    indent (in points) of the block's left edge.
     * @param underline passed through unchanged when the block continues on a new page.
     * @param wide      true for full-width block, false for narrow text.
     */
    private void writeWrappedBlock(int indent, boolean underline, boolean wide) {
        canvas.translate(indent, 0);
        if (wide) {
            // Example: indent 47 gives 506 - 47 = 459 points of width.
            layout = new StaticLayout(textBuffer, textPaint, FULL_WIDTH - indent,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        } else {
            // Narrow blocks are a fixed 97 points wide, whatever the indent.
            layout = new StaticLayout(textBuffer, textPaint, 97,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            truncateWithEllipsis(layout);
        }

        if (cursorY + layout.getHeight() <= PAGE_BOTTOM_LIMIT) {
            if (wide) {
                layout.draw(canvas);
                canvas.translate(0, layout.getHeight());
                cursorY += layout.getHeight();
            } else {
                // A narrow block does not move the cursor, so the next block on the same row draws
                // beside it. In writeLanguages the name spans 47 to 144 and the proficiency starts
                // at 147.
                layout.draw(canvas);
            }
            canvas.translate(-indent, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            int remaining = PAGE_BOTTOM_LIMIT - cursorY;
            splitTextAtHeight(remaining, layout);
            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            startNewPage();
            canvas.translate(MARGIN_LEFT, 0);
            writeWrappedBlock(indent, underline, wide);
        }
    }

    /**
     * Walks {@link #textBuffer} forward until its rendered height reaches
     * {@code maxHeight}, then splits the buffer there, moved back by
     * {@code ResumeExporter.lengthAfterLastSpace}. The part that fits lands in
     * {@link #overflowLayout}, the rest in {@link #layout}, and the buffer is
     * reset to the rest.
     */
    private void splitTextAtHeight(int maxHeight, StaticLayout base) {
        // Each pass lays out one more character, so a buffer of n characters can build up to n
        // layouts. overflowLayout is reset to null on every pass that does not break. It therefore
        // stays null when no prefix reaches maxHeight, and layout is then left as it was.
        StaticLayout trial = base;
        for (int i = 0; i < textBuffer.length(); i++) {
            trial = new StaticLayout(textBuffer.substring(0, i), trial.getPaint(),
                    trial.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            if (trial.getHeight() >= maxHeight && i > 0) {
                int spaceLength = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, i - 1));
                // The split moves back by the length returned for the prefix ending at i - 1, so
                // the cut falls at a word boundary. When that prefix is shorter than the returned
                // length, the cut stays at i - 1. Example: i = 21 and a returned length of 4 give
                // splitAt = 16.
                int splitAt = (i - 1) - ((i - 1) < spaceLength ? 0 : spaceLength);
                overflowLayout = new StaticLayout(textBuffer.substring(0, splitAt), trial.getPaint(),
                        trial.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                layout = new StaticLayout(textBuffer.substring(splitAt, textBuffer.length()),
                        trial.getPaint(), trial.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                break;
            }
            overflowLayout = null;
        }
        // The buffer is replaced by the remainder rather than cleared, so the recursive call on
        // the next page lays out only the text not yet drawn.
        textBuffer = new StringBuffer(layout.getText());
    }

    /**
     * HTML variant of {@link #splitTextAtHeight}: the part that fits is closed
     * with {@code </font>}, and the remaining buffer is reopened with a
     * {@code <font color="#1E1E1E">} tag.
     */
    private void splitHtmlAtHeight(int maxHeight, StaticLayout base) {
        StaticLayout trial = base;
        for (int i = 0; i < textBuffer.length(); i++) {
            // Prefixes are measured as they are drawn, parsed, so tags take no room and <br/> breaks
            // the line.
            trial = new StaticLayout(Html.fromHtml(textBuffer.substring(0, i)), trial.getPaint(),
                    trial.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            if (trial.getHeight() >= maxHeight && i > 0) {
                int spaceLength = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, i - 1));
                int splitAt = (i - 1) - ((i - 1) < spaceLength ? 0 : spaceLength);
                // A cut inside a tag or an entity moves back to its start.
                splitAt = ResumeExporter.cutOutsideTags(textBuffer, splitAt);
                // Closing the span keeps the part that fits well-formed before it is parsed.
                overflowLayout = new StaticLayout(Html.fromHtml(textBuffer.substring(0, splitAt) + "</font>"),
                        trial.getPaint(), trial.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                layout = new StaticLayout(textBuffer.substring(splitAt, textBuffer.length()),
                        trial.getPaint(), trial.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                break;
            }
            overflowLayout = null;
        }
        // The cut can fall inside the color span, so the remainder gets the opening tag again. Its
        // closing tag is still at the end of the original text.
        textBuffer = new StringBuffer("<font color=\"#1E1E1E\">" + layout.getText());
    }

    /**
     * If {@code base} would render to multiple lines, replaces {@link #layout}
     * with a one-line prefix of its text followed by an ellipsis.
     */
    private void truncateWithEllipsis(StaticLayout base) {
        String fullText = base.getText().toString();
        // Single-line text leaves layout as base, which writeWrappedBlock has already stored
        // there.
        if (base.getLineCount() > 1) {
            StaticLayout trial = base;
            for (int i = 0; i < fullText.length(); i++) {
                trial = new StaticLayout(fullText.substring(0, i), trial.getPaint(),
                        trial.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                if (trial.getLineCount() > 1) {
                    // This keeps two characters fewer than the first prefix that wraps, to leave
                    // room for the ellipsis. Example: if the 13-character prefix is the first to
                    // need two lines, the result is the first 11 characters plus "...".
                    String truncated = fullText.substring(0, i - 2) + "...";
                    layout = new StaticLayout(truncated, trial.getPaint(), trial.getWidth(),
                            Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    break;
                }
            }
        }
    }
}
