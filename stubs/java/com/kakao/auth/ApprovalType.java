// Stand-in for the Kakao login SDK's approval type.
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL
}
