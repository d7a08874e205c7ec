/*
 * Runs one search through PoiSearchModel, passing two empty strings, 10 and 1, and shows the
 * returned PoiItem list in a horizontal list. Picking an entry posts that PoiItem on the default
 * EventBus.
 */
package com.bririlin.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.bririlin.R;
import com.bririlin.app.adapter.QuickAddressAdapter;
import com.bririlin.app.model.PoiSearchModel;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

//快速选择地址
public class QuickChooseAddressFragment extends Fragment implements PoiSearchModel.OnPoiListListener, QuickAddressAdapter.OnItemSelectListener {
    private RecyclerView recyclerView;
    private QuickAddressAdapter adapter;
    private View rootView;
    private PoiSearchModel poiSearchModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quick_choose_address, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        initData();
        return rootView;
    }

    private void initData() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        adapter = new QuickAddressAdapter();
        adapter.setOnItemSelectListener(this);
        recyclerView.setAdapter(adapter);
        getData();
    }

    private void getData() {
        // The model is created once with the application context and reused on later calls.
        if (poiSearchModel == null) {
            poiSearchModel = new PoiSearchModel(getActivity().getApplicationContext());
            poiSearchModel.setOnPoiListListener(this);
        }
        poiSearchModel.searchPoiList("", "", 10, 1);
    }

    @Override
    public void poiList(List<PoiItem> data, int errCode) {
            // A non-empty result gets an extra trailing PoiItem built from nulls before it reaches
            // the adapter, and an empty result is passed on as it is.
            if(data.size() > 0){
                data.add(new PoiItem(null,null,null,null));
            }
        adapter.setData(data);
    }

    @Override
    public void chooseAddressItem(PoiItem item) {
        // The PoiItem itself is the event, so subscribers receive it by its type.
        EventBus.getDefault().post(item);
    }
}
