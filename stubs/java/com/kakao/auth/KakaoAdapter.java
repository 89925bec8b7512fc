// Stand-in for the Kakao login SDK's adapter: hands the SDK its session and application configs.
package com.kakao.auth;

public abstract class KakaoAdapter {

    /** Session config. */
    public abstract ISessionConfig getSessionConfig();

    /** Application config. */
    public abstract IApplicationConfig getApplicationConfig();
}
