/*
 * Downloads the list of measurement tips and replaces the copy cached in CustomerCache. The whole
 * list is parsed before anything is stored. A non-zero retcode, a missing field or any parse
 * exception therefore leaves the old cache unchanged, and network errors are ignored.
 */
package com.renlalio.cloudlibrary.businessutil;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.entity.MeasureTipContent;
import com.renlalio.cloudlibrary.remote.HttpHelper;
import com.renlalio.cloudlibrary.remote.JsonCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeasureTipSync {

    public static void syncMeasureTips() {
        final String url = YfApplication.getResString(R.string.url_measure_tips);
        HttpHelper.getJson(url, new JsonCallback() {
            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onJson(JSONObject jsonResult) {
                try {
                    // A retcode of 0 is the only result treated as success.
                    int retcode = jsonResult.getInt("retcode");
                    if (retcode == 0) {
                        List<MeasureTipContent> contentList = new ArrayList<MeasureTipContent>();
                        JSONArray tipArray = jsonResult.getJSONArray("retdata");
                        // Each element needs id, catalog, url and status; a missing one throws
                        // JSONException, which ends the whole update.
                        for(int i=0;i<tipArray.length();i++){
                            JSONObject tip = tipArray.getJSONObject(i);
                            int id = tip.getInt("id");
                            String catalog = tip.getString("catalog");
                            String tipUrl = tip.getString("url");
                            int status = tip.getInt("status");
                            MeasureTipContent content = new MeasureTipContent(id,catalog,tipUrl,status);
                            contentList.add(content);
                        }

                        // Replaces the cached list as a whole; an empty retdata array stores an
                        // empty list.
                        CustomerCache.getInstance().setMeasureTipContents(contentList);
                    }
                }catch (Exception e){
                    //do nothing
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

}
