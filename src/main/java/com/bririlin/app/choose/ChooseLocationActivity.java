/*
 * Lets the user search points of interest and return one of them, or an empty choice, to the
 * caller. Refresh, load-more and each edit of the search box call getData, which passes the
 * current text and a one-based page number to PoiSearchModel. Results arrive through the poiList
 * callback and are added to PoiItemAdapter. Tapping an item returns it under KEY_POI, and the
 * no-location view returns a PoiItem built from four nulls under the same key.
 */
package com.bririlin.app.choose;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.bririlin.R;
import com.bririlin.app.adapter.PoiItemAdapter;
import com.bririlin.app.model.PoiSearchModel;

import java.util.List;

public class ChooseLocationActivity extends AppCompatActivity implements View.OnClickListener, PoiSearchModel.OnPoiListListener, PoiItemAdapter.OnChoosePoiItemListener {
    public static final String KEY_POI = "key_poi";
    private EditText mSearchET;
    /**
     * One-based page number. Refresh sets it to 1, and load-more raises it before the request is
     * sent.
     */
    private int pageNo = 1;
    private View no_location;
    private View back;
    private SmartRefreshLayout smartRefreshLayout;
    private RecyclerView recyclerView;
    private PoiItemAdapter adapter;
    private PoiSearchModel poiSearchModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location);
        initViews();

    }

    private void initViews() {
        mSearchET = findViewById(R.id.search);
        no_location = findViewById(R.id.no_location);
        back = findViewById(R.id.back);
        smartRefreshLayout = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PoiItemAdapter();
        adapter.setChoosePoiItemListener(this);
        recyclerView.setAdapter(adapter);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                pageNo = 1;
                getData(mSearchET.getText().toString(), pageNo);
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pageNo++;
                getData(mSearchET.getText().toString(), pageNo);
            }
        });

        no_location.setOnClickListener(this);
        back.setOnClickListener(this);
        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search from page 1 through the refresh listener.
                smartRefreshLayout.autoRefresh();
            }
        });
        smartRefreshLayout.autoRefresh();
    }

    private void getData(String keyword, int pageNo) {
        if (poiSearchModel == null) {
            // The search model is created once, on first use, with the application context. This
            // activity is registered as its listener before any search runs.
            poiSearchModel = new PoiSearchModel(getApplicationContext());
            poiSearchModel.setOnPoiListListener(this);
        }
        // Each request asks for 20 items of the given page.
        poiSearchModel.searchPoiList(keyword, "", 20, pageNo);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.no_location) {
            Intent intent = new Intent();
            // A PoiItem with every constructor argument null stands for choosing no location. This
            // way the caller still gets a KEY_POI extra with RESULT_OK.
            intent.putExtra(KEY_POI, new PoiItem(null, null, null, null));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * One callback serves both refresh and load-more, so both indicators are ended. A failed
     * load-more steps the page back, so the next one asks for the same page again.
     */
    @Override
    public void poiList(List<PoiItem> poiItemList, int code) {
        smartRefreshLayout.finishLoadMore();
        smartRefreshLayout.finishRefresh();
        // Only a code of 1000 counts as success. addList gets the page that was requested, because
        // any step back happens after this call.
        adapter.addList(pageNo, poiItemList);
        if (code != 1000 && pageNo > 1) {
            pageNo--;
        }
    }

    @Override
    public void choosePoiItem(PoiItem poiItem) {
        Intent intent = new Intent();
        intent.putExtra(ChooseLocationActivity.KEY_POI, poiItem);
        setResult(RESULT_OK, intent);
        finish();
    }
}
