/*
 * Declares two GET endpoints, relative to the base URL set in MainApplication, that both answer
 * with an UpdateMode body: status takes only a status id, while update sends the app credentials,
 * versions, cached css and js codes and device details as query parameters.
 */
package com.telvolio.webapp.api;

import com.telvolio.webapp.modes.UpdateMode;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ServerAPI {
    @GET("status")
    Call<UpdateMode> getUpdateStatus(@Query("statusId") String statusId);

    @GET("update")
    Call<UpdateMode> getUpdateInfo(@Query("appId") String appId, @Query("appKey") String appKey,
                                   @Query("versionCode") String versionCode, @Query("lastUpdateTime") String lastUpdateTime,
                                   @Query("jsCode") String jsCode, @Query("cssCode") String cssCode,
                                   @Query("brand") String brand, @Query("model") String model, @Query("release") String release);
}
