/*
 * Lists the modules of one resume below its parent key so the user can reorder them by long-press
 * drag, delete them by swiping, and toggle whether each is hidden. Each action writes to the
 * database at once through dbHelper. A drag or a delete marks Constants.IsChange directly. Hidden
 * toggles are caught on leaving by comparing a string of hidden flags with the one recorded at
 * start. initAdapter uses recyclerView, so initViews must run before initFormatters.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.SortAdapter;
import com.velrevio.quickresume.constant.Constants;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.utils.ScreenUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;

import java.util.Collections;
import java.util.List;

public class SortActivity extends BaseActivity implements View.OnClickListener, SortAdapter.OnSortActionListener {

    SwipeMenuRecyclerView recyclerView;
    TextView doneTextView;
    TextView titleTextView;
    int parentZpk;
    SortAdapter adapter;
    Bundle extras;
    List<ZTBALLMODULE> modules;
    int firstOrder;
    int secondOrder;
    StringBuilder previousHiddenStates;
    StringBuilder newHiddenStates;
    boolean orderChanged;

    @Override
    protected void initFormatters(){
        super.initFormatters();

        extras = getIntent().getExtras();

        if (extras != null) {
            parentZpk = extras.getInt("ZPK");
            loadModules();
            initAdapter();
        }

        recordOriginalStates();
    }

    private void loadModules() {
        modules = dbHelper.queryModules(parentZpk);
        // The first two modules and the last one are not part of the sortable list
        modules.remove(modules.size() - 1);
        modules.remove(1);
        modules.remove(0);

    }

    @Override
    protected void initViews(){
        super.initViews();

        titleTextView = findViewById(R.id.title_tv);
        titleTextView.setSelected(true);

        doneTextView = findViewById(R.id.done_tv);
        doneTextView.setOnClickListener(this);

        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.sort_srv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setLongPressDragEnabled(true);
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getBaseContext())
                        .setTextColor(getResources().getColor(R.color.colorWhite))
                        .setTextSize(14)
                        .setText(R.string.Delete)
                        .setBackground(R.color.RED);
                // The delete button is 20% of the screen width and 55 dp tall, shown only on the
                // right side.
                deleteItem.setWidth((int) (ScreenUtils.getScreenWidth(getBaseContext()) * 0.2));
                deleteItem.setHeight(ScreenUtils.dpToPx(getBaseContext(), 55.0F));
                swipeRightMenu.addMenuItem(deleteItem);
            }
        };
        recyclerView.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) {
                Constants.IsChange = true;
                // The module must be read for deletion before it is removed from the list at the
                // same adapter position.
                dbHelper.deleteModule(modules.get(menuBridge.getAdapterPosition()));
                modules.remove(menuBridge.getAdapterPosition());
                adapter.notifyDataSetChanged();
                recyclerView.smoothCloseMenu();
            }
        });
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
    }

    private void initAdapter() {
        adapter = new SortAdapter(this, modules);
        adapter.setOnSortActionListener(this);
        recyclerView.setAdapter(adapter);
        OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                Constants.IsChange = true;
                //关键，根据不同的滑动设置数据源中对应的数据的位置
                int fromPosition = srcHolder.getAdapterPosition();
                int toPosition = targetHolder.getAdapterPosition();
                // Display orders are swapped before the list positions, so each module keeps its
                // new place when saved. Example: A at 0 with order 3 and B at 1 with order 4
                // become B, A with A holding 4 and B holding 3.
                firstOrder = modules.get(fromPosition).getZDISPLAYORDER();
                secondOrder = modules.get(toPosition).getZDISPLAYORDER();

                modules.get(fromPosition).setZDISPLAYORDER(secondOrder);
                modules.get(toPosition).setZDISPLAYORDER(firstOrder);

                Collections.swap(modules, fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);

                // notifyItemMoved only moves the two rows; a full refresh one second later redraws
                // every row from the reordered list.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 1000);
                // After the swap, the modules at both positions are the two that moved, and each
                // is passed to dbHelper.
                dbHelper.updateModuleVisibility(modules.get(fromPosition));
                dbHelper.updateModuleVisibility(modules.get(toPosition));

                orderChanged = true;
                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }
        };
        recyclerView.setOnItemMoveListener(onItemMoveListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done_tv) {
            // finish only asks the activity to close, so the check below still runs before this
            // handler returns.
            finish();
            checkStatesChanged();
        }
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    /** The system back button leaves like Done, so the hidden states are checked for it too. */
    @Override
    public void onBackPressed() {
        checkStatesChanged();
        super.onBackPressed();
    }

    @Override
    public void onSortAction(View v, int adapterPosition, int status) {
        switch (v.getId()) {
            case R.id.delete_iv:
                LogUtils.log(className, "num===" + adapterPosition);
                // The row's delete icon opens the same swipe menu as a swipe, so deletion still
                // goes through the menu click listener.
                recyclerView.smoothOpenRightMenu(adapterPosition);
                break;
            case R.id.sortitem_flayout:
                LogUtils.log(className, "num===" + adapterPosition);
                ZTBALLMODULE module = modules.get(adapterPosition);
                // The status from the adapter becomes the hidden flag and is saved at once. Only
                // the exit check later marks this as a change.
                module.setZHIDDEN(status);
                dbHelper.updateModuleVisibility(module);
                break;
            default:
                break;
        }
    }

    private void recordOriginalStates() {
        previousHiddenStates = new StringBuilder();
        newHiddenStates = new StringBuilder();
        previousHiddenStates.delete(0, previousHiddenStates.length());
        if (modules != null) {
            for (int i = 0; i < modules.size(); i++) {
                // Builds one character run of hidden flags in list order. For example, flags 0, 1,
                // 0 give "010".
                previousHiddenStates.append(modules.get(i).getZHIDDEN());
            }
        }
    }

    private void checkStatesChanged() {
        newHiddenStates.delete(0, newHiddenStates.length());
        if (modules != null) {
            for (int i = 0; i < modules.size(); i++) {
                newHiddenStates.append(modules.get(i).getZHIDDEN());
            }
        }
        // Toggling the middle module in the example gives "000", which differs and sets the flag.
        // Reordering modules with different flags can also change the string.
        if (!newHiddenStates.toString().equals(previousHiddenStates.toString())) {
            Constants.IsChange = true;
        }
    }

    @Override
    protected BasePresenter createPresenter(){
        return new ResumePresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sortlayout;
    }

}
