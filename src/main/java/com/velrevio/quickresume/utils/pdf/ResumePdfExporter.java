/*
 * Renders resume entries into a PDF made of 612 x 792 point pages by laying text out with
 * StaticLayout and drawing it on a page canvas that is translated downward as each block is
 * placed. export prepares paints, opens the first page, draws a header page for each module with
 * display order 1000 that has an enabled entry, draws the supplied view at the top of the next
 * page, then sends each module's entries to a section drawer chosen by the entry's Z_ENT. The
 * drawers share mutable state: textBuffer holds the pending text, currentY tracks the vertical
 * offset checked against pageBottom, and canvas and page are replaced by startNewPage. A block
 * that does not fit is split, its fitting part is drawn, a new page is started, and the rest is
 * drawn recursively. The finished document is written to a file named by resumeTitle.
 */
package com.velrevio.quickresume.utils.pdf;

import android.content.Context;
import android.content.SharedPreferences;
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

public class ResumePdfExporter {
    int lastHeight;
    int textSize;
    int currentY;
    /**
     * Set by prepareHtml to the space left above pageBottom when the measured date column would
     * cross it, otherwise 0; the awards and education drawers then move down by it.
     */
    int pendingHeight;
    SimpleDateFormat dateFormat;
    SimpleDateFormat awardDateFormat;
    int itemSpacing;
    String sectionTitle;
    TextPaint bodyPaint;
    TextPaint headingPaint;
    ZTBALLMODULE currentModule;
    ZTBPARENT currentEntry;
    ZTBPARENT personalInfo;
    Context context;
    StringBuffer textBuffer;
    StringBuffer htmlBuffer;
    StaticLayout layout;
    /**
     * Holds the fitting part of a split block; the split helpers set it to null when no prefix
     * reaches the box height, and the draw methods then skip drawing it.
     */
    StaticLayout overflowLayout;
    PdfDocument pdfDocument;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    Canvas canvas;
    /**
     * Reused for every module: cleared and refilled with that module's entries before they are
     * drawn.
     */
    List<ZTBPARENT> sectionEntries;
    String[] proficiencyKeys;
    List<String> proficiencyLabels;
    /**
     * Must be index-aligned with sectionLabels, as proficiencyKeys must be with proficiencyLabels,
     * because a key matched at index s is shown using the label at the same index.
     */
    String[] sectionKeys;
    List<String> sectionLabels;

    int sidebarWidth = 110;
    /**
     * With marginLeft 53 the content runs from x 53 to x 559, leaving 53 points on the right of
     * the 612-point page.
     */
    int contentWidth = 506;

    int marginLeft = 53;
    /**
     * Largest currentY a block may reach; since currentY starts at 0 on each page, this leaves 60
     * points below the content.
     */
    int pageBottom = 732;

    public ResumePdfExporter(List<String> sectionLabels, List<String> proficiencyLabels, String[] sectionKeys, String[] proficiencyKeys, SimpleDateFormat dateFormat, SimpleDateFormat awardDateFormat) {
        this.sectionLabels = sectionLabels;
        this.proficiencyLabels = proficiencyLabels;
        this.sectionKeys = sectionKeys;
        this.proficiencyKeys = proficiencyKeys;
        this.dateFormat = dateFormat;
        this.awardDateFormat = awardDateFormat;
    }


