/*
 * Shows the records of one resume section, loaded from the database by the section's entity and
 * key from the intent extras, in a list whose rows can be swiped to delete or dragged to reorder.
 * The section's item name is looked up in a string array, and the same index picks both the header
 * title and the editor screen to open; a name not in the array falls back to the raw name and
 * DiyModuleActivity. The editor is opened with the incoming extras bundle plus an edit flag. A
 * refresh flag makes onResume reload the records when the user comes back, and every delete or
 * move sets Constants.IsChange.
 */
package com.velrevio.quickresume.views.activity.addresume;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.adapter.ContentAdapter;
import com.velrevio.quickresume.constant.Constants;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.ScreenUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EducationListActivity extends BaseActivity implements View.OnClickListener,
        ContentAdapter.ContentItemClickListener {

    SwipeMenuRecyclerView educationList;
    ContentAdapter adapter;
    TextView titleView, doneView, noDataView;
    ImageView orderView, addItemView;
    Bundle bundle;
    String itemName, title;
    String[] itemNames;
    /**
     * Indexed in step with itemNames, so titles.get(i) is the heading for itemNames[i].
     */
    List<String> titles;
    /**
     * fromOrder and toOrder hold the two display orders being swapped during a drag move.
     */
    int toOrder, fromOrder, modulePk, moduleEnt;
    /**
     * needRefresh is set whenever an editor is opened and cleared once onResume has reloaded the
     * records.
     */
    boolean dragMode, needRefresh;
    List<ZTBPARENT> items;
    /**
     * Editor screens indexed in step with itemNames and titles.
     */
    List<Class> activityClasses;
    ZTBPARENT removedItem;

    @Override
    protected int getLayoutId() {
        return R.layout.educationlistlayout;
    }

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();
        noDataView = findViewById(R.id.nodata_tv);
        titleView = findViewById(R.id.title_tv);
        titleView.setSelected(true);
        doneView = findViewById(R.id.done_tv);
        orderView = findViewById(R.id.order_iv);
        addItemView = findViewById(R.id.additem_iv);
        doneView.setOnClickListener(this);
        orderView.setOnClickListener(this);
        addItemView.setOnClickListener(this);
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        initTitles();
        bundle = getIntent().getExtras();
        if (bundle != null) {
            modulePk = bundle.getInt("moduleZ_PK");
            moduleEnt = bundle.getInt("moduleZ_ENT");
            itemName = bundle.getString("itemName");
            // Finds the section's index: a match at index i takes titles.get(i), for example a
            // match at index 3 gives the Education string. With no match by the last index, the
            // raw item name becomes the title. An empty array leaves title null.
            for (int i = 0; i < itemNames.length; i++) {
                if (itemName.equals(itemNames[i])) {
                    title = titles.get(i);
                    titleView.setText(title);
                    break;
                } else {
                    if (i == itemNames.length - 1) {
                        title = itemName;
                        titleView.setText(itemName);
                    }
                }
            }
            // Records are loaded before the adapter is built because the adapter is given this
            // list.
            loadItems();
            setupRecyclerView();
        }
    }

    private void loadItems() {
        // Entity comes first and key second in this query's arguments.
        items = dbHelper.queryParentsByModuleAndEnt(moduleEnt, modulePk);
    }

    /**
     * Positions here must line up with the entries of R.array.itemName. Profile, job objective,
     * skills and interests all share ProfileActivity.
     */
    private void initTitles() {
        itemNames = getResources().getStringArray(R.array.itemName);
        titles = new ArrayList<>();
        titles.add(getString(R.string.BasicInfo));
        titles.add(getString(R.string.Profile));
        titles.add(getString(R.string.JobObjective));
        titles.add(getString(R.string.Education));
        titles.add(getString(R.string.Experience));
        titles.add(getString(R.string.Skills));
        titles.add(getString(R.string.Languages));
        titles.add(getString(R.string.Awards));
        titles.add(getString(R.string.References));
        titles.add(getString(R.string.Interests));

        activityClasses = new ArrayList<>();
        activityClasses.add(BasicinfoActivity.class);
        activityClasses.add(ProfileActivity.class);
        activityClasses.add(ProfileActivity.class);
        activityClasses.add(EducationActivity.class);
        activityClasses.add(ExperienceActivity.class);
        activityClasses.add(ProfileActivity.class);
        activityClasses.add(AddLanguageActivity.class);
        activityClasses.add(AddAwardActivity.class);
        activityClasses.add(AddReferenceActivity.class);
        activityClasses.add(ProfileActivity.class);
    }

    private void setupRecyclerView() {
        //创建适配器
        adapter = new ContentAdapter(this, items, moduleEnt);
        educationList = findViewById(R.id.education_rv);
        educationList.setLayoutManager(new LinearLayoutManager(this));
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // 添加右侧的，如果不添加，则右侧不会出现菜单
                {
                    // One red Delete button on the right menu, 20% of the screen wide and 55dp
                    // tall. For example, a 1080px-wide screen gives 216px.
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getBaseContext())
                            .setTextColor(getResources().getColor(R.color.colorWhite))
                            .setTextSize(14)
                            .setText(R.string.Delete)
                            .setBackground(R.color.RED);
                    int width = (int) (ScreenUtils.getScreenWidth(getBaseContext()) * 0.2);
                    deleteItem.setWidth(width);
                    int height = ScreenUtils.dpToPx(getBaseContext(), 55.0F);
                    deleteItem.setHeight(height);
                    rightMenu.addMenuItem(deleteItem); // 添加一个按钮到右侧侧菜单。
                }
            }
        };
        educationList.setSwipeMenuCreator(swipeMenuCreator);
        educationList.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
            @SuppressLint("StringFormatMatches")
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) { //点击删除按钮后的动作
                Constants.IsChange = true;
                // The record is taken before removal so its key can be deleted from the database,
                // then the same position is removed from memory.
                removedItem = items.get(menuBridge.getAdapterPosition()); //移除的对象
                dbHelper.deleteParent(removedItem.getZ_PK()); //删除元素
                items.remove(menuBridge.getAdapterPosition()); //从内存中删除
                adapter.notifyDataSetChanged(); //刷新
                educationList.smoothCloseMenu();//关闭被点开的菜单

                // Once the last record is gone the empty-state tip is shown. The tip is first
                // formatted with the title twice, and if that format throws it is formatted with
                // the title once.
                if (items.size() == 0) {
                    try {
                        noDataView.setText(String.format(getString(R.string.NodataTips), title, title));
                    } catch (Exception e) {
                        noDataView.setText(String.format(getString(R.string.NodataTips), title));
                    }
                    noDataView.setVisibility(View.VISIBLE);
                }
            }
        });
        //关联适配器
        educationList.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        //拖拽监听
        OnItemMoveListener onItemMoveListener = new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                Constants.IsChange = true;
                int fromPosition = srcHolder.getAdapterPosition();
                int toPosition = targetHolder.getAdapterPosition();
                // Display orders are exchanged and then the list entries are swapped, so row order
                // stays matched to display order. Example: A at 0 with order 5 and B at 1 with
                // order 7 become B at 0 with order 5 and A at 1 with order 7.
                fromOrder = items.get(fromPosition).getZDISPLAYORDER();
                toOrder = items.get(toPosition).getZDISPLAYORDER();
                //fromOrder和toOrder交换
                items.get(fromPosition).setZDISPLAYORDER(toOrder);
                items.get(toPosition).setZDISPLAYORDER(fromOrder);
                // 更新UI
                Collections.swap(items, fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                // Both swapped records are written so the database holds the new display orders.
                dbHelper.updateParentOrder(items.get(fromPosition));//更新数据库Displayorder
                dbHelper.updateParentOrder(items.get(toPosition));//更新数据库Displayorder
                // Returning true lets the list accept the move.
                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
            }
        };
        educationList.setOnItemMoveListener(onItemMoveListener);//监听拖拽，更新UI
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null bundle means the list was never set up and the adapter is null, so the reload is
        // skipped. Otherwise the records are read again after returning from an editor.
        if (bundle != null && needRefresh) {
            loadItems();
            adapter.notifyDataSetChanged();
            needRefresh = false;
        }
        // Hides the empty-state tip when records exist again, for example after adding one in the
        // editor.
        if (items != null && items.size() > 0) {
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Each exit plays the same slide-out animation, whether from the Done button or elsewhere.
        overridePendingTransition(R.anim.default_anim_first, R.anim.default_anim_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_tv:
                finish();
                break;
            case R.id.order_iv:
                // Sort mode switches the adapter's display, long-press dragging and the toolbar
                // icon together.
                dragMode = !dragMode;
                adapter.setSortMode(dragMode);
                educationList.setLongPressDragEnabled(dragMode);
                if (dragMode) {
                    orderView.setImageResource(R.drawable.nav_btn_done2x);
                } else {
                    orderView.setImageResource(R.drawable.icon_order2x);
                }
                break;
            case R.id.additem_iv:
                openEditor();
                break;
            default:
                break;
        }
    }

    /**
     * Repeats the item-name lookup to choose the editor. An educationZPK of 0 and an editModule of
     * 0 open it for a new record. These keys are written into the activity's own extras bundle, so
     * they persist between opens and are overwritten each time.
     */
    private void openEditor() {
        for (int i = 0; i < itemNames.length; i++) {
            if (itemName.equals(itemNames[i])) {
                needRefresh = true;
                bundle.putInt("educationZPK", 0);
                bundle.putInt("editModule", 0);
                openActivity(activityClasses.get(i), bundle);
                overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                break;
            } else {
                if (i == itemNames.length - 1) {
                    needRefresh = true;
                    bundle.putInt("educationZPK", 0);
                    bundle.putInt("editModule", 0);
                    openActivity(DiyModuleActivity.class, bundle);
                    overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                }
            }
        }
    }

    /**
     * Opens the matching editor for the tapped record, passing its Z_PK and editModule 1. An
     * unmatched item name goes to DiyModuleActivity, as in openEditor.
     */
    @Override
    public void onItemClick(View itemView, final int position) {
        for (int i = 0; i < itemNames.length; i++) {
            if (itemName.equals(itemNames[i])) {
                needRefresh = true;
                bundle.putInt("educationZPK", items.get(position).getZ_PK());
                bundle.putInt("editModule", 1);
                openActivity(activityClasses.get(i), bundle);
                overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                break;
            } else {
                if (i == itemNames.length - 1) {
                    needRefresh = true;
                    bundle.putInt("educationZPK", items.get(position).getZ_PK());
                    bundle.putInt("editModule", 1);
                    openActivity(DiyModuleActivity.class, bundle);
                    overridePendingTransition(R.anim.default_anim_in, R.anim.default_anim_first);
                }
            }
        }
    }
}
