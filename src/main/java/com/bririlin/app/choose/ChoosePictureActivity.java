/*
 * Lets the user pick pictures from device storage, grouped by folder, and hands the chosen file
 * paths to the preview screen. Once storage permission is held, a background HandlerThread loads
 * every picture through PickerManagerKit and posts the list to a main-thread handler. That handler
 * fills allInfoList, shows it in a three-column grid and builds the folder list. Choosing a folder
 * filters allInfoList into currentInfoList for the grid, and the import button sends the adapter's
 * selection, in order, to PreviewPictureActivity. onCreate must set up the views before initData
 * and create both handlers before requestPermission, because each step uses what the one before it
 * made.
 */
package com.bririlin.app.choose;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.R;
import com.bririlin.app.MediaDirBean;
import com.bririlin.app.adapter.MeDiaDirAdapter;
import com.bririlin.app.constans.MyConstants;
import com.bririlin.app.preview.PreviewPictureActivity;
import com.bririlin.editer.common.TCVideoEditerListAdapter;
import com.bririlin.ucg.module.picker.data.PickerManagerKit;
import com.bririlin.ucg.module.picker.data.TCVideoFileInfo;
import com.bririlin.ucg.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for the back, folder-name and import views, and as the folder
 * adapter's choose listener.
 */
public class ChoosePictureActivity extends AppCompatActivity implements View.OnClickListener, MeDiaDirAdapter.OnChooseDirListener {
    private static final String TAG = "ChoosePictureActivity";

