/*
 * Renders resume records into an Android PdfDocument of 612 by 792 point pages and writes it to a
 * file named by the caller. export first finds the profile record. For each module with display
 * order 1000, it draws a header page from that module's first enabled record, then draws the
 * passed View at the top of the next page. It then walks the outline modules in order and sends
 * each visible record to a section writer chosen by its entity type. The writers build text in the
 * shared textBuffer and put a StaticLayout in currentLayout for placeLayout, placeHtmlLayout or
 * writeBlock to draw on the shared canvas; these advance cursorY, split text across pages through
 * splitPlain or splitHtml, and clear the buffer. Layouts placed as titles are cut to one line and
 * do not move the cursor down, so the next layout lands on the same row.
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
import com.velrevio.quickresume.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StandardExporter {
     /**
      * Horizontal geometry in points: each page's canvas is shifted right by marginLeft, and
      * section bodies start 150 - marginLeft = 97 points further in; spacing is the gap added
      * after a section's last record.
      */
     int marginLeft = 53, contentWidth = 395, spacing = 20;
     /**
      * Height already used on the current page, measured from that page's canvas origin; newPage
      * resets it to 0 and every placement compares it with pageBottom.
      */
     int cursorY;
     int labelWidth = 160, columnWidth = 240;
     /**
      * pageBottom is the cursorY limit for drawing; textSize is the body and heading size chosen
      * in settings.
      */
     int fullWidth = 506, pageBottom = 732, textSize;
     String TAG = getClass().getName();
     Context context;
     boolean hasContent = false;
     String sectionTitle;
     List<String> sectionTitles;
     List<String> proficiencyLabels;
     /**
      * Parallel to sectionTitles: a built-in module's name is matched here and the title at the
      * same index is shown.
      */
     String[] moduleNames;
     /**
      * dateFormat formats year-month ranges for experience and education; altDateFormat formats
      * award dates.
      */
     SimpleDateFormat dateFormat, altDateFormat;
     PdfDocument document;
     PdfDocument.PageInfo pageInfo;
     PdfDocument.Page page;
     Canvas canvas;
     /**
      * currentLayout is the layout being placed and is replaced by its remainder when a split
      * occurs; overflowLayout is the part of a split that still fits on the current page, or null.
      */
     StaticLayout currentLayout, overflowLayout;
     /**
      * textBuffer holds the text of the layout being placed, and the place methods clear it after
      * drawing, so writers append their next piece right after each placement; the other three
      * buffers are only cleared per record.
      */
     StringBuffer textBuffer, titleBuffer, detailBuffer, extraBuffer;
     /**
      * Records of the module being rendered, rebuilt for each module in export.
      */
     List<ZTBPARENT> currentEntries;
     TextPaint bodyPaint, headingPaint;
     ZTBALLMODULE currentModule;
     /**
      * profile is the first record of entity type 4 and supplies the header's name and contact
      * lines; currentEntry is the record being written.
      */
     ZTBPARENT currentEntry, profile;
     /**
      * Parallel to proficiencyLabels: a record's proficiency code is looked up here and the label
      * at the same index is printed.
      */
     String[] proficiencyCodes;

    /**
     * Only stores the lookup tables and formats; paints, buffers and the document are created on
     * each export call by settings and export.
     */
    public StandardExporter(List<String> sectionTitles, List<String> proficiencyLabels, String[] moduleNames, String[] proficiencyCodes, SimpleDateFormat dateFormat, SimpleDateFormat altDateFormat){
        this.sectionTitles = sectionTitles;
        this.proficiencyLabels = proficiencyLabels;
        this.moduleNames = moduleNames;
        this.proficiencyCodes = proficiencyCodes;
        this.dateFormat = dateFormat;
        this.altDateFormat = altDateFormat;
    }

     /**
      * Finishes the open page, if any, and starts the next one, so exactly one page is open while
      * drawing; the new page's canvas has no translation, so callers shift it by marginLeft again
      * before placing text.
      */
     private void newPage(){
        cursorY = 0;//是当前页光标的高度
        if (page != null) {
            document.finishPage(page);
        }
        // Each page gets page number 1 from the builder; the content rect leaves 30 points at top
        // and bottom.
        pageInfo = new PdfDocument.PageInfo.Builder(612, 792, 1).setContentRect(new Rect(0, 30, 612, 762)).create();//每页边距设置
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();
    }

     private void settings(int size , int spacingLevel ,Context context){
        // A size of 0 means the default of 14 points; any other value is used as given for both
        // paints, and the heading paint is also bold.
        if (size == 0)
            textSize = 14;
        else
            textSize = size;
        bodyPaint = new TextPaint();
        headingPaint = new TextPaint();
        bodyPaint.setTextSize(textSize);
        headingPaint.setTextSize(textSize);
        headingPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // spacingLevel values 0, 1 and 2 give 20, 30 and 40 points after a section. Any other value
        // keeps the previous spacing.
        if (spacingLevel == 0)
            spacing = 20;
        else if (spacingLevel == 1)
            spacing = 30;
        else if (spacingLevel == 2)
            spacing = 40;
                //拼接文本
                textBuffer = new StringBuffer();
                // Fresh buffers and record list for this export; every writer uses them, so
                // settings must run before any drawing.
                extraBuffer = new StringBuffer();
                titleBuffer = new StringBuffer();
                detailBuffer = new StringBuffer();
                currentEntries = new ArrayList<ZTBPARENT>();
    }

    //生成PDF
     public void export(View view,Context context, List<ZTBPARENT> pdfDataList, List<ZTBALLMODULE> outlineModules,
                          int size, int spacingLevel, String fileName) {
        // Order matters: settings creates the paints and buffers, and the document must exist
        // before newPage opens the first page.
        this.context = context;
        settings(size,spacingLevel, context);
        document = new PdfDocument();
        newPage();


        // The first record of entity type 4 becomes the profile; writeHeader reads it, so this
        // search runs before the header loop.
        for (int i=0;i<pdfDataList.size();i++){
            if (pdfDataList.get(i).getZ_ENT()== 4){
                profile = pdfDataList.get(i);
                break;
            }
        }
        // For each module with display order 1000, the first enabled record tied to it is drawn as
        // a header and a new page follows, so the header ends its own page.
        for (int i =0;i<outlineModules.size();i++){
            if (outlineModules.get(i).getZDISPLAYORDER() == 1000){
                for (int j = 0; j<pdfDataList.size();j++){
                    if (pdfDataList.get(j).getZREL_ALLMODULE() == outlineModules.get(i).getZ_PK() && pdfDataList.get(j).getZENABLE()==1){
                        writeHeader(pdfDataList.get(j));
                        newPage();
                        break;
                    }
                }
            }
        }
        // The view is drawn at the top-left of the current page's untranslated canvas; the origin
        // then moves to the left margin just below it. Example: a view 120 points high starts the
        // first section at cursorY 120.
        view.draw(canvas);
        canvas.translate(marginLeft, view.getHeight());
        cursorY += view.getHeight();


        //把resume中的数据放到document中
        for (int i = 0; i < outlineModules.size(); i++) {
            currentModule = outlineModules.get(i);
            // Records are grouped per module in outline order; a hidden module (ZHIDDEN not 0)
            // collects no records and draws nothing.
            currentEntries.clear();
            for (int j = 0; j < pdfDataList.size(); j++) {
                currentEntry = pdfDataList.get(j);
                if (currentModule.getZ_PK() == pdfDataList.get(j).getZREL_ALLMODULE() && currentModule.getZHIDDEN() == 0) {
                    currentEntries.add(currentEntry);
                }
            }
                // Each writer gets the record's index and the last index: it writes the section
                // heading only at index 0 and adds spacing only at the last. Entity types other
                // than 2, 3, 6, 7, 8 and 9 are skipped.
                for(int k =0;k<currentEntries.size();k++) {
                    // Clearing the buffers per record keeps text from the previous record out.
                    textBuffer.delete(0, textBuffer.length());
                    extraBuffer.delete(0, extraBuffer.length());
                    titleBuffer.delete(0, titleBuffer.length());
                    detailBuffer.delete(0, detailBuffer.length());
                    currentEntry = currentEntries.get(k);
                    switch (currentEntries.get(k).getZ_ENT()) {
                        case 2:
                            writeTextEntry(currentEntry, k, currentEntries.size() - 1);
                            LogUtils.log(TAG, "dangqiangaodu==" + cursorY);
                            break;
                        case 9:
                            writeReferences(currentEntry, k, currentEntries.size() - 1);
                            LogUtils.log(TAG, "dangqiangaodu==" + cursorY);
                            break;
                        case 6:
                            writeEducation(currentEntry, k, currentEntries.size() - 1);
                            LogUtils.log(TAG, "dangqiangaodu==" + cursorY);
                            break;
                        case 7:
                            writeExperience(currentEntry, k, currentEntries.size() - 1);
                            LogUtils.log(TAG, "dangqiangaodu==" + cursorY);
                            break;
                        case 3:
                            writeAwards(currentEntry, k, currentEntries.size() - 1);
                            LogUtils.log(TAG, "dangqiangaodu==" + cursorY);
                            break;
                        case 8:
                            writeLanguages(currentEntry, k, currentEntries.size() - 1);
                            LogUtils.log(TAG, "dangqiangaodu==" + cursorY);
                            break;
                    }
                }
        }

        // The last page is closed here, because newPage only closes the pages it replaces.
        document.finishPage(page);
        //把PDF文件数据写入到新建的PDF文件中

        File outputFile = new File("/data/data/com.velrevio.quickresume/databases",fileName);//将要保存PDF的路径
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {

            document.writeTo(fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        document.close();
    }



    /**
     * A record with empty text draws nothing, including the heading when it is first and the
     * spacing when it is last.
     */
    private void writeTextEntry(ZTBPARENT item,int itemNo,int lastItem) {
        if (TextUtils.isEmpty(item.getZSTRING()))
            return;
        if (itemNo == 0) {
            //判断模块类型是默认的还是自定义的,并拿到显示的模块名
            if (currentModule.getZDIY() ==0){
                for (int i =0;i<moduleNames.length;i++){
                    if (currentModule.getZNAME().equals(moduleNames[i])){
                        sectionTitle = sectionTitles.get(i);
                        break;
                    }
                }
            }else if (currentModule.getZDIY() == 1){
                sectionTitle = currentModule.getZNAME();
            }
            // Headings sit in a 97-point left column and are placed as titles, so they are cut to
            // one line and the body starts on the same row.
            currentLayout = new StaticLayout(sectionTitle, headingPaint, 150 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            placeLayout(0, true);
        }
        textBuffer.append(item.getZSTRING());
        currentLayout = new StaticLayout(textBuffer, bodyPaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeLayout(150 - marginLeft, false);
        // After the last record, the gap chosen by spacingLevel separates this section from the
        // next.
        if (itemNo == lastItem) {
            cursorY += spacing;
            canvas.translate(0, spacing);
        }
    }

    /**
     * Two placements per record: name and company across the body column, then email, phone and
     * notes in an indented block. The second block fills textBuffer again after placeLayout has
     * cleared it.
     */
    private void writeReferences(ZTBPARENT item, int itemNo, int lastItem) {
        if (itemNo == 0) {
            sectionTitle = context.getString(R.string.References);
            currentLayout = new StaticLayout(sectionTitle, headingPaint, 150 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            placeLayout(0, true);
        }
        if (!TextUtils.isEmpty(item.getZPERSONNAME()))
            textBuffer.append(item.getZPERSONNAME());
        if (!TextUtils.isEmpty(item.getZCOMPANYNAME())) {
            textBuffer.append(" - " + item.getZCOMPANYNAME());
        }

        currentLayout = new StaticLayout(textBuffer, bodyPaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeLayout(150 - marginLeft, false);
        if (!TextUtils.isEmpty(item.getZEMAIL1()))
            textBuffer.append(item.getZEMAIL1());
        if (!TextUtils.isEmpty(item.getZPHONE())) {
            textBuffer.append("/" + item.getZPHONE());
        }
        if (!TextUtils.isEmpty(item.getZSTRING())) {
            textBuffer.append("\n" + item.getZSTRING());
        }

        // x = 220 - marginLeft = 167 and width contentWidth - 70 = 325 end at 492, the same right
        // edge as the body column (97 + 395).
        currentLayout = new StaticLayout(textBuffer, bodyPaint, contentWidth - 60 - 10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeLayout(220 - marginLeft, false);
        if (itemNo == lastItem) {
            cursorY += spacing;
            canvas.translate(0, spacing);
        }
    }

    /**
     * The date is placed first as a title at x = 346 (fullWidth - labelWidth) in a 160-point
     * column, so it stays on the heading row; the name goes at x = 97 in a 240-point column ending
     * at 337 and moves the cursor, and the optional description follows below.
     */
    private void writeAwards(ZTBPARENT item, int itemNo, int lastItem) {
        if (itemNo == 0) {
            sectionTitle = context.getString(R.string.Awards);
            currentLayout = new StaticLayout(sectionTitle, headingPaint, 150 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            placeLayout(0, true);
        }
        textBuffer.append("<font color=\"#1E1E1E\">");
        // The date is parsed by ResumeExporter.parseDate and formatted with altDateFormat inside a
        // font tag, which Html.fromHtml turns into a colored span.
        textBuffer.append(altDateFormat.format(ResumeExporter.parseDate(item.getZDATE())));
        textBuffer.append("</font>");
        currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, labelWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeHtmlLayout(fullWidth - labelWidth, true);

        textBuffer.append(item.getZNAME());
        currentLayout = new StaticLayout(textBuffer, bodyPaint, columnWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeLayout(150 - marginLeft, false);

        if (!TextUtils.isEmpty(item.getZSTRING())) {
            textBuffer.append("<font color=\"#1E1E1E\">");
            textBuffer.append(ResumeExporter.htmlText(item.getZSTRING()));
            textBuffer.append("</font>");
            currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            placeHtmlLayout(150 - marginLeft, false);
        }
        if (itemNo == lastItem) {
            cursorY += spacing;
            canvas.translate(0, spacing);
        }
    }

    /**
     * One row per record: heading at x = 0, language name at x = 97 in a 160-point column cut to
     * one line, and proficiency at x = 276 (506 - 230) in a 240-point column; only the proficiency
     * placement moves the cursor down.
     */
    private void writeLanguages(ZTBPARENT item, int itemNo, int lastItem) {
        if (itemNo == 0) {
            sectionTitle = context.getString(R.string.Languages);
            currentLayout = new StaticLayout(sectionTitle, headingPaint, 150 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            placeLayout(0, true);
        }
        textBuffer.append(item.getZLANGUAGENAME());
        currentLayout = new StaticLayout(textBuffer, bodyPaint, columnWidth - 80, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeLayout(150 - marginLeft, true);

        // Linear lookup of the proficiency code; with no match nothing is appended and the
        // proficiency column is placed with empty text.
        for (int i=0;i<proficiencyCodes.length;i++){
            if (proficiencyCodes[i].equals(item.getZPROFICIENCY())){
                textBuffer.append(proficiencyLabels.get(i));
                break;
            }
        }
        currentLayout = new StaticLayout(textBuffer, bodyPaint, labelWidth + 80, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeLayout(fullWidth - (labelWidth + 70), false);


        if (itemNo == lastItem) {
            cursorY += spacing;
            canvas.translate(0, spacing);
        }
    }

    /**
     * The date range is a title in the right column at x = 346; the company then starts the row at
     * x = 97, and the position and description follow indented to x = 157, each moving the cursor.
     */
    private void writeExperience(ZTBPARENT item, int itemNo, int lastItem) {
        if (itemNo == 0) {
            sectionTitle = context.getString(R.string.Experience);
            currentLayout = new StaticLayout(sectionTitle, headingPaint, 150 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            placeLayout(0, true);
        }
        if (!TextUtils.isEmpty(item.getZSTART())) {
            // An end value equal to the SavePresent string is shown as the Present string;
            // otherwise both ends are parsed by ResumeExporter.parseYearMonth and formatted with
            // dateFormat. With no start value the date column is placed empty.
            if (!TextUtils.isEmpty(item.getZEND()) && item.getZEND().equals(context.getString(R.string.SavePresent)))
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(item.getZSTART())) + " ~ " + context.getString(R.string.Present));
            else
                textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(item.getZSTART())) + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(item.getZEND())));
        }
        currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, labelWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeHtmlLayout(fullWidth - labelWidth, true);
        textBuffer.append(item.getZCOMPANY());
        currentLayout = new StaticLayout(textBuffer.toString(), bodyPaint, columnWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeLayout(150 - marginLeft, false);
        if (!TextUtils.isEmpty(item.getZPOSITION())) {
            textBuffer.append(item.getZPOSITION());
        }
        // x = 210 - marginLeft = 157 and width contentWidth - 60 = 335 end at 492, the same right
        // edge as the body column.
        currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, contentWidth - 60, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeHtmlLayout(210 - marginLeft, false);


        if (!TextUtils.isEmpty(item.getZSTRING())) {
            textBuffer.append(ResumeExporter.htmlText(item.getZSTRING()));
        }
        currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, contentWidth - 60, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeHtmlLayout(210 - marginLeft, false);


        if (itemNo == lastItem) {
            cursorY += spacing;
            canvas.translate(0, spacing);
        }

    }

    /**
     * Same row layout as awards: the date range as a title at x = 346, then the school with degree
     * and major in the 240-point column at x = 97, then the optional description across the body
     * width.
     */
    private void writeEducation(ZTBPARENT item, int itemNo, int lastItem) {
        if (itemNo == 0) {
            sectionTitle = context.getString(R.string.Education);
            currentLayout = new StaticLayout(sectionTitle, headingPaint, 150 - marginLeft, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            placeLayout(0, true);
        }
        if (!TextUtils.isEmpty(item.getZSTARTDATE())) {
            textBuffer.append("<font color=\"#1E1E1E\">");
            textBuffer.append(dateFormat.format(ResumeExporter.parseYearMonth(item.getZSTARTDATE())) + " ~ " + dateFormat.format(ResumeExporter.parseYearMonth(item.getZENDDATE())));
            textBuffer.append("</font>");
        }
        currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, labelWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Placed through placeLayout; if the range wraps, truncatePlain rebuilds it from its plain
        // string.
        placeLayout(fullWidth - labelWidth, true);
        // School and degree line are separated by a line break, and the comma appears only when
        // both degree and major are present, e.g. a degree and a major give "degree, major".
        textBuffer.append(item.getZSCHOOL() + "<br/>");
        textBuffer.append("<font color=\"#1E1E1E\">");
        if (!TextUtils.isEmpty(item.getZDEGREE())) {
            textBuffer.append(item.getZDEGREE());
        }
        if (!TextUtils.isEmpty(item.getZDEGREE()) && !TextUtils.isEmpty(item.getZMAJOR())) {
            textBuffer.append(", ");
        }
        if (!TextUtils.isEmpty(item.getZMAJOR())) {
            textBuffer.append(item.getZMAJOR());
        }
        textBuffer.append("</font>");
        currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, columnWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeHtmlLayout(150 - marginLeft, false);

        if (!TextUtils.isEmpty(item.getZSTRING())) {
            textBuffer.append(ResumeExporter.htmlText(item.getZSTRING()));
        }

        currentLayout = new StaticLayout(Html.fromHtml(textBuffer.toString()), bodyPaint, contentWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        placeHtmlLayout(150 - marginLeft, false);
        if (itemNo == lastItem) {
            cursorY += spacing;
            canvas.translate(0, spacing);
        }
    }


    /**
     * 处理纯文本的换行和分页
     */
    private void placeLayout(int XPos, boolean isTitle) {
        // With less than 15 points left no line is tried; the page is changed and the same layout
        // is retried from the top of the next page at the left margin.
        if ((pageBottom - cursorY) < 15) {
            newPage();
            canvas.translate(marginLeft, 0);
            placeLayout(XPos, isTitle);
        } else {
            // The XPos shift is undone after drawing; on the split path the page and its canvas
            // are replaced, so the shift is dropped with them.
            canvas.translate(XPos, 0);
            if (isTitle)
                truncatePlain(currentLayout);
            // The layout must end strictly above pageBottom. Example: at cursorY 700, a 40-point
            // layout reaches 740, so it is split with 32 points available.
            if ((cursorY + currentLayout.getHeight()) < pageBottom) {//当前画布高度+当前页数据加起来小于页面总高度
                currentLayout.draw(canvas);
                // Titles leave cursorY and the vertical origin alone so the next layout shares
                // their row.
                if (!isTitle) {
                    canvas.translate(0, currentLayout.getHeight());
                    cursorY += currentLayout.getHeight();
                }
                canvas.translate(-XPos, 0);
                // This clear is what lets writers append their next piece to an empty buffer.
                textBuffer.delete(0, textBuffer.length());
            } else {
                // splitPlain measures textBuffer, not the layout's text; for a section heading,
                // placed while textBuffer is empty, it finds no cut, overflowLayout stays null and
                // the whole heading moves to the next page.
                splitPlain(pageBottom - cursorY, currentLayout);
                if (overflowLayout != null)
                    overflowLayout.draw(canvas);
                newPage();
                canvas.translate(marginLeft, 0);
                placeLayout(XPos, isTitle);
            }
        }
    }

    /**
     * Cuts a multi-line layout to one line. It grows a prefix one character at a time until the
     * prefix wraps, then keeps the prefix two characters shorter and adds "...". Example: if 30
     * characters first wrap, 28 are kept. The result replaces currentLayout with the argument's
     * paint and width; one-line layouts are left as they are.
     */
    private void truncatePlain(StaticLayout layout) {
        StaticLayout sizeLayout;
        String displayStr, contentStr;
        boolean snip = false;
        int i;
        contentStr = layout.getText().toString();
        sizeLayout = layout;
        if (sizeLayout.getLineCount() > 1) {
            for (i = 0; i < contentStr.length(); i++) {
                sizeLayout = new StaticLayout(contentStr.substring(0, i), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                if (sizeLayout.getLineCount() > 1) {
                    snip = true;
                    break;
                }
            }
            if (snip) {
                displayStr = contentStr.substring(0, i - 2);
                displayStr += "...";
                currentLayout = new StaticLayout(displayStr, sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            }
        }
    }

    //分页
    private void splitPlain(int remainingHeight, StaticLayout layout) {
        // Grows a prefix of textBuffer one character at a time until a prefix of i characters
        // reaches remainingHeight. It cuts at i - 1, moved back by the count from
        // ResumeExporter.lengthAfterLastSpace (counts above i - 1 become 0). Example: i = 120 with
        // a count of 5 cuts at 114, so characters 0 to 113 become overflowLayout and the rest
        // becomes currentLayout.
        int i, spaceOnLine, thisHeight = 0;
        StaticLayout sizeLayout;
        sizeLayout = layout;
        overflowLayout = null;
        for (i = 0; i < textBuffer.length(); i++) {//总数据
            sizeLayout = new StaticLayout(textBuffer.substring(0, i), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);//总数据从0-i这部分数据，截取高度保存到layout中
            thisHeight = sizeLayout.getHeight();//获得该数据占的高度
            if (thisHeight >= remainingHeight && i > 0) {
                //当前数据总高度大于当前页剩余高度
                spaceOnLine = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, i - 1));
                if (i - 1 < spaceOnLine)
                    spaceOnLine = 0;
                overflowLayout = new StaticLayout(textBuffer.substring(0, (i - 1) - spaceOnLine), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                currentLayout = new StaticLayout(textBuffer.substring((i - 1) - spaceOnLine, textBuffer.length()), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                break;
            } else {
                overflowLayout = null;
            }
        }
        // The buffer is replaced by the remainder's text, so the retry measures and later clears
        // only what is left; when no cut is found it holds the whole layout text.
        textBuffer = new StringBuffer(currentLayout.getText().toString());
    }

    /**
     * Draws the header page in sequence: the profile's name large above a double rule, the
     * profile's address and contact block, the record's own name and address block, then the
     * record's text fields, with 40 points between blocks.
     */
    private void writeHeader(ZTBPARENT item) {
        // The Language value from the app's private preferences sets the name order: 4 and 7 put
        // the last name first, any other value puts the first name first; the record's name below
        // uses the same rule.
        int lang =context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("Language", 0);
        if (lang == 4 || lang == 7){
            textBuffer.append(this.profile.getZLASTNAME() + " " + this.profile.getZFIRSTNAME());
        }else {
            textBuffer.append(this.profile.getZFIRSTNAME() + " " + this.profile.getZLASTNAME());
        }
        // The heading paint is enlarged to 30 and given the item text color for the name; only the
        // size is restored at the end, so later section headings keep this color.
        headingPaint.setTextSize(30f);
        headingPaint.setColor(context.getResources().getColor(R.color.itemTextColor));
        // The canvas is shifted to the left margin once here; writeBlock adds only its own XPos.
        canvas.translate(marginLeft, 0);
        currentLayout = new StaticLayout(textBuffer.toString(), headingPaint, fullWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        currentLayout.draw(canvas);
        canvas.translate(0, currentLayout.getHeight() + 2);
        textBuffer.delete(0, textBuffer.length());
        bodyPaint.setStrokeWidth(1);
        canvas.drawLine(0, 0, fullWidth, 0, bodyPaint);
        canvas.translate(0, 4);
        bodyPaint.setStrokeWidth(2);
        canvas.drawLine(0, 0, fullWidth, 0, bodyPaint);
        canvas.translate(0, 3);
        // cursorY is set rather than added: the name height plus 10, one more than the 2 + 4 + 3
        // points the canvas moved around the rules.
        cursorY = currentLayout.getHeight() + 10;
        if (!TextUtils.isEmpty(this.profile.getZADDRESS()))
            textBuffer.append(this.profile.getZADDRESS());
        if (!TextUtils.isEmpty(this.profile.getZAPT()))
            textBuffer.append(" " + this.profile.getZAPT());
        // ResumeExporter.joinNonEmpty combines country, state and city on a new line, followed by
        // two spaces and the zip.
        textBuffer.append("\n" + ResumeExporter.joinNonEmpty(this.profile.getZCOUNTRY(), this.profile.getZSTATE(), this.profile.getZCITY()) + "  " + this.profile.getZZIP());
        if (!TextUtils.isEmpty(this.profile.getZPHOTONO()))
            textBuffer.append("\n" + context.getText(R.string.Tel) + ": " + this.profile.getZPHOTONO());
        if (!TextUtils.isEmpty(this.profile.getZEMAIL()))
            textBuffer.append(" " + context.getText(R.string.Email) + ": " + this.profile.getZEMAIL());
        writeBlock(0);
        // Each block is followed by a 40-point gap that moves both the canvas and cursorY.
        canvas.translate(0, 40);
        cursorY += 40;
        if (!TextUtils.isEmpty(item.getZLASTENAME()) || !TextUtils.isEmpty(item.getZFIRSTNAME1())){
            if (lang == 4 || lang == 7){
                textBuffer.append( item.getZLASTENAME()+" "+item.getZFIRSTNAME1());
            }else {
                textBuffer.append( item.getZFIRSTNAME1()+" "+item.getZLASTENAME());
            }
        }
        // Each present field starts its own line, except that state and city share one line
        // separated by a space.
        if (!TextUtils.isEmpty(item.getZSTREETADDRESS()))
        textBuffer.append("\n"+ item.getZSTREETADDRESS());

        if (!TextUtils.isEmpty(item.getZSTATE1())){
            textBuffer.append("\n"+ item.getZSTATE1()+" ");
        }

        if (!TextUtils.isEmpty(item.getZCITY1()))
            textBuffer.append( item.getZCITY1()+" ");

        if (!TextUtils.isEmpty(item.getZCOUNTRY1()))
            textBuffer.append("\n"+ item.getZCOUNTRY1()+" ");

        if (!TextUtils.isEmpty(item.getZZIP1()))
            textBuffer.append(item.getZZIP1());
        writeBlock(0);
        canvas.translate(0, 40);
        cursorY += 40;

        if (!TextUtils.isEmpty(item.getZATTRIBUTE()))
            textBuffer.append( item.getZATTRIBUTE());

        // Text fields are separated by a blank line made of a newline, a space and a newline.
        if (!TextUtils.isEmpty(item.getZSTRING()))
            textBuffer.append("\n \n"+ item.getZSTRING());

        if (!TextUtils.isEmpty(item.getZATTRIBUTE1()))
            textBuffer.append("\n \n"+ item.getZATTRIBUTE1());

        writeBlock(0);
        headingPaint.setTextSize(textSize);
    }

    //文本块  XPos:左边距
    private void writeBlock(int XPos) {
        // Places textBuffer as plain text across fullWidth - XPos and lets it end exactly at
        // pageBottom (<=, where placeLayout uses <). An overflowing block is split by splitPlain,
        // its head is drawn, and the rest is retried on a new page at the left margin until it
        // fits.
        canvas.translate(XPos, 0);
        currentLayout = new StaticLayout(textBuffer, bodyPaint, fullWidth - XPos, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        if ((cursorY + currentLayout.getHeight()) <= pageBottom) {
            currentLayout.draw(canvas);
            canvas.translate(0, currentLayout.getHeight());
            cursorY += currentLayout.getHeight();
            canvas.translate(-XPos, 0);
            textBuffer.delete(0, textBuffer.length());
        } else {
            splitPlain(pageBottom - cursorY, currentLayout);
            if (overflowLayout != null)
                overflowLayout.draw(canvas);
            newPage();
            canvas.translate(marginLeft, 0);
            writeBlock(XPos);
        }
    }

    /**
     * 处理带富文本数据的换行和分页
     */
    private void placeHtmlLayout(int XPos, boolean isTitle) {
        // Same checks as placeLayout. The new-page path starts again here with the markup in
        // textBuffer; the split path leaves plain text there and continues through placeLayout.
        if ((pageBottom - cursorY) < 15) {
            newPage();
            canvas.translate(marginLeft, 0);
            placeHtmlLayout(XPos, isTitle);
        } else {
            canvas.translate(XPos, 0);
            if (isTitle)
                truncateHtml(currentLayout);
            if ((cursorY + currentLayout.getHeight()) < pageBottom) {
                currentLayout.draw(canvas);
                if (!isTitle) {
                    canvas.translate(0, currentLayout.getHeight());
                    cursorY += currentLayout.getHeight();
                }
                canvas.translate(-XPos, 0);
                textBuffer.delete(0, textBuffer.length());
            } else {
                splitHtml(pageBottom - cursorY, currentLayout);
                if (overflowLayout != null)
                    overflowLayout.draw(canvas);
                newPage();
                canvas.translate(marginLeft, 0);
                placeLayout(XPos, isTitle);
            }
        }
    }

    /**
     * Same one-line cut as truncatePlain, applied to the layout's parsed text; the replacement is
     * built from that plain string, so spans from the markup are not carried over.
     */
    private void truncateHtml(StaticLayout layout) {
        StaticLayout sizeLayout;
        String displayStr, contentStr;
        boolean snip = false;
        int i;
        contentStr = layout.getText().toString();
        sizeLayout = layout;
        if (sizeLayout.getLineCount() > 1) {
            for (i = 0; i < contentStr.length(); i++) {
                sizeLayout = new StaticLayout(contentStr.substring(0, i), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                if (sizeLayout.getLineCount() > 1) {
                    snip = true;
                    break;
                }
            }
            if (snip) {
                displayStr = contentStr.substring(0, i - 2);
                displayStr += "...";
                currentLayout = new StaticLayout(displayStr, sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            }
        }
    }

    private void splitHtml(int remainingHeight, StaticLayout layout) {
        int i, spaceOnLine, thisHeight = 0;
        StaticLayout sizeLayout;
        sizeLayout = layout;
        // Same search as splitPlain, but over the HTML in textBuffer, with prefixes measured
        // parsed, as they are drawn; a cut inside a tag or an entity moves back to its start.
        for (i = 0; i < textBuffer.length(); i++) {
            sizeLayout = new StaticLayout(Html.fromHtml(textBuffer.substring(0, i)), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            thisHeight = sizeLayout.getHeight();
            if (thisHeight >= remainingHeight && i > 0) {
                spaceOnLine = ResumeExporter.lengthAfterLastSpace(textBuffer.substring(0, i - 1));
                if (i - 1 < spaceOnLine)
                    spaceOnLine = 0;
                // The two subtractions make spaceOnLine the distance back from i - 1, so the cut
                // point is whatever ResumeExporter.cutOutsideTags returns. Example: i = 51 with a
                // count of 6 gives 44; a return of 40 makes spaceOnLine 10, and both substrings
                // split at 40.
                spaceOnLine = (i - 1) - ResumeExporter.cutOutsideTags(textBuffer, (i - 1) - spaceOnLine);
                // The head is closed with </font> and the tail reopened with the same font tag, so
                // text split inside the colored span keeps its color on both pages.
                overflowLayout = new StaticLayout(Html.fromHtml(textBuffer.substring(0, (i - 1) - spaceOnLine) + "</font>"), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                currentLayout = new StaticLayout(Html.fromHtml("<font color=\"#1E1E1E\">" + textBuffer.substring((i - 1) - spaceOnLine, textBuffer.length())), sizeLayout.getPaint(), sizeLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                break;
            } else {
                overflowLayout = null;
            }
        }
        // The remainder is parsed with the font tag again, and the buffer holds its shown text,
        // since placeLayout draws and splits it from here on as plain text.
        textBuffer = new StringBuffer(currentLayout.getText().toString());
    }
}
