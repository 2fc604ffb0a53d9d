/*
 * Renders a resume as a multi-page PDF. export draws an optional header page, then draws a
 * supplied view at the top of the next page, then walks the modules in display order and hands
 * each entry to a draw method chosen by its Z_ENT value. Each draw method fills the shared
 * textBuffer and passes it to a layout helper. The helper builds a StaticLayout and draws it if it
 * fits above pageBottom; otherwise it cuts the text with splitPlainToFit or splitHtmlToFit, draws
 * the part that fits and continues on a new page. Position is tracked twice: the canvas
 * translation moves the drawing origin, and yPosition counts the vertical offset on the current
 * page, so vertical moves change both. Horizontally, a section's first entry shifts the canvas
 * right by labelWidth into the content column, and its last entry shifts it back.
 */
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
 * Lays out a resume into a PdfDocument page by page. All drawing state, including the current
 * canvas translation and yPosition, lives in fields, so only one export call may run at a time.
 */
public class PdfResumeBuilder {
    /**
     * Formats the year-month ranges of education and experience entries; award dates use
     * awardDateFormat instead.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat awardDateFormat;
    /**
     * Page geometry in PDF points: labels take a 97-wide column, content spans 506 from a left
     * margin of 53, and text stays above y = 732 on a 792-high page. Content layouts subtract
     * labelWidth from contentWidth, so indent 20 leaves 506 - 20 - 97 = 389 points of line width.
     */
    int labelWidth = 97;
    int contentWidth = 506;
    int marginLeft = 53;
    int pageBottom = 732;

    /**
     * Parallel tables: sectionTitles.get(k) heads a built-in module whose name equals
     * fieldKeys[k], and proficiencyLabels.get(k) is shown for a proficiency equal to
     * proficiencyKeys[k].
     */
    List<String> sectionTitles;
    List<String> proficiencyLabels;
    String[] fieldKeys;
    String[] proficiencyKeys;

    Context context;
    /**
     * Scratch text shared by all draw methods. Each helper consumes and clears it, so callers
     * append just before calling a helper, and the split helpers replace it with the text left
     * over for the next page.
     */
    StringBuffer textBuffer;
    TextPaint headingPaint;
    TextPaint bodyPaint;

    /**
     * Last layout built. The split helpers overwrite it with the remainder, which the caller draws
     * on the new page. overflowLayout holds the part that fits on the current page, or null when
     * no cut was found.
     */
    StaticLayout layout;
    StaticLayout overflowLayout;

    PdfDocument pdfDocument;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    Canvas canvas;

    ZTBALLMODULE currentModule;
    ZTBPARENT currentEntry;
    ZTBPARENT personalInfo;
    List<ZTBPARENT> currentEntries;

    /**
     * sectionTitle is set in export before drawSummary runs; lineGap is the space added before
     * each section heading; yPosition is the vertical offset on the current page, compared against
     * pageBottom before every draw.
     */
    String sectionTitle;
    int lineGap;
    int yPosition;
    int fontSize;

    /**
     * Keeps the lookup tables and formats; nothing is laid out until export.
     */
    public PdfResumeBuilder(List<String> sectionTitles, List<String> proficiencyLabels,
                            String[] fieldKeys, String[] proficiencyKeys,
                            SimpleDateFormat dateFormat, SimpleDateFormat awardDateFormat) {
        this.sectionTitles = sectionTitles;
        this.proficiencyLabels = proficiencyLabels;
        this.fieldKeys = fieldKeys;
        this.proficiencyKeys = proficiencyKeys;
        this.dateFormat = dateFormat;
        this.awardDateFormat = awardDateFormat;
    }

