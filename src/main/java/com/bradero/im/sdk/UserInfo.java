/*
 * Six profile values fixed at construction, read only through getters and not checked here;
 * ConnectionTest finds each of them in the INIT profile the server receives, under the same names,
 * with sex sent as its Sex.getMethod() code.
 */
package com.bradero.im.sdk;

/**
 * The user's profile, sent to the IM server in the INIT message.
 */
public class UserInfo {

    private String userid;
    private String nickname;
    private String avatarurl;
    private String location;
    private Sex sex;
    private String signature;

    /**
     * Empty strings are accepted; the example passes "" for avatar URL, location and signature.
     */
    public UserInfo(String userid, String nickname, String avatarurl, String location, Sex sex,
                    String signature) {
        this.userid = userid;
        this.nickname = nickname;
        this.avatarurl = avatarurl;
        this.location = location;
        this.sex = sex;
        this.signature = signature;
    }

    public String getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarurl() {
        return avatarurl;
    }

    public String getLocation() {
        return location;
    }

    public Sex getSex() {
        return sex;
    }

    public String getSignature() {
        return signature;
    }
}
