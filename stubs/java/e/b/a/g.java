// Stand-in for the Kakao login SDK's application config.
package e.b.a;

import android.content.Context;

public interface g {

    Context a();
}
