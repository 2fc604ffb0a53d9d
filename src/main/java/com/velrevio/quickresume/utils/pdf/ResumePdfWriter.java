/*
 * Renders resume records into a multi-page PDF around a vertical timeline and saves it in the
 * app's databases directory. export sets up paints and the document, draws an optional cover page
 * from the profile record and an enabled record of the display-order-1000 module, draws the given
 * View, then passes each visible module's records to a section writer. Each writer appends HTML to
 * the shared textBuffer and calls drawEntry, which draws a whole section as one box once its last
 * record arrives, alternating left and right of the timeline. cursorY, the canvas translation and
 * onLeftSide carry position between calls, and startNewPage begins a fresh page whenever text
 * would pass pageBottom.
 */
package com.velrevio.quickresume.utils.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Html;
import android.text.Layout.Alignment;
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
 * Drawing state lives in fields shared by every method, so each call made from export depends on
 * what earlier calls left in them.
 */
public class ResumePdfWriter {
    Context context;
    StringBuffer textBuffer;
    StaticLayout layout, overflowLayout;
    TextPaint bodyPaint, headingPaint, accentPaint;
    Paint fillPaint;
    PdfDocument document;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    Canvas canvas;
    /**
     * cursorY is how far down the current page, in points from its top, drawing has reached;
     * startNewPage resets it to 0 and it is compared against pageBottom. indent is the left
     * margin: 53 plus contentWidth 506 leaves 53 on the right of the 612-wide page.
     */
    int cursorY, textSize, spacing = 20, sidebarX = 97, contentWidth = 506, indent = 53;
    String sectionTitle;
    /**
     * Column geometry relative to the left margin: left boxes span 0..223, the left arrow tip sits
     * at 243, the timeline at 253, and right boxes start at rightShift 283 and, also 223 wide, end
     * at 506, the content width.
     */
    int leftColumnWidth = 223;
    int arrowTipX = leftColumnWidth + 20;
    int timelineX = 253;
    /**
     * Right boxes point their arrow toward the timeline at x -20 of their own origin, which is 263
     * from the margin.
     */
    int arrowInset = -20;
    int rightShift = timelineX + 30;
    /**
     * Lowest y that text may reach on a page; the content rect set in startNewPage ends at 762.
     */
    int pageBottom = 732;
    /**
     * Side of the timeline for the next section's box; it flips once a section has been drawn.
     */
    boolean onLeftSide = true;
    int lastSectionType = 0;
    ZTBPARENT profile, currentItem;
    List<ZTBPARENT> sectionItems;
    ZTBALLMODULE currentModule;
    // Display labels, matched by index to the key arrays
    List<String> interestLabels, proficiencyLabels;
    String[] interestKeys, proficiencyKeys;
    SimpleDateFormat dateFormat, awardDateFormat;

    /**
     * Each label list must hold an entry at every index of its key array, because lookups use the
     * matching key's index into the label list.
     */
    public ResumePdfWriter(List<String> interestLabels, List<String> proficiencyLabels,
                            String[] interestKeys, String[] proficiencyKeys,
                            SimpleDateFormat dateFormat, SimpleDateFormat awardDateFormat) {
        this.interestLabels = interestLabels;
        this.proficiencyLabels = proficiencyLabels;
        this.interestKeys = interestKeys;
        this.proficiencyKeys = proficiencyKeys;
        this.dateFormat = dateFormat;
        this.awardDateFormat = awardDateFormat;
    }