    /**
     * Method that draws each section's data to the PDF
     *
     * @param contentHost         The view drawn at the top of the content
     * @param context             Application context
     * @param entries             List of ZTBPARENT entries to export
     * @param modules             List of ZTBALLMODULE sections to export
     * @param fontSize            The document's font size
     * @param spaceBetweenEntries Space between entries
     * @param resumeTitle         The file name of the PDF
     */
    public void export(View contentHost, Context context, List<ZTBPARENT> entries, List<ZTBALLMODULE> modules,
                      int fontSize, int spaceBetweenEntries, String resumeTitle) {
        // Context has to be stored before setupStyle, which reads its resources for the heading
        // color.
        this.context = context;
        setupStyle(fontSize, spaceBetweenEntries);
        pdfDocument = new PdfDocument();
        // Opens the first page so that a canvas exists for the header or the view; page is still
        // null here on a new exporter, so no page is finished.
        startNewPage();
        // Only the first entry with Z_ENT 4 is used as personalInfo; drawHeader reads its name and
        // address, so a header module depends on such an entry being present.
        for (int i = 0; i < entries.size(); i++) {
            if(entries.get(i).getZ_ENT()==4){
                this.personalInfo = entries.get(i);
                break;
            }
        }
        // For each module with display order 1000, the first enabled entry linked to it fills one
        // page through drawHeader, and a fresh page is then opened for the rest of the content.
        for (int i = 0; i < modules.size(); i++) {
            if(modules.get(i).getZDISPLAYORDER()==1000){
                for (int j = 0; j < entries.size(); j++) {
                    if (entries.get(j).getZREL_ALLMODULE() == modules.get(i).getZ_PK() && entries.get(j).getZENABLE()==1) {
                        drawHeader(entries.get(j));
                        startNewPage();
                        break;
                    }
                }
            }
        }
        // The view is drawn at the origin of the newest page's canvas, which is still
        // untranslated; the origin then moves right by the margin and down by the view's height,
        // and currentY is synced to match.
        contentHost.draw(canvas);
        canvas.translate(marginLeft, contentHost.getHeight());
        currentY = contentHost.getHeight();

        for (int i = 0; i < modules.size(); i++) {
            currentModule = modules.get(i);
            sectionEntries.clear();
            for (int j = 0; j < entries.size(); j++) {
                currentEntry = entries.get(j);
                // Entries of a hidden module are never collected, so that module draws nothing and
                // its section heading is skipped.
                if (currentModule.getZ_PK() == entries.get(j).getZREL_ALLMODULE()&&currentModule.getZHIDDEN() == 0)  {
                    sectionEntries.add(currentEntry);
                }
            }

            for (int j = 0; j < sectionEntries.size(); j++) {
                // Clears the text left by the previous entry, since every drawer appends to the
                // shared buffer.
                textBuffer.delete(0, textBuffer.length());
                currentEntry = sectionEntries.get(j);
                // Z_ENT selects the drawer; values with no case are skipped. Each drawer receives
                // the index and the last index so it can draw the heading before the first entry
                // and add spacing after the last one.
                switch (currentEntry.getZ_ENT()) {
                    case 2:
                        // The title is resolved once per module, on its first entry: built-in
                        // modules (ZDIY 0) map their name through sectionKeys to the label at the
                        // same index, while custom modules (ZDIY 1) show their own name. When
                        // nothing matches, the previous module's title is kept.
                        if(j==0){
                            if (currentModule.getZDIY() == 0) {
                                for (int s = 0; s < sectionKeys.length; s++) {
                                    if (currentModule.getZNAME().equals(sectionKeys[s])) {
                                        sectionTitle = sectionLabels.get(s);
                                        break;
                                    }
                                }
                            } else if (currentModule.getZDIY() == 1) {
                                sectionTitle = currentModule.getZNAME();
                            }
                        }
                        drawSummary(currentEntry, j, sectionEntries.size() - 1);
                        break;
                    case 3:
                        drawAwards(currentEntry, j, sectionEntries.size() - 1);
                        break;
                    case 6:
                        drawEducation(currentEntry, j, sectionEntries.size() - 1);
                        break;
                    case 7:
                        drawExperience(currentEntry, j, sectionEntries.size() - 1);
                        break;
                    case 8:
                        drawLanguages(currentEntry, j, sectionEntries.size() - 1);
                        break;
                    case 9:
                        drawReferences(currentEntry, j, sectionEntries.size() - 1);
                        break;
                    default:
                        break;
                }
            }
        }


        // Only the last page is still open here; startNewPage has already finished every earlier
        // page.
        pdfDocument.finishPage(page);
        // The PDF is written into the app's databases directory under resumeTitle. Write failures
        // are printed and ignored, and the document is closed afterward in either case.
        File file = new File("/data/data/com.velrevio.quickresume/databases", resumeTitle);
        try (FileOutputStream output = new FileOutputStream(file)) {
            pdfDocument.writeTo(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pdfDocument.close();
    }

    private void setupStyle(int fontSize, int spaceBetweenEntries) {
        textBuffer = new StringBuffer();
        htmlBuffer = new StringBuffer();
        headingPaint = new TextPaint();
        bodyPaint = new TextPaint();
        sectionEntries = new ArrayList<>();


        //Get text size and item spacing
        if (fontSize == 0) {
            // A font size of 0 selects the default of 14; any other value is used as given.
            textSize = 14;
        } else {
            textSize = fontSize;
        }
        // Spacing codes 0, 1 and 2 map to 20, 30 and 40 points; any other code leaves itemSpacing
        // at its earlier value, which is 0 on a new exporter.
        if (spaceBetweenEntries == 0) {
            itemSpacing = 20;
        } else if (spaceBetweenEntries == 1) {
            itemSpacing = 30;
        } else if (spaceBetweenEntries == 2) {
            itemSpacing = 40;
        }

        //Style headings
        headingPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The two paints differ only in boldness and color; the body paint keeps its default
        // color.
        bodyPaint.setTextSize(textSize);
        headingPaint.setTextSize(textSize);
        headingPaint.setColor(context.getResources().getColor(R.color.itemTextColor));
    }

    /**
     * Starting a new page resets the canvas translation, so every caller re-applies marginLeft
     * afterward. currentY restarts at 0, and the open page is finished first because PdfDocument
     * allows only one page to be open at a time.
     */
    private void startNewPage() {
        currentY = 0;
        if (page != null) {
            pdfDocument.finishPage(page);
        }
        pageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1).setContentRect(
                new Rect(0, 30, 612, 762)).create();
        page = pdfDocument.startPage(pageInfo);
        canvas = page.getCanvas();
    }

    /**
     * An entry with an empty string draws nothing at all, so if the first entry is empty the
     * section heading is never drawn.
     */
    public void drawSummary(ZTBPARENT currentEntry, int currentItem, int lastItem) {
        if (!TextUtils.isEmpty(currentEntry.getZSTRING())) {
            textBuffer.delete(0, textBuffer.length());
            //Draw heading
            if (currentItem == 0) {
                drawHeading(sectionTitle);
            }
            //Draw text
            textBuffer.append(currentEntry.getZSTRING());
            // Sections whose title equals the label at index 1 or 2 use the full 506-point width;
            // all others use the right column, starting at x 157 with width 340 and ending at 497.
            if (sectionTitle.equals(sectionLabels.get(1)) || sectionTitle.equals(sectionLabels.get(2))) {
                drawTextBlock(0, contentWidth, true);
            } else {
                drawTextBlock(157, 340, true);
            }
            //Add space below last item
            if (currentItem == lastItem) {
                canvas.translate(0, itemSpacing);
                currentY += itemSpacing;
            }
        }
    }


    /**
     * Each award is drawn as a row: the date in a left column 150 points wide, then the name and
     * the description in the right column, starting at the same height as the date.
     */
    public void drawAwards(ZTBPARENT currentEntry, int currentItem, int lastItem) {
        textBuffer.delete(0, textBuffer.length());
        //Draw heading
        if (currentItem == 0) {
            drawHeading(context.getText(R.string.Awards).toString());
        }
        //Draw award date
        if (!TextUtils.isEmpty(currentEntry.getZDATE())) {
            textBuffer.append("<font color=\"#1E1E1E\">");
            textBuffer.append(awardDateFormat.format(ResumeExporter.parseDate(currentEntry.getZDATE()
            )));
            textBuffer.append("</font>");
        }
        // The date is measured first so pendingHeight is known before drawing; the date block does
        // not move down, which keeps the name on the date's line.
        prepareHtml(textBuffer.toString());
        drawHtmlBlock(0, 150, false);

        //Draw award name
        textBuffer.append(currentEntry.getZNAME());
        // The buffer is empty here because the date block cleared it, so it now holds just the
        // name.
        drawTextBlock(157, 340, true);

        //Draw award description
        if (!TextUtils.isEmpty(currentEntry.getZSTRING())) {
            textBuffer.append("<font color=\"#1E1E1E\">");
            textBuffer.append(ResumeExporter.htmlText(currentEntry.getZSTRING()));
            textBuffer.append("</font>");
        }
        prepareHtml(textBuffer.toString());
        drawHtmlBlock(157, 340, true);

        //Move down by the pending height left over from prepareHtml
        if (pendingHeight > lastHeight) {
            // Example: with currentY at 700 and a date 48 points tall, 748 > 732, so prepareHtml
            // set pendingHeight to 32; lastHeight is 0, so the origin moves down a further 32
            // points after the description.
            canvas.translate(0, pendingHeight - lastHeight);
            currentY += pendingHeight - lastHeight;
            pendingHeight = 0;
            lastHeight = 0;
        }

        //Add space below last item
        if (currentItem == lastItem) {
            canvas.translate(0, itemSpacing);
            currentY += itemSpacing;
        }
    }

    /**
     * Uses the same two-column row as awards, with the date range on the left and the school,
     * degree, major and description on the right.
     */
    public void drawEducation(ZTBPARENT currentEntry, int currentItem, int lastItem) {
        textBuffer.delete(0, textBuffer.length());

        //Draw heading
        if (currentItem == 0) {
            drawHeading(context.getText(R.string.Education).toString());
        }

        //Draw start and end dates
        textBuffer.append("<font color=\"#1E1E1E\">");
        // When the start date is empty the font tags wrap no text; the end date is parsed only
        // when a start date exists.
        if (!TextUtils.isEmpty(currentEntry.getZSTARTDATE())) {
            textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(
                    currentEntry.getZSTARTDATE())) + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(currentEntry.getZENDDATE())));
        }
        textBuffer.append("</font>");
        prepareHtml(textBuffer.toString());
        drawHtmlBlock(0, 150, false);

        //Draw name of school
        textBuffer.append(currentEntry.getZSCHOOL());
        drawTextBlock(157, 340, true);


        //Draw degree info
        textBuffer.append("<font color=\"#1E1E1E\">");
        // Degree and major are joined by ", " only when both are present; the description follows
        // after a line break.
        if (!TextUtils.isEmpty(currentEntry.getZDEGREE())) {
            textBuffer.append(currentEntry.getZDEGREE());
        }
        if (!TextUtils.isEmpty(currentEntry.getZDEGREE()) && !TextUtils.isEmpty(currentEntry.getZMAJOR())) {
            textBuffer.append(", ");
        }
        if (!TextUtils.isEmpty(currentEntry.getZMAJOR())) {
            textBuffer.append(currentEntry.getZMAJOR());
        }
        if (!TextUtils.isEmpty(currentEntry.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(currentEntry.getZSTRING()));
        }
        textBuffer.append("</font>");
        // No prepareHtml runs before this block, so pendingHeight is still the value measured for
        // the date.
        drawHtmlBlock(157, 340, true);

        //Move down by the pending height left over from prepareHtml
        if (pendingHeight > lastHeight) {
            canvas.translate(0, pendingHeight - lastHeight);
            currentY += pendingHeight - lastHeight;
        }
        // Cleared even when no move was made, so the next entry starts with no pending height.
        pendingHeight = 0;

        //Add space below last item
        if (currentItem == lastItem) {
            canvas.translate(0, itemSpacing);
            currentY += itemSpacing;
        }
    }


    /**
     * Languages are drawn in the right column only, as plain text, with the name and the
     * proficiency label on separate lines.
     */
    public void drawLanguages(ZTBPARENT currentEntry, int currentItem, int lastItem) {
        textBuffer.delete(0, textBuffer.length());

        //Draw heading
        if (currentItem == 0) {
            drawHeading(context.getText(R.string.Languages).toString());
        }

        //Draw name of language and proficiency as text string
        for (int i = 0; i < proficiencyKeys.length; i++) {
            // Only a proficiency that matches a key produces text; an entry with no match leaves
            // the buffer empty, and an empty block is drawn.
            if (proficiencyKeys[i].equals(currentEntry.getZPROFICIENCY())) {
                textBuffer.append(
                        currentEntry.getZLANGUAGENAME() + "\n" + proficiencyLabels.get(i));
                break;
            }
        }
        drawTextBlock(157, 340, true);


        //Add space below last item
        if (currentItem == lastItem) {
            canvas.translate(0, itemSpacing);
            currentY += itemSpacing;
        }
    }

    /**
     * Uses the same two-column row as education; an end value equal to the stored SavePresent
     * string is shown as the localized Present text instead of a parsed date.
     */
    public void drawExperience(ZTBPARENT currentEntry, int currentItem, int lastItem) {
        textBuffer.delete(0, textBuffer.length());

        //Draw heading
        if (currentItem == 0) {
            drawHeading(context.getText(R.string.Experience).toString());

        }

        //Draw start and end dates
        if (!TextUtils.isEmpty(currentEntry.getZSTART())) {
            textBuffer.append("<font color=\"#1E1E1E\">");
            if (!TextUtils.isEmpty(currentEntry.getZEND()) && currentEntry.getZEND().equals(context.getString(R.string.SavePresent))) {
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(
                        currentEntry.getZSTART())) + " ~ " + context.getString(R.string.Present));
            } else {
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(
                        currentEntry.getZSTART())) + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(currentEntry.getZEND())));
            }
            textBuffer.append("</font>");
        }
        // prepareHtml runs even when the start date is empty, measuring an empty string.
        prepareHtml(textBuffer.toString());
        drawHtmlBlock(0, 150, false);

        //Draw name of place
        textBuffer.append(currentEntry.getZCOMPANY());
        drawTextBlock(157, 340, true);


        //Draw job position info
        textBuffer.append("<font color=\"#1E1E1E\">");
        if (!TextUtils.isEmpty(currentEntry.getZPOSITION())) {
            textBuffer.append(currentEntry.getZPOSITION());
        }

        if (!TextUtils.isEmpty(currentEntry.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(currentEntry.getZSTRING()));
        }
        textBuffer.append("</font>");
        // Unlike awards and education, this drawer does not move down by pendingHeight; the value
        // is discarded on the next line.
        drawHtmlBlock(157, 340, true);

        //Reset the pending height
        pendingHeight = 0;

        //Add space below last item
        if (currentItem == lastItem) {
            canvas.translate(0, itemSpacing);
            currentY += itemSpacing;
        }
    }

    /**
     * References are plain text, so the fields are not escaped as HTML.
     */
    public void drawReferences(ZTBPARENT currentEntry, int currentItem, int lastItem) {
        textBuffer.delete(0, textBuffer.length());

        //Draw heading
        if (currentItem == 0) {
            drawHeading(context.getText(R.string.References).toString());
        }

        // The email/phone line is added only when at least one of them exists, and the two are
        // joined with "/" only when both are present.
        textBuffer.append(currentEntry.getZPERSONNAME() + "\n" + currentEntry.getZCOMPANYNAME());
            if (!TextUtils.isEmpty(currentEntry.getZEMAIL1()) || !TextUtils.isEmpty(currentEntry.getZPHONE())) {
                textBuffer.append("\n");
            }
            if (!TextUtils.isEmpty(currentEntry.getZEMAIL1())) {
                textBuffer.append(currentEntry.getZEMAIL1());
            }
            if (!TextUtils.isEmpty(currentEntry.getZEMAIL1()) && !TextUtils.isEmpty(currentEntry.getZPHONE())) {
                textBuffer.append("/");
            }
            if (!TextUtils.isEmpty(currentEntry.getZPHONE())) {
                textBuffer.append(currentEntry.getZPHONE());
        }
        if (!TextUtils.isEmpty(currentEntry.getZSTRING())) {
            textBuffer.append("\n" + currentEntry.getZSTRING());
        }
        drawTextBlock(157, 340, true);

        //Add space below last item
        if (currentItem == lastItem) {
            canvas.translate(0, itemSpacing);
            currentY += itemSpacing;
        }
    }

    /**
     * A heading takes one centered line between two horizontal rules, followed by a 5-point gap;
     * text that wraps is cut down to its first line.
     */
    private void drawHeading(String headingText) {
        layout = new StaticLayout(headingText, headingPaint, contentWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        if (layout.getLineCount() > 1) {
            truncateToFirstLine(layout);
        }

        // If the line plus its gap would pass pageBottom, the heading moves to a new page, where
        // currentY is 0 and the recursive call succeeds unless the line is taller than the whole
        // page.
        if (currentY + layout.getHeight() + 5 > pageBottom) {
            startNewPage();
            canvas.translate(marginLeft, 0);
            drawHeading(headingText);
        } else {
            // The rules use the heading paint, so they take its color and default stroke width.
            canvas.drawLine(0, 0, contentWidth, 0, headingPaint);
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            canvas.drawLine(0, 0, contentWidth, 0, headingPaint);
            canvas.translate(0, 5);
            currentY += layout.getHeight() + 5;
        }
    }

    /**
     * With moveDown true the origin ends below the block; in every case the horizontal shift is
     * undone and the buffer cleared once the text is drawn.
     */
    private void drawTextBlock(int xPos, int width, boolean moveDown) {
        canvas.translate(xPos, 0);
        layout = new StaticLayout(textBuffer, bodyPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Example: with currentY at 700 and a block 50 points tall, 750 > 732, so splitOverflow
        // receives a box height of 32.
        if (currentY + layout.getHeight() <= pageBottom) {
            layout.draw(canvas);
            // With moveDown false the block is drawn without moving down. The date column and the
            // right column therefore start on the same line.
            if (moveDown) {
                canvas.translate(0, layout.getHeight());
                currentY += layout.getHeight();
            }
            canvas.translate(-xPos, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            // On overflow the fitting part is drawn at the current origin and the buffer now holds
            // only the rest. The -xPos shift is not undone because the new page brings a fresh
            // canvas; the recursion repeats until what remains fits on a page.
            splitOverflow(pageBottom - currentY, layout);
            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            startNewPage();
            canvas.translate(marginLeft, 0);
            drawTextBlock(xPos, width, moveDown);
        }
    }

    /**
     * Same as drawTextBlock, except that the buffer is parsed as HTML before layout, so the font
     * markup sets the color.
     */
    private void drawHtmlBlock(int xPos, int width, boolean moveDown) {
        canvas.translate(xPos, 0);
        layout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        if (currentY + layout.getHeight() <= pageBottom) {
            layout.draw(canvas);
            if (moveDown) {
                canvas.translate(0, layout.getHeight());
                currentY += layout.getHeight();
            }
            canvas.translate(-xPos, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            // The split closes and reopens the font tag, so the remainder keeps its color on the
            // next page.
            splitHtmlOverflow(pageBottom - currentY, layout);
            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            startNewPage();
            canvas.translate(marginLeft, 0);
            drawHtmlBlock(xPos, width, moveDown);
        }

    }

    /**
     * Measures at width 150, the width of the date column, without drawing anything. The only
     * result the drawers use is pendingHeight.
     */
    private void prepareHtml(String string) {
        htmlBuffer.delete(0, htmlBuffer.length());
        htmlBuffer.append(string);
        overflowLayout = new StaticLayout(Html.fromHtml(string), bodyPaint, 150, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        pendingHeight = overflowLayout.getHeight();
        // The height is capped at the space that remains; a block that fits gives 0, so no later
        // move is made.
        if (currentY + pendingHeight > pageBottom) {
            pendingHeight = pageBottom - currentY;
        } else {
            pendingHeight = 0;
        }
    }

    // Splits the text buffer into the part that fits in boxHeight (overflowLayout) and the rest (layout)
    private void splitOverflow(int boxHeight, StaticLayout layout) {
        // Builds a layout for each longer prefix of textBuffer until one is at least boxHeight
        // tall. That prefix, less one character, is then pulled back by the value from
        // ResumeExporter.lengthAfterLastSpace. The fitting part goes to overflowLayout and the rest to
        // the field layout.
        StaticLayout tempLayout = layout;
        // Rebuilds one layout per character until a prefix reaches the box height; the c > 0 guard
        // skips the empty prefix.
        for (int c = 0; c < textBuffer.length(); c++) {
            tempLayout = new StaticLayout(textBuffer.substring(0, c), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (tempLayout.getHeight() >= boxHeight && c > 0) {
                int end = c - 1;
                int lastSpace = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, end));
                // Example: end 120 with a returned value of 7 gives splitAt 113; a returned value
                // of 200 exceeds end, so nothing is subtracted and splitAt stays 120.
                int splitAt = end - (end < lastSpace ? 0 : lastSpace);
                this.overflowLayout = new StaticLayout(textBuffer.substring(0, splitAt), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                // Assigns the field, not the parameter of the same name, so callers see the
                // remainder through this.layout.
                this.layout = new StaticLayout(textBuffer.substring(splitAt, textBuffer.length()), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                break;
            } else {
                this.overflowLayout = null;
            }
        }
        // Replaces the buffer object with the remainder's text. When no prefix reached the box
        // height, this.layout is still the caller's full layout, so the whole text is kept for the
        // next page.
        textBuffer = new StringBuffer(this.layout.getText());
    }

    // Same as splitOverflow, keeping the font color markup on both parts
    private void splitHtmlOverflow(int boxHeight, StaticLayout layout) {
        StaticLayout tempLayout = layout;
        for (int c = 0; c < textBuffer.length(); c++) {
            // Prefixes are measured parsed, as they are drawn; a cut inside a tag or an entity
            // moves back to its start.
            tempLayout = new StaticLayout(Html.fromHtml(textBuffer.substring(0, c)), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (tempLayout.getHeight() >= boxHeight && c > 0) {
                int end = c - 1;
                int lastSpace = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, end));
                int splitAt = end - (end < lastSpace ? 0 : lastSpace);
                splitAt = ResumeExporter.cutOutsideTags(textBuffer, splitAt);
                // The closing tag is appended so the parsed fitting part is well formed.
                this.overflowLayout = new StaticLayout(Html.fromHtml(textBuffer.substring(0, splitAt) + "</font>"), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                // This layout is built from the raw markup, but only its text is used, to rebuild
                // the buffer below.
                this.layout = new StaticLayout(textBuffer.substring(splitAt, textBuffer.length()), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                break;
            } else {
                overflowLayout = null;
            }
        }
        // The opening font tag is prepended so the color carries over to the remainder on the next
        // page.
        textBuffer = new StringBuffer("<font color=\"#1E1E1E\">" + this.layout.getText());
    }

    // Cuts the layout's text down to what fits on its first line
    private void truncateToFirstLine(StaticLayout layout) {
        if (layout.getLineCount() > 1) {
            String text = layout.getText().toString();
            StaticLayout tempLayout = layout;
            // Grows the prefix until it wraps onto a second line, then keeps the prefix one
            // character shorter. Example: if 30 characters wrap, the first 29 are kept. The
            // rebuilt layout uses normal alignment and replaces this.layout.
            for (int c = 0; c < text.length(); c++) {
                tempLayout = new StaticLayout(text.substring(0, c), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                if (tempLayout.getLineCount() > 1) {
                    this.layout = new StaticLayout(text.substring(0, c - 1), tempLayout.getPaint(), tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    break;
                }
            }
        }
    }

    /**
     * Fills one page from top to bottom: the name at 30 points over a double rule, the address and
     * contact block, the headerEntry's name and address block, and finally its attribute and text
     * fields, with 40-point gaps between the blocks.
     */
    private void drawHeader(ZTBPARENT headerEntry) {
        final SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // Stored language values 4 and 7 put the last name before the first name, both here and
        // for the headerEntry's name below.
        int language = prefs.getInt("Language", 0);

        if (language == 4 || language == 7) {
            textBuffer.append(personalInfo.getZLASTNAME() + " " + personalInfo.getZFIRSTNAME());
        } else {
            textBuffer.append(personalInfo.getZFIRSTNAME() + " " + personalInfo.getZLASTNAME());
        }
        headingPaint.setTextSize(30);
        headingPaint.setColor(context.getResources().getColor(R.color.itemTextColor));
        canvas.translate(marginLeft, 0);
        layout = new StaticLayout(textBuffer.toString(), headingPaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        layout.draw(canvas);
        canvas.translate(0, layout.getHeight() + 2);
        textBuffer.delete(0, textBuffer.length());
        //Draw horizontal line
        bodyPaint.setStrokeWidth(1);
        // Two rules 4 points apart, 1 and 2 points thick, drawn with the body paint.
        canvas.drawLine(0, 0, contentWidth, 0, bodyPaint);
        canvas.translate(0, 4);
        bodyPaint.setStrokeWidth(2);
        canvas.drawLine(0, 0, contentWidth, 0, bodyPaint);
        canvas.translate(0, 3);
        // currentY is set directly rather than accumulated, because the header always starts at
        // the top of a fresh page.
        currentY = layout.getHeight() + 10;
        textBuffer.append(personalInfo.getZADDRESS() + " " + personalInfo.getZAPT());
        textBuffer.append("\n" + ResumeExporter.joinNonEmpty(personalInfo.getZCOUNTRY(), personalInfo.getZSTATE(), personalInfo.getZCITY()) + "  " + personalInfo.getZZIP());
        if (!TextUtils.isEmpty(personalInfo.getZPHOTONO())) {
            textBuffer.append("\n" + context.getText(R.string.Tel) + ": " + personalInfo.getZPHOTONO());
        }
        if (!TextUtils.isEmpty(personalInfo.getZEMAIL())) {
            textBuffer.append(" " + context.getText(R.string.Email) + ": " + personalInfo.getZEMAIL());
        }
        drawIndentedBlock(0);

        canvas.translate(0, 40);
        currentY += 40;

        if ((!TextUtils.isEmpty(headerEntry.getZLASTENAME())) ||
                (!TextUtils.isEmpty(headerEntry.getZFIRSTNAME1()))) {
            if (language == 4 || language == 7) {
                textBuffer.append(headerEntry.getZLASTENAME() + " " + headerEntry.getZFIRSTNAME1());
            } else {
                textBuffer.append(headerEntry.getZFIRSTNAME1() + " " + headerEntry.getZLASTENAME());
            }
        }

        if (!TextUtils.isEmpty(headerEntry.getZSTREETADDRESS())) {
            textBuffer.append("\n" + headerEntry.getZSTREETADDRESS());
        }
        if (!TextUtils.isEmpty(headerEntry.getZSTATE1())) {
            textBuffer.append("\n" + headerEntry.getZSTATE1() + " ");
        }
        if (!TextUtils.isEmpty(headerEntry.getZCITY1())) {
            textBuffer.append(headerEntry.getZCITY1() + " ");
        }
        if (!TextUtils.isEmpty(headerEntry.getZCOUNTRY1())) {
            textBuffer.append("\n" + headerEntry.getZCOUNTRY1() + " ");
        }
        if (!TextUtils.isEmpty(headerEntry.getZZIP1())) {
            textBuffer.append(headerEntry.getZZIP1());
        }
        drawIndentedBlock(0);

        canvas.translate(0, 40);
        currentY += 40;

        // The three fields are separated by a line holding a single space, which leaves a visible
        // blank line between them.
        if (!TextUtils.isEmpty(headerEntry.getZATTRIBUTE())) {
            textBuffer.append(headerEntry.getZATTRIBUTE());
        }
        if (!TextUtils.isEmpty(headerEntry.getZSTRING())) {
            textBuffer.append("\n \n" + headerEntry.getZSTRING());
        }
        if (!TextUtils.isEmpty(headerEntry.getZATTRIBUTE1())) {
            textBuffer.append("\n \n" + headerEntry.getZATTRIBUTE1());
        }
        drawIndentedBlock(0);
        // The heading paint is restored to the body size so later section headings use textSize
        // instead of 30.
        headingPaint.setTextSize(textSize);
        headingPaint.setColor(context.getResources().getColor(R.color.itemTextColor));
    }

    /**
     * Always moves the origin down past the block and clears the buffer; callers pass indentation
     * 0, giving the full content width.
     */
    private void drawIndentedBlock(int indentation) {
        canvas.translate(indentation, 0);
        layout = new StaticLayout(textBuffer, bodyPaint, contentWidth - indentation, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        if (currentY + layout.getHeight() <= pageBottom) {
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            currentY += layout.getHeight();
        } else {
            // Only one split is made here: the remainder is drawn on the next page without another
            // fit check.
            splitOverflow(pageBottom - currentY, layout);
            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            // A new page brings a fresh canvas, so the margin and indentation are re-applied
            // before the rest is drawn; the -indentation shift below then balances the new canvas.
            startNewPage();
            canvas.translate(marginLeft, 0);
            canvas.translate(indentation, 0);
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            currentY += layout.getHeight();
        }
        canvas.translate(-indentation, 0);
        textBuffer.delete(0, textBuffer.length());
    }
}
