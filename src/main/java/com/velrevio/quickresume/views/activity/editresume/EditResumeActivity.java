/*
 * Lists the stored resumes in a swipe-menu list where a row can be deleted by swiping, reordered
 * by a long-press drag, or opened for editing. The list is read from dbHelper into resumes, and
 * the adapter shows that list. The swipe and move listeners change the list in place and then
 * write each change back to the database. Deletes and moves also set the shared refresh flag in
 * Constants. Opening a resume sets needRefresh, so onResume reloads the list from the database
 * when the user comes back.
 */
package com.velrevio.quickresume.views.activity.editresume;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.ResumeListAdapter;
import com.velrevio.quickresume.constant.Constants;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.AssetCopier;
import com.velrevio.quickresume.utils.ScreenUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.velrevio.quickresume.views.activity.addresume.AddResumeActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class EditResumeActivity extends BaseActivity implements View.OnClickListener, ResumeListAdapter.ResumeClickListener {

    SwipeMenuRecyclerView recyclerView;
    ResumeListAdapter adapter;
    List<ZTBRESUME> resumes;
    TextView doneTextView;
    /**
     * Display orders of the two resumes being swapped, filled only inside onItemMove.
     */
    int oldDisplayOrder;
    int newDisplayOrder;
    int itemWidth;
    /**
     * Set when a resume is opened for editing and cleared once onResume has reloaded the list.
     */
    boolean needRefresh;
    FrameLayout adContainer;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        doneTextView = findViewById(R.id.editdone_tv);
        recyclerView = findViewById(R.id.editresume_rv);
        adContainer = findViewById(R.id.ad_flayout);
        doneTextView.setOnClickListener(this);
        initRecyclerView();
        // The banner is requested only when the base class supplies an adHelper; otherwise
        // adContainer stays empty.
        if (adHelper != null) {
            adHelper.showBanner(getApplicationContext(), null, adContainer, this);
        }
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        // Screen width minus 80 dp (16+32+16+16) in pixels. For example, on a 1080 px screen where
        // dpToPx returns 240 for 80 dp, this gives 840.
        itemWidth = ScreenUtils.getScreenWidth(this) - ScreenUtils.dpToPx(this, (16 + 32 + 16 + 16));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            resumes = dbHelper.queryResumes();
            adapter.notifyDataSetChanged();
            // Cleared so that later resumes without an edit skip the database query.
            needRefresh = false;
        }
    }

    private void initRecyclerView() {
        resumes = dbHelper.queryResumes();
        adapter = new ResumeListAdapter(this, resumes);
        adapter.setOnItemClickListener(this);
        recyclerView.setLongPressDragEnabled(true);
        // Adds a single Delete item to the right menu of every row; the left menu stays empty.
        SwipeMenuCreator swipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
            SwipeMenuItem deleteItem = new SwipeMenuItem(getBaseContext());
            deleteItem.setTextColor(getResources().getColor(R.color.colorWhite)).setTextSize(14).setText(R.string.Delete)
                    .setBackground(R.color.RED);
            // The item is a fifth of the screen width, for example 216 px on a 1080 px screen, and
            // 55 dp high.
            deleteItem.setWidth((int) (ScreenUtils.getScreenWidth(getBaseContext()) * 0.2));
            deleteItem.setHeight(ScreenUtils.dpToPx(getBaseContext(), 55));
            rightMenu.addMenuItem(deleteItem);
        };
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        SwipeMenuItemClickListener swipeMenuItemClickListener = menuBridge -> {
            // The menu's adapter position indexes resumes directly, so the list must stay in the
            // same order as the adapter.
            ZTBRESUME resume = resumes.get(menuBridge.getAdapterPosition());
            // The database row goes first. Then the PDF and photo files are deleted from the
            // databases folder, named from the stored names plus .pdf or .jpg. A null or empty
            // name skips its file.
            dbHelper.deleteResume(resume);
            if (resume.getZPDFNAME() != null && !resume.getZPDFNAME().isEmpty()) {
                File pdfFile = new File("/data/data/com.velrevio.quickresume/databases", resume.getZPDFNAME() + ".pdf");
                AssetCopier.deleteFile(pdfFile.toString());
            }
            if (resume.getZPHOTONAME() != null && !resume.getZPHOTONAME().isEmpty()) {
                File photoFile = new File("/data/data/com.velrevio.quickresume/databases", resume.getZPHOTONAME() + ".jpg");
                AssetCopier.deleteFile(photoFile.toString());
            }
            Constants.setRefreshFlag(true);
            // The list entry is removed only after the database and file deletes, and the whole
            // list is rebound before the menu closes.
            resumes.remove(menuBridge.getAdapterPosition());
            adapter.notifyDataSetChanged();
            recyclerView.smoothCloseMenu();
        };
        recyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Moving A (order 5) at position 0 onto B (order 7) at position 1 gives A order 7
                // and B order 5. It then swaps them in the list, leaving B at 0 and A at 1.
                int fromPosition = srcHolder.getAdapterPosition();
                int toPosition = targetHolder.getAdapterPosition();
                oldDisplayOrder = resumes.get(fromPosition).getZDISPLAYORDER();
                newDisplayOrder = resumes.get(toPosition).getZDISPLAYORDER();
                resumes.get(fromPosition).setZDISPLAYORDER(newDisplayOrder);
                resumes.get(toPosition).setZDISPLAYORDER(oldDisplayOrder);
                Collections.swap(resumes, fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                // After the swap, both positions hold the moved pair, so both rows are written
                // back no matter which index is which.
                dbHelper.updateResume(resumes.get(fromPosition));
                dbHelper.updateResume(resumes.get(toPosition));
                Constants.setRefreshFlag(true);
                // A full rebind one second after each move refreshes every row once the move
                // animation has had time to run.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 1000);
                // Returning true accepts the move.
                return true;
            }
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder viewHolder) {}
        };
        recyclerView.setOnItemMoveListener(onItemMoveListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.editresumelayout;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Clicks are routed by the id of the view inside the row: the edit icon or the delete
        // icon.
        switch (view.getId()) {
            case R.id.editresume_iv:
                needRefresh = true;
                Bundle bundle = new Bundle();
                bundle.putInt("from", 1);
                bundle.putInt("anim", 1);
                // Reloaded from the database before the position is read, so the name and the Z_PK
                // key come from the current stored order.
                resumes = dbHelper.queryResumes();
                bundle.putString("resumeName", resumes.get(position).getZRESUMENAME());
                bundle.putInt("ZPK", resumes.get(position).getZ_PK());
                openActivity(AddResumeActivity.class, bundle);
                overridePendingTransition(R.anim.rightin, R.anim.leftout);
                break;
            case R.id.delete_iv:
                // The delete icon opens the same right menu that a swipe shows.
                recyclerView.smoothOpenRightMenu(position);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editdone_tv:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every close, including the one from the done button, uses this transition.
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }
}
