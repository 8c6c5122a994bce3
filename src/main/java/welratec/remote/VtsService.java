/*
 * Retrofit declaration of the calls this app makes to its backend. Most methods POST a
 * form-encoded body to the relative path mobileservice, with a method field that selects the
 * server operation; the names are listed in ApiConstant. The relative path resolves against the
 * base URL of whatever Retrofit instance builds this interface. Every call except doLogin returns
 * an RxJava Observable, which sends the request when it is subscribed to. Responses are usually
 * wrapped in ApiResponse, but a few return a bare JsonObject or a typed model.
 * getImageGalleryChannelWise sends a JSON body, and the two @GET methods take a complete URL from
 * the caller.
 */
package welratec.remote;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import welratec.model.ActivationItem;
import welratec.model.BusItem;
import welratec.model.ChannelStatusXML;
import welratec.model.ChildItem;
import welratec.model.ChildPointItem;
import welratec.model.DashCamSnapshotItem;
import welratec.model.DashboardItem;
import welratec.model.Image;
import welratec.model.LiveTrackingBusDetail;
import welratec.model.LiveTrackingBusStatus;
import welratec.model.NotificationItem;
import welratec.model.PointItem;
import welratec.model.TimelineItem;
import welratec.model.TrackingItem;
import welratec.model.TripItem;

public interface VtsService {

    /**
     * The only call that returns a Call<ApiResult>, so the caller must execute or enqueue it
     * rather than subscribe. ApiConstant.METHOD expands to the same "method" key used elsewhere.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Call<ApiResult> doLogin(
            @Field(ApiConstant.METHOD) String method,
            @Field("MobileNumber") String mobile_number,
            @Field("ImeiNo") String imeiNo);

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<JsonObject>> sendVerification(
            @Field("method") String method,
            @Field("ParentId") String ParentId,
            @Field("MobileNumber") String mobile_number,
            @Field("ImeiNo") String imeiNo,
            @Field("Password") String password,
            @Field("OTP") String otp,
            @Field("VerificationPassword") String verificationPassword,
            @Field("FcmKey") String fcmKey,
            @Field("DeviceType") String deviceType,
            @Field("package") String packageName,
            @Field("ProjectId") String projectId,
            @Field("VersionCode") String versionCode,
            @Field("Logout") boolean logout);

    /**
     * Takes the same fields as sendVerification, but the raw ApiResponse type leaves the response
     * data untyped.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse> doLogout(
            @Field("method") String method,

            @Field("ParentId") String parentId,

            @Field("MobileNumber") String mobileNumber,

            @Field("ImeiNo") String imeiNo,

            @Field("Password") String password,

            @Field("OTP") String otp,

            @Field("VerificationPassword") String verificationPassword,

            @Field("FcmKey") String fcmKey,

            @Field("DeviceType") String deviceType,

            @Field("package") String packageName,

            @Field("ProjectId") String projectId,

            @Field("VersionCode") String versionCode,

            @Field("Logout") boolean logout);


    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<ChildItem>>> getChildren(
            @Field("method") String method,
            @Field("ParentId") String parentId,
            @Field("UserTimezone") String userTimezone);

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<PointItem>>> getChildPoint(
            @Field("method") String method,
            @Field("StudentId") String studentId,
            @Field("ParentId") String parentId,
            @Field("trip_id") int tripId,
            @Field("UserTimezone") String userTimezone);

    /**
     * Unlike most list calls, this one parses its data as a single NotificationItem rather than a
     * list.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<NotificationItem>> getNotificationList(
            @Field("method") String method,
            @Field("ParentId") String parentId,
            @Field("UserTimezone") String userTimezone,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate
    );

    /**
     * The ApiResponse data is parsed into BusItem, whose empty-to-"--" getters need non-null
     * fields.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<BusItem>> getBusDetail(
            @Field("method") String method,
            @Field("StudentId") String studentId,
            @Field("UserTimezone") String userTimezone);

    /**
     * Sends the current point id and the new point id together, along with a reminder distance as
     * a String.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse> addStudentPoint(
            @Field("method") String method,
            @Field("StudentId") String StudentId,
            @Field("AllocatedPointId") String AllocatedPointId,
            @Field("new_allocated_point_id") String newAllocatedPointId,
            @Field("ReminderDistance") String reminderDistance,
            @Field("UserTimezone") String userTimeZone);

    /**
     * The activation key goes under the lowercase key activationkey, and the response is a list of
     * ActivationItem.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<ActivationItem>>> getToConnectStatus(

            @Field("method") String method,

            @Field("activationkey") String activationKey
    );

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse> setParentLanguage(

            @Field("method") String method,

            @Field("ParentId") String ParentId,

            @Field("NewLanguageCode") String NewLanguageCode
    );

    /**
     * Identifies the parent by MobileNo rather than ParentId.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<ChildPointItem>>> getChildrenPoint(
            @Field("method") String method,
            @Field("UserTimezone") String userTimezone,
            @Field("MobileNo") String mobileNo);

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<TrackingItem>> getLiveTracking(
            @Field("method") String method,
            @Field("StudentId") String studentId,
            @Field("VehicleId") String vehicleId,
            @Field("UserTimezone") String userTimezone,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate
    );



    /**
     * Positions go as strings the caller must format itself. IsStudentPointVisited is sent as
     * "true" or "false", and the response's studentPointVisited field has the same meaning.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<LiveTrackingBusStatus>> getBusLiveStatus(
            @Field("method") String method,
            @Field("TripType") String tripType,
            @Field("ActualTripId") String actualTripId,
            @Field("ImeiNo") String imeiNo,
            @Field("CurrentLatLong") String currentLatLong,
            @Field("StudentPointLatLong") String studentPointLatLong,
            @Field("StudentPointId") String studentPointId,
            @Field("IsStudentPointVisited") boolean isStudentPointVisited,
            @Field("TripEndPointLatlong") String tripEndPointLatlong,
            @Field("UserTimezone") String userTimezone
    );

    /**
     * StudentId is an int here but a String in the other calls. In a form body both become the
     * same decimal text.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<TripItem>> getTripData(
            @Field("method") String method,
            @Field("StudentId") int studentId,
            @Field("UserTimezone") String userTimezone);

    /**
     * Returns its data as a raw JsonObject, so the caller reads keys by name with no model
     * checking.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<JsonObject>> getSummaryData(
            @Field("method") String method,
            @Field("ParentId") String ParentId,
            @Field("StudentId") String StudentId,
            @Field("VehicleId") String VehicleId,
            @Field("UserTimezone") String UserTimezone,
            @Field("FromDate") String FromDate,
            @Field("ToDate") String ToDate);

    /**
     * FromLiveTracking is sent as "true" or "false", letting the same operation serve both the
     * live tracking view and the other views.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<TimelineItem>>> getTimelineData(
            @Field("method") String method,
            @Field("StudentId") String StudentId,
            @Field("VehicleId") String VehicleId,
            @Field("UserTimezone") String UserTimezone,
            @Field("FromDate") String FromDate,
            @Field("ToDate") String ToDate,
            @Field("FromLiveTracking") boolean FromLiveTracking);

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<DashboardItem>>> getDashboardData(
            @Field("method") String method,
            @Field("ParentId") String ParentId,
            @Field("UserTimezone") String UserTimezone,
            @Field("FromDate") String fromDate,
            @Field("ToDate") String toDate
    );

    /**
     * Parses into the same DashboardItem list type as getDashboardData, keyed by a single
     * StudentId.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<ArrayList<DashboardItem>>> getLiveTrackingStudentBusStatus(
            @Field("method") String method,
            @Field("StudentId") String studentId,
            @Field("UserTimezone") String UserTimezone
    );

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<LiveTrackingBusDetail>> getLiveTrackingBusDetail(
            @Field("method") String method,
            @Field("StudentId") String studentId,
            @Field("UserTimezone") String UserTimezone);

    /**
     * The caller supplies the whole URL, so any method or query must already be in it. The body is
     * parsed as ChannelStatusXML rather than ApiResponse.
     */
    @GET
    Observable<ChannelStatusXML> getChannelStatus(@Url String url);

