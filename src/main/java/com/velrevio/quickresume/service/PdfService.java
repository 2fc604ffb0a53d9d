/*
 * Builds a resume PDF on an IntentService worker thread. onHandleIntent reads the resume key and
 * file name from the intent and loads that resume's modules. It collects the parent items of each
 * module that has a nonzero display order and is not hidden, and reads font size and line spacing
 * from the app's private preferences. It then passes the same layout, context, items, modules,
 * sizes and name to the exporter template chosen by the resume's stored style.
 */
package com.velrevio.quickresume.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.utils.ResumeDatabase;
import com.velrevio.quickresume.utils.pdf.ResumeExporter;

import java.util.ArrayList;
import java.util.List;

public class PdfService extends IntentService {

    LinearLayout layout;
    List<ZTBPARENT> parentItems;
    List<ZTBALLMODULE> modules;
    int fontSize, lineSpace;
    String pdfName;


    /**
     * Starts at 0, and onHandleIntent changes it only when a resume's key matches, so with no
     * match the value stays as it was; on a new service instance that means template one.
     */
    Integer style = 0;
    public ResumeDatabase database = ResumeDatabase.getInstance(getBaseContext());

    public PdfService() {
        // IntentService uses this name for its worker thread.
        super("PdfService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra yields 0, so queryModules is then asked for key 0.
        int currentZpk = intent.getIntExtra("currentZpk", 0);
        pdfName = intent.getStringExtra("pdfName");
        modules = database.queryModules(currentZpk);
        parentItems = new ArrayList<>();
        // Parents are appended module by module, so the list keeps the order in which queryModules
        // returns the modules.
        for (int p = 0; p < modules.size(); p++) {
            // Skips modules with display order 0 or hidden flag 1; for example, a module with
            // order 2 and hidden 0 adds all of its parents.
            if (modules.get(p).getZDISPLAYORDER() != 0) {
                if (modules.get(p).getZHIDDEN() != 1) {
                    List<ZTBPARENT> partParent = database.queryParents(modules.get(p).getZ_PK());
                    parentItems.addAll(partParent);
                }
            }
        }
        // The preferences file is named after the package; absent keys give font size 12 and line
        // spacing 0.
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        fontSize = preferences.getInt("FONTSIZE", 12);
        lineSpace = preferences.getInt("LINESPACE", 0);
        // style is the resume's own, as stored; 0 selects template one. 4 and 5 reuse templates
        // one and two, and 6 uses template five. Any other value exports nothing.
        for (ZTBRESUME resume : database.queryResumes()) {
            // If several resumes share the key, the last one in the list sets the style.
            if (resume.getZ_PK() == currentZpk) style = resume.getZPDFSTYLE();
        }
        if (style == 0) {
            ResumeExporter.exportTemplateOne(layout,getBaseContext(), parentItems, modules, fontSize,lineSpace, pdfName);
        } else if (style == 1) {
            ResumeExporter.exportTemplateTwo(layout, getBaseContext(),parentItems, modules, fontSize,lineSpace, pdfName);
        } else if (style == 2) {
            ResumeExporter.exportTemplateThree(layout, getBaseContext(),parentItems, modules, fontSize,lineSpace, pdfName);
        } else if (style == 3) {
            ResumeExporter.exportTemplateFour(layout, getBaseContext(),parentItems, modules, fontSize,lineSpace, pdfName);
        } else if (style == 4) {
            ResumeExporter.exportTemplateOne(layout, getBaseContext(),parentItems, modules, fontSize,lineSpace, pdfName);
        } else if (style == 5) {
            ResumeExporter.exportTemplateTwo(layout, getBaseContext(),parentItems, modules, fontSize,lineSpace, pdfName);
        } else if (style == 6) {
            ResumeExporter.exportTemplateFive(layout, getBaseContext(),parentItems, modules, fontSize,lineSpace, pdfName);
        }
    }
}
