// Stand-in for the Kakao login SDK's application config.
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {

    Context getApplicationContext();
}
