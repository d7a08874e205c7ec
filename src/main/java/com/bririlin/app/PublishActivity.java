/*
 * Screen for composing and publishing a note: a title, body text, an ordered grid of uploaded
 * picture URLs, an optional place and optional linked goods. Files from the launching intent, the
 * picture chooser or an EventBus post are each uploaded as base64, and each returned URL is
 * inserted into picUrls, which the grid adapter shows and the drag helper reorders. Places come
 * from the location chooser or an EventBus PoiItem and are kept in poiItem. Publishing posts a
 * JSON note; on success with goods picked, a second request links them, then the note id and type
 * go to TxVideoPlugin.mainResult.
 */
package com.bririlin.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.google.gson.Gson;
import com.bririlin.FlutterSpUtils;
import com.bririlin.R;
import com.bririlin.TxVideoPlugin;
import com.bririlin.app.adapter.MediaAdapter;
import com.bririlin.app.choose.ChooseGoodsActivity;
import com.bririlin.app.choose.ChooseLocationActivity;
import com.bririlin.app.choose.ChoosePictureActivity;
import com.bririlin.app.constans.MyConstants;
import com.bririlin.app.dialog.ControlImageDialog;
import com.bririlin.app.fragment.QuickChooseAddressFragment;
import com.bririlin.app.model.AmapLocationModel;
import com.bririlin.app.model.GoodsProduct;
import com.bririlin.app.util.ImageUtils;
import com.bririlin.app.widget.RecyclerViewSpacesItemDecoration;
import com.bririlin.beauty.view.ProgressDialog;
import com.bririlin.ucg.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends AppCompatActivity implements View.OnClickListener, MediaAdapter.OnChooseListener {

    private static final String TAG = "PublishActivity";
    /**
     * Request codes for startActivityForResult and requestPermissions; they differ so
     * onActivityResult and onRequestPermissionsResult can tell the flows apart.
     */
    private static final int REQUEST_LOCATION_CODE = 2;
    private static final int REQUEST_CHOOSE_PIC = 3;
    private static final int LOCATION_PERMISSION_CODE = 4;
    private static final int REQUEST_GOODS_CODE = 5;

    private View mChooseAddressContainer;
    private View mBack;
    private View mPublish;
    private View ll_relation_goods;
    private EditText mTitleET;
    private EditText mContentET;
    private TextView mTitleHintTV;
    private TextView mGoodsHintTV;
    private TextView mGoodsTV;
    private TextView mLocationTV;
    private TextView mLocationHintTV;
    private RecyclerView mRecyclerView;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private ProgressDialog mProgressDialog;
    private MediaAdapter mAdapter;
    /**
     * Ordered media URLs shown by the grid. initData seeds one last entry, an empty string for
     * pictures or the cover URL for ShortVideo, and every later insert goes before it, so that
     * entry stays last.
     */
    private ArrayList<String> picUrls = new ArrayList<>();
    private ControlImageDialog controlImageDialog;
    /**
     * Local file paths handed in by the launching intent; uploaded once from onCreate.
     */
    private ArrayList<String> filePaths;
    /**
     * Default only; initData overwrites it with the intent's "note_type" extra, which can be null,
     * so comparisons put the literal first.
     */
    private String mNoteType = "Picture";
    private String mCoverUrl = "";
    private String mVideoUrl = "";

    /**
     * Chosen place. Both places that set it store only items with coordinates, which getPoiItemMap
     * relies on when it reads getLatLonPoint.
     */
    private PoiItem poiItem;
    /**
     * Goods picked in the goods chooser; sent back to that chooser so it opens with them selected,
     * and linked to the note after publishing.
     */
    private ArrayList<GoodsProduct> selectedGoodsList;

    /**
     * Drag-to-reorder for the picture grid: long press starts a drag, swiping is off, and moves
     * are applied straight to picUrls.
     */
    ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // All four drag directions are allowed only under a GridLayoutManager, which initViews
            // installs; any other manager gets no drag at all.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            // 设置拖拽方向
            final int dragFlags = layoutManager instanceof GridLayoutManager ?
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;

            // 不设置侧滑
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
            int fromPosition = current.getAdapterPosition();

            // The last entry is the trailing slot: it is never dragged, nor dropped onto.
            // Returning true without moving leaves the list unchanged.
            if (fromPosition == picUrls.size() - 1 || target.getAdapterPosition() == picUrls.size() - 1) {
                return true;
            }

            // The drop target is read only after the guard, so it is never the last entry here.
            int toPosition = target.getAdapterPosition();

            // Adjacent swaps shift the dragged URL one step at a time. Example: [a, b, c, ""]
            // dragging 0 to 2 swaps (0,1) then (1,2), giving [b, c, a, ""].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(picUrls, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(picUrls, i, i - 1);
                }
            }
            mAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {

            // On drag start the item is tinted and the device vibrates for 70 ms; the idle state
            // that follows a drop is passed on untouched.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder.itemView.setBackgroundColor(Color.GREEN);

                //震动
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(70);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            // Resets the tint and rebinds every cell, so positions shown by the adapter match the
            // reordered picUrls.
            mAdapter.notifyDataSetChanged();
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        // initData must run first: initViews hands the adapter the note type and picUrls. The
        // uploads follow initViews because their callbacks show a dialog and refresh mAdapter.
        initData();
        initViews();
        uploadAllFilePath();
        // Registered after the views exist, since both subscribers update them; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        checkLocationPermission();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives a list of local file paths posted on EventBus and uploads each one; null or empty
     * lists are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPicPathList(List<String> paths) {
        if (paths != null && paths.size() > 0) {
            for (String filePath : paths) {
                uploadImage(filePath);
            }
        }

    }

    /**
     * Receives a place posted on EventBus. An item without coordinates opens the location chooser
     * instead of being stored, keeping the poiItem rule.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void poiItem(PoiItem item) {
        if (item != null) {
            if (item.getLatLonPoint() == null) {
                gotoLocationChoose();
            } else {
                poiItem = item;
                handlerPoiItem();
            }

        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mNoteType = intent.getStringExtra("note_type");
            filePaths = intent.getStringArrayListExtra("file_list");
            mCoverUrl = intent.getStringExtra("cover_url");
            mVideoUrl = intent.getStringExtra("video_url");
            Log.d(TAG, "coverUrl=" + mCoverUrl + "  videoUrl=" + mVideoUrl);
        }

        // Seeds the last entry of picUrls: the cover URL for ShortVideo, otherwise an empty string
        // that publish filters out.
        if ("ShortVideo".equals(mNoteType)) {
            picUrls.add(mCoverUrl);
        } else {
            picUrls.add("");
        }


    }

    private void initViews() {
        ll_relation_goods = findViewById(R.id.ll_relation_goods);
        mLocationHintTV = findViewById(R.id.tv_hint_location);
        mGoodsHintTV = findViewById(R.id.tv_hint_goods);
        mGoodsTV = findViewById(R.id.tv_goods);
        mChooseAddressContainer = findViewById(R.id.fragment_container);
        mTitleHintTV = findViewById(R.id.tv_hint_count_title);
        mLocationTV = findViewById(R.id.tv_location);
        mBack = findViewById(R.id.back);
        mPublish = findViewById(R.id.bt_publish);
        ll_relation_goods.setOnClickListener(this);
        mLocationTV.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mPublish.setOnClickListener(this);
        mTitleET = findViewById(R.id.et_title);
        mContentET = findViewById(R.id.et_content);
        mRecyclerView = findViewById(R.id.recycler_view);


        // Four columns; the GridLayoutManager is also what enables dragging in getMovementFlags.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new MediaAdapter(this);
        mAdapter.setOnChooseListener(this);
        mRecyclerView.setAdapter(mAdapter);
        HashMap<String, Integer> map = new HashMap<>();
        map.put("bottom_decoration", 10);
        mRecyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(map));
        mAdapter.setNoteType(mNoteType);
        mAdapter.setData(picUrls);
        // Attaching the helper binds the drag callback to this grid; it edits the same picUrls
        // list handed to setData just above.
        helper.attachToRecyclerView(mRecyclerView);

        mTitleET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows characters left out of 20. Example: a 5-character title shows 15.
                int count = 20 - mTitleET.getText().toString().length();
                mTitleHintTV.setText("" + count);
            }
        });

        // The quick address picker sits in fragment_container; handlerPoiItem hides that container
        // once a place is chosen.
        QuickChooseAddressFragment fragment = new QuickChooseAddressFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();

    }

    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 99 is not LOCATION_PERMISSION_CODE, so after a grant
            // onRequestPermissionsResult fetches the location instead of opening the chooser.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
        } else {
            //获取定位
            AmapLocationModel.getInstance(getApplicationContext()).getLocation();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.tv_location) {
            gotoLocationChoose();
        } else if (v.getId() == R.id.bt_publish) {
            publish();
        } else if (v.getId() == R.id.ll_relation_goods) {
            // The current selection is passed along; the result replaces selectedGoodsList in
            // onActivityResult.
            Intent intent = new Intent(this, ChooseGoodsActivity.class);
            intent.putParcelableArrayListExtra("key_selected_goods", selectedGoodsList);
            startActivityForResult(intent, REQUEST_GOODS_CODE);
        }
    }

    /**
     * With permission already held the chooser opens at once; otherwise it opens from
     * onRequestPermissionsResult after a grant.
     */
    private void gotoLocationChoose() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_CODE);
        } else {
            startActivityForResult(new Intent(this, ChooseLocationActivity.class), REQUEST_LOCATION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant of the first requested permission acts; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == LOCATION_PERMISSION_CODE) {
                startActivityForResult(new Intent(this, ChooseLocationActivity.class), REQUEST_LOCATION_CODE);
            } else {
                //获取定位
                AmapLocationModel.getInstance(getApplicationContext()).getLocation();
            }

        }
    }

    /**
     * Builds the note as JSON from the trimmed fields and current picUrls, then posts it
     * asynchronously; the callback runs off the UI thread, so every UI step goes through
     * runOnUiThread helpers.
     */
    private void publish() {


        String title = mTitleET.getText().toString().trim();
        String content = mContentET.getText().toString().trim();

        Gson gson = new Gson();
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, Object> params = new HashMap<>();
        params.put("accesstoken", FlutterSpUtils.getToken(this));
        params.put("noteTitle", title);
        params.put("noteContent", content);
        params.put("noteType", mNoteType);
        // Without a place no "pos" key is sent; getPoiItemMap returns null exactly when poiItem is
        // null.
        if (getPoiItemMap() != null) {
            Log.d(TAG, "location=" + gson.toJson(getPoiItemMap()));
            params.put("pos", getPoiItemMap());
        }

        List<String> pics = new ArrayList<>();
        // Empty entries are dropped, so the seeded slot in Picture mode is not sent, while a
        // ShortVideo cover URL is. A fixed ratio query is appended to any URL that lacks one;
        // "x.jpg" becomes "x.jpg?ratio=1.77777".
        for (String picUrl : picUrls) {
            if (!TextUtils.isEmpty(picUrl)) {
                if (!picUrl.contains("?ratio=")) {
                    pics.add(picUrl + "?ratio=1.77777");
                } else {
                    pics.add(picUrl);
                }
            }
        }
        params.put("pics", pics);

        List<String> videos = new ArrayList<>();

        // Only ShortVideo notes with a video URL send one entry; otherwise the list is sent empty.
        if ("ShortVideo".equals(mNoteType) && !TextUtils.isEmpty(mVideoUrl)) {
            if (!mVideoUrl.contains("?ratio=")) {
                videos.add(mVideoUrl + "?ratio=1.77777");
            } else {
                videos.add(mVideoUrl);
            }
        }
        params.put("shortVideos", videos);

        //把参数转换成Json字符串
        String parmsJson = gson.toJson(params);
        RequestBody requestBody = RequestBody.create(JSON, parmsJson);


        Request request = new Request.Builder()
                .url(FlutterSpUtils.url(this, "https://app.example/vgsapi/v1/note/createNote"))
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                showToast("发布失败");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read once into a string and the response closed before parsing.
                String result = response.body().string();
                Log.d(TAG, result);

                response.close();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The server's "code" field must be the string "200". With goods picked,
                    // closing and reporting wait for relationGoods; otherwise the note id is
                    // reported and the screen closes here.
                    if (jsonObject.getString("code").equals("200")) {
                        if (selectedGoodsList != null && selectedGoodsList.size() > 0) {
                            String noteId = jsonObject.getJSONObject("data").getString("noteId");
                            relationGoods(noteId, selectedGoodsList);
                        } else {
                            backToFlutter(jsonObject.getJSONObject("data").getString("noteId"));
                            showToast("发布成功");
                            finish();
                        }

                    } else {
                        showToast("发布失败");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("发布失败");
                }

            }
        });


    }

    /**
     * Links the picked goods, by product id, to the note just created. Both outcomes of a parsed
     * reply close the screen; only success reports the note id.
     */
    private void relationGoods(String noteId, ArrayList<GoodsProduct> goods) {
        List<Object> idList = new ArrayList<>();

        for (GoodsProduct goodsProduct : goods) {
            idList.add(goodsProduct.getProductId());
        }

        Gson gson = new Gson();
        OkHttpClient okHttpClient = new OkHttpClient();
        Map<String, Object> params = new HashMap<>();
        params.put("accesstoken", FlutterSpUtils.getToken(this));
        params.put("noteId", noteId);
        params.put("productIds", idList);

        //把参数转换成Json字符串
        String parmsJson = gson.toJson(params);
        RequestBody requestBody = RequestBody.create(JSON, parmsJson);


        Request request = new Request.Builder()
                .url(FlutterSpUtils.url(this, "https://app.example/vgsapi/v1/product/addMarketProductsToNote"))
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                showToast("发布失败");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String result = response.body().string();
                Log.d(TAG, result);

                response.close();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("200")) {
                        backToFlutter(noteId);
                        showToast("发布成功");
                    } else {
                        // The server's displayMessage is shown when present, else a generic
                        // failure text.
                        String message = jsonObject.optString("displayMessage");
                        if (!TextUtils.isEmpty(message)) {
                            showToast(jsonObject.getString("displayMessage"));
                        } else {
                            showToast("发布失败");
                        }

                    }

                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reports the new note id and type as one map through TxVideoPlugin.mainResult.success, on the
     * UI thread because it is called from OkHttp callbacks.
     */
    private void backToFlutter(String noteId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Map<String, Object> result = new HashMap<>();
                result.put("noteId", noteId);
                result.put("type", mNoteType);
                TxVideoPlugin.mainResult.success(result);
            }
        });

    }


    /**
     * Uploads the paths from the launching intent; null or empty lists do nothing.
     */
    private void uploadAllFilePath() {
        if (filePaths != null && filePaths.size() > 0) {
            for (String filePath : filePaths) {
                uploadImage(filePath);
            }
        }
    }

    /**
     * Uploads one file as a base64 form field and, on a "200" reply, inserts the returned resUri
     * into picUrls. The file name is the text after the last slash: "/sdcard/a.jpg" gives "a.jpg",
     * and a path with no slash is used whole.
     */
    private void uploadImage(String filePath) {
        showProgressDialog("图片上传中...");
        int i = filePath.lastIndexOf("/");
        String fileName = filePath.substring(i + 1);

        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", FlutterSpUtils.getUID(this));
        builder.add("resCategory", "note");
        builder.add("resType", "image");
        builder.add("fileName", fileName);
        builder.add("fileBase64", ImageUtils.imageToBase64(filePath));

        final Request request = new Request.Builder()
                .url(FlutterSpUtils.url(this, "https://app.example/vgsres/v1/uploadByBase64"))
                .post(builder.build())
                .build();
        // Each file is its own call, and all share one progress dialog, so the first reply to
        // arrive dismisses it.
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                hideProgressDialog();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Hidden before parsing so the dialog closes whatever the reply holds.
                hideProgressDialog();
                String result = response.body().string();
                Log.d(TAG, result);
                response.close();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("200")) {
                        String url = jsonObject.getJSONObject("data").getString("resUri");
                        // picUrls always keeps one trailing entry set up in initData, so each new
                        // URL goes just before it. Example: [a, b, ""] plus c gives [a, b, c, ""].
                        // URLs land in the order uploads finish, not the order they were picked.
                        // The list is changed on the UI thread, where the grid and the drag read it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                picUrls.add(picUrls.size() - 1, url);
                                setData();
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Pushes picUrls into the adapter on the UI thread; when already there, runOnUiThread runs it
     * at once.
     */
    private void setData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setData(picUrls);
            }
        });
    }

    private void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.toastShortMessage(message);

            }
        });
    }

    /**
     * The dialog is built on first use and reused; it cannot be cancelled by the user, so only
     * hideProgressDialog closes it.
     */
    private void showProgressDialog(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog();
                    mProgressDialog.createLoadingDialog(PublishActivity.this);
                }
                mProgressDialog.setMsg(text);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }

    private void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });

    }


    @Override
    public void openChoosePic() {

        // The size counts the seeded last entry too, so the limit applies to that total; the count
        // passed on is size minus one.
        if (picUrls.size() > MyConstants.MAX_PIC_COUNT) {
            ToastUtil.toastShortMessage("最多只能选9张图");
            return;
        }
        Intent intent = new Intent(this, ChoosePictureActivity.class);
        intent.putExtra("selected_count", picUrls.size() - 1);
        startActivityForResult(intent, REQUEST_CHOOSE_PIC);
    }

    @Override
    public void clickPosition(int position) {
        showControlDialog(position);
    }


    /**
     * The dialog and its delete listener are created once and reused; each call only updates the
     * position and item count. A delete removes that index from picUrls and rebinds the grid.
     */
    private void showControlDialog(int position) {
        if (controlImageDialog == null) {
            controlImageDialog = new ControlImageDialog();
            controlImageDialog.setImageOperationListener(new ControlImageDialog.OnImageOperationListener() {
                @Override
                public void deleteImage(int position) {
                    picUrls.remove(position);
                    mAdapter.setData(picUrls);
                }
            });
        }
        controlImageDialog.setPosition(position, mAdapter.getItemCount());
        controlImageDialog.show(getSupportFragmentManager(), "control");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored for all three requests.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_LOCATION_CODE) {
                poiItem = data.getParcelableExtra("key_poi");
                // A place without coordinates is cleared, so handlerPoiItem shows the hint and
                // picker again.
                if (poiItem.getLatLonPoint() == null) {
                    poiItem = null;
                }
                handlerPoiItem();
            } else if (requestCode == REQUEST_CHOOSE_PIC) {
                ArrayList<String> arrayList = data.getStringArrayListExtra("file_list");
                if (arrayList != null && arrayList.size() > 0) {
                    for (String filePath : arrayList) {
                        uploadImage(filePath);
                    }
                }
            } else if (requestCode == REQUEST_GOODS_CODE) {
                // Replaces the whole selection; a null or empty list resets the goods row to its
                // hint.
                selectedGoodsList = data.getParcelableArrayListExtra("key_selected_goods");
                showGoodsData();
            }
        }
    }

    private void showGoodsData() {

        if (selectedGoodsList != null && selectedGoodsList.size() > 0) {

            String text = "";
            for (GoodsProduct product : selectedGoodsList) {
                // Names are joined with a trailing space each; picking "A" and "B" shows "A B ".
                text = text + product.getProductName() + " ";
            }
            mGoodsTV.setText(text);
            mGoodsHintTV.setVisibility(View.GONE);
        } else {
            mGoodsTV.setText("");
            mGoodsHintTV.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows the chosen place's title and hides both the quick picker and hint, or reverses all
     * three when no place is set.
     */
    private void handlerPoiItem() {
        if (poiItem != null) {
            mLocationTV.setText(poiItem.getTitle());
            mChooseAddressContainer.setVisibility(View.GONE);
            mLocationHintTV.setVisibility(View.GONE);
        } else {
            mChooseAddressContainer.setVisibility(View.VISIBLE);
            mLocationTV.setText("");
            mLocationHintTV.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Flattens the place into the map sent as "pos". It reads getLatLonPoint without a check,
     * relying on poiItem holding only items with coordinates.
     */
    private Map<String, Object> getPoiItemMap() {
        if (poiItem == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", poiItem.getLatLonPoint().getLatitude());
        map.put("longitude", poiItem.getLatLonPoint().getLongitude());
        map.put("cityName", poiItem.getCityName());
        map.put("cityCode", poiItem.getCityCode());
        map.put("adCode", poiItem.getAdCode());
        map.put("distance", poiItem.getDistance());
        map.put("snippet", poiItem.getSnippet());
        map.put("title", poiItem.getTitle());
        return map;
    }
}
