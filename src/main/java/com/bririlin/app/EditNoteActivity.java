/*
 * Lets the user edit an existing note's title, text, pictures, location and linked goods, then
 * save the changes to the server. The note id comes from the launching intent, its detail is
 * fetched over HTTP, and handleNote copies it into the form and into picUrls. Pictures chosen in
 * other screens or posted as EventBus events are uploaded one by one, and each returned URL is
 * inserted into picUrls just before a trailing empty entry. The grid, long-press drag and delete
 * dialog all read and change that same list. postNote sends the edit, then relationGoods links any
 * chosen goods, and backToFlutter hands the note id and type to TxVideoPlugin before the screen
 * closes.
 */
package com.bririlin.app;

import android.Manifest;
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
import android.widget.Button;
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
import com.bririlin.app.model.NoteBean;
import com.bririlin.app.model.NoteGoodsProduct;
import com.bririlin.app.model.NotePoiItem;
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
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class EditNoteActivity extends AppCompatActivity implements View.OnClickListener, MediaAdapter.OnChooseListener {

    /**
     * Intent extra holding the id of the note to edit; initData fetches the note only when it is
     * non-empty.
     */
    public static final String KEY_NOTE_ID = "key_note_id";
    private static final int LOCATION_PERMISSION_CODE = 4;
    private static final int REQUEST_CHOOSE_PIC = 3;
    private static final int REQUEST_GOODS_CODE = 5;
    private static final int REQUEST_LOCATION_CODE = 2;
    private static final String TAG = "EditNoteActivity";
    /**
     * Content type for the JSON bodies built by postNote and relationGoods.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private EditText mTitleET, mContentET;
    private RecyclerView mRecyclerView;
    private View mChooseAddressContainer,ll_relation_goods;
    private Button mPublish;
    private MediaAdapter mAdapter;
    private View mBack;
    private NotePoiItem poiItem;
    private NoteBean noteBean;
    private ArrayList<GoodsProduct> selectedGoodsList;
    private TextView mTitleHintTV, mLocationHintTV,mGoodsHintTV, mLocationTV,mGoodsTV;
    /**
     * Picture URLs in grid order; once a picture note is loaded, its last entry is an empty string
     * that the adapter and the drag callback treat as the add slot.
     */
    private ArrayList<String> picUrls = new ArrayList<>();
    private ArrayList<String> filePaths;// 外部上传图片的文件路径
    /**
     * Starts as "Picture" and is replaced by the loaded note's type; it is sent back in postNote
     * and backToFlutter.
     */
    private String mNoteType = "Picture";
    private String mCoverUrl = "";
    private ProgressDialog mProgressDialog;
    /**
     * Read from the intent; backToFlutter also receives it when no goods are linked.
     */
    private String noteId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        // Views are bound before initData, so the adapter and text fields exist when the async
        // detail request later calls handleNote.
        initViews();
        initData();
        uploadAllFilePath();
        // Registers getPicPathList and poiItem; the matching unregister happens in onDestroy.
        EventBus.getDefault().register(this);
        checkLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers any posted List<String> here on the main thread, and each path is uploaded
     * separately; a null or empty list does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPicPathList(List<String> picList){
       if(picList!=null&&picList.size()>0){
           for(String filePath:picList){
               uploadImage(filePath);
           }
       }
    }
    /**
     * A PoiItem without coordinates opens the location chooser instead of being stored, since
     * aMapPoiToNotePoiItem reads its latitude and longitude.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void poiItem(PoiItem item){
        if(item!=null){
            if(item.getLatLonPoint()==null){
                gotoLocationChoose();
            }else {
                poiItem = aMapPoiToNotePoiItem(item);
                handlerPoiItem();
            }
        }
    }
    /**
     * With no id in the intent, no detail is requested, so noteBean stays null and postNote
     * refuses to send.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            noteId=intent.getStringExtra(KEY_NOTE_ID);
        }
        if(!TextUtils.isEmpty(noteId)){
            getNoteDetail();
        }
    }

    private void initViews() {
        ll_relation_goods=findViewById(R.id.ll_relation_goods);
        mLocationHintTV = findViewById(R.id.tv_hint_location);
        mGoodsHintTV = findViewById(R.id.tv_hint_goods);
        mGoodsTV=findViewById(R.id.tv_goods);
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
        // Four pictures per row; the drag callback allows all four directions only because this is
        // a GridLayoutManager.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mAdapter = new MediaAdapter(EditNoteActivity.this);
        mAdapter.setOnChooseListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The spacing is passed to the decoration as a map entry keyed "bottom_decoration".
        HashMap<String, Integer> map = new HashMap<>();
        map.put("bottom_decoration", 10);
        mRecyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(map));
        // Attaches the long-press drag helper declared further down.
        helper.attachToRecyclerView(mRecyclerView);
        mTitleET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows how many of 20 title characters remain, for example 15 after typing
                // "hello".
                mTitleHintTV.setText(20 - mTitleET.getText().toString().length() + "");
            }
        });
        // The quick-address fragment lives in fragment_container, which handlerPoiItem hides once
        // a location is set.
        QuickChooseAddressFragment quickChooseAddressFragment = new QuickChooseAddressFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, quickChooseAddressFragment).commit();
    }

    /**
     * When permission is already granted, the device location is fetched straight away; otherwise
     * the fetch waits for the grant.
     */
    private void checkLocationPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 99 is not LOCATION_PERMISSION_CODE, so a grant for it falls through to
            // the location fetch branch in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
        }else{
            AmapLocationModel.getInstance(this.getApplicationContext()).getLocation();
        }
    }

    /**
     * Dispatches the four clickable views wired in initViews.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        } else if (view.getId() == R.id.tv_location) {
            gotoLocationChoose();
        }  else if(view.getId()==R.id.bt_publish){
            postNote();
        }else if(view.getId()==R.id.ll_relation_goods){
            // Passes the current selection, possibly null, so the goods screen can show it; the
            // result returns through REQUEST_GOODS_CODE.
            Intent intent = new Intent(this, ChooseGoodsActivity.class);
            intent.putParcelableArrayListExtra("key_selected_goods",selectedGoodsList);
            startActivityForResult(intent, REQUEST_GOODS_CODE);
        }
    }

    /**
     * Opens the location chooser once coarse location is granted; otherwise it asks first and
     * onRequestPermissionsResult opens it after a grant.
     */
    private void gotoLocationChoose(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_CODE);
        }else{
            Intent intent = new Intent(this, ChooseLocationActivity.class);
            startActivityForResult(intent, REQUEST_LOCATION_CODE);
        }
    }

    /**
     * Only the first grant result is checked, and a denial does nothing. A grant for
     * LOCATION_PERMISSION_CODE opens the chooser, and a grant for any other request code fetches
     * the current location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            if(requestCode==LOCATION_PERMISSION_CODE) {
                Intent intent = new Intent(this, ChooseLocationActivity.class);
                startActivityForResult(intent, REQUEST_LOCATION_CODE);
            }else{
                AmapLocationModel.getInstance(this.getApplicationContext()).getLocation();
            }
        }
    }

    /**
     * Sends the edited note as one JSON body, then on success either links goods or reports back
     * and closes. The OkHttp callbacks run off the main thread, so every UI effect in them goes
     * through runOnUiThread helpers.
     */
    private void postNote(){
        // The update needs the loaded note, so nothing is sent before its detail has arrived.
        if(noteBean==null){
            showToast("笔记未加载");
            return;
        }
        // Title and content are trimmed, so surrounding spaces never reach the server.
        String noteTitle=mTitleET.getText().toString().trim();
        String noteContent=mContentET.getText().toString().trim();
        Gson gson=new Gson();
        OkHttpClient client=new OkHttpClient();
        Map<String,Object> jsonMap=new HashMap<>();
        jsonMap.put("accesstoken", FlutterSpUtils.getToken(this));
        jsonMap.put("noteTitle", noteTitle);
        jsonMap.put("noteContent", noteContent);
        jsonMap.put("noteType", mNoteType);
        jsonMap.put("noteId",noteBean.getNoteId());
        // The location is sent only when one is set, and it goes as the NotePoiItem object that
        // Gson serialises.
        if(poiItem!=null) {
            Log.d(TAG,"location="+gson.toJson(poiItem));
            jsonMap.put("pos", poiItem);
        }
        // Empty entries, including the trailing add-slot entry, are dropped. Any URL without
        // "?ratio=" gets the fixed suffix, so "a.jpg" is sent as "a.jpg?ratio=1.77777", while a
        // URL that already has one is kept as is.
        List<String> pics = new ArrayList<>();
        for (String url : picUrls) {
            if (!TextUtils.isEmpty(url)) {
                if(!url.contains("?ratio=")){
                    pics.add(url+"?ratio=1.77777");
                }else{
                    pics.add(url);
                }
            }
        }
        jsonMap.put("pics", pics);
        RequestBody requestBody = RequestBody.create(JSON, gson.toJson(jsonMap));
        Request request=new Request.Builder().url(FlutterSpUtils.url(this, "https://api.example/vgsapi/v1/note/updateNote")).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                showToast("修改失败");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String responseData=response.body().string();
                Log.d(TAG,responseData);
                response.close();
                try {
                    JSONObject jsonObject=new JSONObject(responseData);
                    // The response code is compared as the string "200"; any other code, or a body
                    // that fails to parse, shows the failure toast and keeps the screen open.
                    if(jsonObject.getString("code").equals("200")){
                        if(selectedGoodsList!=null&&selectedGoodsList.size()>0){
                            // Goods are linked using the noteId from the response data, not the
                            // intent's id.
                            String noteId = jsonObject.getJSONObject("data").getString("noteId");
                            relationGoods(noteId,selectedGoodsList);
                        }else{
                            // With no goods chosen, the intent's noteId is reported back before
                            // the screen closes.
                            backToFlutter(noteId);
                            showToast("修改成功");
                            finish();
                        }
                    }else{
                        showToast("修改失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("修改失败");
                }
            }
        });
    }

    /**
     * Hands a map of noteId and the current note type to TxVideoPlugin.mainResult.success on the
     * main thread.
     */
    private void backToFlutter(String noteId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String,Object> map=new HashMap<>();
                map.put("noteId",noteId);
                map.put("type",mNoteType);
                TxVideoPlugin.mainResult.success(map);
            }
        });
    }

    /**
     * Links the chosen goods to the note by sending the product id of each GoodsProduct in list
     * order.
     */
    private void relationGoods(String noteId,ArrayList<GoodsProduct> goodsProductList){
        List<String> goods=new ArrayList<>();
        for(GoodsProduct goodsProduct:goodsProductList){
            goods.add(goodsProduct.getProductId());
        }
        Gson gson=new Gson();
        OkHttpClient client=new OkHttpClient();
        Map<String,Object> jsonMap=new HashMap<>();
        jsonMap.put("accesstoken", FlutterSpUtils.getToken(this));
        jsonMap.put("noteId", noteId);
        jsonMap.put("productIds", goods);
        RequestBody requestBody = RequestBody.create(JSON, gson.toJson(jsonMap));
        Request request=new Request.Builder().url(FlutterSpUtils.url(this, "https://api.example/vgsapi/v1/product/addMarketProductsToNote")).post(requestBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                showToast("发布失败");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String responseData=response.body().string();
                Log.d(TAG,responseData);
                response.close();
                try {
                    JSONObject jsonObject=new JSONObject(responseData);
                    // On "200" the note is reported back with a success toast. Otherwise the
                    // server's displayMessage is shown if it is non-empty, falling back to the
                    // generic failure text.
                    if(jsonObject.getString("code").equals("200")){
                        backToFlutter(noteId);
                        showToast("修改成功");
                    }else{
                        if(!TextUtils.isEmpty(jsonObject.optString("displayMessage"))) {
                            showToast(jsonObject.getString("displayMessage"));
                        }else{
                            showToast("修改失败");
                        }
                    }
                    // The screen closes on both success and error codes; only a network failure or
                    // an unparsable body leaves it open.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uploads each path in filePaths; when filePaths is null or empty nothing happens.
     */
    private void uploadAllFilePath(){
        if(filePaths!=null&&filePaths.size()>0){
            for(String path:filePaths){
                uploadImage(path);
            }
        }
    }

    /**
     * Uploads one local image as a Base64 form field and, on a "200" response, inserts the
     * returned resUri into picUrls. Each call shows the shared progress dialog, and each response
     * or failure hides it, whatever the result.
     */
    private void uploadImage(String filePath){
        showProgressDialog("图片上传中...");
        // The file name is the text after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg"; a
        // path with no slash is used whole because lastIndexOf returns -1.
        String fileName=filePath.substring(filePath.lastIndexOf("/")+1);
        OkHttpClient client=new OkHttpClient();
        FormBody.Builder formBody=new FormBody.Builder();
        formBody.add("uid", FlutterSpUtils.getUID(this));
        formBody.add("resCategory","note");
        formBody.add("resType","image");
        formBody.add("fileName",fileName);
        // The whole file is encoded in memory via ImageUtils before the request is built.
        formBody.add("fileBase64",ImageUtils.imageToBase64(filePath));
        Request request=new Request.Builder().url(FlutterSpUtils.url(this, "https://api.example/vgsres/v1/uploadByBase64")).post(formBody.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                hideProgressDialog();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                hideProgressDialog();
                String responseData=response.body().string();
                Log.d(TAG,responseData);
                response.close();
                try {
                    JSONObject jsonObject=new JSONObject(responseData);
                    // A non-"200" response leaves picUrls unchanged and shows no message.
                    if(jsonObject.getString("code").equals("200")){
                       JSONObject data = jsonObject.getJSONObject("data");
                       String resUri = data.getString("resUri");
                       // Inserting at size()-1 keeps the trailing empty entry that handleNote adds
                       // in last place, e.g. [a, b, ""] becomes [a, b, c, ""]. The list is changed
                       // on the UI thread, where the grid and the drag read it.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               picUrls.add(picUrls.size()-1,resUri);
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
     * Pushes the current picUrls to the adapter on the main thread.
     */
    private void setData(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setData(picUrls);
            }
        });
    }

    /**
     * Toasts may be requested from OkHttp background threads, so they are posted to the main
     * thread.
     */
    private void showToast(String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.toastShortMessage(msg);
            }
        });
    }

    /**
     * Creates the dialog once and reuses it; later calls only change its message and show it
     * again.
     */
    private void showProgressDialog(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog();
                    mProgressDialog.createLoadingDialog(EditNoteActivity.this);
                }
                mProgressDialog.setMsg(msg);
                // The dialog can't be dismissed by the user; only hideProgressDialog closes it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }

    /**
     * Does nothing if no dialog has been created yet.
     */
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

    // 拖拽
    ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        // The drag callback in helper starts on long press, reorders picUrls in place and moves
        // the grid rows to match.
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        // Swiping is disabled by passing 0 as the swipe flags, and a layout other than a grid gets
        // no drag directions.
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // 拖拽方向
            int dragFlags = 0;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        // Returning true makes ItemTouchHelper treat the move as done and keep dragging.
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            // The last position holds the empty add-slot entry. Dragging it, or onto it, is
            // swallowed by returning true without moving anything.
            if (fromPosition == picUrls.size() - 1 || target.getAdapterPosition() == picUrls.size() - 1) {
                return true;
            }
            int toPosition = target.getAdapterPosition();
            //交换数据
            if (fromPosition < toPosition) {
                // The dragged URL moves by adjacent swaps. Going from 1 to 3 on [a,b,c,d,""] swaps
                // 1–2 then 2–3, giving [a,c,d,b,""], so the items in between shift back by one.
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

        // Required by the callback; it never runs because no swipe direction is enabled.
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        // Highlights the picked-up item and vibrates for 70 ms at drag start. The view holder is
        // used only when the state is not idle.
        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                //拖拽的时候背景就职一下
                viewHolder.itemView.setBackgroundColor(Color.GREEN);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                //震动70毫秒
                vibrator.vibrate(70);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        // Restores a transparent background and rebinds the whole grid, so every item is drawn
        // again after the drag sequence.
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            mAdapter.notifyDataSetChanged();
        }

    });

    /**
     * Created on first use by showControlDialog and reused for later taps.
     */
    ControlImageDialog controlImageDialog;

    /**
     * The size check counts the trailing empty entry, and selected_count subtracts it, so the
     * picker gets the number of real pictures.
     */
    @Override
    public void openChoosePic() {
        if(picUrls.size()>MyConstants.MAX_PIC_COUNT){
            ToastUtil.toastShortMessage("最多只能选9张图");
            return;
        }
        Intent intent = new Intent(this, ChoosePictureActivity.class);
        intent.putExtra("is_edit_note", true);
        intent.putExtra("selected_count",picUrls.size()-1);
        startActivityForResult(intent, REQUEST_CHOOSE_PIC);
    }

    /**
     * Called by the adapter when a picture cell is tapped.
     */
    @Override
    public void clickPosition(int position) {
        showControlDialog(position);
    }

    /**
     * The delete listener is attached once, when the dialog is created, and removes the entry at
     * the position the dialog reports. That entry is taken out of picUrls and the adapter reloads
     * the list.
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
        // The dialog receives the tapped position together with the adapter's item count.
        controlImageDialog.setPosition(position, mAdapter.getItemCount());
        controlImageDialog.show(getSupportFragmentManager(), "control");
    }

    /**
     * Only RESULT_OK with non-null data is handled; a cancelled chooser leaves the form as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == REQUEST_LOCATION_CODE) {
                    // A chosen place without coordinates is ignored, and any previous location is
                    // kept.
                    PoiItem poiItem=data.getParcelableExtra("key_poi");
                    if(poiItem.getLatLonPoint()!=null){
                        this.poiItem=aMapPoiToNotePoiItem(poiItem);
                        handlerPoiItem();
                    }
                } else if (requestCode == REQUEST_CHOOSE_PIC) {
                    // Each returned file path starts its own upload and its own progress-dialog
                    // show.
                    ArrayList<String> list = data.getStringArrayListExtra("file_list");
                    if (list != null && list.size() > 0) {
                        for (String filePath : list) {
                            uploadImage(filePath);
                        }
                    }
                }else if(requestCode==REQUEST_GOODS_CODE){
                    // Replaces the whole selection, possibly with null, which showGoodsData shows
                    // as the empty hint.
                    selectedGoodsList=data.getParcelableArrayListExtra("key_selected_goods");
                    showGoodsData();
                }
            }
        }
    }

    /**
     * Joins the names of the non-null goods, each followed by a space, and hides the hint. For a
     * null or empty list it clears the text and shows the hint instead.
     */
    private void showGoodsData(){
        StringBuilder builder=new StringBuilder();
        if(selectedGoodsList!=null&&selectedGoodsList.size()>0){
            for (GoodsProduct goodsProduct:selectedGoodsList) {
                if(goodsProduct!=null){
                    builder.append(goodsProduct.getProductName()).append(" ");
                }
            }
            mGoodsTV.setText(builder.toString());
            mGoodsHintTV.setVisibility(View.GONE);
        }else{
            mGoodsTV.setText("");
            mGoodsHintTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据是否选择了地址变化UI
     */
    private void handlerPoiItem() {
        // A set location hides the quick-address fragment and the hint; with none, both are shown
        // and the title is cleared.
        if (this.poiItem != null) {
            mLocationTV.setText(this.poiItem.getTitle());
            mChooseAddressContainer.setVisibility(View.GONE);
            mLocationHintTV.setVisibility(View.GONE);
        } else {
            mChooseAddressContainer.setVisibility(View.VISIBLE);
            mLocationTV.setText("");
            mLocationHintTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the fields that postNote sends from an AMap PoiItem; a null item gives null. The
     * caller must make sure getLatLonPoint() is non-null, because latitude and longitude are read
     * from it.
     */
    private NotePoiItem aMapPoiToNotePoiItem(PoiItem poiItem){
        if(poiItem==null){
            return null;
        }
        NotePoiItem poi=new NotePoiItem();
        poi.setAdCode(poiItem.getAdCode());
        poi.setCityCode(poiItem.getCityCode());
        poi.setCityName(poiItem.getCityName());
        poi.setDistance(poiItem.getDistance());
        poi.setLatitude(poiItem.getLatLonPoint().getLatitude());
        poi.setLongitude(poiItem.getLatLonPoint().getLongitude());
        poi.setSnippet(poiItem.getSnippet());
        poi.setTitle(poiItem.getTitle());
        return poi;
    }

    /**
     * Loads the note by id. On "200" the data object is parsed into noteBean and handleNote runs
     * on the main thread; a non-"200" code is ignored silently, and only a network failure shows a
     * toast.
     */
    private void getNoteDetail(){
        OkHttpClient client=new OkHttpClient();
        FormBody.Builder formBody=new FormBody.Builder();
        formBody.add("accesstoken", FlutterSpUtils.getToken(this));
        formBody.add("noteId",noteId);
        Request request=new Request.Builder().url(FlutterSpUtils.url(this, "https://api.example/vgsapi/v1/note/getNoteDetail")).post(formBody.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                showToast("笔记加载失败");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String responseData=response.body().string();
                response.close();
                Log.d(TAG,responseData);
                try {
                    JSONObject jsonObject=new JSONObject(responseData);
                    if(jsonObject.getString("code").equals("200")){
                        Gson gson=new Gson();
                        // noteBean is assigned on the OkHttp thread, and postNote checks it for
                        // null before sending.
                        noteBean=gson.fromJson(jsonObject.getString("data"),NoteBean.class);
                        if(noteBean!=null){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleNote();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the form and the grid from noteBean. It must run on the main thread because it sets
     * view text and adapter data.
     */
    private void handleNote(){
        mNoteType=noteBean.noteType;
        // picUrls now refers to the note's own list, so later drags, deletes and uploads change
        // noteBean.pics too.
        picUrls=noteBean.pics;
        if("Picture".equals(mNoteType)){
            if(picUrls!=null) {
                // Only picture notes get the trailing empty add-slot entry that uploads insert
                // before and drags skip.
                picUrls.add("");
            }
        }
        // When the note has no relations, selectedGoodsList keeps its earlier value.
        if(noteBean.marketProductNoteRelations!=null&&noteBean.marketProductNoteRelations.size()>0){
            ArrayList<GoodsProduct> list=new ArrayList<>();
            // A relation whose marketProductDetail is null adds no entry, since linking the goods
            // again reads each product's id.
            for (NoteGoodsProduct noteGoodsProduct:noteBean.marketProductNoteRelations) {
                if(noteGoodsProduct.marketProductDetail!=null) {
                    list.add(noteGoodsProduct.marketProductDetail);
                }
            }
            selectedGoodsList=list;
        }
        // The stored location comes straight from the note, so it may be null, which
        // handlerPoiItem shows as the unset state.
        poiItem=noteBean.pos;
        mTitleET.setText(noteBean.noteTitle);
        mContentET.setText(noteBean.noteContent);
        showGoodsData();
        handlerPoiItem();
        // The note type is set before the data, so the adapter already knows the type when the
        // pictures are bound.
        mAdapter.setNoteType(mNoteType);
        mAdapter.setData(picUrls);
    }
}
