/*
 * Lists nine languages and applies a choice as soon as a row is tapped. A tap stores the row index
 * under the "Language" preference, applies it through SystemUtils.setLanguage, reloads every label
 * so the screen itself switches language, and calls each registered listener. Leaving through the
 * back control or the back key opens SettingActivity with a slide animation and finishes this
 * screen shortly after. Constants.textChange is set if the language differs from the one in use
 * when the screen opened.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.LanguageAdapter;
import com.velrevio.quickresume.callback.DismissCallback;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends BaseActivity {

    LinearLayout backLayout;
    TextView doneTv, titleTv;
    ListView languageListView;

    LanguageAdapter languageAdapter;

    List<String> languageNames;
    List<String> languageCodes;

    /**
     * Both values are row indexes into languageNames and languageCodes: the first is the language
     * at opening, and the second is the last row tapped.
     */
    int originalLanguage;
    int selectedLanguage;

    /**
     * Static, so the list is shared by every instance and lasts as long as the class is loaded.
     * addLanguageListener skips duplicates, and nothing here removes entries.
     */
    static List<DismissCallback> languageListeners = new ArrayList<>();

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backLayout = findViewById(R.id.back_llayout);
        languageListView = findViewById(R.id.language_lv);
        doneTv = findViewById(R.id.done_tv);
        titleTv = findViewById(R.id.title_tv);
        titleTv.setSelected(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });

        initLanguageList();
    }

    private void initLanguageList() {

        languageNames = new ArrayList<>();
        languageCodes = new ArrayList<>();

        loadLanguageNames();

        languageAdapter = new LanguageAdapter(this, languageNames, languageCodes);
        languageListView.setAdapter(languageAdapter);

        originalLanguage = prefs.getInt("Language", 0);
        selectedLanguage = prefs.getInt("Language", 0);
        languageAdapter.setSelectedPosition(originalLanguage);

        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored value is the row index, so the row order in loadLanguageNames defines
                // what each saved number means on this screen.
                prefsEditor.putInt("Language", position);
                prefsEditor.commit();

                // Override the local language when changing the language
                SystemUtils.setLanguage(getBaseContext(), position);
                // The reload comes after setLanguage so that getString returns the new language's
                // text. The lists are cleared and refilled in place rather than replaced before
                // notifyDataSetChanged.
                loadLanguageNames();

                languageAdapter.notifyDataSetChanged();
                languageAdapter.setSelectedPosition(position);
                selectedLanguage = position;

                // Notify the listeners of the change.
                for (int i = 0; i < languageListeners.size(); i++) {
                    if (languageListeners.get(i) != null) {
                        languageListeners.get(i).onDismiss();
                    }
                }

            }
        });
    }

    /** Run on activity finish. **/
    @Override
    public void finish() {
        super.finish();
    }

    private void loadLanguageNames() {
        // Clearing first keeps each list at exactly nine entries, however many times the method
        // runs.
        languageNames.clear();
        languageCodes.clear();

        // The header labels are refreshed together with the rows, so they also switch language on
        // a tap.
        doneTv.setText(getString(R.string.Settings) );
        titleTv.setText(getString(R.string.Language));

        languageNames.add(getString(R.string.English));
        languageNames.add(getString(R.string.French));
        languageNames.add(getString(R.string.German));
        languageNames.add(getString(R.string.Italian));
        languageNames.add(getString(R.string.Japanese));
        languageNames.add(getString(R.string.Portuguese));
        languageNames.add(getString(R.string.Russian));
        languageNames.add(getString(R.string.SimplifiedChinese));
        languageNames.add(getString(R.string.Spanish));

        languageCodes.add(getString(R.string.EndEnglish));
        languageCodes.add(getString(R.string.EndFrench));
        languageCodes.add(getString(R.string.EndGerman));
        languageCodes.add(getString(R.string.EndItalian));
        languageCodes.add(getString(R.string.EndJapanese));
        languageCodes.add(getString(R.string.EndPortuguese));
        languageCodes.add(getString(R.string.EndRussian));
        languageCodes.add(getString(R.string.EndSimplifiedChinese));
        languageCodes.add(getString(R.string.EndSpanish));
    }

    public static void addLanguageListener(DismissCallback listener) {
        // Duplicates are detected with contains, which compares listeners with equals.
        if (!languageListeners.contains(listener)) {
            languageListeners.add(listener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithAnimation();
    }

    private void finishWithAnimation() {

        // The flag is set only when the language at exit differs from the one at opening. Tapping
        // away and back to the original leaves it unset.
        if (originalLanguage != selectedLanguage) {
            Constants.textChange = true;
        }

        openActivity(SettingActivity.class, null);
        overridePendingTransition(R.anim.leftin, R.anim.rightout);
        // finish runs 380 ms later on the handler, after SettingActivity has been opened and the
        // transition has started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 380);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.languagelayout;
    }
}