    /**
     * Builds the whole PDF in one pass and writes it to fileName. htmlView must already be laid
     * out, since its height decides where module content starts. When a header is drawn,
     * allModules needs an entry with Z_ENT 4, because drawHeader reads personalInfo without a null
     * check.
     */
    public void export(View htmlView, Context context, List<ZTBPARENT> allModules,
                         List<ZTBALLMODULE> moduleOrder, int fontSizeParam, int lineGapLevel, String fileName) {
        this.context = context;
        // initStyles reads a color through context, so context must be set first.
        initStyles(fontSizeParam, lineGapLevel);
        pdfDocument = new PdfDocument();
        // Opens the first page; newPage also resets yPosition to 0.
        newPage();

        // Find personal info entry
        for (int i = 0; i < allModules.size(); i++) {
            // Only the first entry with Z_ENT 4 is kept.
            if (allModules.get(i).getZ_ENT() == 4) {
                personalInfo = allModules.get(i);
                break;
            }
        }

        // Draw the header on its own page, then start a new page
        for (int i = 0; i < moduleOrder.size(); i++) {
            // The inner break stops after the first enabled entry of this module, but the outer
            // loop goes on, so every module with display order 1000 that has an enabled entry gets
            // its own header page.
            if (moduleOrder.get(i).getZDISPLAYORDER() == 1000) {
                for (int j = 0; j < allModules.size(); j++) {
                    if ((allModules.get(j).getZREL_ALLMODULE()) ==
                            (moduleOrder.get(i).getZ_PK()) && allModules.get(j).getZENABLE()==1) {
                        drawHeader(allModules.get(j));
                        newPage();
                        break;
                    }
                }
            }
        }

        // Draw the supplied view at the top of the page
        htmlView.draw(canvas);
        // Content starts 20 points above the view's bottom edge: for a view 200 high the origin
        // moves to (53, 180) and yPosition becomes 180. The shift to marginLeft is the base that
        // the label-column shifts add to and take away from.
        canvas.translate(marginLeft, htmlView.getHeight() - 20);
        yPosition = htmlView.getHeight() - 20;

        // Draw modules in display order
        for (int i = 0; i < moduleOrder.size(); i++) {
            currentModule = moduleOrder.get(i);
            // The list is reused for every module, so it is cleared before collecting.
            currentEntries.clear();

            for (int j = 0; j < allModules.size(); j++) {
                currentEntry = allModules.get(j);
                // Entries of hidden modules are dropped, so a hidden module draws nothing. Empty
                // summary texts draw nothing either, and are dropped so that a section's first and
                // last entries, which shift the label column and undo it, are ones that draw.
                if (currentModule.getZ_PK() == allModules.get(j).getZREL_ALLMODULE() &&
                        currentModule.getZHIDDEN() == 0 && (currentEntry.getZ_ENT() != 2
                        || !TextUtils.isEmpty(currentEntry.getZSTRING()))) {
                    currentEntries.add(currentEntry);
                }
            }

            for (int j = 0; j < currentEntries.size(); j++) {
                textBuffer.delete(0, textBuffer.length());
                currentEntry = currentEntries.get(j);

                // Other Z_ENT values, including personal info type 4, draw nothing. Each drawer
                // gets its index in the filtered list, so it draws the heading only at index 0 and
                // undoes the labelWidth shift at the last index.
                switch (currentEntry.getZ_ENT()) {
                    case 2:
                        // Built-in modules (ZDIY 0) take their heading from sectionTitles by
                        // matching the module name against fieldKeys, and custom modules (ZDIY 1)
                        // show their own name. For any other ZDIY value, or when no key matches,
                        // the previous section's title is reused.
                        if (currentModule.getZDIY() == 0) {
                            if (j == 0) {
                                for (int k = 0; k < fieldKeys.length; k++) {
                                    if (currentModule.getZNAME().equals(fieldKeys[k])) {
                                        sectionTitle = sectionTitles.get(k);
                                        break;
                                    }
                                }
                            }
                        } else if (currentModule.getZDIY() == 1) {
                            sectionTitle = currentModule.getZNAME();
                        }
                        drawSummary(currentEntry, j, currentEntries.size());
                        break;
                    case 3:
                        drawAwards(currentEntry, j, currentEntries.size());
                        break;
                    case 6:
                        drawEducation(currentEntry, j, currentEntries.size());
                        break;
                    case 7:
                        drawExperience(currentEntry, j, currentEntries.size());
                        break;
                    case 8:
                        drawLanguages(currentEntry, j, currentEntries.size());
                        break;
                    case 9:
                        drawReferences(currentEntry, j, currentEntries.size());
                        break;
                }
            }
        }

        // The last page is still open; earlier pages were finished by newPage.
        pdfDocument.finishPage(page);

        // The file goes into the app's private databases directory. Write errors are printed, and
        // the document is closed either way.
        File outputFile = new File("/data/data/com.velrevio.quickresume/databases", fileName);
        try (FileOutputStream fileOut = new FileOutputStream(outputFile)) {
            pdfDocument.writeTo(fileOut);
        } catch (Exception e) {
            e.printStackTrace();
        }

        pdfDocument.close();
    }

