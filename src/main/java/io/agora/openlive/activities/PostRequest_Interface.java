/*
 * Declares the HTTP endpoints as a Retrofit interface; each method returns a Call that the caller
 * runs with execute or enqueue. The cm/app/v2 calls take a sign query value and a JSON body, as
 * FinishedActivity does by hashing its field map and sending the body without the key. They decode
 * into ResultV2 or ResultV2Str. The /api/v1 calls take no sign and pass an Authorization header
 * instead, decoding into face, object or QR result types.
 */
package io.agora.openlive.activities;

import io.agora.openlive.result.FaceDetectResult;
import io.agora.openlive.result.ObjDetectResult;
import io.agora.openlive.result.QRDetectResult;
import io.agora.openlive.result.ResultV2;
import io.agora.openlive.result.ResultV2Str;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PostRequest_Interface
{
    /**
     * Relative paths without a leading slash resolve under the base URL's own path, so they keep
     * any prefix that base URL has.
     */
    @POST("cm/app/v2/person/remain/login/num")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> loginNumber(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/person/channel")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> selectClient(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/login")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> login(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/person/upload/ossInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> ossInfo(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/exam/questions")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2Str> questions(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/exam/buttons")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> menuConfig(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/person/video/add")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> videoAdd(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/person/submit/works")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> submitWorks(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/person/photo/edit")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> editPersonPhoto(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/exam/broadcast/list")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> broadcastList(@Query("sign") String sign, @Body RequestBody body);

    /**
     * updateStatus and updateStatusData post to the same path with the same types and differ only
     * in name.
     */
    @POST("cm/app/v2/person/room/status")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2Str> updateStatus(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/person/room/status")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2Str> updateStatusData(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/version")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> updateCheck(@Query("sign") String sign, @Body RequestBody body);

    /**
     * There is no fixed Content-Type header, so the request carries the media type declared by the
     * RequestBody the caller builds.
     */
    @POST("cm/app/v2/upload/agora/log")
    Call<ResultV2> uploadLogFile(@Query("sign") String sign, @Body RequestBody body);

    @POST("cm/app/v2/parse/qrCode")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> parseQRCode(@Query("sign") String sign, @Body RequestBody body);


    @POST("cm/app/v2/person/deviceInfo")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ResultV2> deviceInfo(@Query("sign") String sign, @Body RequestBody body);


		/**
		 * A leading slash makes Retrofit resolve the path against the host root, dropping any path
		 * segment of the base URL. The Authorization value is sent unchanged as a header.
		 */
		@POST("/api/v1/face/id")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<FaceDetectResult> idCardAuth(@Body RequestBody body, @Header("Authorization") String auth);

		@POST("/api/v1/face/detect")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<FaceDetectResult> faceDetect(@Body RequestBody body, @Header("Authorization") String auth);

		@POST("/api/v1/objdet")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<ObjDetectResult> objcetDetect(@Body RequestBody body, @Header("Authorization") String auth);

    /**
     * Uses the same root-relative form and Authorization header as the face and object calls
     * above, decoding into QRDetectResult.
     */
    @POST("/api/v1/qrcode/scan")
    @Headers("Content-Type:application/json; charset=utf-8")
    Call<QRDetectResult> qrDetect(@Body RequestBody body, @Header("Authorization") String auth);


}
