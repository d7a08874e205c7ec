/*
 * Lets the user pick goods from a searchable, paged product list and return the picks to the
 * caller. The incoming selection is read from the launching intent and handed to GoodsAdapter,
 * which shows search results and tracks the selection. Pull-to-refresh, load-more and every edit
 * of the search box all run getData. getData posts the search text and page to the server on an
 * OkHttp background thread, and results reach the adapter on the UI thread. Confirm returns the
 * adapter's current selection under the same key used for input.
 */
package com.bririlin.app.choose;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.bririlin.FlutterSpUtils;
import com.bririlin.R;
import com.bririlin.app.adapter.GoodsAdapter;
import com.bririlin.app.model.GoodsProduct;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseGoodsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String KEY_SELECTED_GOODS = "key_selected_goods";
    private static final String TAG = "ChooseGoodsActivity";
    /**
     * Zero-based page number sent to the server. Refresh resets it to 0, load-more raises it by
     * one, and a failed or null later page lowers it again.
     */
    private int pageIndex = 0;
    private int pageSize = 10;
    private View back;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GoodsAdapter adapter;
    private Button bt_confirm;
    private ArrayList<GoodsProduct> selectedGoodsList;
    private EditText mSearchET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_goods);
        initViews();
        // initData must run after initViews, because it hands the selection to the adapter that
        // initViews creates.
        initData();
    }

    private void initData() {
        if (getIntent() != null) {
            // This is null when the caller put no list under this key, and the value is passed to
            // the adapter as it is.
            selectedGoodsList = getIntent().getParcelableArrayListExtra(KEY_SELECTED_GOODS);
            adapter.setSelectedGoodsList(selectedGoodsList);
        }
    }

    private void initViews() {
        back = findViewById(R.id.back);
        mSearchET = findViewById(R.id.search);
        refreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        bt_confirm = findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);
        back.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GoodsAdapter();

        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A refresh always restarts from the first page, so results for a new search text
                // are never appended to older ones.
                pageIndex = 0;
                getData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pageIndex++;
                getData();
            }
        });

        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the search text, keystroke by keystroke, triggers a refresh, which
                // resets the page to 0 and searches with the new text.
                refreshLayout.autoRefresh();
            }
        });
        // Starts the first load as the screen opens, through the same refresh path as a pull.
        refreshLayout.autoRefresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.bt_confirm) {
            selectedGoodsList = adapter.getSelectedGoodsList();
            Intent intent = new Intent();
            // The result uses the same key the caller used for the initial selection, so the
            // returned list can be passed back in next time.
            intent.putParcelableArrayListExtra(KEY_SELECTED_GOODS, selectedGoodsList);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void getData() {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("accesstoken", FlutterSpUtils.getToken(this));
        // The search text is read from the field when the request is built, so each request
        // matches what the box holds at that moment.
        builder.add("searchText", mSearchET.getText().toString());
        builder.add("pageIndex", pageIndex + "");
        builder.add("pageSize", pageSize + "");
        Request request = new Request.Builder()
                .url(FlutterSpUtils.url(this, "https://shop.example/vgsapi/v1/product/searchProducts"))
                .post(builder.build())
                .build();
        // Both callbacks run on an OkHttp background thread, which is why every view and adapter
        // change is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // On a network failure only the indicators stop, and the list stays unchanged. A
                // failed load-more steps the page back, so the next one asks for it again.
                finishRefresh();
                if (pageIndex > 0) {
                    pageIndex--;
                }

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                finishRefresh();
                // The body is read fully into a string before the response is closed, because it
                // can't be read after close.
                String string = response.body().string();
                response.close();
                Log.d(TAG, string);
                try {
                    JSONObject jsonObject = new JSONObject(string);

                    // The server's code field is compared as a string. Any value other than "200"
                    // leaves the list and page index unchanged, and a missing code field throws a
                    // JSONException that is only printed.
                    if (jsonObject.getString("code").equals("200")) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<GoodsProduct>>() {
                        }.getType();
                        // products is read as a JSON string from the data object and then parsed
                        // by Gson into a list of GoodsProduct.
                        List<GoodsProduct> goodsProducts = gson.fromJson(jsonObject.getJSONObject("data").getString("products"), type);
                        // An empty first page clears the list. An empty later page returns without
                        // calling the adapter, so the list shown stays as it was, and steps the
                        // page back, so the next load-more asks for it again.
                        if (goodsProducts == null || (goodsProducts.size() == 0 && pageIndex > 0)) {
                            if (pageIndex > 0) {
                                pageIndex--;
                            }
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // pageIndex is read when the Runnable runs on the UI thread, not
                                // when the Runnable is created.
                                adapter.addData(pageIndex, goodsProducts);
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
     * Ends both indicators, whichever one started the request. The work is posted to the UI
     * thread, so it can be called from network callbacks.
     */
    private void finishRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.finishLoadMore();
                refreshLayout.finishRefresh();
            }
        });
    }
}