    private void initStyles(int fontSizeParam, int lineGapLevel) {
        textBuffer = new StringBuffer();
        headingPaint = new TextPaint();
        bodyPaint = new TextPaint();
        currentEntries = new ArrayList<>();

        // A size of 0 means the default of 14.
        fontSize = fontSizeParam == 0 ? 14 : fontSizeParam;

        // Levels 0, 1 and 2 give gaps of 20, 30 and 40 points; any other level leaves lineGap
        // unchanged.
        if (lineGapLevel == 0) lineGap = 20;
        else if (lineGapLevel == 1) lineGap = 30;
        else if (lineGapLevel == 2) lineGap = 40;

        // drawHeader changes this paint's size and color for the name and restores these values
        // when it ends.
        headingPaint.setTypeface(Typeface.DEFAULT_BOLD);
        bodyPaint.setTextSize(fontSize);
        headingPaint.setTextSize(fontSize);
        headingPaint.setColor(context.getResources().getColor(R.color.style3Color));
        headingPaint.setStrokeWidth(1.2f);
    }

    private void newPage() {
        yPosition = 0;
        if (page != null) pdfDocument.finishPage(page);
        // Every page is 612 by 792 points and carries page number 1. A fresh canvas starts at the
        // page origin, so callers translate to marginLeft again after each newPage.
        pageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1)
                .setContentRect(new Rect(0, 30, 612, 762)).create();
        page = pdfDocument.startPage(pageInfo);
        canvas = page.getCanvas();
    }

    /**
     * Repeats the empty check that export applies, so empty text neither draws a heading nor
     * shifts the canvas.
     */
    public void drawSummary(ZTBPARENT summaryEntry, int index, int totalCount) {
        if (!TextUtils.isEmpty(summaryEntry.getZSTRING())) {
            // drawSectionHeading appends the title to textBuffer, so the buffer must start empty.
            textBuffer.delete(0, textBuffer.length());
            drawSectionHeading(sectionTitle, index);
            textBuffer.append(summaryEntry.getZSTRING());
            drawIndentedText(20);
            // The last entry undoes the labelWidth shift that drawSectionHeading made at index 0,
            // returning the canvas to marginLeft for the next section.
            if (index == totalCount - 1) {
                canvas.translate(-labelWidth, 0);
            }
        }
    }

    public void drawEducation(ZTBPARENT eduEntry, int index, int totalCount) {
        textBuffer.delete(0, textBuffer.length());
        // The school goes at indent 20; all other details form one HTML block at indent 50.
        drawSectionHeading(context.getText(R.string.Education).toString(), index);

        textBuffer.append(eduEntry.getZSCHOOL());
        drawIndentedText(20);

        // Builds the date range, then degree and major joined by a comma on a new line, then the
        // description. For example, dates with degree BSc and major Physics give "<range><br/>BSc,
        // Physics".
        if (!TextUtils.isEmpty(eduEntry.getZSTARTDATE())) {
            textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(eduEntry.getZSTARTDATE())) +
                    " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(eduEntry.getZENDDATE())));
        }
        if (!TextUtils.isEmpty(eduEntry.getZDEGREE())) textBuffer.append("<br/>" + eduEntry.getZDEGREE());
        if (!TextUtils.isEmpty(eduEntry.getZDEGREE()) && !TextUtils.isEmpty(eduEntry.getZMAJOR())) {
            textBuffer.append(", ");
        }
        if (!TextUtils.isEmpty(eduEntry.getZMAJOR())) textBuffer.append(eduEntry.getZMAJOR());
        if (!TextUtils.isEmpty(eduEntry.getZSTRING())) textBuffer.append("<br/>" + ResumeExporter.htmlText(eduEntry.getZSTRING()));

        drawHtmlText(50);
        if (index == totalCount - 1) {
            canvas.translate(-labelWidth, 0);
        }
    }

    public void drawAwards(ZTBPARENT awardEntry, int index, int totalCount) {
        textBuffer.delete(0, textBuffer.length());
        drawSectionHeading(context.getText(R.string.Awards).toString(), index);

        textBuffer.append(awardEntry.getZNAME());
        drawIndentedText(20);

        // The font tag colors both the date and the description. splitHtmlToFit appends "</font>"
        // to the part it keeps, and that closes this opening tag.
        textBuffer.append("<font color=\"#1E1E1E\">");
        if (!TextUtils.isEmpty(awardEntry.getZDATE())) {
            textBuffer.append(awardDateFormat.format(ResumeExporter.parseDate(awardEntry.getZDATE())));
        }
        if (!TextUtils.isEmpty(awardEntry.getZSTRING())) textBuffer.append("<br/>" + ResumeExporter.htmlText(awardEntry.getZSTRING()));
        textBuffer.append("</font>");

        drawHtmlText(50);
        if (index == totalCount - 1) {
            canvas.translate(-labelWidth, 0);
        }
    }

    public void drawLanguages(ZTBPARENT langEntry, int index, int totalCount) {
        textBuffer.delete(0, textBuffer.length());
        drawSectionHeading(context.getText(R.string.Languages).toString(), index);

        // The name goes into a 97-wide cell trimmed to one line, and drawItem does not move down
        // for it, so the proficiency label lands on the same row.
        textBuffer.append(langEntry.getZLANGUAGENAME());
        drawItem(20, false);

        // Finds the label whose key equals the stored proficiency; with no match nothing is
        // appended and drawItem lays out empty text.
        for (int k = 0; k < proficiencyKeys.length; k++) {
            if (proficiencyKeys[k].equals(langEntry.getZPROFICIENCY())) {
                textBuffer.append(proficiencyLabels.get(k));
                break;
            }
        }
        // Indent 147 places the label to the right of the 20 + 97 name cell, wrapping within 506 -
        // 147 = 359 points; this call moves the canvas down by the row height.
        drawItem(147, true);

        if (index == totalCount - 1) {
            canvas.translate(-labelWidth, 0);
        }
    }

    public void drawExperience(ZTBPARENT expEntry, int index, int totalCount) {
        textBuffer.delete(0, textBuffer.length());
        drawSectionHeading(context.getText(R.string.Experience).toString(), index);

        textBuffer.append(expEntry.getZCOMPANY());
        drawIndentedText(20);

        // An end value equal to the SavePresent string is shown as the Present string instead of
        // being parsed as a date.
        if (!TextUtils.isEmpty(expEntry.getZSTART())) {
            if (expEntry.getZEND() != null && expEntry.getZEND().equals(context.getString(R.string.SavePresent))) {
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(expEntry.getZSTART())) +
                        " ~ " + context.getString(R.string.Present));
            } else {
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(expEntry.getZSTART())) +
                        " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(expEntry.getZEND())));
            }
        }
        // Dates, position and description are three separate blocks, so a page break can fall
        // between them; a block with empty text is still laid out and drawn.
        drawHtmlText(50); // dates
        if (!TextUtils.isEmpty(expEntry.getZPOSITION())) textBuffer.append(expEntry.getZPOSITION());
        drawHtmlText(50); // position
        if (!TextUtils.isEmpty(expEntry.getZSTRING())) textBuffer.append(ResumeExporter.htmlText(expEntry.getZSTRING()));
        drawHtmlText(50); // description

        if (index == totalCount - 1) {
            canvas.translate(-labelWidth, 0);
        }
    }

    public void drawReferences(ZTBPARENT refEntry, int index, int totalCount) {
        textBuffer.delete(0, textBuffer.length());
        drawSectionHeading(context.getText(R.string.References).toString(), index);

        // The "\n" before the description starts it on its own line, since this block is drawn as
        // plain text rather than HTML.
        textBuffer.append(refEntry.getZPERSONNAME() + " - " + refEntry.getZCOMPANYNAME());
        drawIndentedText(20);
        if (!TextUtils.isEmpty(refEntry.getZEMAIL1())) textBuffer.append(refEntry.getZEMAIL1());
        if (!TextUtils.isEmpty(refEntry.getZPHONE())) textBuffer.append("/" + refEntry.getZPHONE());
        if (!TextUtils.isEmpty(refEntry.getZSTRING())) textBuffer.append("\n" + refEntry.getZSTRING());

        drawIndentedText(50); // description

        if (index == totalCount - 1) {
            canvas.translate(-labelWidth, 0);
        }
    }

    /**
     * At index 0 it adds lineGap, draws the title in the label column and draws a rule at half the
     * title's height from the column's right edge to the end of the content width. It then leaves
     * the canvas shifted right by labelWidth, below the title. Later entries get only a 10-point
     * gap.
     */
    private void drawSectionHeading(String title, int index) {
        if (index == 0) {
            // If the gap does not fit, a new page starts instead and the gap is dropped.
            if (yPosition + lineGap <= pageBottom) {
                canvas.translate(0, lineGap);
                yPosition += lineGap;
            } else {
                newPage();
                canvas.translate(marginLeft, 0);
            }

            textBuffer.append(title);
            layout = new StaticLayout(textBuffer, headingPaint, labelWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            // A title taller than the room left is cut: the first part is drawn on this page and
            // the rest, now in layout, on the next. The 5 points are the space kept below the
            // title.
            if (yPosition + layout.getHeight() + 5 > pageBottom) {
                int remainingSpace = pageBottom - yPosition;
                splitPlainToFit(remainingSpace, layout);

                if (overflowLayout != null) {
                    overflowLayout.draw(canvas);
                }
                newPage();
                canvas.translate(marginLeft, 0);
            }

            layout.draw(canvas);
            canvas.translate(labelWidth, 0);
            // With labelWidth 97 and contentWidth 506 the rule is 409 points long and ends at the
            // content column's right edge.
            canvas.drawLine(0, layout.getHeight() / 2, contentWidth - labelWidth, layout.getHeight() / 2, headingPaint);
            canvas.translate(0, layout.getHeight() + 5);
            yPosition += (layout.getHeight() + 5);
            textBuffer.delete(0, textBuffer.length());
        } else {
            canvas.translate(0, 10);
            yPosition += 10;
        }
    }

    /**
     * Draws textBuffer as plain text indent points into the content column and moves down past it.
     * Width is contentWidth - indent - labelWidth because the canvas already sits labelWidth right
     * of the margin. On overflow the part that fits is drawn here, and the method calls itself on
     * the next page with the remainder until all of it is placed.
     */
    private void drawIndentedText(int indent) {
        canvas.translate(indent, 0);
        layout = new StaticLayout(textBuffer.toString(), bodyPaint, contentWidth - indent - labelWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        if (yPosition + layout.getHeight() <= pageBottom) {
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            yPosition += layout.getHeight();
            // Undoes the indent so the next block starts at the column edge.
            canvas.translate(-indent, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            // The indent is not undone on this path because newPage discards this canvas; the
            // recursive call applies it again.
            int remaining = pageBottom - yPosition;
            splitPlainToFit(remaining, layout);

            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            newPage();
            // A new canvas starts at the origin, so the margin and the label-column shift are both
            // reapplied before recursing.
            canvas.translate(marginLeft + labelWidth, 0);
            drawIndentedText(indent);
        }
    }

    /**
     * Same flow as drawIndentedText, but textBuffer is parsed as HTML, so tags such as <br/> and
     * <font> render.
     */
    private void drawHtmlText(int indent) {
        canvas.translate(indent, 0);
        layout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint,
                contentWidth - indent - labelWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        if (yPosition + layout.getHeight() <= pageBottom) {
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            yPosition += layout.getHeight();
            canvas.translate(-indent, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            int remaining = pageBottom - yPosition;
            // The remainder stays markup in textBuffer, so the recursive call parses it again.
            splitHtmlToFit(remaining, layout);

            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            newPage();
            canvas.translate(marginLeft + labelWidth, 0);
            drawHtmlText(indent);
        }
    }

    /**
     * Works like splitPlainToFit, but prefixes are measured parsed, as they are drawn, and a cut
     * inside a tag or an entity moves back to its start. The part that fits gets "</font>"
     * appended to close the tag drawAwards opens. The remainder stays markup in textBuffer, which
     * drawHtmlText parses on the next page.
     */
    private void splitHtmlToFit(int height, StaticLayout tempLayout) {
        for (int i = 0; i < textBuffer.length(); i++) {
            tempLayout = new StaticLayout(Html.fromHtml(textBuffer.substring(0, i)), tempLayout.getPaint(),
                    tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            if (tempLayout.getHeight() >= height && i > 0) {
                int endIdx = i - 1;
                int tailLength = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, endIdx));
                if (endIdx >= tailLength) endIdx -= tailLength;
                // cutOutsideTags runs after the step back to a space, so its result is the final
                // cut.
                endIdx = ResumeExporter.cutOutsideTags(textBuffer, endIdx);

                String beforeText = textBuffer.substring(0, endIdx) + "</font>";
                String afterText = textBuffer.substring(endIdx, textBuffer.length());

                overflowLayout = new StaticLayout(Html.fromHtml(beforeText), tempLayout.getPaint(),
                        tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

                layout = new StaticLayout(afterText, tempLayout.getPaint(), tempLayout.getWidth(),
                        Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                break;
            } else {
                overflowLayout = null;
            }
        }
        // On the cut path this is the raw markup of afterText. When no cut is found, layout is
        // still the caller's parsed layout, so its parsed text replaces the markup.
        textBuffer = new StringBuffer(layout.getText().toString());
    }

    /**
     * Fills the header page: the name from personalInfo in 30-point text over two rules, then the
     * address and contact lines, then a block from entry's own name and address fields, then
     * entry's text fields. headingPaint is restored at the end, so later headings use the style
     * from initStyles.
     */
    private void drawHeader(ZTBPARENT entry) {
        // A stored Language of 4 or 7 puts the last name first; any other value, including the
        // default 0, puts the first name first.
        int lang = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE).getInt("Language", 0);

        if (lang == 4 || lang == 7) {
            textBuffer.append(personalInfo.getZLASTNAME() + " " + personalInfo.getZFIRSTNAME());
        } else {
            textBuffer.append(personalInfo.getZFIRSTNAME() + " " + personalInfo.getZLASTNAME());
        }

        headingPaint.setTextSize(30f);
        headingPaint.setColor(context.getResources().getColor(R.color.itemTextColor));

        // The header has no label column, so text uses the full contentWidth from the margin.
        canvas.translate(marginLeft, 0);
        layout = new StaticLayout(textBuffer.toString(), headingPaint, contentWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        layout.draw(canvas);
        canvas.translate(0, layout.getHeight() + 2);
        textBuffer.delete(0, textBuffer.length());

        // Two rules 4 points apart, 1 and then 2 points thick. yPosition is then set to the name
        // height plus 10, which covers the rules and the gaps below the name.
        bodyPaint.setStrokeWidth(1);
        canvas.drawLine(0, 0, contentWidth, 0, bodyPaint);
        canvas.translate(0, 4);
        bodyPaint.setStrokeWidth(2);
        canvas.drawLine(0, 0, contentWidth, 0, bodyPaint);
        canvas.translate(0, 3);
        yPosition = layout.getHeight() + 10;

        if (!TextUtils.isEmpty(personalInfo.getZADDRESS()) ||
                !TextUtils.isEmpty(personalInfo.getZAPT())) {
            textBuffer.append(personalInfo.getZADDRESS() + " " + personalInfo.getZAPT());
        }
        // The line break and the zip are always appended, so this block is never empty even when
        // the location fields are; two spaces separate the zip.
        textBuffer.append("\n" + ResumeExporter.joinNonEmpty(personalInfo.getZCOUNTRY(),
                personalInfo.getZSTATE(), personalInfo.getZCITY()) + "  " + personalInfo.getZZIP());
        if (!TextUtils.isEmpty(personalInfo.getZPHOTONO())) {
            textBuffer.append("\n" + context.getText(R.string.Tel) + ": " + personalInfo.getZPHOTONO());
        }
        if (!TextUtils.isEmpty(personalInfo.getZEMAIL())) {
            textBuffer.append(" " + context.getText(R.string.Email) + ": " + personalInfo.getZEMAIL());
        }
        drawPlainText(0);
        // 40 points between header blocks; the canvas move and yPosition change together.
        canvas.translate(0, 40);
        yPosition += 40;

        if (!TextUtils.isEmpty(entry.getZLASTENAME()) || !TextUtils.isEmpty(entry.getZFIRSTNAME1())) {
            if (lang == 4 || lang == 7) {
                textBuffer.append(entry.getZLASTENAME() + " " + entry.getZFIRSTNAME1());
            } else {
                textBuffer.append(entry.getZFIRSTNAME1() + " " + entry.getZLASTENAME());
            }
        }
        if (!TextUtils.isEmpty(entry.getZSTREETADDRESS())) {
            textBuffer.append("\n" + entry.getZSTREETADDRESS());
        }
        if (!TextUtils.isEmpty(entry.getZSTATE1())) {
            textBuffer.append("\n" + entry.getZSTATE1() + " ");
        }
        if (!TextUtils.isEmpty(entry.getZCITY1())) {
            textBuffer.append(entry.getZCITY1() + " ");
        }
        if (!TextUtils.isEmpty(entry.getZCOUNTRY1())) {
            textBuffer.append("\n" + entry.getZCOUNTRY1() + " ");
        }
        if (!TextUtils.isEmpty(entry.getZZIP1())) textBuffer.append(entry.getZZIP1());
        drawPlainText(0);
        canvas.translate(0, 40);
        yPosition += 40;

        if (!TextUtils.isEmpty(entry.getZATTRIBUTE())) {
            textBuffer.append(entry.getZATTRIBUTE());
        }
        if (!TextUtils.isEmpty(entry.getZSTRING())) {
            // "\n \n" leaves a blank line between the text fields.
            textBuffer.append("\n \n" + entry.getZSTRING());
        }
        if (!TextUtils.isEmpty(entry.getZATTRIBUTE1())) {
            textBuffer.append("\n \n" + entry.getZATTRIBUTE1());
        }
        drawPlainText(0);

        // Restores the heading style so the section headings drawn after the header match
        // initStyles.
        headingPaint.setTextSize(fontSize);
        headingPaint.setColor(context.getResources().getColor(R.color.style3Color));
    }

    /**
     * Plain text across the full width, used by the header: width is contentWidth - indent with no
     * label column. It does not recurse: after a split, the remainder is drawn once on the new
     * page without another height check. On both paths the indent is undone and textBuffer is
     * cleared.
     */
    private void drawPlainText(int indent) {
        canvas.translate(indent, 0);
        layout = new StaticLayout(textBuffer, bodyPaint, contentWidth - indent,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        if (yPosition + layout.getHeight() <= pageBottom) {
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            yPosition += layout.getHeight();
        } else {
            int remaining = pageBottom - yPosition;
            splitPlainToFit(remaining, layout);

            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            newPage();
            // newPage reset the origin, so the margin and then the indent are reapplied, and the
            // shared -indent below returns to the margin on either page.
            canvas.translate(marginLeft, 0);
            canvas.translate(indent, 0);
            layout.draw(canvas);
            canvas.translate(0, layout.getHeight());
            yPosition += layout.getHeight();
        }
        canvas.translate(-indent, 0);
        textBuffer.delete(0, textBuffer.length());
    }

    /**
     * Finds a cut so that the text before it fits in height points. It lays out each prefix with
     * the given paint and width and stops at the first one at least height tall. The cut is one
     * character short of that prefix, moved back by lengthAfterLastSpace of the text before it
     * unless that would pass the start. Example: if the 41-character prefix first reaches height
     * and lengthAfterLastSpace gives 6 for the first 40, the cut is at 34 and characters 0 to 33
     * stay on this page.
     */
    private void splitPlainToFit(int height, StaticLayout tempLayout) {
        for (int i = 0; i < textBuffer.length(); i++) {
            tempLayout = new StaticLayout(textBuffer.substring(0, i), tempLayout.getPaint(),
                    tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            // i > 0 keeps the empty prefix, whose layout may already reach a small height, from
            // producing a cut at -1.
            if (tempLayout.getHeight() >= height && i > 0) {
                int endIdx = i - 1;
                int tailLength = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, endIdx));
                if (endIdx >= tailLength) endIdx -= tailLength;

                String beforeText = textBuffer.substring(0, endIdx);
                String afterText = textBuffer.substring(endIdx, textBuffer.length());

                overflowLayout = new StaticLayout(beforeText, tempLayout.getPaint(),
                        tempLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

                layout = new StaticLayout(afterText, tempLayout.getPaint(), tempLayout.getWidth(),
                        Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                break;
            } else {
                overflowLayout = null;
            }
        }
        textBuffer = new StringBuffer(layout.getText().toString());
    }

    /**
     * With wrap true, text wraps over contentWidth - indent and the canvas moves down. With wrap
     * false, text goes into a fixed 97-wide cell trimmed to one line, and the canvas does not move
     * down, so the next item shares the row.
     */
    private void drawItem(int indent, boolean wrap) {
        canvas.translate(indent, 0);

        if (wrap) {
            layout = new StaticLayout(textBuffer, bodyPaint, contentWidth - indent,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        } else {
            layout = new StaticLayout(textBuffer, bodyPaint, 97,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // Replaces the layout field when the text would take more than one line.
            truncateWithEllipsis(layout);
        }

        if (yPosition + layout.getHeight() <= pageBottom) {
            if (wrap) {
                layout.draw(canvas);
                canvas.translate(0, layout.getHeight());
                yPosition += layout.getHeight();
            } else {
                // No downward move, so the next item is drawn on this row.
                layout.draw(canvas);
            }
            canvas.translate(-indent, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            int remaining = pageBottom - yPosition;
            splitPlainToFit(remaining, layout);

            if (overflowLayout != null) {
                overflowLayout.draw(canvas);
            }
            newPage();
            // Reapplies the margin and the label-column shift on the new page before retrying.
            canvas.translate(marginLeft + labelWidth, 0);
            drawItem(indent, wrap);
        }
    }

    /**
     * Trims a multi-line layout to one line. It lays out growing prefixes until one wraps, keeps
     * the text two characters short of that prefix, adds "...", and stores the result in the
     * layout field. Example: if the 12-character prefix is the first to wrap, the first 10
     * characters plus "..." are kept. One-line text is left as it is.
     */
    private void truncateWithEllipsis(StaticLayout inputLayout) {
        String text = inputLayout.getText().toString();
        if (inputLayout.getLineCount() > 1) {
            StaticLayout measureLayout = inputLayout;
            for (int i = 0; i < text.length(); i++) {
                measureLayout = new StaticLayout(text.substring(0, i), measureLayout.getPaint(),
                        measureLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                if (measureLayout.getLineCount() > 1) {
                    String truncated = text.substring(0, i - 2) + "...";
                    layout = new StaticLayout(truncated, measureLayout.getPaint(),
                            measureLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                    break;
                }
            }
        }
    }
}
