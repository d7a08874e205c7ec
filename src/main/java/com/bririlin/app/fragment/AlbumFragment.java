/*
 * Lets the user pick pictures or videos from the device and hands the pick to the next screen.
 * onCreateView builds the views, starts a background HandlerThread and checks storage permissions.
 * Once access is granted, loadVideoList queries PickerManagerKit and sends the list to
 * mMainHandler, which fills allInfoList, the grid adapter and the directory list built by
 * resolveDirInfoList. Picking a directory (chooseDir) or a type tab both go through
 * loadFileByFileType, which rebuilds currentInfoList from allInfoList using currentDirBean and
 * currentFileType. The import button sends pictures to a picture preview, and a video to an
 * implicit editor intent.
 */
package com.bririlin.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.R;
import com.bririlin.app.MediaDirBean;
import com.bririlin.app.activity.PreviewChoosePicActivity;
import com.bririlin.app.adapter.MeDiaDirAdapter;
import com.bririlin.app.preview.PreviewPictureActivity;
import com.bririlin.editer.common.TCVideoEditerListAdapter;
import com.bririlin.ucg.module.picker.data.PickerManagerKit;
import com.bririlin.ucg.module.picker.data.TCVideoFileInfo;
import com.bririlin.ucg.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * 相册选择页面
 */
public class AlbumFragment extends Fragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, MeDiaDirAdapter.OnChooseDirListener, TCVideoEditerListAdapter.OnPreviewListener {
    private final static String TAG = "AlbumFragment";
    private View rootView;
    private RecyclerView mRecyclerView;
    private TCVideoEditerListAdapter mAdapter;

