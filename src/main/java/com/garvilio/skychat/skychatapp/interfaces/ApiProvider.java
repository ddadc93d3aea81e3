/*
 * Declares the chat server's HTTP POST endpoints for Retrofit, which builds the implementation
 * from these annotations. Every method is asynchronous: it returns void and delivers the outcome
 * through its Callback. Form-encoded methods send named fields, multipart methods send text parts
 * plus a file, and the methods taking a MultipartTypedOutput body let the caller assemble the
 * request parts itself. A Callback<Response> hands back the raw HTTP response, while
 * Callback<OwnProfileModel> and Callback<AuthModel> have the adapter's converter parse the body
 * into that model.
 */
package com.garvilio.skychat.skychatapp.interfaces;

import com.garvilio.skychat.skychatapp.model.AuthModel;
import com.garvilio.skychat.skychatapp.model.OwnProfileModel;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

public interface ApiProvider {
    @POST("/ajax/deactivate")
    @FormUrlEncoded
    void removeMyProfile(@Field("id") String id, Callback<Response> callback);

    /**
     * lfid and ltid are sent as a pair of ids; the same two fields are used by subscribeProfile.
     */
    @POST("/ajax/like")
    @FormUrlEncoded
    void likeProfile(@Field("lfid") String lfid, @Field("ltid") String ltid, Callback<Response> callback);

    @POST("/ajax/subscribe")
    @FormUrlEncoded
    void subscribeProfile(@Field("lfid") String lfid, @Field("ltid") String ltid, Callback<Response> callback);

    @POST("/android/remove/my/avatar")
    @FormUrlEncoded
    void removeMyAvatar(@Field("login") String login, @Field("password") String password,
                          Callback<Response> callback);

    @POST("/android/remove/my/background")
    @FormUrlEncoded
    void removeMyBackground(@Field("login") String login, @Field("password") String password,
                          Callback<Response> callback);

    /**
     * Every profile field travels with a matching show flag, so the caller must pass all fifteen
     * fields on each edit, not only the changed ones.
     */
    @POST("/android/edit/my/profile")
    @FormUrlEncoded
    void editMyProfile(@Field("login") String login, @Field("password") String password, @Field("status") String status,
                       @Field("name") String name, @Field("age") String age, @Field("country") String country,
                       @Field("city") String city, @Field("hobbies") String hobbies, @Field("nickname") String nickname,
                       @Field("showStatus") String showStatus, @Field("showName") String showName,
                       @Field("showAge") String showAge, @Field("showCountry") String showCountry,
                       @Field("showCity") String showCity, @Field("showHobbies") String showHobbies,
                       Callback<Response> callback);

    /**
     * Posts to the same path as editMyProfile, but as a multipart request with the image under the
     * avatar part instead of form fields.
     */
    @Multipart
    @POST("/android/edit/my/profile")
    void editMyAvatar(@Part("login") String login, @Part("password") String password,
                      @Part("avatar") TypedFile avatar, Callback<Response> callback);

    /**
     * Same path again, with the image under the bg part.
     */
    @Multipart
    @POST("/android/edit/my/profile")
    void editMyBackground(@Part("login") String login, @Part("password") String password,
                      @Part("bg") TypedFile bg, Callback<Response> callback);

    /**
     * The body is converted into OwnProfileModel, while getProfile below returns the raw Response
     * for the caller to read.
     */
    @POST("/android/get/my/profile")
    void getMyProfile(@Body MultipartTypedOutput body, Callback<OwnProfileModel> callback);

    @POST("/android/get/profile")
    void getProfile(@Body MultipartTypedOutput body, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/android/photo/clear")
    void deleteImage(@Field("topic") String topic, Callback<Response> cb);

    @Multipart
    @POST("/android/photo/upload")
    void postImage(@Part("topic") String topic, @Part("image") TypedFile image, Callback<Response> cb);

    /**
     * Login, resetting and registration all send a caller-built multipart body and parse the reply
     * into AuthModel.
     */
    @POST("/android/login")
    void userLogin(@Body MultipartTypedOutput body, Callback<AuthModel> callback);

    @POST("/android/resetting")
    void userResetting(@Body MultipartTypedOutput body, Callback<AuthModel> callback);

    @POST("/android/registration")
    void userRegistration(@Body MultipartTypedOutput body, Callback<AuthModel> callback);

    /**
     * Takes only the login, with no password field, unlike the other methods that act on the
     * user's own profile.
     */
    @FormUrlEncoded
    @POST("/android/get/chat-avatar")
    void getChatAvatar(@Field("login") String login, Callback<Response> cb);
}