    /**
     * GET overload of getChildPoint. The parameters travel in the caller-built URL instead of a
     * form body.
     */
    @GET
    Observable<ApiResponse<ArrayList<PointItem>>> getChildPoint(@Url String url);

    /**
     * Not form-encoded: the operation name is fixed in the query string, and the JsonObject is
     * sent as the request body.
     */
    @POST("mobileservice?method=getVehicleImage")
    Observable<ApiResponse<Image>> getImageGalleryChannelWise(@Body JsonObject body);

    /**
     * Uses lowercase keys userId and imeiNo. The IMEI is a long, so it is sent as decimal digits.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<DashCamSnapshotItem>> getCameraFileList(
            @Field("method") String method,
            @Field("userId") int userId,
            @Field("date") String date,
            @Field("imeiNo") long imeiNo,
            @Field("type") String type);

    /**
     * Returns a bare JsonObject with no ApiResponse wrapper, so any status field must be read by
     * the caller.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<JsonObject> getDashCamLiveImage(@Field("method") String method,
                                               @Field("vehicleid") int vehicleid,
                                               @Field("videotype") String videoType,
                                               @Field("channelid") String channelid,
                                               @Field("imeino") long imeiNo,
                                               @Field("device_type") String device_type);

    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<JsonObject>> getDashCamLiveVideo(@Field("method") String method,
                                                            @Field("vehicleid") int vehicleid,
                                                            @Field("videotype") String videoType,
                                                            @Field("device_type") String device_type,
                                                            @Field("imeino") long imeiNo);

    /**
     * time is an int sent as decimal text, alongside the channel and the media service address.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<JsonObject> getLiveRecording(@Field("method") String method,
                                            @Field("vehicleid") int vehicleid,
                                            @Field("videotype") String videoType,
                                            @Field("channelid") String channelid,
                                            @Field("ip_device_media_service") String ip_device_media_service,
                                            @Field("device_type") String device_type,
                                            @Field("time") int time,
                                            @Field("imeino") long imeiNo);

    /**
     * Like getDashCamLiveVideo, but it adds a channel, a media service address and a UserId.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<ApiResponse<JsonObject>> getMdvrLiveVideo(@Field("method") String method,
                                                         @Field("vehicleid") int vehicleid,
                                                         @Field("videotype") String videoType,
                                                         @Field("channelid") String channelid,
                                                         @Field("ip_device_media_service") String ip_device_media_service,
                                                         @Field("device_type") String device_type,
                                                         @Field("imeino") long imeiNo,
                                                         @Field("UserId") int userid);

    /**
     * Returns a bare JsonObject. It has the fewest fields of the live image calls and no
     * device_type.
     */
    @FormUrlEncoded
    @POST("mobileservice")
    Observable<JsonObject> getMdvrLiveImage(@Field("method") String method,
                                            @Field("vehicleid") int vehicleid,
                                            @Field("videotype") String videoType,
                                            @Field("channelid") String channelid,
                                            @Field("imeino") long imeiNo);
}
