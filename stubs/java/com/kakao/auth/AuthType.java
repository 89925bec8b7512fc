// Stand-in for the Kakao login SDK's auth type.
package com.kakao.auth;

public enum AuthType {
    KAKAO_LOGIN_ALL
}