    /**
     * The loader thread and its handler keep the media query off the UI thread, and mMainHandler
     * brings the result back to it.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Handler mMainHandler;
    private TCVideoEditerListAdapter mAdapter;
    private Button mButtonFullImport;
    private RecyclerView mRecyclerView;
    private TextView mTextViewDirName;
    private RecyclerView mRecyclerViewDir;
    private View mDirLayout;
    private MeDiaDirAdapter meDiaDirAdapter;
    /**
     * Used only as a set of folder names already seen while building dirBeans; each key and its
     * value are the same name.
     */
    private HashMap<String, String> dirMap = new HashMap<String, String>();
    /**
     * Folder entries shown in the folder list; when any picture exists, index 0 is the 全部 entry
     * that covers all of them.
     */
    private ArrayList<MediaDirBean> dirBeans = new ArrayList<>();
    private MediaDirBean currentDirBean;
    /**
     * Taken from the launching intent (default 0) and passed to the grid adapter.
     */
    private int selectedCount = 0;
    /**
     * Every loaded picture; currentInfoList holds the subset for the chosen folder that the grid
     * shows.
     */
    private ArrayList<TCVideoFileInfo> allInfoList = new ArrayList<>();
    private ArrayList<TCVideoFileInfo> currentInfoList = new ArrayList<>();
    private boolean isEditNote = false;
    private View back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_picture);
        initView();
        // Built with the no-argument constructor while onCreate runs, so it binds to the main
        // looper and handleMessage runs on the UI thread.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The only messages sent here come from loadVideoList, whose obj is the picture
                // list.
                ArrayList<TCVideoFileInfo> lists = (ArrayList<TCVideoFileInfo>) msg.obj;
                allInfoList.clear();
                allInfoList.addAll(lists);
                currentInfoList.clear();
                currentInfoList.addAll(allInfoList);
                mAdapter.addAll(currentInfoList);
                // Folder entries are derived from allInfoList, so they can only be built after it
                // has been refilled.
                resolveDirInfoList();
                meDiaDirAdapter.setData(dirBeans);

            }
        };
        initData();
        requestPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the loader's looper stops the thread and drops any load still queued on it.
        mHandlerThread.quit();
    }

    /**
     * Does the slow query and sends the result to mMainHandler rather than touching views from the
     * calling thread.
     */
    public void loadVideoList() {
        ArrayList<TCVideoFileInfo> lists = PickerManagerKit.getInstance(ChoosePictureActivity.this).getAllPicture();
        Message msg = new Message();
        msg.obj = lists;
        mMainHandler.sendMessage(msg);
    }

    private void initData() {
        // With no extras, editing stays off and the selected count stays 0.
        if (null != getIntent()) {
            isEditNote = getIntent().getBooleanExtra(MyConstants.KEY_IS_EDIT_NOTE, false);
            selectedCount = getIntent().getIntExtra(MyConstants.SELECTED_COUNT, 0);
            mAdapter.setSelectedCount(selectedCount);
        }
        // The thread must be started before getLooper is called, because the looper is created by
        // the running thread.
        mHandlerThread = new HandlerThread("LoadList");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private void initView() {
        mRecyclerViewDir = findViewById(R.id.recycler_view_dir);
        mDirLayout = findViewById(R.id.ll_content);
        mButtonFullImport = findViewById(R.id.btn_full_import);
        mButtonFullImport.setOnClickListener(this);
        mTextViewDirName = findViewById(R.id.tv_dir_name);
        mTextViewDirName.setOnClickListener(this);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new TCVideoEditerListAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        // 设置多选
        mAdapter.setMultiplePick(true);
        mRecyclerViewDir.setLayoutManager(new LinearLayoutManager(this));
        meDiaDirAdapter = new MeDiaDirAdapter();
        mRecyclerViewDir.setAdapter(meDiaDirAdapter);
        meDiaDirAdapter.setChooseDirListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_full_import) {
            doSelect();
        } else if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.tv_dir_name) {
            // Tapping the folder name toggles between the grid layout and the folder list.
            if (mDirLayout.getVisibility() == View.VISIBLE) {
                showContent(false);
            } else {
                showContent(true);
            }
        }
    }

    /**
     * isShow true shows the content layout and hides the folder list, false does the reverse, so
     * only one is visible. The arrow points down while the content is shown and up while the
     * folder list is open.
     */
    private void showContent(boolean isShow) {
        mDirLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mRecyclerViewDir.setVisibility(isShow ? View.GONE : View.VISIBLE);
        Drawable rightDrawable = ChoosePictureActivity.this.getResources().getDrawable(mDirLayout.getVisibility() == View.VISIBLE ?
                R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);
        // setCompoundDrawables uses the drawable's bounds as they are, so they are set to its
        // minimum size first.
        rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
        mTextViewDirName.setCompoundDrawables(null, null, rightDrawable, null);
    }

    // 获取读写存储权限
    private void requestPermission() {
        // From Android 6.0 storage access is a runtime permission. Only the missing ones are
        // requested, with request code 1, and the load then waits for onRequestPermissionsResult;
        // if both are already held, the load is posted to the loader thread at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(ChoosePictureActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }
            if (!mPermissionList.isEmpty()) {
                ActivityCompat.requestPermissions(ChoosePictureActivity.this, mPermissionList.toArray(new String[mPermissionList.size()]), 1);
            } else {
                mHandler.post(new Runnable() {
                    public void run() {
                        loadVideoList();
                    }
                });
            }
        } else {
            //小于android 6.0
            int hasReadPermission = ContextCompat.checkSelfPermission(ChoosePictureActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Below 6.0 the permission is granted at install, so this check only gates the load,
            // which here runs on the calling thread.
            if (hasReadPermission == PackageManager.PERMISSION_GRANTED) {
                loadVideoList();
            }
        }
    }

    // 权限请求结果回调，全部授予后加载列表
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request gives an empty grantResults, which loads nothing.
        boolean isAllGranted = grantResults.length > 0;
        // 判断是否所有的权限都已经授予了
        for (int i = 0; i < grantResults.length; i++) {
            // A denial of either permission cancels the load. requestCode is not checked, so every
            // request's result is handled the same way.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
            }
        }
        // The load is posted to the loader thread, as in requestPermission.
        if (isAllGranted) {//表示所有请求的权限都已经授予
            mHandler.post(new Runnable() {
                public void run() {
                    loadVideoList();
                }
            });
        }
    }

    @Override
    public void chooseDir(int position) {
        // position indexes dirBeans, the same list handed to the folder adapter.
        currentDirBean = dirBeans.get(position);
        Log.d(TAG, "当前选择的目录 : " + currentDirBean.toString());
        mTextViewDirName.setText(currentDirBean.getDirName());
        currentInfoList.clear();

        Log.d(TAG, "allInfoList.size=" + allInfoList.size());
        for (TCVideoFileInfo info : allInfoList) {
            // The 全部 entry matches every picture; any other entry matches pictures with the same
            // folder name. For example, choosing a folder whose count is 4 puts those 4 pictures
            // in the grid.
            if ("全部".equals(currentDirBean.getDirName())) {
                currentInfoList.add(info);
            } else {
                Log.d(TAG, "info.getDirName()=" + info.getDirName());
                // equals is called on the picture's folder name, so that name must be non-null
                // here.
                if (info.getDirName().equals(currentDirBean.getDirName())) {
                    currentInfoList.add(info);
                }
            }
        }
        mAdapter.addAll(currentInfoList);
        // After a choice the grid is shown again and the folder list closes.
        showContent(true);
    }

    /**
     * Builds dirBeans from allInfoList. A 全部 entry comes first, covering all pictures with the
     * first one as its cover. Then comes one entry per distinct folder in first-seen order, each
     * using its first picture as cover and counting its pictures. For example, folders A, B, A
     * give 全部(3), A(2), B(1).
     */
    private void resolveDirInfoList() {

        // With no pictures a toast is shown and dirBeans gains nothing.
        if (allInfoList.size() == 0) {
            ToastUtil.toastShortMessage("没有任何图片或者视频");
        } else {
            TCVideoFileInfo temInfo = allInfoList.get(0);
            MediaDirBean bean = new MediaDirBean();
            bean.setFileUri(temInfo.getFileUri());
            bean.setDirName("全部");
            bean.setCount(allInfoList.size());
            dirBeans.add(bean);
            for (TCVideoFileInfo info : allInfoList) {
                MediaDirBean dirBean;
                // A folder's first picture creates its entry with count 1; each later picture
                // finds that entry by name and adds one.
                if (!dirMap.containsKey(info.getDirName())) {
                    dirBean = new MediaDirBean();
                    dirBean.setFileUri(info.getFileUri());
                    dirBean.setDirName(info.getDirName());
                    dirBean.setCount(1);
                    dirBeans.add(dirBean);
                    dirMap.put(info.getDirName(), info.getDirName());
                } else {
                    dirBean = getByDirName(info.getDirName());
                    if (dirBean != null) {
                        dirBean.setCount(dirBean.getCount() + 1);
                    }
                }
            }
        }
    }

    /**
     * Linear search by name that returns the first match, or null if none matches.
     */
    private MediaDirBean getByDirName(String dirName) {
        for (MediaDirBean bean : dirBeans) {
            if (dirName.equals(bean.getDirName())) {
                return bean;
            }
        }
        return null;
    }

    private void doSelect() {
        // Selection order is kept, so the preview gets the paths in the order the user picked
        // them.
        ArrayList<TCVideoFileInfo> fileInfoList = mAdapter.getInOrderMultiSelected();
        ArrayList<String> fileList = new ArrayList<>();
        for (TCVideoFileInfo info : fileInfoList) {
            fileList.add(info.getFilePath());
        }
        Intent intent = new Intent(ChoosePictureActivity.this, PreviewPictureActivity.class);
        intent.putExtra(MyConstants.KEY_IS_EDIT_NOTE, isEditNote);
        intent.putExtra(MyConstants.FILE_LIST, fileList);
        intent.putExtra(MyConstants.FILE_TYPE, 1);//默认为图文笔记
        startActivity(intent);
        // Finishing here means pressing back from the preview does not return to this picker.
        finish();
    }
}