    /**
     * context must already be set. A spacingLevel outside 0..2 leaves spacing as it was.
     */
    private void initPaints(int textSize, int spacingLevel) {
        if (spacingLevel == 0) {
            spacing = 20;
        } else if (spacingLevel == 1) {
            spacing = 30;
        } else if (spacingLevel == 2) {
            spacing = 40;
        }
        // The buffer and paints are rebuilt on each export, so paint changes from an earlier
        // export on this instance do not carry over.
        textBuffer = new StringBuffer();
        sectionItems = new ArrayList<>();
        this.textSize = textSize;
        bodyPaint = new TextPaint();
        headingPaint = new TextPaint();
        accentPaint = new TextPaint();
        fillPaint = new Paint();
        bodyPaint.setTextSize(this.textSize);
        headingPaint.setTypeface(Typeface.DEFAULT_BOLD);
        headingPaint.setTextSize(this.textSize);
        bodyPaint.setStrokeWidth(1);
        accentPaint.setTextSize(16);
        // The accent paint fills the inner timeline dot; fillPaint draws the wider white disc
        // beneath it, so the dot sits inside a white ring that covers the timeline line.
        accentPaint.setColor(context.getResources().getColor(R.color.style2Color));
        fillPaint.setColor(context.getResources().getColor(R.color.colorWhite));
    }