    private Button mButtonFullImport;
    /**
     * Background thread and its handler for the media query; both are created in initData and the
     * thread is quit in onDestroyView.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private TextView mAllTV;//所有
    private TextView mVideoTV;//视频
    private TextView mPictureTV;//图片
    private TextView mTextViewDirName;//当前选择的目录名称
    private RecyclerView mRecyclerViewDir;//目录列表

    private View ll_content;

    /**
     * Used only as a set of directory names already seen while grouping; key and value are the
     * same name.
     */
    private HashMap<String, String> dirMap = new HashMap<>();
    /**
     * When media exists, index 0 is the "全部" entry; positions match those the directory adapter
     * passes to chooseDir, since the adapter is given this list.
     */
    private ArrayList<MediaDirBean> dirBeans = new ArrayList<>();
    private ArrayList<TCVideoFileInfo> allInfoList = new ArrayList<>();
    /**
     * Filtered subset of allInfoList that is handed to the grid adapter.
     */
    private ArrayList<TCVideoFileInfo> currentInfoList = new ArrayList<>();
    private MeDiaDirAdapter meDiaDirAdapter;
    /**
     * Stays null until a directory is chosen or a tab is first tapped, at which point it defaults
     * to dirBeans.get(0).
     */
    private MediaDirBean currentDirBean;
    /**
     * Adapter position of the last previewed item, read in onActivityResult to select that item
     * when the preview returns RESULT_OK.
     */
    private int previewPosition = -1;
    public static final int REQUEST_CODE_PREVIEW = 99;
    private int currentFileType = -1;//-1 全部 0 视频 1图片

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album, container, false);
        initView();
        // initData must run before requestPermission, which may post to mHandler at once; a null
        // handler would throw there.
        initData();
        requestPermission();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Quitting the looper also drops a load that was posted but has not run yet.
        mHandlerThread.quit();
    }

    private void initData() {
        mHandlerThread = new HandlerThread("LoadList");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private void initView() {
        ll_content = rootView.findViewById(R.id.ll_content);

        //列表框
        mRecyclerViewDir = rootView.findViewById(R.id.recycler_view_dir);
        mTextViewDirName = rootView.findViewById(R.id.tv_dir_name);
        mTextViewDirName.setOnClickListener(this);

        //导入按钮
        mButtonFullImport = rootView.findViewById(R.id.btn_full_import);
        mButtonFullImport.setOnClickListener(this);

        //列表
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mAdapter = new TCVideoEditerListAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerViewDir.setLayoutManager(new LinearLayoutManager(getContext()));
        meDiaDirAdapter = new MeDiaDirAdapter();
        mRecyclerViewDir.setAdapter(meDiaDirAdapter);
        meDiaDirAdapter.setChooseDirListener(this);

        // Multiple pick makes getInOrderMultiSelected give the items in the order they were
        // picked, which doSelect and preview rely on.
        mAdapter.setMultiplePick(true);
        mAdapter.setPreviewListener(this);

        mAllTV = rootView.findViewById(R.id.tv_all);
        mVideoTV = rootView.findViewById(R.id.tv_video);
        mPictureTV = rootView.findViewById(R.id.tv_picture);
        mAllTV.setOnClickListener(this);
        mVideoTV.setOnClickListener(this);
        mPictureTV.setOnClickListener(this);
        // Matches the initial currentFileType of -1.
        mAllTV.setSelected(true);
    }

    private void requestPermission() {
        // On M and later, only permissions not yet granted are requested, with request code 1;
        // when none are missing, the load is posted to the background thread at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            String[] permission = new String[]{
                    WRITE_EXTERNAL_STORAGE,
                    READ_EXTERNAL_STORAGE,
            };
            for (int i = 0; i < permission.length; i++) {
                if (ContextCompat.checkSelfPermission(getContext(), permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(permission[i]);
                }
            }
            if (permissions.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadVideoList();
                    }
                });
            } else {
                String[] requestPermissions = permissions.toArray(new String[permissions.size()]);
                ActivityCompat.requestPermissions(getActivity(), requestPermissions, 1);

            }
        } else {
            // Below M the load runs directly on the calling thread instead of through mHandler,
            // and nothing loads if read access is missing.
            if (ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadVideoList();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionAllGranted = grantResults.length > 0;
        // One denied permission is enough to skip loading. A partial grant never loads the list,
        // nor does an interrupted request, which gives no results.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionAllGranted = false;
            }
        }
        // 授予权限
        if (permissionAllGranted) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadVideoList();
                }
            });
        }
    }


    /**
     * Replaces both lists rather than appending, so a repeated load does not duplicate entries.
     * currentDirBean and currentFileType are not reset, so the grid shows the full list until the
     * next filter is applied.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // In the code shown, loadVideoList is the only sender to this handler, so msg.obj is
            // that ArrayList.
            ArrayList<TCVideoFileInfo> videoList = (ArrayList<TCVideoFileInfo>) msg.obj;
            allInfoList.clear();
            allInfoList.addAll(videoList);

            currentInfoList.clear();
            currentInfoList.addAll(allInfoList);

            mAdapter.addAll(currentInfoList);

            resolveDirInfoList();

            meDiaDirAdapter.setData(dirBeans);
        }
    };


    /**
     * Runs on the thread of its caller: the background thread through mHandler, or directly below
     * M.
     */
    public void loadVideoList() {
        ArrayList<TCVideoFileInfo> videoList = PickerManagerKit.getInstance(getContext()).getAll();
        Message msg = new Message();
        msg.obj = videoList;
        mMainHandler.sendMessage(msg);
    }

    /**
     * 解析 数据 按照目录分类
     */
    private void resolveDirInfoList() {
        // The entries of an earlier load are dropped first. With no media, no directory entries
        // are built. currentDirBean then stays null, and loadFileByFileType returns without
        // filtering.
        dirBeans.clear();
        dirMap.clear();
        if (allInfoList.size() == 0) {
            ToastUtil.toastShortMessage("没有任何图片或者视频");
            return;
        }

        // The first item's uri serves as the cover for the "全部" entry, whose count is the total of
        // all items.
        TCVideoFileInfo bean = allInfoList.get(0);
        MediaDirBean defaultDir = new MediaDirBean();
        defaultDir.setFileUri(bean.getFileUri());
        defaultDir.setDirName("全部");
        defaultDir.setCount(allInfoList.size());
        dirBeans.add(defaultDir);

        // Directories appear in order of their first item. Example: items in A, B, A give [全部(3),
        // A(2), B(1)].
        for (TCVideoFileInfo sub : allInfoList) {
            if (dirMap.containsKey(sub.getDirName())) {
                MediaDirBean mediaDirBean = getByDirName(sub.getDirName());
                if (mediaDirBean != null) {
                    mediaDirBean.setCount(mediaDirBean.getCount() + 1);
                }
                continue;
            }
            MediaDirBean d = new MediaDirBean();
            d.setFileUri(sub.getFileUri());
            d.setDirName(sub.getDirName());
            d.setCount(1);
            dirBeans.add(d);

            dirMap.put(sub.getDirName(), sub.getDirName());
        }
    }

    /**
     * Returns the first entry whose name equals dirName, or null; dirName must be non-null because
     * equals is called on it.
     */
    private MediaDirBean getByDirName(String dirName) {
        for (MediaDirBean sub : dirBeans) {
            if (dirName.equals(sub.getDirName())) {
                return sub;
            }
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_full_import) {
            doSelect();
        } else if (view.getId() == R.id.tv_dir_name) {
            // Toggles between the grid and the directory list.
            if (ll_content.getVisibility() == View.VISIBLE) {
                showContent(false);
            } else {
                showContent(true);
            }
        } else if (view.getId() == R.id.tv_all) {
            // Each tab sets the type code, marks itself as the only selected tab, and then filters
            // again.
            currentFileType = -1;
            mAllTV.setSelected(true);
            mVideoTV.setSelected(false);
            mPictureTV.setSelected(false);
            loadFileByFileType();
        } else if (view.getId() == R.id.tv_video) {
            currentFileType = 0;
            mAllTV.setSelected(false);
            mVideoTV.setSelected(true);
            mPictureTV.setSelected(false);
            loadFileByFileType();
        } else if (view.getId() == R.id.tv_picture) {
            currentFileType = 1;
            mAllTV.setSelected(false);
            mVideoTV.setSelected(false);
            mPictureTV.setSelected(true);
            loadFileByFileType();
        }
    }

    private void loadFileByFileType() {
        //默认选择全部
        if (currentDirBean == null && dirBeans.size() > 0) {
            currentDirBean = dirBeans.get(0);
        }
        // Still null when there is no media, because dirBeans is then empty.
        if (currentDirBean == null) {
            return;
        }
        currentInfoList.clear();

        Log.d(TAG, "allInfoList.size=" + allInfoList.size());

        // Example: with dir "全部" and type 0, only items whose getFileType is 0 are kept. With dir
        // "A" and type -1, every item in A is kept.
        for (TCVideoFileInfo sub : allInfoList) {
            if ("全部".equals(currentDirBean.getDirName())) {
                //拿文件类型对比
                if (currentFileType == -1) {
                    currentInfoList.add(sub);
                } else if (currentFileType == sub.getFileType()) {
                    currentInfoList.add(sub);
                }
            } else {
                Log.d(TAG, "info.getDirName()=" + sub.getDirName());
                //拿文件目录、类型对比
                if (sub.getDirName().equals(currentDirBean.getDirName())) {
                    //拿文件类型对比
                    if (currentFileType == -1) {
                        currentInfoList.add(sub);
                    } else if (currentFileType == sub.getFileType()) {
                        currentInfoList.add(sub);
                    }
                }
            }
        }
        //重新加载数据
        mAdapter.addAll(currentInfoList);

        // Filtering always ends by showing the grid and hiding the directory list, so picking a
        // directory closes the list.
        showContent(true);
    }

    private void showContent(boolean isShow) {
        ll_content.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mRecyclerViewDir.setVisibility(isShow ? View.GONE : View.VISIBLE);
        // Exactly one of the grid area and the directory list is visible. The arrow points down
        // while the grid is shown and up while the list is open.
        Drawable drawable = getResources().getDrawable(ll_content.getVisibility() == View.VISIBLE ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);
        // setCompoundDrawables draws with the bounds as given, so they must be set first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mTextViewDirName.setCompoundDrawables(null, null, drawable, null);
    }

    private void doSelect() {
        // A value of 1 is read as pictures, the same code that currentFileType uses.
        int type = mAdapter.getSelectedFileType();

        ArrayList<TCVideoFileInfo> selectedVideoFileInfoArray = mAdapter.getInOrderMultiSelected();

        if (selectedVideoFileInfoArray == null || selectedVideoFileInfoArray.size() == 0) {
            ToastUtil.toastShortMessage("请选择至少一张图片或视频");
            return;
        }

        ArrayList<String> filePaths = new ArrayList<>();
        for (TCVideoFileInfo info : selectedVideoFileInfoArray) {
            filePaths.add(info.getFilePath());
        }

        //说明选择的是图片
        if (type == 1) {
            //打开详情activity 展示图片
            Intent intent = new Intent(getContext(), PreviewPictureActivity.class);
            intent.putExtra("file_list", filePaths);
            intent.putExtra("note_type", "Picture");
            startActivity(intent);
            getActivity().finish();
        } else {
            //video
            if (selectedVideoFileInfoArray.size() > 0) {
                Intent i = new Intent();
                i.setAction("com.bririlin.videoediter");
                i.putExtra("resolution", 2);
                i.putExtra("key_video_editer_path", selectedVideoFileInfoArray.get(0).getFilePath());
                startActivity(i);
                getActivity().finish();
            }
        }
    }

    @Override
    public void chooseDir(int position) {
        // The position indexes dirBeans, which is the list the directory adapter was given.
        currentDirBean = dirBeans.get(position);
        Log.d(TAG, "当前选择的目录 : " + currentDirBean.toString());

        mTextViewDirName.setText(currentDirBean.getDirName());

        loadFileByFileType();
    }

    @Override
    public void preview(int position) {

        this.previewPosition = position;

        //打开预览页面 进行预览操作
        TCVideoFileInfo info = mAdapter.getDataByPosition(position);

        Log.d(TAG, "preview =" + info.getFileName());
        Log.d(TAG, "type=" + info.getFileType());

        Intent intent = new Intent(getContext(), PreviewChoosePicActivity.class);
        intent.putExtra("key_path", info.getFilePath());
        intent.putExtra("key_file_type", info.getFileType());

        // The 1-based place of the item in the pick order, or -1 if it is not selected. Example:
        // if X and Y are picked and Y is previewed, the value is 2.
        int selectedPosition = -1;
        //计算选中的位置
        if (mAdapter.getInOrderMultiSelected() != null && mAdapter.getInOrderMultiSelected().size() > 0) {
            selectedPosition = mAdapter.getInOrderMultiSelected().indexOf(info) + 1;
        }
        intent.putExtra("key_selected_position", info.isSelected() ? selectedPosition : -1);
        // Started from the activity with REQUEST_CODE_PREVIEW; this is the code that
        // onActivityResult matches.
        getActivity().startActivityForResult(intent, REQUEST_CODE_PREVIEW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PREVIEW) {
            if (Activity.RESULT_OK == resultCode) {
                // previewPosition refers to the adapter data as it was when the preview opened.
                mAdapter.selectPosition(previewPosition);
            }
        }
    }
}
