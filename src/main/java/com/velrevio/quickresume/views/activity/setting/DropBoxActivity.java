/*
 * Backs up and restores the app's database folder through Dropbox. Linking depends on an access
 * token kept in the "dropbox-sample" preferences. initViews starts OAuth when no token is stored,
 * and onResume saves a token obtained from DropboxAuth and sets up the shared Dropbox client.
 * Upload zips the database folder and sends it. Download goes through FilesActivity, whose result
 * leads to downloadFile; it extracts the archive, checks it with dbHelper and puts it in place of
 * the database folder. A single progress dialog and a single reusable result dialog report each
 * transfer.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.AssetCopier;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxClientFactory;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxDownloadTask;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxHelper;
import com.velrevio.quickresume.utils.DropboxUtil.DropboxUploadTask;
import com.velrevio.quickresume.utils.DropboxUtil.core.android.AuthActivity;
import com.velrevio.quickresume.utils.DropboxUtil.core.android.DropboxAuth;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.utils.SystemUtils;
import com.velrevio.quickresume.utils.ZipUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

import java.io.File;
import java.util.Random;

public class DropBoxActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backLayout;
    View transferProgressView;
    CardView downloadCard;
    CardView uploadCard;
    CardView signOutCard;
    /**
     * transferProgressDialog shows the running text from progressTextView. resultDialog is reused
     * for every outcome, with its title, message and button texts set before each use.
     */
    AlertDialog transferProgressDialog;
    AlertDialog resultDialog;
    View resultView;
    TextView titleTextView;
    TextView okTextView;
    TextView resultTitleTextView;
    TextView resultMessageTextView;
    TextView progressTextView;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a token that DropboxAuth holds after OAuth is saved and the
        // client is built before isLinked decides whether the sign-out card shows.
        syncAccessToken();
        if (isLinked()) {
            signOutCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 matches the FilesActivity launch. The result also needs result code 2 and
        // an int extra "down" equal to 1. The file to fetch comes from
        // Constants.getFileMetadata(), not from the intent.
        if (requestCode == 3 && resultCode == 2 && data.getIntExtra("down", 0) == 1) {
            if (Constants.getFileMetadata() != null) {
                downloadFile(Constants.getFileMetadata());
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTextView = findViewById(R.id.title_tv);
        titleTextView.setSelected(true);
        backLayout = findViewById(R.id.back_llayout);
        downloadCard = findViewById(R.id.download_cv);
        uploadCard = findViewById(R.id.upload_cv);
        signOutCard = findViewById(R.id.signout_cv);
        backLayout.setOnClickListener(this);

        // When unlinked, the sign-out card is hidden and OAuth starts right away on opening the
        // screen.
        if (!isLinked()) {
            signOutCard.setVisibility(View.INVISIBLE);
            DropboxAuth.startOAuth(this, "YOUR_DROPBOX_APP_KEY");
        }
        initDialogs();
        uploadCard.setOnClickListener(this);
        downloadCard.setOnClickListener(this);
        signOutCard.setOnClickListener(this);
    }

    private void initDialogs() {
        resultView = LayoutInflater.from(this).inflate(R.layout.downdialoglayout, null);
        transferProgressView = LayoutInflater.from(this).inflate(R.layout.progressdialoglayout, null);
        okTextView = resultView.findViewById(R.id.sucessok_tv);
        resultTitleTextView = resultView.findViewById(R.id.sucesstitle_tv);
        resultMessageTextView = resultView.findViewById(R.id.sucessmessage_tv);
        progressTextView = transferProgressView.findViewById(R.id.progress_tv);
        // Neither dialog can be cancelled by the user. The progress dialog closes only from code,
        // and the result dialog closes through its OK text.
        transferProgressDialog = new AlertDialog.Builder(this, R.style.dialog).setView(transferProgressView).setCancelable(false).create();
        resultDialog = new AlertDialog.Builder(this, R.style.dialog).setView(resultView).setCancelable(false).create();
        okTextView.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_llayout:
                finish();
                break;
            case R.id.upload_cv:
                // Upload and download both need a network connection first and then a stored
                // token. Without a token they start OAuth instead of transferring.
                if (SystemUtils.isNetworkConnected(getBaseContext())) {
                    if (!isLinked()) {
                        DropboxAuth.startOAuth(this, "YOUR_DROPBOX_APP_KEY");
                    } else {
                        uploadFile();
                    }
                } else {
                    showToast(getString(R.string.CannotconnecttointernetpleasechecksettingsforcellulardataorWiFi));
                }
                break;
            case R.id.download_cv:
                if (SystemUtils.isNetworkConnected(getBaseContext())) {
                    if (!isLinked()) {
                        DropboxAuth.startOAuth(this, "YOUR_DROPBOX_APP_KEY");
                    } else {
                        // Request code 3 ties this launch to the check in onActivityResult.
                        startActivityForResult(new Intent(this, FilesActivity.class), 3);
                        overridePendingTransition(R.anim.rightin, R.anim.default_anim_first);
                    }
                } else {
                    showToast(getString(R.string.CannotconnecttointernetpleasechecksettingsforcellulardataorWiFi));
                }
                break;
            case R.id.signout_cv:
                signOut();
                break;
            case R.id.sucessok_tv:
                resultDialog.dismiss();
                break;
        }
    }

    /**
     * Zips the database folder (flat, as the restore unzips and checks it) into the files folder
     * and sends that archive to the Dropbox root under the same name.
     */
    private void uploadFile() {
        try {
            new File("/data/data/com.velrevio.quickresume/files").mkdirs();
            ZipUtils.zip("/data/data/com.velrevio.quickresume/databases", "/data/data/com.velrevio.quickresume/files" + File.separator + "QuickResume_Android.zip");
        } catch (Exception e) {
            // A partial archive is removed, so the upload fails and says so.
            new File("/data/data/com.velrevio.quickresume/files" + File.separator + "QuickResume_Android.zip").delete();
        }
        // The progress dialog shows the Uploading text and is sized with 0.5 and 0.2 at the
        // centre.
        progressTextView.setText(getString(R.string.Uploading));
        SystemUtils.setDialogSize(transferProgressDialog, this, 0.5, 0.2, Gravity.CENTER);
        new DropboxUploadTask(this, DropboxClientFactory.getClient(),
                new DropboxUploadTask.UploadCallback() {
                    @Override
                    public void onSuccess(DropboxFile dropboxFile) {
                        // Shows 100% at once. A background thread waits one second and then
                        // dismisses the progress dialog on the main thread, while the result texts
                        // and dialog are set up straight away.
                        progressTextView.setText("100%");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The Thread object is used here only as a Runnable. runOnUiThread
                                // calls its run() on the main thread, and no extra thread is
                                // started.
                                runOnUiThread(new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        transferProgressDialog.dismiss();
                                    }
                                }));
                            }
                        }).start();
                        resultTitleTextView.setText(getString(R.string.Success));
                        resultMessageTextView.setText(getString(R.string.LocaldatahasbeenuploadedtoDropboxsuccessfully));
                        okTextView.setText(getString(R.string.OK));
                        SystemUtils.setDialogSize(resultDialog, DropBoxActivity.this, 0.7, 0.2, Gravity.CENTER);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        transferProgressDialog.dismiss();
                        resultTitleTextView.setText(getString(R.string.RestoreFailure));
                        resultMessageTextView.setText(getString(R.string.LocaldatahasbeenuploadedtoDropboxFailure));
                        okTextView.setText(getString(R.string.Failure));
                        SystemUtils.setDialogSize(resultDialog, DropBoxActivity.this, 0.7, 0.2, Gravity.CENTER);
                        LogUtils.log(getClass().getName(), "Failed to upload file." + e);
                    }
                }).execute("/data/data/com.velrevio.quickresume/files" + File.separator + "QuickResume_Android.zip", File.separator + "QuickResume_Android.zip");
    }


    private void downloadFile(DropboxFile dropboxFile) {
        // The same progress dialog is reused with the Downloading text and is sized 0.5 by 0.3.
        progressTextView.setText(getString(R.string.Downloading));
        SystemUtils.setDialogSize(transferProgressDialog, this, 0.5, 0.3, Gravity.CENTER);
        new DropboxDownloadTask(this, DropboxClientFactory.getClient(), new DropboxDownloadTask.DownloadCallback() {
            @Override
            public void onSuccess(File file) {
                // Extract into the files folder first so the backup can be checked before the database is replaced
                try {
                    // The archive is first extracted into the files folder so
                    // dbHelper.isSameAsBackup() can check it. A failed extraction is only logged, and
                    // the check decides.
                    ZipUtils.unzip("/data/data/com.velrevio.quickresume/files" + File.separator + "QuickResume_Android.zip", "/data/data/com.velrevio.quickresume/files");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This check alone decides whether the database folder is replaced or left as it
                // was.
                if (dbHelper.isSameAsBackup()) {
                    File databases = new File("/data/data/com.velrevio.quickresume/databases");
                    File oldDatabases = new File("/data/data/com.velrevio.quickresume/files" + File.separator + "databases");
                    try {
                        // The old database folder is moved into the files folder before extracting
                        // so no stale files mix with the restored ones. The files folder, with the
                        // archive, the checked copy and the old folder, is removed afterwards.
                        databases.renameTo(oldDatabases);
                        ZipUtils.unzip("/data/data/com.velrevio.quickresume/files" + File.separator + "QuickResume_Android.zip", "/data/data/com.velrevio.quickresume/databases");
                        AssetCopier.deleteDirectory("/data/data/com.velrevio.quickresume/files");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed extraction puts the old database folder back and says so.
                        AssetCopier.deleteDirectory(databases.getPath());
                        oldDatabases.renameTo(databases);
                        transferProgressDialog.dismiss();
                        resultTitleTextView.setText(getString(R.string.RestoreFailure));
                        resultMessageTextView.setText(getString(R.string.Thedownloadfileerrorpleasetryagain));
                        okTextView.setText(getString(R.string.Failure));
                        SystemUtils.setDialogSize(resultDialog, DropBoxActivity.this, 0.7, 0.3, Gravity.CENTER);
                        return;
                    }
                    // The simulated progress starts only after the new database folder is in
                    // place.
                    showRestoreProgress();
                } else {
                    // On a mismatch, the files folder is removed together with the archive and the
                    // extracted copy, and the database folder is not touched.
                    AssetCopier.deleteDirectory("/data/data/com.velrevio.quickresume/files");
                    transferProgressDialog.dismiss();
                    resultTitleTextView.setText(getString(R.string.RestoreFailure));
                    resultMessageTextView.setText(getString(R.string.ThecurrentdatabaseandthebackupshouldbethesamefileModifyingdataisalwaysriskysotherestoreprocesshasbeencancelledasasafetymeasure));
                    okTextView.setText(getString(R.string.Failure));
                    SystemUtils.setDialogSize(resultDialog, DropBoxActivity.this, 0.7, 0.4, Gravity.CENTER);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed download shows the failure dialog and a short toast as well.
                transferProgressDialog.dismiss();
                resultTitleTextView.setText(getString(R.string.RestoreFailure));
                resultMessageTextView.setText(getString(R.string.Thedownloadfileerrorpleasetryagain));
                okTextView.setText(getString(R.string.Failure));
                SystemUtils.setDialogSize(resultDialog, DropBoxActivity.this, 0.7, 0.3, Gravity.CENTER);
                Toast.makeText(DropBoxActivity.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }).execute(dropboxFile);
    }

    // Shows a simulated progress count before reporting the restore result
    private void showRestoreProgress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each tick adds a random 0 to 9, with the total capped at 100. For example,
                    // steps 7, 3, 9 show "7.0%", "10.0%", "19.0%". The loop ends at 100 or after
                    // 100 ticks of 100 ms, so it takes at most about ten seconds.
                    int totalProgress = 0;
                    Random random = new Random();
                    for (int i = 0; i < 100; i++) {
                        int step = random.nextInt(10);
                        totalProgress += step;
                        if (totalProgress > 100) {
                            totalProgress = 100;
                        }
                        // An effectively final copy, so the Runnable can read the value of this
                        // tick.
                        int finalTotalProgress = totalProgress;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressTextView.setText(finalTotalProgress + ".0%");
                            }
                        });
                        Thread.sleep(100);
                        // Checked after the sleep, so 100% stays on screen for 100 ms before the
                        // result appears.
                        if (totalProgress == 100) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Runs whether the count reached 100, ran out of ticks or was interrupted, so a
                // completed restore is always reported as a success.
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        transferProgressDialog.dismiss();
                        resultTitleTextView.setText(getString(R.string.RestoreSuccessfully));
                        resultMessageTextView.setText(getString(R.string.QuickResumedatahasbeenrestoredsuccessfully));
                        okTextView.setText(getString(R.string.OK));
                        SystemUtils.setDialogSize(resultDialog, DropBoxActivity.this, 0.7, 0.2, Gravity.CENTER);
                        Constants.setRefreshFlag(true);
                        // The refresh flag is set and dbHelper reloads its database, so it reads
                        // the restored files.
                        dbHelper.reloadDatabase();
                    }
                }));
            }
        }).start();
    }

    /**
     * Counts as linked whenever a token string is stored; the token is not checked with Dropbox.
     */
    protected boolean isLinked() {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        return accessToken != null;
    }

    private void syncAccessToken() {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        // The stored token comes first. Only when none is stored is DropboxAuth asked, and its
        // token is saved before the client is built.
        if (accessToken == null) {
            accessToken = DropboxAuth.getAccessToken();
            if (accessToken != null) {
                prefs.edit().putString("access-token", accessToken).apply();
                initDropboxClient(accessToken);
            }
        } else {
            initDropboxClient(accessToken);
        }

        // The Dropbox user id is written only when DropboxAuth reports one that differs from the
        // stored id.
        String uid = DropboxAuth.getUid();
        String storedUid = prefs.getString("user-id", null);
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }

    private void signOut() {
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("access-token");
        editor.remove("user-id");
        // commit() writes synchronously, so isLinked returns false as soon as this method returns.
        editor.commit();
        DropboxClientFactory.clearClient();
        AuthActivity.result = null;
        // CookieSyncManager is created before CookieManager is used. Clearing all WebView cookies
        // means a later login starts without a stored web session.
        CookieSyncManager.createInstance(getBaseContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        signOutCard.setVisibility(View.INVISIBLE);
    }

    private void initDropboxClient(String authToken) {
        // The token is set first because getClient() is called next and its client is handed to
        // DropboxHelper.
        DropboxClientFactory.setAccessToken(authToken);
        DropboxHelper.init(getApplicationContext(), DropboxClientFactory.getClient());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dropboxlayout;
    }
}