    /**
     * Finishes the open page, if any, and opens a US Letter page of 612 x 792 points whose content
     * rect runs from y 30 to 762; every page is given page number 1. The fresh canvas carries no
     * translation, so callers re-apply indent and redraw the timeline.
     */
    private void startNewPage() {
        cursorY = 0;
        if (page != null) {
            document.finishPage(page);
        }
        pageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1).setContentRect(new Rect(0, 30, 612, 762)).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();
    }

    /**
     * Order matters: context must be set before initPaints reads resources, and the document and
     * first page must exist before writeHeader or root.draw use canvas. A write failure is only
     * printed, and the document is closed either way.
     */
    public void export(View root, Context context, List<ZTBPARENT> allItems, List<ZTBALLMODULE> modules, int textSize, int spacingLevel, String fileName) {
        this.context = context;
        initPaints(textSize, spacingLevel);
        document = new PdfDocument();
        startNewPage();
        // The first record with Z_ENT 4 becomes the profile that writeHeader reads, so this search
        // has to run before the cover-page loop.
        for (int i = 0; i < allItems.size(); i++) {
            if (allItems.get(i).getZ_ENT() == 4) { // profile entry
                profile = allItems.get(i);
                break;
            }
        }
        // For each module with display order 1000, the first enabled record linked to it is drawn
        // as a cover page and a new page follows; with several such modules each gets its own
        // page, and with none the body starts on the first page.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getZDISPLAYORDER() == 1000) { // 标题 1000
                for (int j = 0; j < allItems.size(); j++) {
                    if (allItems.get(j).getZREL_ALLMODULE() == modules.get(i).getZ_PK()) {
                        if (allItems.get(j).getZENABLE() == 1) {
                            writeHeader(allItems.get(j));
                            startNewPage();
                            break;
                        }
                    }
                }
            }
        }
        // The View is drawn at the page origin, then the canvas moves to the left margin just
        // below it, the timeline is drawn from there down, and cursorY starts at the View's
        // height.
        root.draw(canvas);
        canvas.translate(indent, root.getHeight());
        canvas.drawLine(timelineX, 0, timelineX, canvas.getHeight(), bodyPaint);
        cursorY = root.getHeight();
        for (int i = 0; i < modules.size(); i++) {
            currentModule = modules.get(i);
            // Records of a module whose ZHIDDEN is not 0 are never collected, so that whole
            // section is skipped.
            sectionItems.clear();
            for (int j = 0; j < allItems.size(); j++) {
                currentItem = allItems.get(j);
                if (currentModule.getZ_PK() == allItems.get(j).getZREL_ALLMODULE() && currentModule.getZHIDDEN() == 0) {
                    sectionItems.add(currentItem);
                }
            }
            // Each writer gets its index and the last index, so the first record adds the section
            // heading and the last lets drawEntry draw the whole section; records with other Z_ENT
            // values are ignored.
            for (int j = 0; j < sectionItems.size(); j++) {
                currentItem = sectionItems.get(j);
                switch (currentItem.getZ_ENT()) {
                    case 2: // Interests
                        writeInterests(currentItem, j, sectionItems.size() - 1);
                        break;
                    case 3: // Awards
                        writeAwards(currentItem, j, sectionItems.size() - 1);
                        break;
                    case 6: // Education 教育
                        writeEducation(currentItem, j, sectionItems.size() - 1);
                        break;
                    case 7: // Experience 经历
                        writeExperience(currentItem, j, sectionItems.size() - 1);
                        break;
                    case 8: // Language 语言
                        writeLanguages(currentItem, j, sectionItems.size() - 1);
                        break;
                    case 9: // References 推荐人
                        writeReferences(currentItem, j, sectionItems.size() - 1);
                        break;
                }
            }
        }
        document.finishPage(page);
        // Output goes to a fixed path in the app's databases directory; FileOutputStream
        // overwrites an existing file with the same name.
        File filePath = new File("/data/data/com.velrevio.quickresume/databases", fileName);
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            document.writeTo(fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        document.close();
    }

    /**
     * Appends one reference as name - company, then the email on its own line with the phone after
     * a slash; without an email the phone follows the company on the same line. Notes go through
     * ResumeExporter.htmlText before joining the HTML buffer.
     */
    private void writeReferences(ZTBPARENT entry, int entryIndex, int lastEntryIndex) {
        sectionTitle = context.getString(R.string.References);
        if (entryIndex == 0) {
            // Only a section's first record adds the blue, enlarged heading; later records open
            // with a line break so they stay on separate lines inside the same box.
            textBuffer.append("<font color=\"#1909B1\"><big>" + sectionTitle + "</big></font><br/>");
        }
        if (entryIndex != 0) {
            textBuffer.append("<br/>");
        }
        textBuffer.append(entry.getZPERSONNAME() + " - " + entry.getZCOMPANYNAME());
        if (!TextUtils.isEmpty(entry.getZEMAIL1())) {
            textBuffer.append("<br/>" + entry.getZEMAIL1());
        }
        if (!TextUtils.isEmpty(entry.getZPHONE())) {
            textBuffer.append("/" + entry.getZPHONE());
        }
        if (!TextUtils.isEmpty(entry.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(entry.getZSTRING()));
        }
        drawEntry(entryIndex, lastEntryIndex);
    }

    /**
     * Records with empty text add nothing and never call drawEntry. The heading is the label whose
     * key equals the module name when ZDIY is 0, the module name itself when ZDIY is 1, and
     * otherwise stays the Interests string. The text is appended without htmlText, so any markup
     * in it is rendered by drawEntry.
     */
    private void writeInterests(ZTBPARENT entry, int entryIndex, int lastEntryIndex) {
        if (!TextUtils.isEmpty(entry.getZSTRING())) {
            sectionTitle = context.getString(R.string.Interests);
            if (entryIndex == 0) {
                if (currentModule.getZDIY() == 0) {
                    for (int k = 0; k < interestKeys.length; k++) {
                        if (currentModule.getZNAME().equals(interestKeys[k])) {
                            sectionTitle = interestLabels.get(k);
                            break;
                        }
                    }
                } else if (currentModule.getZDIY() == 1) {
                    sectionTitle = currentModule.getZNAME();
                }
                textBuffer.append("<font color=\"#1909B1\"><big>" + sectionTitle + "</big></font><br/>");
            }
            if (entryIndex != 0) {
                textBuffer.append("<br/>");
            }
            textBuffer.append(entry.getZSTRING());
            drawEntry(entryIndex, lastEntryIndex);
        }
    }

    /**
     * The award date is parsed by ResumeExporter.parseDate and printed with awardDateFormat on the
     * line below the bold award name.
     */
    private void writeAwards(ZTBPARENT entry, int entryIndex, int lastEntryIndex) {
        lastSectionType = 7;
        sectionTitle = context.getString(R.string.Awards);
        if (entryIndex == 0) {
            textBuffer.append("<font color=\"#1909B1\"><big>" + sectionTitle + "</big></font><br/>");
        }
        if (entryIndex != 0) {
            textBuffer.append("<br/>");
        }
        textBuffer.append("<b>" + entry.getZNAME() + "</b>");
        textBuffer.append("<br/>" + awardDateFormat.format(ResumeExporter.parseDate(entry.getZDATE())));
        if (!TextUtils.isEmpty(entry.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(entry.getZSTRING()));
        }
        drawEntry(entryIndex, lastEntryIndex);
    }

    /**
     * The language name and proficiency label are appended only when the record's proficiency
     * equals one of proficiencyKeys; equals is called on the key, so a null proficiency matches
     * nothing. drawEntry runs either way.
     */
    private void writeLanguages(ZTBPARENT entry, int entryIndex, int lastEntryIndex) {
        sectionTitle = context.getString(R.string.Language);
        if (entryIndex == 0) {
            textBuffer.append("<font color=\"#1909B1\"><big>" + sectionTitle + "</big></font><br/>");
        }
        if (entryIndex != 0) {
            textBuffer.append("<br/>");
        }
        for (int k = 0; k < proficiencyKeys.length; k++) {
            if (proficiencyKeys[k].equals(entry.getZPROFICIENCY())) {
                textBuffer.append(entry.getZLANGUAGENAME()).append("<br/>" + proficiencyLabels.get(k));
                break;
            }
        }
        drawEntry(entryIndex, lastEntryIndex);
    }

    /**
     * The date line appears only when a start date exists. An end value equal to the SavePresent
     * string is shown as the Present string instead of being parsed; otherwise both ends go
     * through parseYearMonth and dateFormat.
     */
    private void writeExperience(ZTBPARENT exp, int entryIndex, int lastEntryIndex) {
        sectionTitle = context.getString(R.string.Experience);
        if (entryIndex == 0) {
            textBuffer.append("<font color=\"#1909B1\"><big>" + sectionTitle + "</big></font><br/>");
        }
        if (entryIndex != 0) {
            textBuffer.append("<br/>");
        }
        textBuffer.append("<b>" + exp.getZCOMPANY() + "</b>");
        if (!TextUtils.isEmpty(exp.getZLOCATION())) {
            textBuffer.append("<br/>" + exp.getZLOCATION());
        }
        if (!TextUtils.isEmpty(exp.getZSTART())) {
            if (!TextUtils.isEmpty(exp.getZEND()) && exp.getZEND().equals(context.getString(R.string.SavePresent))) {
                textBuffer.append("<br/>" + dateFormat.format(ResumeExporter.parseYearMonth(exp.getZSTART())) + " ~ " + context.getString(R.string.Present));
            } else {
                textBuffer.append("<br/>" + dateFormat.format(ResumeExporter.parseYearMonth(exp.getZSTART())) + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(exp.getZEND())));
            }
        }
        if (!TextUtils.isEmpty(exp.getZSTRING())) {
            textBuffer.append("<br/>" + ResumeExporter.htmlText(exp.getZSTRING()));
        }
        drawEntry(entryIndex, lastEntryIndex);
    }

    /**
     * Records here are separated by two breaks, leaving a blank line between schools, where other
     * sections use one. The date range is shown only when a start date exists, and then the end
     * date is formatted as well.
     */
    private void writeEducation(ZTBPARENT edu, int entryIndex, int lastEntryIndex) {
        sectionTitle = context.getString(R.string.Education);
        if (entryIndex == 0) {
            textBuffer.append("<font color=\"#1909B1\"><big>" + sectionTitle + "</big></font><br/>");
        }
        if (entryIndex != 0) {
            textBuffer.append("<br/><br/>");
        }
        textBuffer.append("<b>" + edu.getZSCHOOL() + "</b>");
        if (!TextUtils.isEmpty(edu.getZDEGREE())) {
            textBuffer.append("<br/>" + edu.getZDEGREE());
        }
        if (!TextUtils.isEmpty(edu.getZSTARTDATE())) {
            textBuffer.append("<br/>" + dateFormat.format(ResumeExporter.parseYearMonth(edu.getZSTARTDATE())) + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(edu.getZENDDATE())));
        }
        drawEntry(entryIndex, lastEntryIndex);
    }

    /**
     * Finds how much of the HTML buffer fits in availableHeight by laying out ever longer
     * prefixes, one character more each pass, until the rendered height reaches the limit.
     * this.layout then becomes the fitting prefix, textBuffer keeps the rest, and overflowLayout
     * is non-null only when a split happened.
     */
    private void splitOverflow(int availableHeight, StaticLayout layout) {
        int breakPos;
        overflowLayout = null;
        for (breakPos = 0; breakPos < textBuffer.length(); breakPos++) {
            StaticLayout candidate = new StaticLayout(Html.fromHtml(textBuffer.substring(0, breakPos)), bodyPaint, this.layout.getWidth(), Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (candidate.getHeight() >= availableHeight && breakPos > 0) {
                int wordLen = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, breakPos - 1));
                int offset = breakPos - 1;
                // Backs off from breakPos - 1 by the length returned by lengthAfterLastSpace,
                // unless that length is larger. For example breakPos 120 with wordLen 7 gives
                // splitPos 112; with wordLen 130 nothing is subtracted and splitPos is 119.
                int splitPos = offset - (offset < wordLen ? 0 : wordLen);
                this.layout = new StaticLayout(Html.fromHtml(textBuffer.substring(0, splitPos)), bodyPaint, this.layout.getWidth(), Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                // overflowLayout is built from the raw text, not parsed HTML; drawEntry only uses
                // it as the sign that a split happened, and it is searched just below for a
                // closing bold tag.
                overflowLayout = new StaticLayout(textBuffer.substring(splitPos, textBuffer.length()), bodyPaint, this.layout.getWidth(), Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                // The text carried to the next page starts at splitPos, where the drawn prefix
                // ends. If the rest holds a closing bold tag, the bold is opened again. If the rest
                // starts with '>', that character is skipped.
                if (overflowLayout.getText().toString().contains("</b>")) {
                    textBuffer = new StringBuffer("<font><b>" + textBuffer.substring(splitPos, textBuffer.length()));
                } else if (textBuffer.substring(splitPos, textBuffer.length()).indexOf(">") == 0) {
                    textBuffer = new StringBuffer(textBuffer.substring(splitPos + 1, textBuffer.length()));
                } else {
                    textBuffer = new StringBuffer(textBuffer.substring(splitPos, textBuffer.length()));
                }
                return;
            }
        }
    }

    /**
     * Lays out the whole buffered section 218 points wide (column 223 minus the 5-point text
     * inset) and takes one of three paths: under 50 points left, start a new page and retry; the
     * section fits, draw the marker on the first record and the box on the last; or it overflows,
     * draw what fits, continue on a new page and recurse with the rest.
     */
    private void drawEntry(int entryIndex, int lastEntryIndex) {
        layout = new StaticLayout(Html.fromHtml(this.textBuffer.toString()), bodyPaint, this.leftColumnWidth - 5, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Example: cursorY 700 leaves 32 points, under 50, so a new page is started before
        // anything is drawn.
        if (pageBottom - cursorY >= 50) {
            if (cursorY + layout.getHeight() <= pageBottom) {
                if (entryIndex == 0) {
                    if (onLeftSide) {
                        drawLeftMarker();
                    } else {
                        drawRightMarker();
                    }
                }
                // Records before the last only extend the buffer; when the last arrives the whole
                // section is drawn as one box, cursorY advances, a right box's shift is undone,
                // the buffer is emptied and the next section switches sides.
                if (entryIndex == lastEntryIndex) {
                    if (onLeftSide) {
                        drawLeftBlock();
                    } else {
                        drawRightBlock();
                    }
                    cursorY += layout.getHeight();
                    if (!onLeftSide) {
                        canvas.translate(-rightShift, 0.0f);
                    }
                    textBuffer.delete(0, textBuffer.length());
                    onLeftSide = !onLeftSide;
                }
            } else {
                // Overflow path: the part that fits is drawn on the current side, and the side
                // does not flip, so the continuation on the next page stays in the same column.
                splitOverflow(pageBottom - cursorY, layout);
                if (overflowLayout != null) {
                    if (entryIndex == 0) {
                        if (onLeftSide) {
                            drawLeftMarker();
                        } else {
                            drawRightMarker();
                        }
                    }
                    if (onLeftSide) {
                        drawLeftBlock();
                    } else {
                        drawRightBlock();
                    }
                    cursorY += layout.getHeight();
                    // The new page's canvas has no translation, which also drops a right box's
                    // rightShift, so the margin and timeline are set up again here.
                    startNewPage();
                    canvas.translate(indent, 0.0f);
                    canvas.drawLine(timelineX, 0, timelineX, canvas.getHeight(), bodyPaint);
                    // A first record's recursive call draws its own marker when it fits, so the
                    // marker is added here only for later records, giving the continued box its
                    // arrow on the new page.
                    if (entryIndex != 0) {
                        if (onLeftSide) {
                            drawLeftMarker();
                        } else {
                            drawRightMarker();
                        }
                    }
                    drawEntry(entryIndex, lastEntryIndex);
                    return;
                }
                // Reached when splitOverflow finds no split point: the buffer is cleared and the
                // side flips without drawing.
                textBuffer.delete(0, textBuffer.length());
                onLeftSide = !onLeftSide;
            }
        } else {
            // Under 50 points left: start a fresh page with margin and timeline, then retry with
            // cursorY at 0.
            startNewPage();
            canvas.translate(indent, 0.0f);
            canvas.drawLine(timelineX, 0, timelineX, canvas.getHeight(), bodyPaint);
            drawEntry(entryIndex, lastEntryIndex);
        }
    }

    /**
     * Draws a ringed dot on the timeline at y 30, plus the top edge and upper right edge of a left
     * box, that edge bending into an arrow from y 20 to a tip at x 243, y 30 and back at y 40.
     * drawLeftBlock continues the right edge from y 40.
     */
    private void drawLeftMarker() {
        canvas.drawCircle(timelineX, 30, 8, fillPaint);
        canvas.drawCircle(timelineX, 30, 5, accentPaint);
        canvas.drawLine(0, 0, leftColumnWidth, 0, bodyPaint);
        canvas.drawLine(leftColumnWidth, 0, leftColumnWidth, 20, bodyPaint);
        canvas.drawLine(leftColumnWidth, 20, arrowTipX, 30, bodyPaint);
        canvas.drawLine(arrowTipX, 30, leftColumnWidth, 40, bodyPaint);
    }

    /**
     * Draws the left box's remaining edges, the text 5 points in and the bottom edge, then moves
     * the canvas below the box. Boxes are at least 50 tall so the arrow ending at y 40 fits: a
     * 30-point layout gets a 50-point box, and the 20 added here plus the caller's 30 moves
     * cursorY by 50.
     */
    private void drawLeftBlock() {
        if (layout.getHeight() < 40) {
            canvas.drawLine(leftColumnWidth, 40, leftColumnWidth, 50, bodyPaint);
            canvas.drawLine(0, 0, 0, 50, bodyPaint);
        } else {
            canvas.drawLine(0, 0, 0, layout.getHeight(), bodyPaint);
            canvas.drawLine(leftColumnWidth, 40, leftColumnWidth, layout.getHeight(), bodyPaint);
        }
        canvas.translate(5, 0);
        layout.draw(canvas);
        canvas.translate(-5, 0);
        if (layout.getHeight() < 40) {
            canvas.drawLine(0, 50, leftColumnWidth, 50, bodyPaint);
            canvas.translate(0.0f, 50);
            cursorY += 50 - layout.getHeight();
            return;
        }
        canvas.drawLine(0, layout.getHeight(), leftColumnWidth, layout.getHeight(), bodyPaint);
        canvas.translate(0.0f, layout.getHeight());
    }

    /**
     * Draws the same ringed dot, then shifts the canvas 283 points right so the right box's origin
     * is 0 and its arrow bends left to x -20. The shift stays until drawEntry undoes it after the
     * block or a new page resets the canvas.
     */
    private void drawRightMarker() {
        canvas.drawCircle(timelineX, 30, 8, fillPaint);
        canvas.drawCircle(timelineX, 30, 5, accentPaint);
        canvas.translate(rightShift, 0);
        canvas.drawLine(0, 0, leftColumnWidth, 0, bodyPaint);
        canvas.drawLine(0, 0, 0, 20, bodyPaint);
        canvas.drawLine(0, 20, arrowInset, 30, bodyPaint);
        canvas.drawLine(arrowInset, 30, 0, 40, bodyPaint);
    }

    /**
     * Mirror of drawLeftBlock: the right edge runs full height and the left edge resumes below the
     * arrow at y 40, with the same 50-point minimum.
     */
    private void drawRightBlock() {
        if (layout.getHeight() < 40) {
            canvas.drawLine(0, 40, 0, 50, bodyPaint);
            canvas.drawLine(leftColumnWidth, 0, leftColumnWidth, 50, bodyPaint);
        } else {
            canvas.drawLine(leftColumnWidth, 0, leftColumnWidth, layout.getHeight(), bodyPaint);
            canvas.drawLine(0, 40, 0, layout.getHeight(), bodyPaint);
        }
        canvas.translate(5, 0);
        layout.draw(canvas);
        canvas.translate(-5, 0);
        if (layout.getHeight() < 40) {
            canvas.drawLine(0, 50, leftColumnWidth, 50, bodyPaint);
            canvas.translate(0.0f, 50);
            cursorY += 50 - layout.getHeight();
            return;
        }
        canvas.drawLine(0, layout.getHeight(), leftColumnWidth, layout.getHeight(), bodyPaint);
        canvas.translate(0.0f, layout.getHeight());
    }

    /**
     * Draws the cover page: the profile's name in 30-point bold with a thin and a 2-point rule
     * under it, then three plain-text blocks 40 points apart holding the profile's address and
     * contacts, the header record's name and address, and its attribute and text fields. Needs
     * profile to have been found by export.
     */
    private void writeHeader(ZTBPARENT headerEntry) {
        // A stored Language setting of 4 or 7 puts the last name before the first name, here and
        // for the header record's name below.
        int phoneLanguageType = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("Language", 0);
        if (phoneLanguageType == 4 || phoneLanguageType == 7) {
            textBuffer.append(profile.getZLASTNAME() + " " + profile.getZFIRSTNAME());
        } else {
            textBuffer.append(profile.getZFIRSTNAME() + " " + profile.getZLASTNAME());
        }
        headingPaint.setTextSize(30);
        headingPaint.setColor(context.getResources().getColor(R.color.itemTextColor));
        canvas.translate(indent, 0);
        layout = new StaticLayout(textBuffer.toString(), headingPaint, contentWidth, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        layout.draw(canvas);
        canvas.translate(0.0f, layout.getHeight() + 2);
        textBuffer.delete(0, textBuffer.length());
        bodyPaint.setStrokeWidth(1);
        canvas.drawLine(0, 0, contentWidth, 0, bodyPaint);
        canvas.translate(0.0f, 4);
        bodyPaint.setStrokeWidth(2);
        canvas.drawLine(0, 0, contentWidth, 0, bodyPaint);
        canvas.translate(0.0f, 3);
        // cursorY counts 10 for the 9 points the rules moved the canvas (2 + 4 + 3) below the
        // name.
        cursorY = layout.getHeight() + 10;
        if (!TextUtils.isEmpty(profile.getZADDRESS())) {
            textBuffer.append(profile.getZADDRESS());
        }
        if (!TextUtils.isEmpty(profile.getZAPT())) {
            textBuffer.append(" " + profile.getZAPT());
        }
        // Country, state and city are joined by ResumeExporter.joinNonEmpty and followed by two
        // spaces and the zip; the Tel line reads ZPHOTONO and the email follows on that same line.
        textBuffer.append("\n" + ResumeExporter.joinNonEmpty(profile.getZCOUNTRY(), profile.getZSTATE(), profile.getZCITY()) + "  " + profile.getZZIP());
        if (!TextUtils.isEmpty(profile.getZPHOTONO())) {
            textBuffer.append("\n" + this.context.getText(R.string.Tel) + ": " + profile.getZPHOTONO());
        }
        if (!TextUtils.isEmpty(profile.getZEMAIL())) {
            textBuffer.append(" " + this.context.getText(R.string.Email) + ": " + profile.getZEMAIL());
        }
        drawWrapped(0);
        canvas.translate(0.0f, 40);
        cursorY += 40;
        if (!TextUtils.isEmpty(headerEntry.getZLASTENAME()) || !TextUtils.isEmpty(headerEntry.getZFIRSTNAME1())) {
            if (phoneLanguageType == 4 || phoneLanguageType == 7) {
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
        drawWrapped(0);
        canvas.translate(0.0f, 40);
        cursorY += 40;
        if (!TextUtils.isEmpty(headerEntry.getZATTRIBUTE())) {
            textBuffer.append(headerEntry.getZATTRIBUTE());
        }
        if (!TextUtils.isEmpty(headerEntry.getZSTRING())) {
            // Each further part is set off from the previous one by a blank line.
            textBuffer.append("\n \n" + headerEntry.getZSTRING());
        }
        if (!TextUtils.isEmpty(headerEntry.getZATTRIBUTE1())) {
            textBuffer.append("\n \n" + headerEntry.getZATTRIBUTE1());
        }
        drawWrapped(0);
        // Size and stroke width are restored because the body sections draw text and timeline
        // lines with these same paints.
        headingPaint.setTextSize(this.textSize);
        bodyPaint.setStrokeWidth(1);
    }

    /**
     * Draws the plain-text buffer, not HTML, across the content width minus horizontalOffset. If
     * it fits above pageBottom, the canvas and cursorY move below it and the buffer is cleared.
     * Otherwise splitLayoutAt puts the part that fits in overflowLayout and the rest back in
     * textBuffer; that part is drawn, a new page begins and the method recurses with the rest.
     */
    private void drawWrapped(int horizontalOffset) {
        canvas.translate(horizontalOffset, 0);
        layout = new StaticLayout(textBuffer, bodyPaint, contentWidth - horizontalOffset, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        if (cursorY + layout.getHeight() <= pageBottom) {
            layout.draw(canvas);
            canvas.translate(0.0f, layout.getHeight());
            cursorY += layout.getHeight();
            canvas.translate(-horizontalOffset, 0.0f);
            textBuffer.delete(0, textBuffer.length());
            return;
        }
        splitLayoutAt(pageBottom - cursorY, layout);
        if (overflowLayout != null) {
            // This is the fitting prefix; cursorY is not advanced because startNewPage resets it
            // right after.
            overflowLayout.draw(canvas);
        }
        startNewPage();
        canvas.translate(indent, 0);
        drawWrapped(horizontalOffset);
    }

    /**
     * Same prefix search as splitOverflow, for plain text, reusing the paint and width of
     * previous. The roles are reversed: here overflowLayout is the prefix that fits and layout the
     * remainder. If no prefix reaches maxHeight, overflowLayout ends null and layout keeps the
     * full text, which drawWrapped then retries on the next page.
     */
    private void splitLayoutAt(int maxHeight, StaticLayout previous) {
        int breakPos;
        StaticLayout candidate = previous;
        for (breakPos = 0; breakPos < textBuffer.length(); breakPos++) {
            candidate = new StaticLayout(textBuffer.substring(0, breakPos), candidate.getPaint(), candidate.getWidth(), Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (candidate.getHeight() >= maxHeight && breakPos > 0) {
                int wordLen = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, breakPos - 1));
                int offset = breakPos - 1;
                if (offset < wordLen) {
                    wordLen = 0;
                }
                breakPos = offset - wordLen;
                overflowLayout = new StaticLayout(textBuffer.substring(0, breakPos), candidate.getPaint(), candidate.getWidth(), Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                layout = new StaticLayout(textBuffer.substring(breakPos, textBuffer.length()), candidate.getPaint(), candidate.getWidth(), Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                break;
            }
            overflowLayout = null;
        }
        // textBuffer now holds exactly what layout holds: the remainder after a split, or the
        // unchanged text when none was found.
        textBuffer = new StringBuffer(layout.getText().toString());
    }
}
