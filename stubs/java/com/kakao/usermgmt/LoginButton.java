// Stand-in for the Kakao login button: a click opens the session for a local user.
package com.kakao.usermgmt;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.kakao.auth.Session;

public class LoginButton extends FrameLayout {

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the session at once for a local user, with none of the Kakao account login
                // the SDK's button starts.
                openLocalSession();
            }
        });
    }

    /** Opens the session for a user derived from the application's package name. */
    private void openLocalSession() {
        String packageName = getContext().getPackageName();
        long userId = packageName.hashCode() & 0x7fffffffL;
        String nickname = packageName.substring(packageName.lastIndexOf('.') + 1);
        Session.getCurrentSession().open(userId, nickname);
    }
}
