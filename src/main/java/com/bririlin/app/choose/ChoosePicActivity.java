/*
 * Lets the user browse device pictures by directory, crop one to the aspect ratio given by the
 * caller, and hand the cropped file's path to TxVideoPlugin.mainResult. Once storage permission is
 * confirmed, loadVideoList runs on a private HandlerThread, queries PickerManagerKit and sends the
 * list to mMainHandler. mMainHandler stores the list, fills the grid adapter and builds the
 * directory list. Choosing a directory filters the stored list into the grid, and choosing a
 * picture starts UCrop, whose result comes back in onActivityResult. The handler thread is started
 * in initData, before requestPermission can post to it, and it is quit in onDestroy.
 */
package com.bririlin.app.choose;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririlin.R;
import com.bririlin.TxVideoPlugin;
import com.bririlin.app.MediaDirBean;
import com.bririlin.app.adapter.ChoosePicAdapter;
import com.bririlin.app.adapter.MeDiaDirAdapter;
import com.bririlin.ucg.module.picker.data.PickerManagerKit;
import com.bririlin.ucg.module.picker.data.TCVideoFileInfo;
import com.bririlin.ucg.utils.ToastUtil;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChoosePicActivity extends AppCompatActivity implements View.OnClickListener, MeDiaDirAdapter.OnChooseDirListener {
    /**
     * Intent extra holding the crop ratio as "width:height", for example "16:9". Without it,
     * picking a picture does nothing.
     */
    public static final String KEY_ASPECT_RATIO = "key_aspect_ratio";
    private static final String TAG = "ChoosePicActivity";
    private View mDirLayout;
    private RecyclerView mRecyclerViewDir;
    private RecyclerView mRecyclerView;
    /**
     * Directory entries for the list: a catch-all first entry, then one entry per directory in the
     * order each directory first appears.
     */
    private ArrayList<MediaDirBean> dirBeans = new ArrayList<>();
    private ChoosePicAdapter adapter;
    private View back;
    private MeDiaDirAdapter meDiaDirAdapter;
    private TextView mTextViewDirName;
    /**
     * Used only as a set of directory names that already have an entry in dirBeans.
     */
    private HashMap<String, String> dirMap = new HashMap<>();
    /**
     * allInfoList keeps every loaded picture, while infoArrayList holds the subset shown in the
     * grid for the chosen directory.
     */
    private ArrayList<TCVideoFileInfo> allInfoList = new ArrayList<>();
    private ArrayList<TCVideoFileInfo> infoArrayList = new ArrayList<>();
    private MediaDirBean currentDirBean;
    private String aspectRatio;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Created with the no-argument constructor while the activity is built, so it handles messages
     * on the main thread's looper. It takes the loaded list from msg.obj and does all view and
     * adapter work there.
     */
    private final Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<TCVideoFileInfo> infoArrayList = (ArrayList<TCVideoFileInfo>) msg.obj;
            ChoosePicActivity.this.allInfoList.clear();
            ChoosePicActivity.this.allInfoList.addAll(infoArrayList);
            ChoosePicActivity.this.infoArrayList.addAll(ChoosePicActivity.this.allInfoList);
            adapter.addAll(ChoosePicActivity.this.infoArrayList);
            // Directory entries are built from allInfoList, so this call must follow the refill
            // above.
            resolveDirInfoList();
            meDiaDirAdapter.setData(dirBeans);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_choose_pic);
        initView();
        initData();
        // requestPermission must come after initData, because it posts to mHandler, which initData
        // creates.
        requestPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the loader thread's looper, and loads that were posted but have not started are
        // dropped.
        mHandlerThread.quit();
    }

    public void loadVideoList() {
        // Called on mHandler's thread, except below Android M, where requestPermission calls it on
        // the main thread. The query result is handed over by message rather than used here.
        ArrayList<TCVideoFileInfo> pictures = PickerManagerKit.getInstance(this).getAllPicture();
        Message message = new Message();
        message.obj = pictures;
        mMainHandler.sendMessage(message);
    }

    private void initData() {
        aspectRatio = getIntent().getStringExtra(KEY_ASPECT_RATIO);
        mHandlerThread = new HandlerThread("LoadList");
        mHandlerThread.start();
        // mHandler posts work onto the HandlerThread, so the picture query stays off the main
        // thread.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private void initView() {
        mRecyclerViewDir = findViewById(R.id.recycler_view_dir);
        mDirLayout = findViewById(R.id.ll_content);
        mTextViewDirName = findViewById(R.id.tv_dir_name);
        mTextViewDirName.setOnClickListener(this);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new ChoosePicAdapter(this);
        mRecyclerView.setAdapter(adapter);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        mRecyclerViewDir.setLayoutManager(new LinearLayoutManager(this));
        meDiaDirAdapter = new MeDiaDirAdapter();
        mRecyclerViewDir.setAdapter(meDiaDirAdapter);
        meDiaDirAdapter.setChooseDirListener(this);
        adapter.setOnSelectListener(new ChoosePicAdapter.OnSelectListener() {
            @Override
            public void onSelect(TCVideoFileInfo tcVideoFileInfo) {
                doCrop(tcVideoFileInfo.getFilePath());
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_dir_name) {
            // Tapping the directory name toggles between the picture grid and the directory list.
            if (mDirLayout.getVisibility() == View.VISIBLE) {
                showContent(false);
            } else {
                showContent(true);
            }
        } else if (v.getId() == R.id.back) {
            finish();
        }
    }

    // Shows either the picture grid or the directory list, and flips the arrow icon accordingly.
    private void showContent(boolean b) {
        mDirLayout.setVisibility(b ? View.VISIBLE : View.GONE);
        mRecyclerViewDir.setVisibility(b ? View.GONE : View.VISIBLE);
        Drawable drawable = getResources().getDrawable(mDirLayout.getVisibility() == View.VISIBLE ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mTextViewDirName.setCompoundDrawables(null, null, drawable, null);
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            List<String> permissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permissions[i]);
                }
            }
            // If every needed permission is already granted, the load is posted at once to the
            // background thread. Otherwise the request, with code 1, leads to
            // onRequestPermissionsResult.
            if (permissionList.isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadVideoList();
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
            }
        } else {
            // Below Android M, permissions are granted at install, so only read access is checked
            // and the load runs directly on the calling thread.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                loadVideoList();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // denied becomes true if any permission was denied. An empty grantResults array, from an
        // interrupted request, sets it too, so nothing is loaded.
        boolean denied = grantResults.length == 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
            }
        }
        // The load is posted only when every requested permission is granted, and a denial leaves
        // the grid empty.
        if (!denied) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadVideoList();
                }
            });
        }
    }

    @Override
    public void chooseDir(int position) {
        // position indexes dirBeans, matching the order handed to MeDiaDirAdapter by setData.
        currentDirBean = dirBeans.get(position);
        Log.d(TAG, "当前选择的目录 : " + currentDirBean.toString());
        mTextViewDirName.setText(currentDirBean.getDirName());
        infoArrayList.clear();
        Log.d(TAG, "allInfoList.size=" + allInfoList.size());
        for (TCVideoFileInfo info : allInfoList) {
            // The catch-all entry copies every picture, while other entries keep only pictures
            // whose directory name equals the entry's.
            if ("全部".equals(currentDirBean.getDirName())) {
                infoArrayList.add(info);
            } else {
                Log.d(TAG, "info.getDirName()=" + info.getDirName());
                if (info.getDirName().equals(currentDirBean.getDirName())) {
                    infoArrayList.add(info);
                }
            }
        }
        adapter.addAll(infoArrayList);
        // Switches back to the picture grid after filtering.
        showContent(true);
    }


    private void resolveDirInfoList() {
        // With nothing loaded, a toast is shown and no entries are built, so the directory list
        // stays empty.
        if (allInfoList.size() == 0) {
            ToastUtil.toastShortMessage("没有任何图片或者视频");
            return;
        }
        // The catch-all entry uses the first picture as its cover and the total as its count. For
        // pictures in directories A, A, B this yields entries catch-all 3, A 2, B 1, and each
        // cover is the first picture met in that directory.
        TCVideoFileInfo videoFileInfo = allInfoList.get(0);
        MediaDirBean mediaDirBean = new MediaDirBean();
        mediaDirBean.setFileUri(videoFileInfo.getFileUri());
        mediaDirBean.setDirName("全部");
        mediaDirBean.setCount(allInfoList.size());
        dirBeans.add(mediaDirBean);
        for (TCVideoFileInfo tcVideoFileInfo : allInfoList) {
            String dirName = tcVideoFileInfo.getDirName();
            // For a name already seen, a linear search of dirBeans finds its entry and adds one to
            // its count.
            if (dirMap.containsKey(dirName)) {
                MediaDirBean item = getByDirName(tcVideoFileInfo.getDirName());
                if (item != null) {
                    item.setCount(item.getCount() + 1);
                }
            } else {
                MediaDirBean dirbean = new MediaDirBean();
                dirbean.setFileUri(tcVideoFileInfo.getFileUri());
                dirbean.setDirName(tcVideoFileInfo.getDirName());
                dirbean.setCount(1);
                dirBeans.add(dirbean);
                dirMap.put(tcVideoFileInfo.getDirName(), tcVideoFileInfo.getDirName());
            }
        }
    }

    private MediaDirBean getByDirName(String dirName) {
        for (MediaDirBean item : dirBeans) {
            if (dirName.equals(item.getDirName())) {
                return item;
            }
        }
        return null;
    }

    private void doCrop(String filePath) {
        // With no ratio from the caller, no crop is started and the selection is ignored.
        if (TextUtils.isEmpty(aspectRatio)) {
            return;
        }
        UCrop.Options options = new UCrop.Options();
        // For "4:3" the split gives 4f and 3f, which become the only ratio option. Free-style
        // cropping is turned off, so the user can't change the ratio.
        String[] split = aspectRatio.split(":");
        options.setAspectRatioOptions(0,
                new AspectRatio(aspectRatio, Float.parseFloat(split[0]), Float.parseFloat(split[1])));
        options.setShowCropGrid(true);
        options.setShowCropFrame(true);
        options.setCompressionQuality(60);
        options.setToolbarTitle("剪裁");
        options.setFreeStyleCropEnabled(false);
        Uri uri = Uri.fromFile(new File(filePath));
        File publicExternalFilesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!publicExternalFilesDir.exists()) {
            publicExternalFilesDir.mkdirs();
        }
        // The output file goes to the public Pictures directory and is named by the current time
        // in milliseconds.
        File imageFile = new File(publicExternalFilesDir, System.currentTimeMillis() + ".jpg");
        UCrop.of(uri, Uri.fromFile(imageFile))
                .withOptions(options)
                .start(this, UCrop.REQUEST_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop result is passed to the plugin and closes the screen, so a cancel
        // leaves the user in the picker.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            TxVideoPlugin.mainResult.success(resultUri.getPath());
            finish();
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
        }
    }
}
