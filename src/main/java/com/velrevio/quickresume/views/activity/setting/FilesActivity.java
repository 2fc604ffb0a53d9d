/*
 * Lists the entries of a Dropbox folder, whose path arrives in the "FilesActivity_Path" extra
 * (empty means the root). Opening a sub-folder starts another instance of this activity for that
 * path. Picking a file opens a confirm dialog. On confirm, the chosen file is stored through
 * Constants.setFileMetadata and the screen finishes with result code 2. Nested instances pass that
 * result back up, so every level above closes in turn.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.FileListAdapter;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxClientFactory;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxHelper;
import com.velrevio.quickresume.utils.DropboxUtil.FolderListTask;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxEntry;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFolder;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.ListFolderResult;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.util.Collections;
import java.util.List;

public class FilesActivity extends BaseActivity implements View.OnClickListener {

    RecyclerView filesRecyclerView;
    TextView cancelTv, chooseTv, titleTv;

    TextView dialogCancelTv, dialogConfirmTv;

    // Dialog
    AlertDialog listingProgressDialog, downloadDialog;
    View listingProgressView, downloadDialogView;

    /** File selected. **/
    private DropboxFile selectedFile;

    private FileListAdapter filesAdapter;
    /**
     * The path passed to the listing task. A missing extra becomes "", which is the value listed
     * when no sub-folder was given.
     */
    private String folderPath;

    FileListAdapter.FileClickListener fileSelectListener;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        Intent intent = getIntent();
        folderPath = intent.getStringExtra("FilesActivity_Path");
        if (folderPath == null) {
            folderPath = "";
        }

        // The listing runs asynchronously. Both callbacks use listingProgressDialog and filesAdapter,
        // which initViews creates, and either one dismisses the progress dialog.
        new FolderListTask(DropboxClientFactory.getClient(), new FolderListTask.FolderListCallback() {
            @Override
            public void onListed(ListFolderResult result) {
                listingProgressDialog.dismiss();

                List<DropboxEntry> entryList = result.getEntries();
                // The adapter shows the entries in the reverse of the order the result returns
                // them.
                Collections.reverse(entryList);
                filesAdapter.setEntries(entryList);
                // The count of zip entries only decides which prompt chooseTv shows. For example,
                // "a.zip" and "notes.txt" give a count of 1 and the "choose" prompt; only
                // "notes.txt" gives 0 and the "no backup" text.
                int count = 0;

                for (int i = 0; i < entryList.size(); i++) {
                    // The extension is everything after the last dot, so "a.zip" and "a.b.zip"
                    // count. A name without a dot yields the whole name.
                    String extension = entryList.get(i).getName().substring(entryList.get(i).getName().lastIndexOf(".") + 1);
                    // The comparison is case-sensitive, so "A.ZIP" is not counted. Folders whose
                    // names end in ".zip" are counted as well.
                    if (extension.equals("zip")) {
                        count = count + 1;
                    }
                }
                if (count == 0) {
                    chooseTv.setText(getString(R.string.Thereisnobackupdata));
                } else {
                    chooseTv.setText(getString(R.string.Choosethedatatorestore));
                }

            }

            @Override
            public void onFailed(Exception e) {
                listingProgressDialog.dismiss();
                // On failure the list stays empty and chooseTv keeps its layout text; only the
                // toast tells the user.
                LogUtils.log(getClass().getName(), "Failed to list folder."+e);
                Toast.makeText(FilesActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }).execute(folderPath);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTv = findViewById(R.id.title_tv);
        titleTv.setSelected(true);
        filesRecyclerView = findViewById(R.id.files_recyclerview);
        cancelTv = findViewById(R.id.cancel_tv);
        chooseTv = findViewById(R.id.choose_tv);

        cancelTv.setOnClickListener(this);

        initDialogs();
        initAdapter();
    }

    private void initAdapter() {
        // Initialize and create adapters.
        DropboxHelper.init(this, DropboxClientFactory.getClient());
        fileSelectListener = new FileListAdapter.FileClickListener() {
            @Override
            public void onFolderClicked(DropboxFolder folder) {
                // Each folder opens a new activity on top of this one instead of reloading this
                // list. A file picked there comes back through onActivityResult.
                startActivityForResult(createIntent(FilesActivity.this, folder.getPath()), 3);
            }

            @Override
            public void onFileClicked(DropboxFile file) {
                selectedFile = file;
                downloadDialog.show();
                Display display = getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams lp = downloadDialog.getWindow().getAttributes();
                // The dialog is sized relative to the display. For example, 1080x1920 gives a
                // window of 756 by 480 pixels.
                lp.width = (int) (display.getWidth() * 0.7);
                lp.height = (int)(display.getHeight()*0.25);

                downloadDialog.getWindow().setAttributes(lp);

            }
        };
        filesAdapter = new FileListAdapter(DropboxHelper.getClient(), fileSelectListener, getBaseContext());
        filesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        filesRecyclerView.setAdapter(filesAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A file picked in a sub-folder is handed on to the screen that opened this one.
        if (requestCode == 3 && resultCode == 2) {
            // The child's result intent is forwarded unchanged, so its "down" extra reaches the
            // first caller.
            setResult(2, data);
            finish();
        }
    }

    /**
     * Builds the intent this activity reads back in initFormatters. A null path is listed as the
     * root.
     */
    public static Intent createIntent(Context context, String path) {
        Intent filesIntent = new Intent(context, FilesActivity.class);
        filesIntent.putExtra("FilesActivity_Path", path);
        return filesIntent;
    }

    private void initDialogs() {
        listingProgressView = LayoutInflater.from(this).inflate(R.layout.filesprogresslayout, null);
        // This dialog cannot be cancelled by the user and is shown at once; only the two listing
        // callbacks dismiss it.
        listingProgressDialog = new AlertDialog.Builder(this, R.style.dialogNoBg).setView(listingProgressView).setCancelable(false).create();
        listingProgressDialog.show();
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = listingProgressDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        listingProgressDialog.getWindow().setAttributes(lp);

        downloadDialogView = LayoutInflater.from(this).inflate(R.layout.filesdowndialoglayout, null);
        // Built here but shown only from onFileClicked. Its two buttons route through onClick.
        downloadDialog = new AlertDialog.Builder(this, R.style.dialog).setView(downloadDialogView).setCancelable(false).create();

        dialogCancelTv = downloadDialogView.findViewById(R.id.dialogCancel_tv);
        dialogConfirmTv = downloadDialogView.findViewById(R.id.dialogConfirm_tv);

        dialogCancelTv.setOnClickListener(this);
        dialogConfirmTv.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_tv:
                finish();
                break;
            case R.id.dialogCancel_tv:
                downloadDialog.dismiss();
                break;
            case R.id.dialogConfirm_tv:
                if (selectedFile != null) {
                    // The chosen file travels through Constants, not through the intent; the
                    // intent only carries "down" set to 1. Code 2 is the value onActivityResult in
                    // a parent instance checks.
                    Constants.setFileMetadata(selectedFile);
                    Intent backIntent = new Intent(getBaseContext(), DropBoxActivity.class);
                    backIntent.putExtra("down", 1);
                    setResult(2, backIntent);
                    finish();
                } else {
                    showToast("No file selected to download.");
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fileslayout;
    }
}
