/*
 * Holds, for the whole process, the shop currently in use and its limb list. The holder class
 * creates the single instance lazily, on the first call to getInstance. fetchLimbByShopId refills
 * the list in place, so a reference returned earlier by getCurrentLimbList shows the new contents.
 */
package com.melvalor.appbuild.manager.shopmanagement;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.ShopEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ShopManager {

    /**
     * Stays null until setCurrentShop is called; fetchLimbByShopId does not set it.
     */
    private ShopEntity currentShop = null;
    private List<LimbEntity> currentLimbList = new ArrayList<LimbEntity>();

    private static class SingletonLoader {
        private static final ShopManager mInstance = new ShopManager();
    }

    public static ShopManager getInstance() {
        return SingletonLoader.mInstance;
    }

    public void setCurrentShop(ShopEntity shop) {
        this.currentShop = shop;
    }

    public ShopEntity getCurrentShop() {
        return this.currentShop;
    }

    /**
     * Returns the live list, not a copy, so callers see later refreshes and any change they make
     * alters the manager's list.
     */
    public List<LimbEntity> getCurrentLimbList() {
        return currentLimbList;
    }


    public ResultData fetchLimbByShopId(String shopId) {
        String url = String.format("https://iapi.appservice.example/iapi/app/limbleaf/%s/", shopId);
        ResultData data = APIHttp.get(url);
        if (ResultManager.isOk(data)) {
            try {
                JSONArray jsonArray = new JSONArray((String) data.getData());
                int len = jsonArray.length();
                // Parsing into a temporary list first means a JSON error leaves the current list
                // untouched instead of half cleared.
                List<LimbEntity> datas = new ArrayList<LimbEntity>();
                for (int i = 0; i < len; i++) {
                    datas.add(LimbEntity.getInstanceFromJson(jsonArray.optJSONObject(i)));
                }
                currentLimbList.clear();
                currentLimbList.addAll(datas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

}
